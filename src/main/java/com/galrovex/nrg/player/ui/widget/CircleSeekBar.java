/*
 * Turns a touch into SeekBar progress from its clockwise angle around the view's centre, which
 * onSizeChanged records. onTouchEvent consumes every event and tells the listener when tracking
 * starts and stops. It sends DOWN and MOVE events to handleTouch, which maps the angle onto
 * 0..getMax() and snaps a band near the top to zero.
 */
package com.galrovex.nrg.player.ui.widget;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar whose progress follows the angle of the touch around the view's
 * center.
 */
public class CircleSeekBar extends SeekBar {
  public CircleSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initVibrator(context);
  }

  public CircleSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initVibrator(context);
  }

  /**
   * Centre in view pixels; zero until the first onSizeChanged.
   */
  protected int centerX, centerY;

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    centerX = getWidth() / 2;
    centerY = getHeight() / 2;
  }

  // Angle of the offset from the center, in half turns (0..2)
  protected static double angleOf(float dx, float dy) {
    // The sign factor makes tan the unsigned angle from the vertical in half turns, 0..0.5, and
    // each branch places it clockwise from straight up: dx 1, dy -1 gives 0.25; dx 1, dy 1 gives 1
    // - 0.25 = 0.75; dx -1, dy -1 gives 2 - 0.25 = 1.75.
    double sign = Math.signum(dx * dy);
    double tan = Math.atan(dx / dy) / Math.PI * sign;

    double degree;
    if (dx > 0 && dy < 0) {
      degree = tan;
    } else if (dy > 0) {
      degree = 1 - tan * sign;
    } else {
      degree = 2 - tan;
    }
    return degree;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (changeListener != null) {
          changeListener.onStartTrackingTouch(this);
        }
        handleTouch(event);
        break;


      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_OUTSIDE:
      case MotionEvent.ACTION_CANCEL:
        if (changeListener != null) {
          changeListener.onStopTrackingTouch(this);
        }
        break;


      case MotionEvent.ACTION_MOVE:
        handleTouch(event);
        break;
    }

    return true;
  }

  protected void handleTouch(MotionEvent event) {
    double degree = angleOf(event.getX() - centerX, event.getY() - centerY);

    // One full turn spans 0..getMax(). With max 1000, 0.02 half turns gives 10, which is inside
    // the 30-unit band at either end, so progress becomes 0. The vibrator fires only on the first
    // touch that enters the band.
    int progress = (int) (degree * getMax() / 2);
    if (progress >= 30 && progress <= getMax() - 30) {
      atLimit = false;
    } else if (!atLimit) {
      atLimit = true;
      vibrator.vibrate(30);
      progress = 0;
    } else {
      progress = 0;
    }

    setProgress(progress);

    if(changeListener != null) {
      changeListener.onProgressChanged(this, progress, true);
    }
  }

  private boolean atLimit;
  
  protected OnSeekBarChangeListener changeListener;
  @Override
  public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
    super.setOnSeekBarChangeListener(l);
    changeListener = l;
  }

  private Vibrator vibrator;
  private void initVibrator(Context context) {
    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
  }
}
