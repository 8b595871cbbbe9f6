/*
 * Gives ColorFilterButton a name in this app's package, adding nothing. Each constructor forwards
 * its context, attributes and style unchanged.
 */
package com.galrovex.nrg.player.ui.widgets.color.filter;

import android.content.Context;
import android.util.AttributeSet;

import com.galrovex.nrg.skins.ui.color.filter.ColorFilterButton;

public class DefaultColorFilterButton extends ColorFilterButton {

	public DefaultColorFilterButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Layout inflation calls this two-argument form.
	 */
	public DefaultColorFilterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
