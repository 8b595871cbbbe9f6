package com.galrovex.nrg.player.playback.ui.main.view;

import android.widget.BaseAdapter;

/**
 * Runs after new queue rows are shown: type 1 brings the playing row into view when it is off
 * screen.
 */
final class AdapterTask implements Runnable {
    private final int type;
    private final PlaybackActivity activity;
    private final BaseAdapter adapter;

    AdapterTask(int type, PlaybackActivity activity, BaseAdapter adapter) {
        this.type = type;
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        if (type == 1 && activity.currentIndex >= 0 && activity.currentIndex < adapter.getCount()
                && PlaybackActivity.isCurrentSongOffScreen(activity)) {
            PlaybackActivity.scrollToPosition(activity, activity.currentIndex);
        }
    }
}
