package com.galrovex.nrg.player.service;

import android.content.Intent;

import com.galrovex.nrg.player.utils.Analytics;

class PlaybackService$15$9
	implements Runnable
{
	final PlaybackService$15 outer;
	final Intent intent;

	PlaybackService$15$9(PlaybackService$15 outer, Intent intent)
	{
		this.outer = outer;
        this.intent = intent;
	}

	@Override
	public void run()
	{
		this.outer.service.headsetPlugged = false;
        this.outer.service.userStopped = false;
        this.outer.service.pause();

        Analytics.sendEvent(this.outer.service, "Media button", "Stop", "", 0);

        this.outer.service.onCommandIgnored(false, intent);
    }
}
