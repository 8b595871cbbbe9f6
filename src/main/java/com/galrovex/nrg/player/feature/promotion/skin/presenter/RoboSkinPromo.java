/*
 * Decides whether to promote the robo skin and records the user's response in default shared
 * preferences, using keys built from the skin's package name. shouldShow reads a shown flag and a
 * last-dismiss time; dismiss updates the time, and accept sets the flag and asks the EqualizerView
 * listener to open the store page. setListener must come before accept or showIfNeeded, because
 * both call the listener directly.
 */
package com.galrovex.nrg.player.feature.promotion.skin.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.feature.promotion.skin.view.EqualizerView;
import com.galrovex.nrg.player.license.InstallTime;
import com.galrovex.nrg.player.utils.url.UrlProvider;

public final class RoboSkinPromo {

    private Context context;
    private EqualizerView listener;

    public RoboSkinPromo(Context context) {

        this.context = context;
    }

    public void setListener(EqualizerView listener) {
        this.listener = listener;
    }

    public void dismiss() {
        Analytics.logEvent("Cancel");
        // This key equals "last promotion display date " + ROBO_PACKAGE as read in shouldShow, so
        // dismissing restarts the two-day wait.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("last promotion display date com.galrovex.nrg.player.skin.robo", System.currentTimeMillis()).apply();
    }

    public void accept() {
        Analytics.logEvent("Try");
        saveShownFlag(true);
        listener.openSkinMarketPage(UrlProvider.getSkinMobileUrl(context, ROBO_PACKAGE),
                UrlProvider.getSkinWebUrl(context, ROBO_PACKAGE));
    }

    /**
     * A Boolean is unboxed on the way to saveShownFlag, so passing null throws.
     */
    public void markShown(Boolean d) {
        saveShownFlag(d);
    }

    private void saveShownFlag(boolean d) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("new skin promotion shown com.galrovex.nrg.player.skin.robo", d).apply();
    }

    private static final String ROBO_PACKAGE = "com.galrovex.nrg.player.skin.robo";

    public boolean shouldShow() {
        boolean show;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean shown = preferences.getBoolean("new skin promotion shown " + ROBO_PACKAGE, false);
        // With no dismiss on record, the wait counts from install time. Because the test is >=, a
        // dismiss at time T allows showing again from exactly T plus 172,800,000 ms.
        long lastDisplayDate = preferences.getLong("last promotion display date " + ROBO_PACKAGE, InstallTime.getInstallTime(context, false));
        // not again within two days of the last display
        show = !shown && (System.currentTimeMillis() - lastDisplayDate >= DateUtils.DAY_IN_MILLIS * 2);
        // A stored shown flag ends the check before the package lookup.
        if (shown) return false;

        try {
            // If the skin is already installed, the flag is saved so later calls stop at the shown
            // check. If it is not installed, the lookup throws NameNotFoundException and the time
            // test decides.
            if (context.getPackageManager().getApplicationInfo(ROBO_PACKAGE, 0) != null) {
                saveShownFlag(true);
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        return show;
    }

    public void showIfNeeded() {
        if (shouldShow()) {
            listener.showSkinPromotion();
        }
    }


}
