/*
 * Treats any scroll state other than idle as the user scrolling the queue.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.widget.AbsListView;

/**
 * Once the user scrolls the queue, it no longer follows the playing song.
 */
final class QueueScrollListener implements AbsListView.OnScrollListener {
    private final PlaybackActivity activity;

    QueueScrollListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling and flinging both pass this check, so the time is stamped when a gesture
        // starts and again when it turns into a fling, but not when it comes to rest.
        if (scrollState != SCROLL_STATE_IDLE) {
            PlaybackActivity.markUserScrolling(activity);
            activity.lastScrollTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
