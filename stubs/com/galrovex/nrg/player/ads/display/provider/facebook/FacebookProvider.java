/*
 * Stand-in for the facebook ad network (see NoFillProvider): it never fills.
 */
package com.galrovex.nrg.player.ads.display.provider.facebook;

import android.content.Context;

import com.galrovex.nrg.player.ads.display.provider.NoFillProvider;

public final class FacebookProvider extends NoFillProvider {

    public FacebookProvider(Context context) {
        super(context);
    }

    @Override
    public String getProviderName() {
        return "facebook";
    }

    @Override
    public int getPriority() {
        return 16;
    }
}
