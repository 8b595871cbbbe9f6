/*
 * Clears the service's stream cache when run.
 */
package com.galrovex.nrg.player.service;

class PlaybackService$6 implements Runnable {
    final PlaybackService service;

    PlaybackService$6(PlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.clearStreamCache();
    }
}
