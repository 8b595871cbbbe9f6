/*
 * Passes seek requests from the remote control client to PlaybackService.seekTo, narrowing the
 * millisecond position to an int.
 */
package com.galrovex.nrg.player.playback.service.view;

import android.media.RemoteControlClient;

final class PlaybackPositionUpdateHandler implements RemoteControlClient.OnPlaybackPositionUpdateListener {

    final PlaybackService service;

    PlaybackPositionUpdateHandler(PlaybackService playbackService) {
        service = playbackService;
    }

    @Override public final void onPlaybackPositionUpdate(long newPositionMs) {
        service.seekTo((int) newPositionMs);
    }
}
