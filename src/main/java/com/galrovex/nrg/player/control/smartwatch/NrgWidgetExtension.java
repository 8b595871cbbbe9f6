/*
 * Keeps the widget on the current song: while a refresh runs, a receiver listens for the music
 * metadata-change broadcast and passes its "track" extra to show.
 */
package com.galrovex.nrg.player.control.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The player's SmartWatch widget extension for one host application: it shows the current song.
 */
public class NrgWidgetExtension extends com.sonyericsson.extras.liveware.extension.util.a.a_2 {

    private final BroadcastReceiver songReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            show(intent.getStringExtra("track"));
        }
    };

    public NrgWidgetExtension(Context context, String hostAppPackageName) {
        super(context, hostAppPackageName);
    }

    @Override
    public void onStartRefresh() {
        // Registered when a refresh starts and removed when it stops, so song changes arrive only
        // in between; onStopRefresh must follow a matching start, because unregistering a receiver
        // that is not registered throws.
        context.registerReceiver(songReceiver, new IntentFilter("com.android.music.metachanged"));
    }

    @Override
    public void onStopRefresh() {
        context.unregisterReceiver(songReceiver);
    }
}
