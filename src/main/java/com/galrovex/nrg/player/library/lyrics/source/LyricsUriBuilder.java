/*
 * Builds a lyrics page Uri by joining fixed pieces into a format string and filling in artist and
 * then title. Each name is first title-cased, and its spaces are turned into underscores.
 */
package com.galrovex.nrg.player.library.lyrics.source;

import android.net.Uri;

public final class LyricsUriBuilder {

	private final static String[] urlParts = new String[] { "ht", "tp://", "ly", "rics.w", "ik", "ia.c", "om/w",
			"iki/%1$s:%2$s?use", "skin=oa", "sis" };

	public static Uri buildLyricsUri(String artist, String title) {
		artist = formatName(artist);
		title = formatName(title);

		StringBuilder builder = new StringBuilder();
		for (String value : urlParts) {
			builder.append(value);
		}
		String url = builder.toString();

		return Uri.parse(String.format(url, artist, title));
	}

	/**
	 * Example: "the  beatles" splits into "the", "" and "beatles", giving "The  Beatles" and then
	 * "The__Beatles". Tabs become underscores without capitalizing the next letter.
	 */
	private static String formatName(String name) {
		if (name == null) {
			return "";
		}
		String[] parts = name.split(" ");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			// empty parts come from an empty name or repeated spaces
			if (parts[i].length() > 0) {
				builder.append(Character.toUpperCase(parts[i].charAt(0)));
				builder.append(parts[i].substring(1));
			}
			if (i < parts.length - 1) {
				builder.append(' ');
			}
		}
		return builder.toString().replaceAll("\\s", "_");
	}
}
