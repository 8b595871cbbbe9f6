/*
 * Sends analytics events when the user reaches paid features or asks for pro or ad blocking.
 * Pro-feature attempts go to two trackers with the feature name, and pro requests log the chosen
 * option. Ad-block requests track a fixed event and then resume Analytics.
 */
package com.galrovex.nrg.player.license;

import kotlin.jvm.internal.Intrinsics;

import com.a.a.a.a_2;
import com.a.a.a.k;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.analytics.Analytics2;

import java.util.HashMap;
import java.util.Map;

public final class FeatureLogger {

    public static void trackProFeature(String name) {
        // A null name fails here, before any event is sent.
        Intrinsics.checkExpressionValueIsNotNull(name, "feature");
        a_2 tracker;
        tracker = a_2.c();
        tracker.a(new k("Try to pro")
                .a("feature", name));

        com.galrovex.nrg.player.analytics.Analytics.logEvent(name);
    }


    /**
     * Записать запрос ПРО
     */
    public static void logProRequest(String option) {
        Analytics2.track("pro");

        Analytics.logEvent(option);
    }

    /**
     * Записать запрос АДБЛОК
     */
    public static void logAdblockRequest(String inscription) {
        Analytics2.track("adblock");
        Map<String, String> params = new HashMap<String, String>() {{
            put("Option", inscription);
        }};
        Analytics.resume();
    }
}
