/*
 * Decodes cover image files at a reduced size and shows them in image views, optionally with a
 * shadowed copy, a grayscale copy and a smoothed background. All three public setters funnel into
 * applyCover. applyCover skips work when the view's tag already holds the same path, decodes
 * through decodeScaledBitmap, swaps in the new bitmaps, and only then recycles the bitmaps the
 * views showed before.
 */
package com.galrovex.nrg.player.library.artwork;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class CoverImageLoader {
	/**
	 * Reads the file twice: a bounds-only pass to learn the image size, then a real decode with a
	 * sample size and the 16-bit RGB_565 config to cut memory. Returns null when the file can't be
	 * opened or memory runs out during decoding.
	 */
	public static Bitmap decodeScaledBitmap(String cover, int maxSize) {
		Bitmap bmp = null;
		try {
			InputStream is = new FileInputStream(cover);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opts);
			is.close();

			int width_tmp = opts.outWidth;
			int height_tmp = opts.outHeight;

			is = new FileInputStream(cover);
			opts = new BitmapFactory.Options();
			// Example: a 3000x2000 image with maxSize 1024 gives max(2, 1) = 2, bumped to 3. An
			// 800x600 image gives 0, which is left as is, so it decodes at full size.
			opts.inSampleSize = Math.max(width_tmp / maxSize, height_tmp / maxSize);
			if (opts.inSampleSize > 0) {
				opts.inSampleSize++;
			}
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			try {
				bmp = BitmapFactory.decodeStream(is, null, opts);
			} catch (OutOfMemoryError e) {
				Logger.errorWithThrowable("[NRG::CoverGraphicsController]", "Fail to resize bitmap", e);
				bmp = null;
			}
			is.close();
		} catch (IOException e) {
			Logger.errorWithThrowable("[NRG::CoverGraphicsController]", "Fail to get resized cover art", e);
		}
		return bmp;
	}

	public static boolean setCover(String cover, ImageView coverImg) {
		return setCoverWithBackground(cover, coverImg, null, null);

	}

	public static boolean setCoverAndGray(String cover, ImageView coverImg, ImageView grayCover) {
		return applyCover(cover, coverImg, null, grayCover, false);
	}

	public static boolean setCoverWithBackground(String cover, ImageView coverImg,
			View backgroundView, ImageView grayCover) {
		return applyCover(cover, coverImg, backgroundView, grayCover, true);
	}

	private static boolean applyCover(String cover, ImageView coverImg,
			View backgroundView, ImageView grayCover, boolean useVintageEffect) {
		// The tag holds the last path shown and is set before decoding. A repeat call with that
		// path returns true even if the earlier decode failed, until clearCoverTag resets the tag.
		String currentArtworkTag = (String) coverImg.getTag();
		if (currentArtworkTag != null && currentArtworkTag.equals(cover)) {
			return true;
		}

		coverImg.setTag(cover);

		// The decode limit is 1024, or the background view's measured height if smaller. An
		// unmeasured view (height 0) keeps 1024, and a height of 600 gives 600.
		int maxSize = 1024;
		if (backgroundView != null) {
			int height = backgroundView.getMeasuredHeight();
			if (height <= 0) {
				height = maxSize;
			}

			maxSize = Math.min(height, maxSize);
		}

		Bitmap bitmap = decodeScaledBitmap(cover, maxSize);
		if (bitmap == null) {
			return false;
		}

		class BitmapSet {
			private Bitmap oldBitmap;
			private Bitmap backgroundBitmap;
			private Bitmap grayBitmap;
		}

		BitmapSet toRecycle = new BitmapSet();

		// Old bitmaps are captured before anything is replaced and recycled only after the views
		// hold the new ones. Background and gray bitmaps are collected only when the cover view
		// already had a drawable.
		Drawable old = coverImg.getDrawable();
		if (old != null) {
			// saving old bmp ref
			toRecycle.oldBitmap = DrawableUtils.toBitmap(old);

			if (backgroundView != null) {
				toRecycle.backgroundBitmap = DrawableUtils.toBitmap(backgroundView.getBackground());
			}

			if (grayCover != null) {
				toRecycle.grayBitmap = DrawableUtils.toBitmap(grayCover.getDrawable());
			}
		}

		Bitmap bigCoverBitmap = bitmap;
		ImageView.ScaleType scale = ImageView.ScaleType.CENTER_CROP;
		// setCover and setCoverWithBackground pass true and get the shadow bitmap fitted to the
		// view. setCoverAndGray passes false and shows the plain bitmap center-cropped.
		if (useVintageEffect) {
			bigCoverBitmap = ImageUtils.createShadowBitmap(bitmap);
			scale = ImageView.ScaleType.FIT_CENTER;
		}

		coverImg.setImageBitmap(bigCoverBitmap);
		coverImg.setScaleType(scale);

		if (grayCover != null) {
			// A non-null tag marks that the desaturating filter is already installed, so the
			// filter is built once per view.
			if (grayCover.getTag() == null) {
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0);

				ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
				grayCover.setColorFilter(colorFilter);
				grayCover.setTag(new Object());
			}
			grayCover.setImageBitmap(bitmap);
		}

		if (useVintageEffect) {
			if (backgroundView != null) {
				Drawable background = new BitmapDrawable(backgroundView.getResources(), ImageUtils.smoothBitmap(bitmap));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					backgroundView.setBackground(background);
				} else {
					// noinspection deprecation
					backgroundView.setBackgroundDrawable(background);
				}
			}
		}

		// recycle drawables
		if (toRecycle.oldBitmap != null) {
			toRecycle.oldBitmap.recycle();
			if (toRecycle.backgroundBitmap != null) {
				toRecycle.backgroundBitmap.recycle();
			}
			if (toRecycle.grayBitmap != null) {
				toRecycle.grayBitmap.recycle();
			}
		}

		return true;
	}
}
