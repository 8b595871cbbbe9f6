package com.galrovex.nrg.player.service;

import com.galrovex.nrg.player.R;

class PlaybackService$15$2
	implements Runnable
{
	final PlaybackService$15 outer;

	PlaybackService$15$2(PlaybackService$15 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run() {
		boolean isHeadSetAdded = true;
		// The headset preference decides whether plugging in resumes playback
		switch(Integer.valueOf(this.outer.service.preferences.getString(
				this.outer.service.getResources().getString(R.string.headset_plugin_pref), String.valueOf(1)))) {
		case 1:
			isHeadSetAdded = this.outer.service.headsetPlugged;
			break;
		case 2:
			break;
		case 3:
			isHeadSetAdded = false;
			break;
		default:
			isHeadSetAdded = false;
			break;
		}
		this.outer.service.headsetPlugged = false;
		if ((!this.outer.service.songLoading) && (isHeadSetAdded)) {
			this.outer.service.play();
		}
	}
}
