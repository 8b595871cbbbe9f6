/*
 * Marks the captured position as the playing row, then tells the playlist adapter its data
 * changed, so the list rebinds its rows with the new playingIndex.
 */
package com.galrovex.nrg.player.activity;

class PlaybackActivity$55 implements Runnable {
    final PlaybackActivity activity;
    final int position;

    PlaybackActivity$55(final PlaybackActivity activity, final int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        activity.playingIndex = this.position;
        activity.getPlaylistAdapter().notifyDataSetChanged();
    }
}
