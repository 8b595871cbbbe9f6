/*
 * Subclass of SeekArc that adds no behavior. Its three constructors forward to the matching parent
 * constructors, so it can be created in code or inflated from layouts.
 */
package com.galrovex.nrg.player.ui.widgets.color.progress;

import android.content.Context;
import android.util.AttributeSet;

import com.galrovex.nrg.skins.ui.widget.SeekArc;

public class DefaultSeekArc extends SeekArc {
	public DefaultSeekArc(Context context) {
		super(context);
	}
	public DefaultSeekArc(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    public DefaultSeekArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
