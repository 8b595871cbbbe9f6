package com.galrovex.nrg.player.playback.ui.main.view;

import android.os.Bundle;
import android.view.View;

/**
 * Called by the queue list when a dragged row was dropped; the list's tag holds "drop from" and
 * "drop to". The move runs on the playback thread.
 */
final class QueueDropListener implements View.OnClickListener {
    private final PlaybackActivity activity;

    QueueDropListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View list) {
        Bundle move = (Bundle) list.getTag();
        final int from = move.getInt("drop from");
        final int to = move.getInt("drop to");
        activity.playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                PlaybackActivity.swapSongs(activity, from, to);
            }
        });
    }
}
