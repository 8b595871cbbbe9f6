package com.galrovex.nrg.player.playback.ui.main.view;

/**
 * Shows one panel of the song header: 1 the playlist info, any other value the playing song. With
 * scrollToCurrent the queue also scrolls to the playing row.
 */
final class PlaybackStateTask implements Runnable {
    private final int tab;
    private final PlaybackActivity activity;
    private final boolean scrollToCurrent;

    PlaybackStateTask(int tab, PlaybackActivity activity, boolean scrollToCurrent) {
        this.tab = tab;
        this.activity = activity;
        this.scrollToCurrent = scrollToCurrent;
    }

    @Override
    public void run() {
        if (tab == 1) {
            activity.queueHeader.showPlaylistInfo();
        } else {
            activity.queueHeader.showSongInfo();
        }
        if (scrollToCurrent && activity.currentIndex >= 0) {
            PlaybackActivity.scrollToPosition(activity, activity.currentIndex);
        }
    }
}
