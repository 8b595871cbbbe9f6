/*
 * Records each selection change in the activity's lastScrollTime, the same field the touch and
 * scroll listeners stamp.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.view.View;
import android.widget.AdapterView;

/**
 * Moving the selection with keys counts as the user scrolling the queue.
 */
final class QueueItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private final PlaybackActivity activity;

    QueueItemSelectedListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.lastScrollTime = System.currentTimeMillis();
    }

    /**
     * Losing the selection does not count as user activity, so the time is left unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
