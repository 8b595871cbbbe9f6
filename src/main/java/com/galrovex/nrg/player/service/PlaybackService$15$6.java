package com.galrovex.nrg.player.service;

import com.galrovex.nrg.player.utils.Analytics;

class PlaybackService$15$6
	implements Runnable
{
	final PlaybackService$15 outer;
    final String command;

	PlaybackService$15$6(PlaybackService$15 outer, String command)
	{
		this.outer = outer;
        this.command = command;
	}

	@Override
	public void run()
	{
		this.outer.service.playPrevious(true);
        Analytics.sendEvent(this.outer.service, "previous".equals(command)?"Media button":"Widget", "Previous", "", 0);
    }
}
