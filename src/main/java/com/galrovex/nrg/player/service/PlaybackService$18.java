/*
 * Forwards a seek position chosen through the RemoteControlClient to seekTo, narrowing the long
 * milliseconds value to int.
 */
package com.galrovex.nrg.player.service;

import android.media.RemoteControlClient;

class PlaybackService$18 implements RemoteControlClient.OnPlaybackPositionUpdateListener {
    final PlaybackService service;

    PlaybackService$18(PlaybackService service) {
        this.service = service;
    }

    @Override
    public void onPlaybackPositionUpdate(long newPosition) {
        service.seekTo((int) newPosition);
    }
}
