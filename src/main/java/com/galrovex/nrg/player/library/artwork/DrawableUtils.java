/*
 * Extracts the backing Bitmap from a BitmapDrawable, returning null for null or any other Drawable
 * type.
 */
package com.galrovex.nrg.player.library.artwork;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class DrawableUtils {
	public static Bitmap toBitmap(Drawable bmp) {
		Bitmap bitmap = null;
		if (bmp != null) {
			if (bmp instanceof BitmapDrawable) {
				BitmapDrawable drawable = (BitmapDrawable) bmp;
				bitmap = drawable.getBitmap();
			}
		}
		return bitmap;
	}
}
