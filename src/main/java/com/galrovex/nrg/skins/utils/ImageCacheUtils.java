package com.galrovex.nrg.skins.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * Memory cache of the drawables the skin composes, shared by every view that builds the same key.
 * It is off until the image cache is set up; while off nothing is kept, and callers recycle their
 * own bitmaps.
 */
public final class ImageCacheUtils {

	private static LruCache<String, BitmapDrawable> cache;

	/** Called by reflection from SkinController.initImageCache. */
	public void initImageCache(Context context) {
		init(context);
	}

	public static void initImageCache(Context context, FragmentManager fragmentManager) {
		init(context);
	}

	private static synchronized void init(Context context) {
		if (cache == null) {
			// An eighth of the memory the process may use, counted in kilobytes.
			int size = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
			cache = new LruCache<String, BitmapDrawable>(size) {
				@Override
				protected int sizeOf(String key, BitmapDrawable value) {
					return value.getBitmap() == null ? 1 : Math.max(1, value.getBitmap().getByteCount() / 1024);
				}
			};
		}
	}

	public static boolean isCacheEnabled() {
		return cache != null;
	}

	public static BitmapDrawable getDrawable(String key) {
		if (cache == null) {
			return null;
		}
		BitmapDrawable drawable = cache.get(key);
		if (drawable != null && (drawable.getBitmap() == null || drawable.getBitmap().isRecycled())) {
			cache.remove(key);
			drawable = null;
		}
		return drawable;
	}

	public static void putDrawable(String key, BitmapDrawable drawable) {
		if (cache != null && key != null && drawable != null) {
			cache.put(key, drawable);
		}
	}

	public static void addDrawableToCache(String key, BitmapDrawable drawable) {
		putDrawable(key, drawable);
	}

	/** Lets the decoder reuse memory: the decoded bitmap is mutable. */
	public static void addInBitmapOptions(BitmapFactory.Options options) {
		options.inMutable = true;
	}
}
