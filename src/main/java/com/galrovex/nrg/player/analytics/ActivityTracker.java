/*
 * Writes each analytics call as one info line under the NRG::ActivityTracker log tag and does
 * nothing else with it, so session starts, session ends, flushes and events can be followed in the
 * device log.
 */
package com.galrovex.nrg.player.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Screen analytics: sessions and events of an activity are recorded to the log only, nothing is
 * sent.
 */
public final class ActivityTracker {

    private static final String TAG = "NRG::ActivityTracker";

    private ActivityTracker() {
    }

    /**
     * The session line names the context's simple class name, so the sessions of different
     * activities can be told apart in the log.
     */
    public static void startSession(Context context) {
        Log.i(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void endSession(Context context) {
        Log.i(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void flush() {
        Log.i(TAG, "flush");
    }

    public static void trackEvent(String screen, String event, Map<String, String> params) {
        Log.i(TAG, screen + " " + event + " " + params);
    }

    public static void trackEvent(String screen, String event, String value) {
        Log.i(TAG, screen + " " + event + " " + value);
    }
}
