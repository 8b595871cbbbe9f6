/*
 * Holds the unlocker-valid flag in memory and mirrors it in default shared preferences under a key
 * named by a resource. loadValid must run before isValid reflects the stored value. setValid
 * writes both copies and broadcasts a license change only when the value flips.
 */
package com.galrovex.nrg.player.license.check;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.utils.NativeBridge;

public final class UnlockerState {
    private static boolean isValid = false;

    public static boolean isValid() {
        return isValid;
    }

    public static void loadValid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pref = context.getResources().getString(R.string.unlocker_valid);
        isValid = prefs.getBoolean(pref, false);
    }

    public static boolean hasUnlocker(Context context) {
        return new NativeBridge(context).isReady();
    }

    /**
     * Read from resources once, on the first setValid call, and reused afterwards.
     */
    private static String validPrefKey;
    public static synchronized void setValid(Context context, boolean valid) {
        // Captured before the overwrite so a flip can be detected: false → true broadcasts, true →
        // true does not.
        boolean wasValid = UnlockerState.isValid;
        isValid = valid;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (validPrefKey==null) {
            validPrefKey = context.getResources().getString(R.string.unlocker_valid);
        }
        // apply() writes asynchronously; the in-memory flag was already updated above.
        editor.putBoolean(validPrefKey, valid).apply();
        if (wasValid != valid) {
            License.notifyLicenseChanged(context);
        }
    }
}
