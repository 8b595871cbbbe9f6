package com.galrovex.nrg.player.analytics;

import android.util.Log;

/**
 * Tells analytics that the user changed a setting (a colour of the theme): recorded to the log
 * only, nothing is sent.
 */
public final class AnalyticsNotifier {

    private AnalyticsNotifier() {
    }

    public static void notifyChanged() {
        Log.i("NRG::AnalyticsNotifier", "setting changed");
    }
}
