/*
 * Stand-in base for the ad networks (admob, facebook) whose SDKs and servers can't be had here.
 * No ad ever fills: show() reports a failed load, so AdManager moves on to the next provider and
 * in the end to the player's own "remove ads" screen.
 */
package com.galrovex.nrg.player.ads.display.provider;

import android.content.Context;

import com.galrovex.nrg.player.ads.display.AdsRequestParams;

public abstract class NoFillProvider extends AdsProvider {

    protected NoFillProvider(Context context) {
        super(context);
    }

    @Override
    public void preload() {
    }

    @Override
    public boolean isRewardBased() {
        return false;
    }

    @Override
    protected int getDefaultRatio() {
        return 1;
    }

    @Override
    public void show(AdsRequestParams params, AdListener2 listener) {
        listener.onAdFailedToLoad();
    }
}
