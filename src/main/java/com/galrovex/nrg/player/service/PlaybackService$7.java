/*
 * Waits one second, then marks switchState ready. An interrupt only logs a warning, and the flag
 * is still set early.
 */
package com.galrovex.nrg.player.service;

import com.galrovex.nrg.player.utils.Logger;

class PlaybackService$7 implements Runnable {
    final PlaybackService service;

    PlaybackService$7(PlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            Logger.logWarning("PlaybackService", "Fail wait sleep on swithc");
        }
        service.switchState.ready = true;
    }
}
