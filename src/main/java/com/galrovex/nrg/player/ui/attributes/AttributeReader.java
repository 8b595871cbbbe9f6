/*
 * Reads an integer from a TypedArray, and logs and falls back to the given default when the read
 * throws IllegalArgumentException.
 */
package com.galrovex.nrg.player.ui.attributes;

import android.content.res.TypedArray;
import android.util.Log;

public final class AttributeReader {

	public static int getIntegerAttribute(TypedArray array, int attribute, int defaultValue) {

		// Stays defaultValue if getInteger throws.
		int result = defaultValue;

		try {

			result = array.getInteger(attribute, defaultValue);
		} catch (IllegalArgumentException e) {

			Log.e("", "Failed to get integer value from typed array", e);
		}

		return result;
	}
}
