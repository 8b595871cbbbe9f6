/*
 * Shows the current folder through PlaylistStore, reusing the activity's existing toast object.
 */
package com.galrovex.nrg.player.activity;

import com.galrovex.nrg.player.playlist.PlaylistStore;

class PlaybackActivity$44 implements Runnable {
    final PlaybackActivity activity;

    PlaybackActivity$44(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PlaylistStore.showCurrentFolder(activity, activity.toast);
    }
}
