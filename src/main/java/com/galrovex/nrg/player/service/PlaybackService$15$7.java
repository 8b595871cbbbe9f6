package com.galrovex.nrg.player.service;

import android.content.Intent;

import com.galrovex.nrg.player.utils.Analytics;

class PlaybackService$15$7
	implements Runnable
{
	final PlaybackService$15 outer;
	final String action;
	final Intent intent;
	final String command;

	PlaybackService$15$7(PlaybackService$15 outer, String action, Intent intent, String command)
	{
		this.outer = outer;
        this.action = action;
        this.intent = intent;
        this.command = command;
	}

	@Override
	public void run()
	{
		boolean playStarted = false;
        boolean leaveNotification = "com.galrovex.nrg.player.servicecommand.togglepause_leave_notification".equals(this.action);
        if (this.outer.service.isPlaying()) {
            this.outer.service.userStopped = false;
            playStarted = false;
            this.outer.service.pauseAndNotify(leaveNotification);
        } else {
            if (this.outer.service.songLoading) {
                playStarted = false;
            } else {
                playStarted = true;
                this.outer.service.play();
            }
        }
        this.outer.service.onCommandIgnored(playStarted, intent);

        Analytics.sendEvent(this.outer.service, "togglepause".equals(command)?"Media button":"Widget", "Play", "", 0);
    }
}
