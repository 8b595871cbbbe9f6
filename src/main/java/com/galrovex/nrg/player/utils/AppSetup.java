package com.galrovex.nrg.player.utils;

import android.app.Activity;

/**
 * Gets a newer version (of the player or of its skins) from the store.
 */
public final class AppSetup {

    /**
     * Opens the store page: in the store app when there is one, else in the browser.
     */
    public static void startUpdate(Activity activity, String mobileUrl, String webUrl) {
        AndroidUtils.openMarketUrl(activity, mobileUrl, webUrl);
    }
}
