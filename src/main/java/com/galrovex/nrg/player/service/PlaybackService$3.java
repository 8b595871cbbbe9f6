/*
 * Defers a call to PlaybackService.access$4000 with a null first argument and the position
 * captured at construction.
 */
package com.galrovex.nrg.player.service;

class PlaybackService$3 implements Runnable {
    final PlaybackService service;
    final int pos;

    PlaybackService$3(PlaybackService service, int pos) {
        this.service = service;
        this.pos = pos;
    }

    @Override
    public void run() {
        PlaybackService.access$4000(service, null, pos);
    }
}
