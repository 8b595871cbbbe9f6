package com.galrovex.nrg.player.service;

class PlaybackService$15$5
	implements Runnable
{
	final PlaybackService$15 outer;

    PlaybackService$15$5(PlaybackService$15 outer)
    {
		this.outer = outer;
    }

	@Override
    public void run()
    {
        this.outer.service.sendAsyncEvent("force update queue");
    }
}
