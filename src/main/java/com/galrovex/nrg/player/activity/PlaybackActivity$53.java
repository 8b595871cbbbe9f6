/*
 * Looks up the next folder and hands the result, held in skin, to the UI thread, where it decides
 * whether the next and previous buttons are enabled.
 */
package com.galrovex.nrg.player.activity;

import com.galrovex.nrg.player.playlist.PlaylistStore;

class PlaybackActivity$53 implements Runnable {
    final PlaybackActivity activity;

    PlaybackActivity$53(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final String skin = PlaylistStore.getNextFolder(activity.getApplicationContext());
        activity.runOnUiThread(new PlaybackActivity$53$1(this, skin));
    }
}
