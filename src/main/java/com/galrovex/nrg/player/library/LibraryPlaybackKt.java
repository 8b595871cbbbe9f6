/*
 * Sends library playback actions to analytics. Every method passes logAction to
 * Analytics.logEvent. playOnTap and shuffleAll also send a fixed Analytics2 event, and playTracked
 * sends logAction itself to Analytics2.
 */
package com.galrovex.nrg.player.library;

import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.analytics.Analytics2;

public final class LibraryPlaybackKt {
    public static void play(final String logAction) {
        Analytics.logEvent(logAction);
    }

    public static void playOnTap(final String logAction) {
        Analytics2.trackEvent("Play on tap");
        Analytics.logEvent(logAction);
    }

    public static void shuffleAll(final String logAction) {
        Analytics2.trackEvent("Shuffle all");
        Analytics.logEvent(logAction);
    }

    public static void playTracked(final String logAction) {
        Analytics2.trackEvent(logAction);
        Analytics.logEvent(logAction);
    }

    public static void playQuietly(final String logAction) {
        Analytics.logEvent(logAction);
    }
}
