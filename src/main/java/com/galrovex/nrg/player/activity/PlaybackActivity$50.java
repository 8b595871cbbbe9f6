/*
 * Scrolls the song list to the row in playingIndex, read at the moment this runs.
 */
package com.galrovex.nrg.player.activity;

class PlaybackActivity$50 implements Runnable {
    final PlaybackActivity activity;

    PlaybackActivity$50(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scrollToPosition(activity.playingIndex);
    }
}
