/*
 * Subclass of HorizontalUnlockSlider that adds no behavior. Both constructors forward context,
 * attributes and default style attribute unchanged to the parent, so XML attributes are handled
 * there.
 */
package com.galrovex.nrg.player.ui.widgets.color.progress;

import android.content.Context;
import android.util.AttributeSet;

import com.galrovex.nrg.skins.ui.widget.HorizontalUnlockSlider;

public class DefaultHorizontalUnlockSlider extends HorizontalUnlockSlider {
	public DefaultHorizontalUnlockSlider(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	public DefaultHorizontalUnlockSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
