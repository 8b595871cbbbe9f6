/*
 * Reads the distribution name and the player and skin page URLs from string resources, with
 * separate web and mobile variants. The two skin methods pass the skin name through String.format
 * with the matching format resource, so each result depends on that resource's placeholder. No
 * values are cached, and each call reads the context's resources again.
 */
package com.galrovex.nrg.player.utils.url;

import android.content.Context;

import com.galrovex.nrg.player.R;

public final class UrlProvider {

    public static String getDistributionName(final Context context) {
        return context.getResources().getString(R.string.distribution_name);
    }

    public static String getPlayerWebUrl(final Context context) {
        return context.getResources().getString(R.string.player_web_url);
    }

    public static String getPlayerMobileUrl(final Context context) {
        return context.getResources().getString(R.string.player_mobile_url);
    }

    public static String getAllSkinsWebUrl(final Context context) {
        return context.getResources().getString(R.string.all_skins_web_url);
    }

    public static String getAllSkinsMobileUrl(final Context context) {
        return context.getResources().getString(R.string.all_skins_mobile_url);
    }

    /**
     * The skin name is the only format argument, so it fills the resource's first placeholder;
     * extra placeholders in the resource would throw at format time.
     */
    public static String getSkinMobileUrl(final Context context, final String skinName) {
        final String skinMobileUrlFormat = context.getResources().getString(R.string.skin_mobile_url_format);
        final String skinHref = String.format(skinMobileUrlFormat, skinName);
        return skinHref;
    }

    public static String getSkinWebUrl(final Context context, final String skinName) {
        final String skinWebUrlFormat = context.getResources().getString(R.string.skin_web_url_format);
        final String skinHref = String.format(skinWebUrlFormat, skinName);
        return skinHref;
    }
}
