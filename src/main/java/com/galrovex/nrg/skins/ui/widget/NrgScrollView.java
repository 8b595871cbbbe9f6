/*
 * Wraps both touch entry points of ScrollView so that an IllegalArgumentException raised by the
 * base handling is logged and swallowed instead of leaving touch dispatch.
 */
package com.galrovex.nrg.skins.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.galrovex.nrg.skins.utils.Logger;

/**
 * ScrollView that catches IllegalArgumentException thrown while handling touch events
 */
public class NrgScrollView extends ScrollView {

    public NrgScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NrgScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NrgScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // On failure returns false, so the event is not intercepted and the children keep
        // receiving it.
        boolean result = false;
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Logger.error("NrgScrollView",
                    "Dispatch scroll view on intercept touch event", e);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // On failure returns false, which reports the event as not consumed to the parent.
        boolean result = false;
        try {
            result = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Logger.error("NrgScrollView", "Dispatch scroll view on touch event", e);
        }
        return result;
    }
}
