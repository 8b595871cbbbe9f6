/*
 * Unlock slider that maps the touch's horizontal position linearly onto 0..getMax(), with a wide
 * unlock distance of 166 units around the resting value 250.
 */
package com.galrovex.nrg.skins.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Horizontal unlock slider that allows tracking of seek bar touches through {@link SeekBar.OnSeekBarChangeListener} interface.
 */
public class HorizontalUnlockSlider extends UnlockSlider {

    public HorizontalUnlockSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalUnlockSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final int getProgressFromTouch(MotionEvent event) {
        // Fraction of the width times max: with max 500 and width 1000, a touch at x 750 gives
        // 375; touches past either side give values outside 0..500.
        return (int) ((event.getX() / this.getWidth()) * this.getMax());
    }

    @Override
    protected final int getUnlockDistance() {
        // Keeps progress within 84..416 once it has left 250.
        return 166;
    }

    @Override
    protected final double getSnapTolerance() {
        // Compared in UnlockSlider.handleTouch only while progress rests at exactly 250.
        return 500;
    }
}
