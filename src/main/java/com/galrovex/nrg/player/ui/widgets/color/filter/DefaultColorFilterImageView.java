/*
 * Gives ColorFilterImageView a name in this app's package with no added behavior. Both
 * constructors only forward their arguments to the parent.
 */
package com.galrovex.nrg.player.ui.widgets.color.filter;

import android.content.Context;
import android.util.AttributeSet;

import com.galrovex.nrg.skins.ui.color.filter.ColorFilterImageView;

public class DefaultColorFilterImageView extends ColorFilterImageView {

    public DefaultColorFilterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Layout inflation calls this two-argument form.
     */
    public DefaultColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
