package com.galrovex.nrg.player.service;

import android.content.Intent;

class PlaybackService$15$10
	implements Runnable
{
	final PlaybackService$15 outer;
	final Intent intent;

	PlaybackService$15$10(PlaybackService$15 outer, Intent intent)
	{
		this.outer = outer;
        this.intent = intent;
	}

	@Override
	public void run()
	{
		int[] arrayAppWidgetIds = intent.getIntArrayExtra("appWidgetIds");
		this.outer.service.eventNotifier.updateWidgets(this.outer.service, arrayAppWidgetIds);
	}
}
