package com.galrovex.nrg.player.service;

import com.galrovex.nrg.player.format.MediaPlayerWrapper;
import com.galrovex.nrg.player.format.PlayerProgressListener;

class PlaybackService$12
	implements PlayerProgressListener
{
	final PlaybackService service;

	PlaybackService$12(PlaybackService service)
	{
		this.service = service;
	}

	@Override
	public void onComplete(MediaPlayerWrapper mp) {
        service.wakeLock.acquire(30000L);
        if(2 == service.repeatMode) {
            service.broadcastEvent("complete");
            service.playSong(service.currentSong, false, 0);
        } else
            service.playNext(false);
    }
}
