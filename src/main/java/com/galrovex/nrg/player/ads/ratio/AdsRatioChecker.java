package com.galrovex.nrg.player.ads.ratio;

import android.content.Context;

import com.galrovex.nrg.player.ads.display.provider.AdsProvider;

import java.util.List;

/**
 * Logs the weight each ad provider is picked with. The weights are the providers' defaults: no
 * ad server hands out others.
 */
public final class AdsRatioChecker {
    public static void checkInBackground(Context context, List<AdsProvider> providers) {
        for (AdsProvider provider : providers) {
            com.galrovex.nrg.player.utils.Logger.debug("AdsRatioChecker",
                    provider.getProviderName() + " ratio " + provider.getRatio());
        }
    }
}
