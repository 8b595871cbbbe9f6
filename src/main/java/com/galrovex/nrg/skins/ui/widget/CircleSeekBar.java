/*
 * Turns touches on a round seek bar into progress by the angle of the touch around the view
 * center, and reports the gesture to the listener itself instead of letting the base SeekBar
 * handle touches. onSizeChanged stores the center that every touch is measured from. On each down
 * or move, updateProgressFromTouch computes progress, forces it to 0 inside a band near either end
 * with one vibration per entry into that band, sets it and calls onProgressChanged. Up, cancel and
 * outside events end tracking.
 */
package com.galrovex.nrg.skins.ui.widget;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.galrovex.nrg.skins.utils.GeometryUtils;

/**
 * Circle SeekBar that allows tracking of seek bar touches through {@link SeekBar.OnSeekBarChangeListener} interface
 */
public class CircleSeekBar extends SeekBar implements PlaybackProgressBar {

    /**
     * Copy of the listener given to setOnSeekBarChangeListener, called directly by the touch code
     * below.
     */
    protected SeekBar.OnSeekBarChangeListener changeListener;
    protected int centerX;
    protected int centerY;

    private Vibrator vibrator;
    /**
     * True while touches stay in the edge band, so the vibration fires only on entry; the first
     * touch that lands between the limits clears it.
     */
    private boolean wasAtEdge;

    public CircleSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initVibrator(context);
    }

    public CircleSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initVibrator(context);
    }

    private void initVibrator(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // View-local center, the same space as MotionEvent.getX/getY, so touch offsets can be
        // taken by plain subtraction; both stay 0 until the first size change.
        centerX = this.getWidth() / 2;
        centerY = this.getHeight() / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returns true for every action without calling super, so this view consumes the whole
        // gesture and the base SeekBar touch handling never runs.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null)
                    changeListener.onStartTrackingTouch(this);

                updateProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (changeListener != null)
                    changeListener.onStopTrackingTouch(this);
                break;
            default:
        }

        return true;
    }

    @SuppressWarnings({ "AnonymousInnerClass", "synthetic-access" })
    private void updateProgressFromTouch(MotionEvent event) {
        // The value of GeometryUtils.getAngle for the touch offset from center, times getMax()/2,
        // truncated toward zero; for example, an angle result of 1.5 with max 1000 gives 750.
        int progress = (int) (GeometryUtils.getAngle(
                event.getX() - this.centerX, event.getY() - this.centerY)
                * this.getMax() / 2.0);

        // Band of 30 units at each end: with max 1000, both 25 and 980 become 0, and only the
        // first touch in the band vibrates for 30 ms.
        if (progress < 30 || progress > this.getMax() - 30) {
            if (!wasAtEdge) {
                progress = 0;
                wasAtEdge = true;
                vibrator.vibrate(30);
            } else {
                progress = 0;
            }
        } else {
            wasAtEdge = false;
        }

        this.setProgress(progress);

        // The listener sees the adjusted value, so an edge touch reports 0 with fromUser true.
        if (changeListener != null) {
            changeListener.onProgressChanged(this, progress, true);
        }
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        // Registered with the base class too, and kept locally for the direct calls made from the
        // touch code.
        super.setOnSeekBarChangeListener(listener);
        this.changeListener = listener;
    }
}
