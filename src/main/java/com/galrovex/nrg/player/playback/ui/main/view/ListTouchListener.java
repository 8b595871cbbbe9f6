package com.galrovex.nrg.player.playback.ui.main.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Remembers where the queue (type 0) or the song title (type 1) was touched, so a click can tell
 * which part of the row was hit. Moving a finger on the queue counts as scrolling.
 */
final class ListTouchListener implements View.OnTouchListener {
    private final PlaybackActivity activity;
    private final int type;

    ListTouchListener(PlaybackActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.lastTouchX = (int) event.getX();
        if (type == 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
            activity.lastScrollTime = System.currentTimeMillis();
        }
        return false;
    }
}
