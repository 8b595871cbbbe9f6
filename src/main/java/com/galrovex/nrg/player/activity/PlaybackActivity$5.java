/*
 * Passes every touch on the view to the gesture detector.
 */
package com.galrovex.nrg.player.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class PlaybackActivity$5 implements View.OnTouchListener {
    final PlaybackActivity activity;
    final GestureDetector gestureDetector;

    PlaybackActivity$5(final PlaybackActivity activity, final GestureDetector gestureDetector) {
        this.activity = activity;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // The detector's result is returned as is, so a touch counts as consumed only when the
        // detector reports it handled the event.
        return this.gestureDetector.onTouchEvent(motionEvent);
    }
}
