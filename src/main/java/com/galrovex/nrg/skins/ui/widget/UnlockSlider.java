/*
 * Base for sliders that rest at 250 out of a maximum of 500 and move only within an unlock
 * distance on the side where the touch first takes them. Subclasses supply the touch-to-progress
 * mapping, the distance and a snap tolerance. onTouchEvent consumes every event, passing down and
 * move to handleTouch, which limits the mapped value, sets it and notifies the listener.
 * setProgress records each value in currentProgress, which handleTouch reads to tell which side of
 * center the slider is on. getTag returns a Bundle carrying the unlock distance.
 */
package com.galrovex.nrg.skins.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Unlock slider that allows tracking of seek bar touches through {@link SeekBar.OnSeekBarChangeListener} interface.
 * Progress starts at the center of the track and is limited to the unlock distance from it.
 */
@SuppressWarnings("AnonymousInnerClass")
public abstract class UnlockSlider extends SeekBar {

    /**
     * Built in initSlider; it holds "unlock distance" and is what getTag returns.
     */
    protected Bundle extras;
    /**
     * Last value passed to setProgress; 250 means resting at center.
     */
    protected int currentProgress;
    protected int centerX;
    protected int centerY;

    private OnSeekBarChangeListener changeListener;

    public UnlockSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSlider();
    }

    public UnlockSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSlider();
    }

    protected void initSlider() {
        // Max 500 and start 250 put the rest point at the middle, which handleTouch compares
        // against.
        this.setMax(500);
        this.setProgress(250);
        extras = new Bundle();
        // getUnlockDistance runs here during the base constructor, so subclasses return constants
        // that need no subclass fields.
        extras.putInt("unlock distance", getUnlockDistance());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returns true for every action without calling super, so the base SeekBar never handles
        // these touches.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null)
                    changeListener.onStartTrackingTouch(this);

                handleTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouch(event);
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

    @SuppressWarnings({ "PMD.AvoidReassigningParameters", "synthetic-access" })
    private void handleTouch(MotionEvent event) {
        int progress = getProgressFromTouch(event);

        int unlockDistance = getUnlockDistance();
        // Beyond the distance, progress is held at the limit on the current side: with distance 55
        // and current 260, a touch at 320 becomes 305. At exactly 250 it stays 250, so a far touch
        // cannot start a move.
        if (Math.abs(progress - 250) > unlockDistance)
            if (currentProgress > 250)
                progress = 250 + unlockDistance;
            else if (currentProgress < 250)
                progress = 250 - unlockDistance;
            else
                progress = currentProgress;

        // While resting at center, a jump larger than the tolerance is ignored: with tolerance 50,
        // a touch at 302 stays at 250.
        if (currentProgress == 250
                && Math.abs(progress - currentProgress) > getSnapTolerance())
            progress = currentProgress;

        // Goes through the overridden setProgress, so currentProgress follows every touch.
        this.setProgress(progress);

        if (changeListener != null)
            changeListener.onProgressChanged(this, progress, true);
    }

    protected abstract int getUnlockDistance();

    protected abstract int getProgressFromTouch(MotionEvent event);

    protected abstract double getSnapTolerance();

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener);
        this.changeListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Recorded before the base update so handleTouch always sees the latest value.
        currentProgress = progress;
        super.setProgress(progress);
    }

    @Override
    public Object getTag() {
        // Returns the extras Bundle instead of the view's normal tag, so values stored with setTag
        // are not returned here.
        return extras;
    }

}
