package com.galrovex.nrg.player.ads.display;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * One request for an ad: the placement, the activity it is shown over, whether that activity
 * closes once the ad is done, and whether the music pauses while the ad shows.
 */
public final class AdsRequestParams {
    public final int adType;
    public final Activity activity;
    public final boolean dismissible;
    private final boolean finishActivity;
    /** Providers already tried for this request. */
    private final Set<String> triedProviders = new HashSet<>();

    public AdsRequestParams() {
        this(0, null, false, false);
    }

    public AdsRequestParams(int adType, Activity activity, boolean finishActivity, boolean dismissible) {
        this.adType = adType;
        this.activity = activity;
        this.finishActivity = finishActivity;
        this.dismissible = dismissible;
    }

    public void finishIfNeeded() {
        if (finishActivity && activity != null) {
            activity.finish();
        }
    }

    public void addPlacement(String providerName) {
        triedProviders.add(providerName);
    }

    public boolean hasPlacement(String providerName) {
        return triedProviders.contains(providerName);
    }
}
