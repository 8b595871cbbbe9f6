/*
 * Unlock slider that maps a touch to progress by its angle around centerX/centerY, with an unlock
 * distance of 55 and a snap tolerance of 50 around the resting value 250 set by UnlockSlider.
 * initSlider runs from the UnlockSlider constructor, so the white tint on the progress drawable is
 * applied during construction.
 */
package com.galrovex.nrg.skins.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galrovex.nrg.skins.utils.GeometryUtils;

/**
 * Circle unlock slider that allows tracking of seek bar touches through {@link SeekBar.OnSeekBarChangeListener} interface.
 */
public class CircleUnlockSlider extends UnlockSlider {

    public CircleUnlockSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleUnlockSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected final int getUnlockDistance() {
        return 55;
    }

    @Override
    protected final double getSnapTolerance() {
        // Smaller than the unlock distance: while resting at 250, a touch mapping 51 to 55 units
        // from center passes the distance check but is snapped back to 250 by
        // UnlockSlider.handleTouch, so the first move must land within 50.
        return 50;
    }

    @Override
    protected final void initSlider() {
        super.initSlider();

        // The cast requires the progress drawable to be a RotateDrawable; SRC_IN keeps the inner
        // drawable's alpha shape and fills it with white.
        RotateDrawable d = (RotateDrawable) getProgressDrawable();
        if (d != null) {
            d.getDrawable().setColorFilter(new PorterDuffColorFilter(
                    Color.WHITE, PorterDuff.Mode.SRC_IN));
        }
    }

    @Override
    protected final int getProgressFromTouch(MotionEvent event) {
        // The same angle mapping as CircleSeekBar, without an edge band; UnlockSlider.handleTouch
        // then limits the result around 250.
        return (int) (GeometryUtils.getAngle(
                event.getX() - this.centerX, event.getY() - this.centerY)
                * this.getMax() / 2.0);
    }


}
