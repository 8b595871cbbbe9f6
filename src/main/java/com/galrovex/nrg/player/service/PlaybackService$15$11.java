package com.galrovex.nrg.player.service;

class PlaybackService$15$11
	implements Runnable
{
	final PlaybackService$15 outer;

	PlaybackService$15$11(PlaybackService$15 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
        this.outer.service.refreshQueue();
    }
}
