/*
 * A SeekBar whose thumb is re-tinted through ColorBitmapPaint and whose progress layer gets a
 * color filter. The two-argument and three-argument constructors build the paint from XML
 * attributes. invalidate, onLayout and setProgress then push the color: the progress filter is
 * applied once, and the thumb is rebuilt whenever the color changes after the bar has a width. The
 * one-argument constructor leaves paint null, so neither step runs.
 */
package com.galrovex.nrg.skins.ui.color.bitmap;

import android.content.Context;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.galrovex.nrg.skins.ui.widget.PlaybackProgressBar;

public class ColorBitmapSeekBar extends SeekBar implements PlaybackProgressBar {

	protected ColorBitmapPaint paint;
	private boolean filterApplied;

	public ColorBitmapSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context, attrs);
	}

	public ColorBitmapSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context, attrs);
	}

	public ColorBitmapSeekBar(Context context) {
		super(context);
	}

	private void initPaint(Context context, AttributeSet attrs) {
		paint = new ColorBitmapPaint();
		paint.loadAttributes(context, attrs);
	}

	/**
	 * Both helpers check paint for null, which covers the one-argument constructor and any call
	 * made before initPaint.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		applyProgressFilter();
		applyPaint();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyPaint();
	}

	private void applyPaint() {
		// A width of 0 means the bar has not been laid out yet.
		if (paint != null && getWidth() > 0) {
			if (paint.hasNewColor()) {
				paint.applySeekBar(this);
				// Calling onSizeChanged with the unchanged size re-runs the size-dependent
				// placement for the new thumb.
				super.onSizeChanged(getWidth(), getHeight(), getWidth(),
						getHeight());
			}
		}
	}

	private void applyProgressFilter() {
		if (!filterApplied) {
			// Layer 2 of the progress drawable gets the paint color. The flag is set only once the
			// drawable and the paint both exist, so earlier calls try again later.
			LayerDrawable drawable = (LayerDrawable) getProgressDrawable();
			if (drawable != null && paint != null) {
				filterApplied = true;
				drawable.getDrawable(2).setColorFilter(
						new PorterDuffColorFilter(paint.getColor(),
								Mode.SRC_IN));
			}
		}
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		applyProgressFilter();
	}
}
