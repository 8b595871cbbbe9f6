package com.galrovex.nrg.player;

import android.app.Application;
import android.content.Context;

/**
 * The player's application: hands out the application context to classes that have none and counts
 * the player's visible activities (each activity reports its resume and pause).
 */
public class NrgApplication extends Application {

    private static NrgApplication instance;

    /** Activities resumed and not yet paused. */
    private static int visibleActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static NrgApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static void activityResumed() {
        visibleActivities++;
    }

    public static void activityPaused() {
        if (visibleActivities > 0) {
            visibleActivities--;
        }
    }

    /** True while one of the player's activities is on screen. */
    public static boolean isInForeground() {
        return visibleActivities > 0;
    }

    /**
     * Ads go through the ad providers (AdActivity alone would only start itself again); no ad
     * network fills, so the player's own offline "remove ads" screen is what shows.
     */
    public static boolean useAdProviders() {
        return true;
    }
}
