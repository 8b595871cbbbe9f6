/*
 * Static Android helpers for a media player: time formatting, reads of default shared preferences,
 * storage and Wi‑Fi checks, package and intent lookups, window and orientation setup, opening the
 * market page, and pulling a file path from an incoming intent. Each method stands alone and keeps
 * no state between calls. Preference readers pass their values into the window or activity calls,
 * and rateApp builds both URLs before handing them to openMarketUrl.
 */
package com.galrovex.nrg.player.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.galrovex.nrg.player.R;

import java.io.File;
import java.util.List;

/**
 * miscellaneous Android helper utilities
 */
public final class AndroidUtils {

    /**
     * format seconds to human readable string
     *
     * @param pos position
     * @param dur duration
     * @param returnHours show the remaining time (dur - pos) with a minus sign
     */
    public static String formatDuration(final long pos, final long dur, final boolean returnHours) {
        // A negative pos returns early, so the three fields are only computed for pos >= 0.
        long hours, minutes, seconds;
        String minusSign = "";

        if (pos < 0) {
            return "--:--";
        } else {
            long pos2;
            // Remaining-time mode, for example dur=300 and pos=100, gives pos2=200, which formats
            // as "-3:20".
            if (returnHours) {
                pos2 = dur - pos;
                minusSign = "-";
            } else
                pos2 = pos;

            // For pos2=3725 this gives hours=1, minutes=(62 % 60)=2, seconds=5, so the output is
            // "1:02:05"; for pos2=125, hours is 0 and the short pattern gives "2:05".
            hours = pos2 / 3600;
            minutes = (pos2 / 60) % 60;
            seconds = pos2 % 60;
        }

        // Positional indexes let the short pattern skip the hours argument while still passing all
        // three values.
        return minusSign + String.format(
                hours == 0 ? "%2$d:%3$02d" : "%1$d:%2$02d:%3$02d",
                hours, minutes, seconds);
    }

