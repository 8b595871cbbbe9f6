package com.galrovex.nrg.player.service;

class PlaybackService$15$3
	implements Runnable
{
	final PlaybackService$15 outer;

	PlaybackService$15$3(PlaybackService$15 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		this.outer.service.reloadQueue(this.outer.service.sortOrder, true, true);

		this.outer.service.sendAsyncEvent("queue_updated");
	}
}
