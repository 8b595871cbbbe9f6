/*
 * Starts a scan for new media through the activity's scanNewMedia.
 */
package com.galrovex.nrg.player.activity;

class PlaybackActivity$46 implements Runnable {
    final PlaybackActivity activity;

    PlaybackActivity$46(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scanNewMedia();
    }
}
