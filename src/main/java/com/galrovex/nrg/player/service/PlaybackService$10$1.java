package com.galrovex.nrg.player.service;

import java.util.List;

class PlaybackService$10$1
	implements Runnable
{
	final PlaybackService$10 outer;
	final List list;

	PlaybackService$10$1(PlaybackService$10 outer, List list)
	{
		this.outer = outer;
		this.list = list;
	}

	@Override
	public void run()
	{
		this.outer.service.applyQueueList(list);
	}
}
