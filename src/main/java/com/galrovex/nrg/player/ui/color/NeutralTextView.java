/*
 * Text view whose color list comes from ImageUtils.createPrimaryColorList and is rebuilt only when
 * the element color changes. Both invalidate and onLayout compare the current element color with
 * cachedColor.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galrovex.nrg.player.utils.ImageUtils;

public class NeutralTextView extends TextView {
	/**
	 * Element color at the last build, updated before setTextColor so a nested invalidate finds no
	 * change.
	 */
	private int cachedColor;

	public NeutralTextView(final Context context) {
		super(context);
		initTextColor();
	}

	public NeutralTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initTextColor();
	}

	public NeutralTextView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		initTextColor();
	}

	private void initTextColor() {
		cachedColor = ImageUtils.getColorElement();
		setTextColor(ImageUtils.createPrimaryColorList(getResources()));
	}

	private void refreshTextColor() {
		if (cachedColor != ImageUtils.getColorElement()) {
			cachedColor = ImageUtils.getColorElement();
			setTextColor(ImageUtils.createPrimaryColorList(
					getResources()));
		}
	}

	@Override
	public void invalidate() {
		// Runs before super.invalidate so the redraw uses the new colors.
		refreshTextColor();
		super.invalidate();
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top,
			final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		refreshTextColor();
	}
}
