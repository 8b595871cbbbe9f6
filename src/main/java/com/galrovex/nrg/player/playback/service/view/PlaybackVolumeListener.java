/*
 * Lets the volume-button manager skip tracks in PlaybackService. next and previous act only while
 * isEnabled holds, that is while the service is playing or its bound flag is set.
 */
package com.galrovex.nrg.player.playback.service.view;

import com.galrovex.nrg.player.control.volume.VolumeButtonManager;

final class PlaybackVolumeListener implements VolumeButtonManager.VolumeButtonListener {

    final PlaybackService service;

    PlaybackVolumeListener(PlaybackService playbackService) {
        service = playbackService;
    }

    @Override public final void onNext() {
        if (isEnabled()) {
            service.playNext(true);
        }
    }

    @Override public final void onPrevious() {
        if (isEnabled()) {
            service.playPrevious();
        }
    }

    @Override public final boolean isEnabled() {
        return service.isPlaying() || service.bound;
    }

}
