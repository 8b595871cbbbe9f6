package com.galrovex.nrg.player.service;

import com.galrovex.nrg.player.utils.Analytics;

class PlaybackService$15$1
	implements Runnable
{
	final PlaybackService$15 outer;
	final String command;

	PlaybackService$15$1(PlaybackService$15 outer, String command)
	{
		this.outer = outer;
        this.command = command;
	}

	@Override
	public void run()
	{
		this.outer.service.playNext(true);
        Analytics.sendEvent(this.outer.service, "next".equals(command)?"Media button":"Widget", "Next", "", 0);
    }
}
