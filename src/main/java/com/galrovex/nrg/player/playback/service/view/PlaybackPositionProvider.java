/*
 * Answers the remote control client's position queries by returning
 * PlaybackService.getPlaybackPosition each time one is asked.
 */
package com.galrovex.nrg.player.playback.service.view;

import android.media.RemoteControlClient;

final class PlaybackPositionProvider implements RemoteControlClient.OnGetPlaybackPositionListener {

    final PlaybackService service;

    PlaybackPositionProvider(PlaybackService playbackService) {
        service = playbackService;
    }

    @Override public final long onGetPlaybackPosition() {
        return service.getPlaybackPosition();
    }
}
