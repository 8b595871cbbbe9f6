package com.galrovex.nrg.skins.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap the skin made (a background theme icon), shown at the bitmap's own size.
 */
public class SkinBitmapDrawable extends BitmapDrawable {

	public SkinBitmapDrawable(Bitmap bitmap) {
		super(bitmap);
	}
}
