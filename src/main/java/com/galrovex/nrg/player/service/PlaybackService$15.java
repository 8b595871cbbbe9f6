package com.galrovex.nrg.player.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PlaybackService$15
	extends BroadcastReceiver
{
	final PlaybackService service;

	PlaybackService$15(PlaybackService service)
	{
		this.service = service;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		final String command = intent.getStringExtra("command");
		if ("next".equals(command) || "com.galrovex.nrg.player.servicecommand.next".equals(action)) {
			new Thread(new PlaybackService$15$1(this, command)).start();
		} else if ("previous".equals(command) || "com.galrovex.nrg.player.servicecommand.previous".equals(action)) {
			new Thread(new PlaybackService$15$6(this, command)).start();
		} else if ("togglepause".equals(command) || "com.galrovex.nrg.player.servicecommand.togglepause".equals(action)
				|| "com.galrovex.nrg.player.servicecommand.togglepause_leave_notification".equals(action)) {
			new Thread(new PlaybackService$15$7(this, action, intent, command)).start();
		} else if ("com.galrovex.nrg.player.servicecommand.repeat".equals(action)) {
			service.toggleRepeat();
		} else if ("com.galrovex.nrg.player.servicecommand.shuffle".equals(action)) {
			service.toggleShuffle();
		} else if ("pause".equals(command)) {
			new Thread(new PlaybackService$15$8(this, command)).start();
		} else if ("stop".equals(command) || "com.galrovex.nrg.player.servicecommand.stop".equals(action)) {
			new Thread(new PlaybackService$15$9(this, intent)).start();

		} else if ("nrgwidgetupdate".equals(command)) {
			new Thread(new PlaybackService$15$10(this, intent)).start();
		} else if ("queue_updated".equals(action)) {
			new Thread(new PlaybackService$15$11(this)).start();
		} else if ("complete".equals(action)) {
			if (!service.bound) {
				if (!service.queueReloaded) {
					service.stopSelf(service.startId);
				}
			}
		} else if ("android.intent.action.SCREEN_ON".equals(action)) {
			if(!service.phoneRinging) {
				new Thread(new PlaybackService$15$12(this)).start();
			}
		} else if ("song_removed".equals(action)) {
			new Thread(new PlaybackService$15$13(this, intent)).start();
		} else if ("android.intent.action.HEADSET_PLUG".equals(action)
				&& intent.getExtras() != null
				&& intent.getExtras().getInt("state") != 0){

			service.wiredHeadsetConnected = true;
			// The first plug event is skipped
			if(service.pendingReset) {
				new Thread(new PlaybackService$15$2(this)).start();
			}
			else {
				service.pendingReset = true;
			}
		} else if ("android.media.AUDIO_BECOMING_NOISY".equals(action)) {
			service.wiredHeadsetConnected = false;
			if (service.isPlaying()) {
				service.pauseOnHeadsetRemoved(false);
			}

		} else if ("force update queue".equals(action)) {
			new Thread(new PlaybackService$15$3(this)).start();
		} else if ((service.volumeButtonAction)
				&& ("android.media.VOLUME_CHANGED_ACTION".equals(action))
				&& ((service.isPlaying()) || (service.bound))
				&& (intent.getExtras() != null)) {
			if (intent != null && intent.getExtras() != null) {
                new Thread(new PlaybackService$15$4(this, intent)).start();
			}
		} else if ("complete app".equals(action)) {
			// nothing to do for this action
		}
		else if("scan queue finished".equals(action)) {
			new Thread(new PlaybackService$15$5(this)).start();
		}
		else if("pause to resume".equals(action)) {
            if(service.isPlaying()){
                service.songLoading = true;
                service.userStopped = false;
                service.headsetPlugged = false;
                service.pauseAndNotify(true);
            }
		} else if("resume if pause".equals(action)) {
            if(service.songLoading){
                service.play();
            }
		}
	}
}
