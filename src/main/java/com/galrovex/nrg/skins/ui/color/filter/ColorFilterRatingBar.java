/*
 * Skins a RatingBar through a ColorFilterPaint read from its XML attributes. Invalidate, layout
 * and setPart re-tint the progress drawable with the paint's color type, but only when the
 * resolved color differs from the last one applied.
 */
package com.galrovex.nrg.skins.ui.color.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * This helper class provide skin features for RatingBar.
 */
public class ColorFilterRatingBar extends RatingBar {

	/** Color filter paint helper */
	protected ColorFilterPaint paint;

	public ColorFilterRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context, attrs);
	}
	
	public ColorFilterRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context, attrs);
	}
	
	private void initPaint(Context context, AttributeSet attrs) {
		paint = new ColorFilterPaint(context, attrs);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		applyPaint();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyPaint();
	}

	private void applyPaint() {
		if (paint != null) {
			if (paint.isColorChanged()) {
				paint.applyColorType(getProgressDrawable(), paint.getColorType());
			}
		}
	}

	/** @param part - View part for colorize */
	public void setPart(int part) {
		// setPart clears the stored color to 0, so the applyPaint that follows re-tints unless the
		// color type itself resolves to 0.
		paint.setPart(part);
		applyPaint();
	}

	/** @return Preparing view part */
	public int getPart() {
		return paint.getPart();
	}
}
