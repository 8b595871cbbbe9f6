/*
 * Gives ColorBitmapImageButton a name in this app's package without adding behavior. Both
 * constructors pass their arguments straight to the parent.
 */
package com.galrovex.nrg.player.ui.widgets.color.bitmap;

import android.content.Context;
import android.util.AttributeSet;

import com.galrovex.nrg.skins.ui.color.bitmap.ColorBitmapImageButton;

public class DefaultColorBitmapImageButton extends ColorBitmapImageButton {

	public DefaultColorBitmapImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Layout inflation calls this two-argument form.
	 */
	public DefaultColorBitmapImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
