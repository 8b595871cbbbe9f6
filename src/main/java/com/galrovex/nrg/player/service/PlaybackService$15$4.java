package com.galrovex.nrg.player.service;

import android.content.Intent;
import android.media.AudioManager;

import com.galrovex.nrg.player.utils.Analytics;

class PlaybackService$15$4
	implements Runnable
{
	final PlaybackService$15 outer;
    final Intent intent;

	PlaybackService$15$4(PlaybackService$15 outer, Intent intent)
	{
		this.outer = outer;
        this.intent = intent;
	}

	@Override
	public void run()
	{
		this.outer.service.shuffleLock.lock();
        try {
            AudioManager audioManager = (AudioManager)outer.service.getSystemService("audio");

            if(audioManager == null) return;

            int prevVolume = intent.getExtras().getInt("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE");
            int volume = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_VALUE");

            if((prevVolume == volume) && (volume != audioManager
                    .getStreamMaxVolume(3)) && (volume != 0))
            {
                return;
            }

            boolean newPress = System.currentTimeMillis() - outer.service.lastStartTime > 600;

            if(newPress) {
                if(outer.service.pendingIndex == -1)
                {

                    outer.service.pendingIndex = volume;
                } else
                {
                    outer.service.pendingIndex = outer.service.pendingStartPosition;
                }
                outer.service.pendingStartPosition = volume;
                if(outer.service.retryCount == 0)
                {
                    boolean volumeUp = (prevVolume <= volume) && (volume != 0);

                    outer.service.retryCount = volumeUp ? 1 : -1;
                }
                outer.service.pendingRefresh = true;
                outer.service.lastPlayTime = System.currentTimeMillis();
            }

            if((!newPress) || (!outer.service.changeVolume)) {
                boolean recentlySwitched = System.currentTimeMillis() - outer.service.lastPauseTime < 500;

                if(((!outer.service.changeVolume) && (!recentlySwitched) && (!outer.service.pendingReload)) || ((outer.service.changeVolume) && (outer.service.pendingRefresh) && (System.currentTimeMillis() - outer.service.lastPlayTime > 1200))) {

                    outer.service.lastPauseTime = System.currentTimeMillis();
                    outer.service.pendingRefresh = false;
                    if(outer.service.retryCount == 0)
                    {
                        boolean volumeUp = (prevVolume <= volume) && (volume != 0);

                        outer.service.retryCount = volumeUp ? 1 : -1;
                    }
                    if(outer.service.retryCount == 1) {
                        outer.service.playNext(true);
                        Analytics.sendEvent(outer.service, "Volume button", "Next", "", 0);
                    } else {
                        outer.service.playPrevious(true);
                        Analytics.sendEvent(outer.service, "Volume button", "Prev", "", 0);
                    }
                    outer.service.retryCount = 0;
                    outer.service.pendingReload = true;
                } else {
                    outer.service.pendingReload = false;
                }

                // Restore the volume the button press changed
                if(volume != outer.service.pendingIndex)
                {
                    outer.service.pendingStartPosition = outer.service.pendingIndex;
                    audioManager.setStreamVolume(3, outer.service.pendingStartPosition, 0);
                }
            }
            outer.service.lastStartTime = System.currentTimeMillis();
        } finally {
            outer.service.shuffleLock.unlock();
        }
    }
}
