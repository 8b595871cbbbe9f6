/*
 * Tints the third layer of the progress drawable with the skin's tertiary color just once. The
 * first invalidate or setProgress call that finds a progress drawable applies the filter and sets
 * colorApplied, so later calls do nothing.
 */
package com.galrovex.nrg.skins.ui.color.filter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.galrovex.nrg.skins.utils.ImageUtils;

public class ColorFilterProgressBar extends ProgressBar {

	private boolean colorApplied;

	public ColorFilterProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColorFilterProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorFilterProgressBar(Context context) {
		super(context);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		applyProgressColor();
	}

	private void applyProgressColor() {
		if (!colorApplied) {
			LayerDrawable progressDrawable;
			// The cast expects a LayerDrawable. A null drawable leaves colorApplied false, so a
			// later call tries again.
			progressDrawable = (LayerDrawable) getProgressDrawable();
			if (progressDrawable != null) {
				colorApplied = true;
				Drawable progressBar = progressDrawable.getDrawable(2);
				progressBar.setColorFilter(new PorterDuffColorFilter(ImageUtils.getTertiaryColor(), PorterDuff.Mode.SRC_IN));
			}
		}
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		applyProgressColor();
	}

}
