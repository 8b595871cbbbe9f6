package com.galrovex.nrg.player.playback.ui.main.view;

import android.content.Intent;

import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.library.system.ui.GetWriteFilesPermissionActivity;
import com.galrovex.nrg.skins.utils.Callback;

/**
 * After the user confirmed deleting a song's file: a deleted file also leaves the queue; a file
 * that could not be deleted asks for write access and is retried (request code 112).
 */
final class DeleteSongCallback extends Callback<Boolean> {
    private final PlaybackActivity activity;
    private final SongInfo song;
    private final int index;

    DeleteSongCallback(PlaybackActivity activity, SongInfo song, int index) {
        this.activity = activity;
        this.song = song;
        this.index = index;
    }

    @Override
    public void onResult(Boolean deleted) {
        PlaybackActivity.requestDeleteSong(index, activity, false);
    }

    @Override
    public void onFailure() {
        activity.pendingDeleteIndex = index;
        activity.startActivityForResult(new Intent(activity, GetWriteFilesPermissionActivity.class), 112);
    }
}
