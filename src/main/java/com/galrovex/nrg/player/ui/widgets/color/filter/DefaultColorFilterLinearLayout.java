/*
 * Gives ColorFilterLinearLayout a name in this app's package, adding nothing. Each constructor
 * passes its context, attributes and style on unchanged.
 */
package com.galrovex.nrg.player.ui.widgets.color.filter;

import android.content.Context;
import android.util.AttributeSet;

import com.galrovex.nrg.skins.ui.color.filter.ColorFilterLinearLayout;

public class DefaultColorFilterLinearLayout extends ColorFilterLinearLayout {

	public DefaultColorFilterLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Layout inflation calls this two-argument form.
	 */
	public DefaultColorFilterLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
