/*
 * Replaces a playlist's contents off the UI thread while a spinner dialog is shown. The track ids
 * come straight from the given list or, when fromPaths is set, from looking up the file paths.
 * Either way, that id list is passed to overwritePlaylist with the given playlist id.
 */
package com.galrovex.nrg.player.library.playlistsave;

import android.os.AsyncTask;

import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.utils.ui.ProgressDialogs;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;

import java.util.List;

/**
 * AsyncTask for save playlist to content
 *
 *
 */
final class PlaylistSaveTask extends AsyncTask<Boolean, Void, Void> {

    /**
     * Content to save
     */
    final List<String> paths;

    final List<Long> trackIds;

    /**
     * Playlist ID
     */
    final int playlistId;

    /**
     * Is this call from {@link PlaylistSaver#addPathsToPlaylist(java.util.List)}?
     * If false, call is from {@link PlaylistSaver#addTrackIdsToPlaylist(java.util.List)}
     */
    final boolean fromPaths;

    final PlaylistSaver saver;

    /**
     * Progress dialog
     */
    private SpinnerDialog progressDialog;

    /**
     * Only the list that matches fromPaths is read, so callers pass null for the other one.
     */
    PlaylistSaveTask(PlaylistSaver saver, boolean fromPaths, List paths, int playlistId,
            List trackIds) {
        this.saver = saver;
        this.fromPaths = fromPaths;
        this.paths = paths;
        this.playlistId = playlistId;
        this.trackIds = trackIds;
    }

    protected Void doInBackground(Boolean... overwrite) {
        if (fromPaths) {
            List<Long> ids = PlaylistManager.getSongIdsByPaths(
                    saver.activity, paths);
            PlaylistManager.overwritePlaylist(saver.activity, ids, playlistId);
        } else {
            PlaylistManager
                    .overwritePlaylist(saver.activity, trackIds, playlistId);
        }
        return null;
    }

    /**
     * AsyncTask runs onPreExecute on the UI thread before this, so progressDialog is already set
     * here.
     */
    protected void onPostExecute(Void result) {
        progressDialog.dismissDialog();
    }

    protected void onPreExecute() {
        String message = "";
        progressDialog = ProgressDialogs.createProgressDialog(saver.activity,
                message);
        progressDialog.show2();
    }
}
