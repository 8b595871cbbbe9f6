/*
 * A TextView whose colours come from a ColorFilterPaint built from its layout attributes. The
 * paint colours it again after every invalidate without forcing, and with forcing after each
 * layout pass and each change of part.
 */
package com.galrovex.nrg.skins.ui.color.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView colored through ColorFilterPaint.
 */
public class ColorFilterTextView extends TextView {
	protected ColorFilterPaint filterPaint;

	public ColorFilterTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		filterPaint = new ColorFilterPaint(context, attrs);
	}

	public ColorFilterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		filterPaint = new ColorFilterPaint(context, attrs);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		applyFilter(false);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyFilter(true);
	}

	private void applyFilter(boolean force) {
		// filterPaint is null while the superclass constructor runs.
		if (filterPaint != null) {
			filterPaint.applyColors(this, force);
		}
	}

	/**
	 * The part is stored first and the colours are then forced on, so the new part shows at once
	 * instead of waiting for the next layout.
	 */
	public void setPart(int part) {
		filterPaint.setPart(part);
		applyFilter(true);
	}

	public int getPart() {
		return filterPaint.getPart();
	}
}
