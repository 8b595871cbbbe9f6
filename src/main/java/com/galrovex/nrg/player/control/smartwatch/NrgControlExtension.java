package com.galrovex.nrg.player.control.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galrovex.nrg.player.playback.service.view.PlaybackService;

/**
 * The player's SmartWatch control extension for one host application: it shows the current song
 * and turns the watch's keys into the commands that the home screen widgets send to the playback
 * service.
 */
public class NrgControlExtension extends com.sonyericsson.extras.liveware.extension.util.e.a_2 {

    /** The watch's key press and keys, as the SmartWatch host numbers them. */
    private static final int KEY_ACTION_PRESS = 0;
    private static final int KEYCODE_PLAY = 1;
    private static final int KEYCODE_NEXT = 2;
    private static final int KEYCODE_PREVIOUS = 3;

    private final BroadcastReceiver songReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            show(intent.getStringExtra("track"));
        }
    };

    public NrgControlExtension(Context context, String hostAppPackageName) {
        super(context, hostAppPackageName);
    }

    @Override
    public void onStart() {
        context.registerReceiver(songReceiver, new IntentFilter("com.android.music.metachanged"));
    }

    @Override
    public void onStop() {
        context.unregisterReceiver(songReceiver);
    }

    @Override
    public void onKey(int action, int keyCode, long timeStamp) {
        String command = keyCode == KEYCODE_PLAY ? "togglepause"
                : keyCode == KEYCODE_NEXT ? "next" : keyCode == KEYCODE_PREVIOUS ? "previous" : null;
        if (action == KEY_ACTION_PRESS && command != null) {
            context.startService(new Intent("com.galrovex.nrg.player.servicecommand." + command)
                    .setClass(context, PlaybackService.class));
        }
    }
}
