package com.galrovex.nrg.player.playback.ui.main.view;

import android.app.Activity;

import com.galrovex.nrg.player.playback.ui.main.view.controls.SongMenuActions;

/**
 * The song menu's actions on the playback screen, where a song can also leave the queue or be
 * deleted from the device.
 */
final class SongMenuListener extends SongMenuActions {
    private final PlaybackActivity screen;

    SongMenuListener(PlaybackActivity screen, Activity activity) {
        super(activity, "playback screen context menu");
        this.screen = screen;
    }

    @Override
    public void onRemoveSong(int position) {
        PlaybackActivity.requestDeleteSong(position, screen, false);
    }

    @Override
    public void onDeleteSong(int position) {
        PlaybackActivity.requestDeleteSong(position, screen, true);
    }
}
