/*
 * A ProgressBar that tints the third layer of its LayerDrawable progress drawable with the
 * secondary color from the skins ImageUtils. The tint is applied once, on the first invalidate or
 * setProgress that finds a drawable.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.galrovex.nrg.skins.utils.ImageUtils;

public class ColorProgressBar extends ProgressBar {

    public ColorProgressBar(Context context) {
        super(context);
    }

    public ColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set only after a drawable was found, so a bar without a progress drawable retries on the
     * next call.
     */
    private boolean colorApplied;

    private void applyColorFilter() {
        if (!colorApplied) {
            // The cast and getDrawable(2) require a LayerDrawable with at least three layers.
            LayerDrawable value = (LayerDrawable) getProgressDrawable();
            if (value != null) {
                colorApplied = true;
                // SRC_IN keeps the layer's shape but replaces its color with the secondary color.
                value.getDrawable(2).setColorFilter(new PorterDuffColorFilter(ImageUtils.getSecondaryColor(), PorterDuff.Mode.SRC_IN));
            }
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        applyColorFilter();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        applyColorFilter();
    }
}
