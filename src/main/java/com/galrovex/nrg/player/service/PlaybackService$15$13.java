package com.galrovex.nrg.player.service;

import android.content.Intent;

import com.galrovex.nrg.player.utils.Logger;

class PlaybackService$15$13
	implements Runnable
{
	final PlaybackService$15 outer;
	final Intent intent;

	PlaybackService$15$13(PlaybackService$15 outer, Intent intent)
	{
		this.outer = outer;
        this.intent = intent;
	}

	@Override
    public void run() {
        boolean currentSongDeleted = false;
        long songId = intent.getExtras().getLong("removed song id");
        int removeCount = intent.getExtras().getInt("removed song count");
        int removeBeforeCount = intent.getExtras().getInt("removed song before count");

        if (outer.service.currentSong != null && outer.service.currentSong.getId() == songId)
            currentSongDeleted = true;

        outer.service.refreshQueue();
        if (removeCount > 0) {
            // Decrement the number of files in the queue
            outer.service.queueLength -= removeCount;
            if (outer.service.queueLength == 0) {
                outer.service.onPlaybackComplete();
            } else {
                // Update current position
                outer.service.currentPosition -= removeBeforeCount;
                outer.service.currentPosition = outer.service.currentPosition < outer.service.songCount
                        ? outer.service.currentPosition
                        : (outer.service.songCount - 1);

                if (currentSongDeleted) {
                    if (outer.service.mediaPlayer != null && outer.service.mediaPlayer.isPrepared())
                        outer.service.playAt(outer.service.currentPosition);
                    else
                        try {
                            outer.service.playPosition(outer.service.currentPosition);
                        } catch (Exception e) {
                            Logger.error("PlaybackService", "Fail prepare song after remove");
                        }
                } else if (outer.service.currentSong != null && outer.service.currentSong.getId() == songId) {
                    if (outer.service.mediaPlayer != null && outer.service.mediaPlayer.isPrepared())
                        outer.service.playAt(outer.service.currentPosition);
                    else
                        try {
                            outer.service.playPosition(outer.service.currentPosition);
                        } catch (Exception e) {
                            Logger.error("PlaybackService", "Fail prepare song after remove");
                        }
                }
            }
            outer.service.notifyQueueUpdated(true);
            outer.service.sendAsyncEvent("meta");
            outer.service.notifyScrobblers("com.android.music.metachanged");
        }
    }
}
