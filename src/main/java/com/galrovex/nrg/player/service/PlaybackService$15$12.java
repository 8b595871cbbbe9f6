package com.galrovex.nrg.player.service;

import android.content.Intent;

import com.galrovex.nrg.player.activity.LockScreenActivity2_0;
import com.galrovex.nrg.player.utils.ActivityStyler;

class PlaybackService$15$12
	implements Runnable
{
	final PlaybackService$15 outer;

	PlaybackService$15$12(PlaybackService$15 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		if ((this.outer.service.isPlaying()) && (ActivityStyler.isLockScreenEnabled(this.outer.service)))
		{
			Intent intent = new Intent(this.outer.service.getApplicationContext(), LockScreenActivity2_0.class);
			intent.setFlags(1342242816);
			this.outer.service.startActivity(intent);
		}
    }
}