    /**
     * Whether to adjust volume or autopause on headset plug
     */
    public static boolean isHeadsetPrefEnabled(final Context context) {
        // The headset option counts as on when the user has never set it.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(context.getResources().getString(
                R.string.headset_pref), true);
    }

    /**
     * Whether the external SD card is available
     */
    public static boolean isExternalStorageAvailable() {
        // A null state also counts as unavailable.
        String state = Environment.getExternalStorageState();
        // Only the shared, unmounted, checking, removed, bad removal, unmountable and no file
        // system states count as unavailable. Every other state, read-only included, returns true.
        return state != null && !(state.equals(Environment.MEDIA_SHARED)
                || state.equals(Environment.MEDIA_UNMOUNTED)
                || state.equals(Environment.MEDIA_CHECKING)
                || state.equals(Environment.MEDIA_REMOVED)
                || state.equals(Environment.MEDIA_BAD_REMOVAL)
                || state.equals(Environment.MEDIA_UNMOUNTABLE)
                || state.equals(Environment.MEDIA_NOFS));

    }

    /**
     * Get application version name
     */
    public static String getAppVersionName(final Context ctx) {
        try {
            // Flag 0 asks for no extra package details; only the version name is read.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package falls through to the empty-string return below.
            e.printStackTrace();
        }

        return "";
    }

    /**
     * check if connected via wifi
     */
    public static boolean isWifiConnected(final Context context) {

        try {
            final ConnectivityManager conMan
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // There is no active network when this is null, so the method returns false.
            final NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                // It returns true only for an active Wi‑Fi network that is both available and
                // connected, so mobile or other network types give false.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing connectivity service, is logged and reported as not
            // connected.
            Logger.errorWithThrowable("Utils", "Network error", e);
        }

        return false;
    }

    /**
     * check if package installed
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        try {
            // An absent package makes this throw NameNotFoundException rather than return null, so
            // the catch is the real "not installed" path.
            final Object x = context.getPackageManager().getApplicationInfo(packageName, 0);
            return x != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * hide status bar (across whole app) depending on settings
     */
    public static void applyHideStatusBar(final Activity activity) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        final String hideStatusBarPrefName = activity.getResources().getString(R.string.hide_status_bar_pref);

        // The default is false, so the status bar stays visible unless the user turned this on;
        // this method only sets the fullscreen flag and never clears it.
        final boolean isStatusBarHidden = pref.getBoolean(hideStatusBarPrefName, false);
        if (isStatusBarHidden) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * rotate screen to last preferred orientation
     */
    public static int applySavedOrientation(final Activity activity) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Free rotation is the default when the preference has never been saved.
        final boolean autoOrientationEnabled = pref.getBoolean(
                activity.getResources().getString(R.string.rotate_screen_pref),
                true);

        // With no stored value, portrait is assumed.
        int lastOrientation = pref.getInt("last_orientation", Configuration.ORIENTATION_PORTRAIT);

        // The result is the stored orientation value, passed through setOrientation unchanged.
        return setOrientation(activity, autoOrientationEnabled, lastOrientation);

    }

    /**
     * rotate screen
     * @param autoOrientationEnabled let the screen rotate freely?
     * @param lastOrientation last screen orientation; {@link Configuration#ORIENTATION_LANDSCAPE} locks landscape, anything else portrait
     */
    public static int setOrientation(Activity activity, boolean autoOrientationEnabled, int lastOrientation) {

        // A locked screen only follows the stored value when it equals ORIENTATION_LANDSCAPE;
        // ORIENTATION_UNDEFINED or any other number locks portrait.
        if (!autoOrientationEnabled) {
            if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            // SCREEN_ORIENTATION_USER lets the user's system rotation setting decide.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        return lastOrientation;
    }

    /**
     * open the app's page on the marketplace for rating
     *
     * @param packageName Android application package
     */
    public static void rateApp(final Activity activity, final String packageName) {
        final String marketUrlFormat = activity.getResources().getString(R.string.market_template);
        // The package name fills the first placeholder of the market template resource.
        final String marketUrlString = String.format(marketUrlFormat, packageName);

        final String webUrlString = String.format("http://market.android.com/details?id=%1$s", packageName);

        openMarketUrl(activity, marketUrlString, webUrlString);
    }

    public static void openMarketUrl(final Activity activity, final String marketUrlString, final String webUrlString) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final Uri data = Uri.parse(marketUrlString);
        intent.setData(data);
        try {
            // Request code 106 is used for both the market attempt and the web fallback.
            activity.startActivityForResult(intent, 106);
        } catch (Exception e) {
            //Try open web page
            Logger.warnWithThrowable("Utils", "No market found", e);
            // The same intent is reused with only its data swapped, and an exception from this
            // second start is not caught.
            intent.setData(Uri.parse(webUrlString));
            activity.startActivityForResult(intent, 106);
        }
    }

    /**
     * try force show soft keyboard for View
     */
    public static void showKeyboard(final Context context, final View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The keyboard is requested now and again from the view's message queue, so the second
            // request runs after the work already queued on that thread.
            imm.showSoftInput(view, 0);
            view.post(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(view, 0);
                }
            });
        }
    }

    /**
     * check if Intent can be handled
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        // A null intent counts as unresolvable, so callers need no null check of their own.
        if (intent == null) {
            return false;
        }
        final PackageManager mgr = context.getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, 0);
        // Any matching activity counts, with flag 0 as the only filter.
        return list.size() > 0;
    }

    /**
     * get file path from Intent (for file opened through file manager)
     */
    public static String getFilePathFromIntent(final Intent intent) {
        // The intent must be non-null; only its data URI is read.
        final Uri data = intent.getData();

        String pathFromIntentSimpleStr = "";
        if (data != null && data.toString().length() > 0) {
            final String scheme = data.getScheme();
            if ("file".equals(scheme)) {
                pathFromIntentSimpleStr = data.getPath();
            } else {
                pathFromIntentSimpleStr = data.toString();
            }

            // If canonicalisation fails, the error is logged and the uncanonicalised string is
            // returned.
            try {
                File file = new File(pathFromIntentSimpleStr);
                pathFromIntentSimpleStr = file.getCanonicalPath();
            } catch (Exception e) {
                Logger.error("Utils", "Fail get canonical path for external file");
            }
        }

        return pathFromIntentSimpleStr;
    }
}
