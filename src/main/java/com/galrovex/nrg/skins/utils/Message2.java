package com.galrovex.nrg.skins.utils;

/**
 * A message for the user: a code, or a text to show.
 */
public class Message2 {

	public int code;
	public String text;

	public Message2(int code) {
		this.code = code;
	}

	public Message2(String text) {
		this.text = text;
	}
}
