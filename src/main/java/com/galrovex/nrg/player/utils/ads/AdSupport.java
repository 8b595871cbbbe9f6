package com.galrovex.nrg.player.utils.ads;

import android.content.Context;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.url.UrlProvider;

public final class AdSupport {

    /** Whether this build lets the user enter a licence key (R.bool.support_key). */
    public static boolean canEnterKey(Context context) {
        return context.getResources().getBoolean(R.bool.support_key);
    }

    /** Store page of the skins, in the store app. */
    public static String getUpdateUrl(Context context) {
        return UrlProvider.getAllSkinsMobileUrl(context);
    }

    /** Store page of the skins, on the web. */
    public static String getUpdateName(Context context) {
        return UrlProvider.getAllSkinsWebUrl(context);
    }

    /** The version of the player that is installed. */
    public static String getVersionName(Context context) {
        return AndroidUtils.getAppVersionName(context);
    }
}
