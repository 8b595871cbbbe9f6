package com.galrovex.nrg.player.control;

import com.galrovex.nrg.player.analytics.Analytics;

/**
 * Records which control (gesture, button, menu) the user used.
 */
public final class ControlLogger {

    public static void log(String control) {
        Analytics.logEvent(control);
    }
}
