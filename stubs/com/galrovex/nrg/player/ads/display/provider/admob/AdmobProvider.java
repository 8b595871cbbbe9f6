/*
 * Stand-in for the admob ad network (see NoFillProvider): it never fills.
 */
package com.galrovex.nrg.player.ads.display.provider.admob;

import android.content.Context;

import com.galrovex.nrg.player.ads.display.provider.NoFillProvider;

public final class AdmobProvider extends NoFillProvider {

    public AdmobProvider(Context context) {
        super(context);
    }

    @Override
    public String getProviderName() {
        return "admob";
    }

    @Override
    public int getPriority() {
        return 10;
    }
}
