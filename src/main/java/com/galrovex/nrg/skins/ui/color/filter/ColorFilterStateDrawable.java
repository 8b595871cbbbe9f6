package com.galrovex.nrg.skins.ui.color.filter;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Wraps a drawable (layer 0) and tints it with one colour, or with the state colour while the
 * view is pressed, selected, focused or checked. A colour of 0 leaves it untinted.
 */
public class ColorFilterStateDrawable extends LayerDrawable {

	private final int color;
	private final int stateColor;

	public ColorFilterStateDrawable(Drawable src, int color, int stateColor) {
		super(new Drawable[] { src });
		this.color = color;
		this.stateColor = stateColor;
		tint(color);
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean active = false;
		for (int state : states) {
			if (state == android.R.attr.state_pressed || state == android.R.attr.state_selected
					|| state == android.R.attr.state_focused || state == android.R.attr.state_checked) {
				active = true;
			}
		}
		tint(active ? stateColor : color);
		super.onStateChange(states);
		return true;
	}

	private void tint(int tintColor) {
		if (tintColor == 0) {
			getDrawable(0).clearColorFilter();
		} else {
			getDrawable(0).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
}
