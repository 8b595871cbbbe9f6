/*
 * Calls PlaybackService.access$8200 with the captured tag, but only on API level 14 or later. On
 * older releases it does nothing.
 */
package com.galrovex.nrg.player.service;

import android.os.Build;

class PlaybackService$19 implements Runnable {
    final PlaybackService service;
    final String tag;

    PlaybackService$19(PlaybackService service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= 14)
            PlaybackService.access$8200(service, tag);
    }
}
