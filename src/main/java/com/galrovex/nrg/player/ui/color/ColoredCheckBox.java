/*
 * Check box whose button drawable and text color are rebuilt by a ColorView whenever it is laid
 * out or invalidated. Only the constructors taking attributes create the ColorView; with the
 * one-argument constructor colorUtils stays null, so refresh and recycle do nothing and
 * setButtonDrawable keeps the platform behavior.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class ColoredCheckBox extends CheckBox implements Recycleable {
	private ColorView colorUtils;

	public ColoredCheckBox(final Context context) {
		super(context);
	}

	public ColoredCheckBox(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initColors(context, attrs);
	}

	public ColoredCheckBox(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		initColors(context, attrs);
	}

	private void initColors(final Context context, final AttributeSet attrs) {
		colorUtils = new ColorView();
		colorUtils.init(context, attrs);
	}

	private void refreshColors() {
		// A zero width means no layout yet, so nothing is built.
		if (colorUtils != null && getWidth() > 0) {
			colorUtils.applyCheckBoxDrawable(this);
			colorUtils.applyTextViewColor(this);
		}
	}

	@Override
	public final void recycle() {
		if (colorUtils != null) {
			colorUtils.recycle();
		}
	}

	@Override
	public void invalidate() {
		super.invalidate();
		refreshColors();
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top,
			final int right, final int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		refreshColors();
	}

	@Override
	public void setButtonDrawable(final int resId) {
		if (colorUtils == null) {
			super.setButtonDrawable(resId);
			return;
		}
		// The resource goes to ColorView, and invalidate rebuilds the tinted state list.
		colorUtils.setDrawableRes(this, resId);
		invalidate();
	}
}
