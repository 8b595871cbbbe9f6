/*
 * Listens for storage changes. On eject, it passes the ejected volume's path to resetToSong and
 * stops the service. On mount, it repeats the metadata announcements made at startup.
 */
package com.galrovex.nrg.player.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PlaybackService$2 extends BroadcastReceiver {
    final PlaybackService service;

    PlaybackService$2(PlaybackService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.MEDIA_EJECT")) {
            // For media broadcasts, the intent data is the volume's file URI, so getPath yields
            // its mount path.
            service.resetToSong(intent.getData().getPath());
            service.stopSelf(service.startId);
        } else if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
            PlaybackService.access$7000(service, "meta");
            PlaybackService.access$7300(service, "com.android.music.metachanged");
        }
    }
}
