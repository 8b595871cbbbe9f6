/*
 * Text view whose color list comes from ImageUtils.createSecondaryColorList but is rebuilt only
 * when the primary color changes. Both invalidate and onLayout compare the current primary color
 * with cachedColor.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galrovex.nrg.player.utils.ImageUtils;

public class SelectedNeutralTextView extends TextView {
	/**
	 * Primary color at the last build; assigned before setTextColor so a nested invalidate sees no
	 * change.
	 */
	private int cachedColor;

	public SelectedNeutralTextView(final Context context) {
		super(context);
		initTextColor();
	}

	public SelectedNeutralTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initTextColor();
	}

	public SelectedNeutralTextView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		initTextColor();
	}

	private void initTextColor() {
		cachedColor = ImageUtils.getColorPrimary();
		setTextColor(ImageUtils.createSecondaryColorList(getResources()));
	}

	private void refreshTextColor() {
		if (cachedColor != ImageUtils.getColorPrimary()) {
			cachedColor = ImageUtils.getColorPrimary();
			setTextColor(ImageUtils.createSecondaryColorList(
					getResources()));
		}
	}

	@Override
	public void invalidate() {
		// Runs before super.invalidate so the redraw already has the new list.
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
