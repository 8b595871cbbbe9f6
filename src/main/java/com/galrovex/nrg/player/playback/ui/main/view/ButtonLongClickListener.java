package com.galrovex.nrg.player.playback.ui.main.view;

import android.view.View;

/**
 * Long clicks: 0 on next plays the next playlist, 1 on previous the previous one, 2 on the song
 * title opens the playing song's menu.
 */
final class ButtonLongClickListener implements View.OnLongClickListener {
    private final PlaybackActivity activity;
    private final int id;

    ButtonLongClickListener(PlaybackActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (id) {
            case 0:
                activity.presenter.playNext();
                break;
            case 1:
                activity.presenter.playPrevious();
                break;
            case 2:
                activity.showSongContextMenu(activity.currentIndex);
                break;
        }
        return true;
    }
}
