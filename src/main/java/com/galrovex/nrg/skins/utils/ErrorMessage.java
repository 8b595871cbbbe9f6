package com.galrovex.nrg.skins.utils;

/**
 * A failure message identified by its code.
 */
public class ErrorMessage extends Message2 {

	public ErrorMessage(int code) {
		super(code);
	}
}
