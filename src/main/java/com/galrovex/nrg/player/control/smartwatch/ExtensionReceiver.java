/*
 * Turns each extension broadcast into a service start: the intent keeps its action and extras but
 * is retargeted to NrgPlayerService, which then handles the event.
 */
package com.galrovex.nrg.player.control.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that forwards the received extension intents
 * to {@link NrgPlayerService}.
 */
public class ExtensionReceiver extends BroadcastReceiver {

    public ExtensionReceiver() {
        com.sonyericsson.extras.liveware.extension.util.a_2.a("NRG_Player");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder("onReceive: ").append(intent.getAction());
        intent.setClass(context, NrgPlayerService.class);
        context.startService(intent);
    }

}
