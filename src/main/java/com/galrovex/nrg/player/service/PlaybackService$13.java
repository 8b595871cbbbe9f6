package com.galrovex.nrg.player.service;

import com.galrovex.nrg.player.format.MediaPlayerWrapper;
import com.galrovex.nrg.player.format.PlayerEventListener;
import com.galrovex.nrg.player.utils.Logger;

class PlaybackService$13
	implements PlayerEventListener
{
	final PlaybackService service;

	PlaybackService$13(PlaybackService service)
	{
		this.service = service;
	}

	@Override
    public boolean onError(MediaPlayerWrapper mp, int what, int extra) {
        Logger.warn("PlaybackService", "Catched MediaPlayer internal error");
        return true;
    }
}
