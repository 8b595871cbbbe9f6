package com.galrovex.nrg.skins.ui.color.bitmap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton whose image is composed in the skin colour through ColorBitmapPaint.
 */
public class ColorBitmapImageButton extends ImageButton {

	protected ColorBitmapPaint paint;

	public ColorBitmapImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context, attrs);
	}

	public ColorBitmapImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context, attrs);
	}

	private void initPaint(Context context, AttributeSet attrs) {
		paint = new ColorBitmapPaint();
		paint.loadAttributes(context, attrs);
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
		// paint is null while the superclass constructor runs; an image is needed to compose.
		if (paint != null && getDrawable() != null && paint.hasNewColor()) {
			paint.applyImage(this);
		}
	}
}
