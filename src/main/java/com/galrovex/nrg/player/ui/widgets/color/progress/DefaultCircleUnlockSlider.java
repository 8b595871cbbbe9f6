/*
 * Subclass of CircleUnlockSlider that adds no behavior. Its two constructors pass context,
 * attributes and default style straight to the parent, and the two-argument one is the one layout
 * inflation uses.
 */
package com.galrovex.nrg.player.ui.widgets.color.progress;

import android.content.Context;
import android.util.AttributeSet;

import com.galrovex.nrg.skins.ui.widget.CircleUnlockSlider;

public class DefaultCircleUnlockSlider extends CircleUnlockSlider {

	public DefaultCircleUnlockSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public DefaultCircleUnlockSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
