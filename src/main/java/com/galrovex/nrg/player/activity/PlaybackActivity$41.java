/*
 * Touch listener whose result depends only on the blocked flag fixed at construction.
 */
package com.galrovex.nrg.player.activity;

import android.view.MotionEvent;
import android.view.View;

class PlaybackActivity$41 implements View.OnTouchListener {
    final PlaybackActivity activity;
    final boolean blocked;

    PlaybackActivity$41(final PlaybackActivity activity, final boolean blocked) {
        this.activity = activity;
        this.blocked = blocked;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // When blocked is false, every touch is reported as consumed. When blocked is true,
        // touches go on to the view's own handling.
        return !this.blocked;
    }
}
