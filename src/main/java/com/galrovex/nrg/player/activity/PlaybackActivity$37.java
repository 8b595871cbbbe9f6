/*
 * Switches to the previous folder by fetching its songs into the pending songs list shared through
 * PlaybackActivity. Only when that list is non-null does it reset the load state, make the
 * previous folder current and pass the reload to the UI thread.
 */
package com.galrovex.nrg.player.activity;

import com.galrovex.nrg.player.playlist.PlaylistStore;

class PlaybackActivity$37 implements Runnable {
    final PlaybackActivity activity;

    PlaybackActivity$37(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PlaybackActivity.setPendingSongs(PlaylistStore.getPreviousFolderSongs(activity.getApplicationContext()));
        // A null result leaves loadMode, playPosition and the current folder unchanged, and
        // nothing is reloaded.
        if (PlaybackActivity.getPendingSongs() != null) {
            activity.loadMode = 4;
            activity.playPosition = 0;
            // getPreviousFolder is evaluated as the argument, before setCurrentFolder changes the
            // current folder.
            PlaylistStore.setCurrentFolder(activity.getApplicationContext(), PlaylistStore.getPreviousFolder(activity.getApplicationContext()));
            activity.runOnUiThread(new PlaybackActivity$37$1(this));
        }
    }
}
