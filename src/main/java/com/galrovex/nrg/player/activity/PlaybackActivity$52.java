/*
 * Calls PlaybackActivity.access$15400 with the position captured when the runnable was built.
 */
package com.galrovex.nrg.player.activity;

class PlaybackActivity$52 implements Runnable {
    final PlaybackActivity activity;
    final int position;

    PlaybackActivity$52(final PlaybackActivity activity, final int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        PlaybackActivity.access$15400(activity, this.position);
    }
}
