/*
 * Opens the song menu for the long-pressed row of the list.
 */
package com.galrovex.nrg.player.activity;

import android.view.View;
import android.widget.AdapterView;

class PlaybackActivity$4 implements AdapterView.OnItemLongClickListener {
    final PlaybackActivity activity;

    PlaybackActivity$4(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        activity.showSongMenu(position);
        // Returning true marks the long press as consumed, so the list does not also handle it as
        // an ordinary item click.
        return true;
    }
}
