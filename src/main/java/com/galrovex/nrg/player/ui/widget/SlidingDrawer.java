/*
 * Extends the platform sliding drawer so that, while closed, it intercepts touches outside the
 * handle's corner, and so that disabling it blocks all touches. The constructor reads the
 * animation flag from styled attributes, posts an InitialSlideTask to run after construction, and
 * registers open and close listeners that receive this drawer.
 */
package com.galrovex.nrg.player.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.galrovex.nrg.player.StyleAttrs;

public class SlidingDrawer extends android.widget.SlidingDrawer {
  boolean animated;
  boolean opened;

  public SlidingDrawer(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.SLIDING_DRAWER);
    // A missing attribute reads as 0, so animated defaults to true.
    boolean animated = a.getInt(3, 0) == 0;
    a.recycle();
    this.animated = animated;

    post(new InitialSlideTask(this));
    setOnDrawerOpenListener(new DrawerOpenListener(this));
    setOnDrawerCloseListener(new DrawerCloseListener(this));
  }

  // Shows the view and slides it from the given offset to its place
  static void slideIn(View view, int fromX, int fromY) {
    // Offsets are relative to the view's final place. The view is made visible first so the 700 ms
    // slide can be seen.
    TranslateAnimation animation = new TranslateAnimation(fromX, 0, fromY, 0);
    animation.setDuration(700);
    view.setVisibility(View.VISIBLE);
    view.startAnimation(animation);
  }

  public final void setOpened(boolean opened) {
    this.opened = opened;
  }

  View handleView;
  View contentView;
  int offset = 0;

  private boolean touchEnabled = true;

  // While closed, only touches on the handle area reach the drawer
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (!touchEnabled) {
      return true;
    }

    boolean lock = false;
    // The handle is taken to sit in the bottom-right corner. In a 480 by 800 drawer with a 100 by
    // 60 handle, a touch at (420, 770) goes on to the platform logic and one at (300, 770) is
    // intercepted. With no handleView, every touch is intercepted.
    if (!isOpened()) {
      lock = handleView == null
          || !(ev.getY() > getHeight() - handleView.getHeight()
          && ev.getX() > getWidth() - handleView.getWidth());
    }

    return lock ? true : super.onInterceptTouchEvent(ev);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    touchEnabled = enabled;
    if (handleView != null) {
      handleView.setEnabled(enabled);
    }
  }
}
