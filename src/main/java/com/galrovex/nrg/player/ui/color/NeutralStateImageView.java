/*
 * Colored image view showing the element color normally and the primary color when pressed or
 * selected.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.util.AttributeSet;

public class NeutralStateImageView extends ColoredImageView {
	public NeutralStateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NeutralStateImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Replaces the colorName-based tint of the parent.
	 */
	@Override
	protected final void applyColors() {
		colorView.applyImageDefault(this);
	}
}
