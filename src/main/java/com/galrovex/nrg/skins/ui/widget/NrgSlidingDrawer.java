/*
 * Keeps the sliding drawer from intercepting a touch that lands on any view tagged
 * "click_intercepted" inside its handle, so that view receives the event itself. onFinishInflate
 * records the handle when it is a ViewGroup. onInterceptTouchEvent hit-tests the touch recursively
 * against that handle's descendants and returns false on a match; otherwise it falls through to
 * the normal drawer behaviour.
 */
package com.galrovex.nrg.skins.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

/**
 * Sliding drawer that ignores motion events on views marked with a tag "click_intercepted"
 */
public class NrgSlidingDrawer extends SlidingDrawer {
    /**
     * Null when the handle is not a ViewGroup, in which case interception is never skipped.
     */
    private ViewGroup handleGroup;
    /**
     * Shared rectangle for the hit tests; each check reads it right after filling it, so the
     * recursive calls that overwrite it do not disturb a pending check.
     */
    private final Rect hitRect = new Rect();

    public NrgSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NrgSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // getHandle is only meaningful after inflation, which is why this is done here rather than
        // in the constructor.
        View view = getHandle();
        if (view instanceof ViewGroup) {
            handleGroup = (ViewGroup) view;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (handleGroup != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Returning false leaves the event to the children; the drawer then does not start a
            // drag from this touch.
            if (hitTestIntercepted(handleGroup, x, y)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    private boolean hitTestIntercepted(ViewGroup group, int x, int y) {
        // Converts parent coordinates into this group's space; getHitRect gives child bounds in
        // that same space. For example, a group at top 400 turns a touch at y 420 into 20, which
        // hits a child spanning 10..50.
        int vx = x - group.getLeft();
        int vy = y - group.getTop();
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            // A tagged ViewGroup is tested as a whole and is still searched below for tagged
            // descendants.
            if ("click_intercepted".equals(view.getTag())) {
                view.getHitRect(hitRect);
                if (hitRect.contains(vx, vy)) {
                    return true;
                }
            }
            if (view instanceof ViewGroup) {
                // Recurses with the already shifted coordinates, so each level subtracts its own
                // left/top.
                if (hitTestIntercepted((ViewGroup) view, vx, vy)) {
                    return true;
                }
            }
        }
        return false;
    }

}
