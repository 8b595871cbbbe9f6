/*
 * Lower-cases a tag, replaces parenthesised text and URL- or domain-like tokens with spaces, then
 * collapses whitespace runs and trims; null passes through unchanged.
 */
package com.galrovex.nrg.player.library.tags.text;

public final class TagNormalizer {

	public static String normalize(String string){
		return (string != null)
				? string.toLowerCase()
						.replaceAll("\\((.+?)\\)", " ")
						.replaceAll("((mailto\\:|(news|(ht|f)tp(s?))\\://|(www)|([^\\s]+)){1}\\S+([.][a-z]{2,4}))", " ")
						.replaceAll("\\s{2,}", " ").trim()
				: string;
	}
}
