/*
 * Colored image view with the neutral scheme: primary when enabled or selected, element when
 * pressed.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.util.AttributeSet;

public class SelectedNeutralStateImageView extends ColoredImageView {

    public SelectedNeutralStateImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

    }

    public SelectedNeutralStateImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the parent's colorName-based tint.
     */
    @Override
    protected final void applyColors() {
        colorView.applyImageNeutral(this);
    }
}
