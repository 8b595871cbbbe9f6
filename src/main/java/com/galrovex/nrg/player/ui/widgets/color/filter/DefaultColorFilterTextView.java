/*
 * Gives ColorFilterTextView a name in this app's package with no added behavior. Both constructors
 * forward their arguments to the parent.
 */
package com.galrovex.nrg.player.ui.widgets.color.filter;

import android.content.Context;
import android.util.AttributeSet;

import com.galrovex.nrg.skins.ui.color.filter.ColorFilterTextView;

public class DefaultColorFilterTextView extends ColorFilterTextView {

	public DefaultColorFilterTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Layout inflation calls this two-argument form.
	 */
	public DefaultColorFilterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
