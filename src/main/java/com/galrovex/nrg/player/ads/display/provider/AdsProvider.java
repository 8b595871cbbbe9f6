package com.galrovex.nrg.player.ads.display.provider;

import android.content.Context;

import com.galrovex.nrg.player.ads.display.AdsRequestParams;

/**
 * A source of ads. AdManager picks one by weight (getRatio) among those that are available.
 */
public abstract class AdsProvider {
    protected final Context context;

    public AdsProvider(Context context) {
        this.context = context;
    }

    public abstract String getProviderName();

    /** The lowest API level the provider runs on. */
    public abstract int getPriority();

    public abstract void preload();

    /** Reward-based providers are shown even offline. */
    public abstract boolean isRewardBased();

    protected abstract int getDefaultRatio();

    public int getRatio() {
        return getDefaultRatio();
    }

    public abstract void show(AdsRequestParams params, AdListener2 listener);

    public interface AdListener2 {
        void onAdFailedToLoad();

        void onAdUnavailable();

        void onAdOpened();

        void onAdLeftApplication();

        void onAdClosed();
    }
}
