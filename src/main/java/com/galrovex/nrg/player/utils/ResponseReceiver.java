/*
 * Receives broadcasts whose action matches the response string resource, reads their long "lc"
 * extra, stores it and hands it to the listener given at construction. A responded flag is set on
 * each match and stays set until clearResponse is called, so callers can poll isResponded and
 * getLastValue between broadcasts.
 */
package com.galrovex.nrg.player.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrovex.nrg.player.R;

/**
 * BroadcastReceiver for response broadcasts; passes the received "lc" value to a listener
 */
public class ResponseReceiver extends BroadcastReceiver {

    private ResponseListener listener;
    /**
     * This holds the last "lc" value received and is 0 before any match.
     */
    private long lastValue;
    private boolean responded;

    public interface ResponseListener {
        void onResponse(Context context, long lc);
    }

    public ResponseReceiver(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The expected action comes from resources on each call, so the context must be able to
        // read them.
        String action = context.getResources().getString(R.string.response);

        if (action.equals(intent.getAction())) {
            responded = true;
            // getLong returns 0 when the "lc" key is absent.
            lastValue = intent.getExtras().getLong("lc");
            listener.onResponse(context, lastValue);
        }
    }

    public final long getLastValue() {
        return lastValue;
    }

    /**
     * "Did you respond to my request?"
     */
    public final boolean isResponded() {
        return responded;
    }

    /**
     * "OK, I'll listen to you again"
     */
    public final void clearResponse() {
        responded = false;
    }
}
