/*
 * Passes the long-pressed row's adapter position to the activity, which opens the song menu for
 * that row.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.view.View;
import android.widget.AdapterView;

/**
 * A long press on a queue row opens that song's menu.
 */
final class QueueItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final PlaybackActivity activity;

    QueueItemLongClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        PlaybackActivity.showSongMenu(activity, position);
        // Returning true consumes the press, so no ordinary item click follows it.
        return true;
    }
}
