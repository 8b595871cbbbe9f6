/*
 * Supplies the service's current playback position whenever the RemoteControlClient asks for it.
 */
package com.galrovex.nrg.player.service;

import android.media.RemoteControlClient;

class PlaybackService$17 implements RemoteControlClient.OnGetPlaybackPositionListener {
    final PlaybackService service;

    PlaybackService$17(PlaybackService service) {
        this.service = service;
    }

    @Override
    public long onGetPlaybackPosition() {
        return service.playbackPosition();
    }
}
