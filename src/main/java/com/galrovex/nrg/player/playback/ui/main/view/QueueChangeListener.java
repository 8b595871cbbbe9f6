/*
 * Forwards repeat and shuffle mode changes from the queue manager to the activity's buttons. Each
 * update is posted with runOnUiThread, so the views are touched only on the UI thread.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;

/**
 * Shows repeat and shuffle changes made anywhere (screen, lock screen, widget).
 */
final class QueueChangeListener implements QueueManager.QueueListener {
    private final PlaybackActivity activity;

    QueueChangeListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRepeatModeChanged(final int repeatMode) {
        // The mode is final so the posted runnable can capture it; the button shows the value
        // passed in and does not read the queue again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlaybackActivity.updateRepeatButton(activity, repeatMode);
            }
        });
    }

    @Override
    public void onShuffleModeChanged(final int shuffleMode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlaybackActivity.updateShuffleButton(activity, shuffleMode);
            }
        });
    }
}
