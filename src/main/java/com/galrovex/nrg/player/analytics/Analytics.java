/*
 * Holds analytics state behind a static enabled flag that starts false and is never set in this
 * class, so every method here returns without effect. When enabled, logEvent would build a
 * parameter map with the event name as its label. beginEvent and endEvent would keep the names of
 * open events in a set.
 */
package com.galrovex.nrg.player.analytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class Analytics {

    private static Tracker tracker = new DisabledTracker();
    private static boolean enabled = false;
    private static HashSet<String> activeEvents = new HashSet<>();
    private static String labelKey = "Label";

    public static void logEvent(String eventName) {
        if (enabled) {
            Map<String, String> params = new HashMap<>();
            if (eventName != null && !eventName.equals("")) {
                // Example: a 300-character name keeps characters 0 to 253, while a 255-character
                // name is kept whole.
                params.put(labelKey, (eventName.length() > 255) ? eventName.substring(0, 254) : eventName);
            }
        }
    }

    public static void init() {
        if (!enabled) {

        }
    }

    public static void flush() {
        if (!enabled) {

        }
    }

    public static void pause() {
        if (!enabled) {

        }
    }

    public static void resume() {
        if (!enabled) {

        }
    }

    public static void beginEvent(String eventName) {
        if (enabled) {
            activeEvents.add(eventName);
        }
    }

    public static void endEvent(String eventName) {
        if (enabled && activeEvents.contains(eventName)) {
            activeEvents.remove(eventName);
        }
    }

}
