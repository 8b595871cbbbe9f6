package com.galrovex.nrg.player.ads.display;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Spaces the ads out. The time of the last shown ad is kept in "last ad show" and the last
 * loading attempt in "last loading attempt time" (both written by AdManager).
 */
public final class AdsDelayManager {
    /** Time between two ads. */
    static final long AD_DELAY = 3 * 60 * 1000L;
    /** Time between two "remove ads" screens shown instead of an ad. */
    static final long REMOVE_AD_DELAY = 10 * 60 * 1000L;
    /** Loading is rate limited this long after an attempt that showed nothing. */
    static final long LOADING_DELAY = 60 * 1000L;

    /** The delays are fixed: there is no ad server whose settings could be loaded. */
    public static void load(Context context) {
    }

    public static boolean canShowAd(Context context, AdsRequestParams params) {
        return since(context, "last ad show") >= AD_DELAY;
    }

    public static boolean canShowAfterRemoveDelay(Context context) {
        return since(context, "last ad show") >= REMOVE_AD_DELAY;
    }

    /** True while a loading attempt is recent; otherwise this attempt is recorded and false returned. */
    public static boolean isLoadingRateLimited(Context context) {
        if (since(context, "last loading attempt time") < LOADING_DELAY) {
            return true;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("last loading attempt time", System.currentTimeMillis()).apply();
        return false;
    }

    private static long since(Context context, String key) {
        long time = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
        return Math.abs(System.currentTimeMillis() - time);
    }
}
