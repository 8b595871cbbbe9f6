package com.galrovex.nrg.player.analytics;

import android.util.Log;

/**
 * Second analytics channel: the events are recorded to the log only, nothing is sent.
 */
public final class Analytics2 {

    private static final String TAG = "NRG::Analytics2";

    private Analytics2() {
    }

    /** Marks the start of a tracked user action. */
    public static void start() {
        Log.i(TAG, "start");
    }

    /** Records that the user asked for a paid feature ("pro", "adblock"). */
    public static void track(String feature) {
        Log.i(TAG, "track " + feature);
    }

    public static void trackEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }
}
