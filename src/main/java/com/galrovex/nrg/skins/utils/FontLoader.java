package com.galrovex.nrg.skins.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads the font files a skin ships in its assets, once per package and name.
 */
public final class FontLoader {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	/**
	 * @return the typeface of the asset file name in the context's package, or null when the
	 *         name is empty or the package has no such font.
	 */
	public static Typeface loadTypeface(Context context, String name) {
		if (context == null || name == null || name.length() == 0) {
			return null;
		}
		String key = context.getPackageName() + "/" + name;
		synchronized (cache) {
			if (cache.containsKey(key)) {
				return cache.get(key);
			}
			Typeface typeface = null;
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), name);
			} catch (RuntimeException e) {
				Logger.debug("FontLoader", "No font " + key, e);
			}
			cache.put(key, typeface);
			return typeface;
		}
	}

	/** Forgets the loaded fonts, for a change of skin. */
	public static void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}
}
