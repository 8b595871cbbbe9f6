package com.galrovex.nrg.player.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class PlaybackService$14
	extends PhoneStateListener
{
	final PlaybackService service;

	PlaybackService$14(PlaybackService service)
	{
		this.service = service;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			if (service.started) {
				service.started = false;
				if (!service.headsetPlugged) {
					if (service.wiredHeadsetConnectedBeforeCall == service.wiredHeadsetConnected) {
						service.play();
					} else if (service.wiredHeadsetConnectedBeforeCall) {
						service.pauseOnHeadsetRemoved(true);
					} else {
						service.pauseAndNotify(true);
					}
				}
			}
			service.phoneRinging = false;
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			service.phoneRinging = true;
			// a ringing call pauses playback just like an active one
		case TelephonyManager.CALL_STATE_OFFHOOK:
			service.started = (service.isPlaying() || service.started) && service.currentSong != null;
			service.wiredHeadsetConnectedBeforeCall = service.wiredHeadsetConnected;
			service.pause();
			break;
		}
	}

}
