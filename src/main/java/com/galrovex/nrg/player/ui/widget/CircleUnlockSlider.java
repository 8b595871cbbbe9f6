/*
 * Makes the circular seek bar an unlock slider held near its midpoint. The range 0..500 starts at
 * 250, which is straight down, and handleTouch limits how far and how suddenly the thumb can leave
 * it.
 */
package com.galrovex.nrg.player.ui.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galrovex.nrg.player.utils.ImageUtils;

public class CircleUnlockSlider extends CircleSeekBar {
  public CircleUnlockSlider(Context context, AttributeSet attrs) {
    super(context, attrs);

    setupDrawable();
  }

  public CircleUnlockSlider(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    setupDrawable();
  }

  private void setupDrawable() {
    setMax(500);
    setProgress(250);

    // The style's progress drawable is expected to be a RotateDrawable. SRC_IN tints its inner
    // drawable with the secondary color and keeps the drawable's alpha.
    RotateDrawable rDrawable = (RotateDrawable) getProgressDrawable();
    if (rDrawable != null) {
      Drawable drawable = rDrawable.getDrawable();
      int color = ImageUtils.getSecondaryColor();
      drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
  }

  @Override
  protected final void handleTouch(MotionEvent event) {
    double degree = angleOf(event.getX() - centerX, event.getY() - centerY);
    int progress = (int) (degree * getMax() / 2);

    // More than 55 either side stops the thumb at 195 or 305, on the side where it last was. From
    // rest at 250, a jump of over 50 is ignored: a touch at 302 leaves it at 250, while a touch at
    // 290 moves it there.
    if (Math.abs(progress - 250) > 55) {
      progress = lastProgress > 250 ? 305 : lastProgress < 250 ? 195 : lastProgress;
    }

    if (lastProgress == 250 && Math.abs(progress - lastProgress) > 50) {
      progress = lastProgress;
    }

    setProgress(progress);
    if (changeListener != null) {
      changeListener.onProgressChanged(this, progress, true);
    }
  }

  /**
   * Set by every setProgress call, so it holds the last value handleTouch applied.
   */
  private int lastProgress;
  @Override
  public synchronized void setProgress(int progress) {
    lastProgress = progress;
    super.setProgress(progress);
  }
}
