package com.galrovex.nrg.player.service;

import com.galrovex.nrg.player.utils.Analytics;

class PlaybackService$15$8
		implements Runnable
{
	final PlaybackService$15 outer;
	final String command;

	PlaybackService$15$8(PlaybackService$15 outer, String command)
	{
		this.outer = outer;
        this.command = command;
	}

	@Override
	public void run()
	{
		this.outer.service.userStopped = false;
        this.outer.service.headsetPlugged = false;
        this.outer.service.pause();

        Analytics.sendEvent(this.outer.service, "pause".equals(command)?"Media button":"Widget", "Play", "", 0);
    }
}
