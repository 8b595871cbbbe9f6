/*
 * Keeps a license key in the default shared preferences, together with a verify stamp made of the
 * key followed by the millisecond time of the last check that confirmed it. verifyKey asks
 * LicenseVerifier and then updates both entries. isValid reads only the stored values, with no
 * network call. refreshIfStale re-verifies once the stamp is more than seven days old, and hasKey
 * reports whether any key is stored. Every preference name is read from a string resource.
 */
package com.galrovex.nrg.player.license2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galrovex.nrg.player.R;

public final class LicenseChecker {

  public static boolean isValid(Context context) {
    String validKey = getValidKey(context);
    // For example, a stored key "abcdefgh12" (longer than 8 characters and containing "g") passes
    // only if the stamp begins with "abcdefgh12", such as that key followed by a millisecond
    // count.
    String lastVerifyTime = getLastVerifyTime(context);
    // the stored key must have the expected format and a verify stamp made for that key
    return !TextUtils.isEmpty(validKey) &&
      validKey != null && validKey.length() > 8 && validKey.contains("g") && lastVerifyTime != null &&
      lastVerifyTime.startsWith(validKey);
  }

  private static String getLastVerifyTime(Context context) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing entry yields the empty default, so callers get an empty string rather than null
    // when nothing is stored.
    return preferences.getString(context.getResources().getString(R.string.last_verify_time), "");
  }

  private static String getValidKey(Context context) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    return preferences.getString(context.getResources().getString(R.string.valid_key), "");
  }

  public static boolean verifyKey(String key, Context context, boolean reinstall) {
    Resources resources = context.getResources();
    int verifyResult;

    try {
      LicenseVerifier licenseVerifier = new LicenseVerifier(context);
      verifyResult = licenseVerifier.requestVerification(key, reinstall);
    } catch (Exception e) {
      // Any failure to build or run the verifier counts as a temporary error.
      verifyResult = LicenseVerifier.TEMPORARY_ERROR;
    }

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    // The stored key is cleared for an invalid key, and for a temporary error when reinstall is
    // true. A temporary error with reinstall false keeps the key and the old stamp, and the method
    // then returns true.
    if (verifyResult != LicenseVerifier.VALID_KEY &&
      (verifyResult != LicenseVerifier.TEMPORARY_ERROR || reinstall)) {
      sharedPreferences.edit().putString(resources.getString(R.string.valid_key), "").commit();
    } else {
      // Only a confirmed key refreshes the stamp. After a temporary error the old time stays, so
      // refreshIfStale tries again on its next call.
      if (verifyResult == LicenseVerifier.VALID_KEY){
        sharedPreferences.edit().putString(resources.getString(R.string.last_verify_time),
          key + System.currentTimeMillis()).commit();

      }

      sharedPreferences.edit().putString(resources.getString(R.string.valid_key), key).commit();
    }

    return (verifyResult == LicenseVerifier.VALID_KEY ||
      (verifyResult == LicenseVerifier.TEMPORARY_ERROR && !reinstall));
  }

  public static boolean refreshIfStale(Context context) {
    boolean result = false;
    try {
      String validKey = getValidKey(context);
      // The stamp with the key text removed must parse as a long. An empty or malformed stamp
      // throws, and the method then returns false.
      long lastVerifyTime = Long.parseLong(getLastVerifyTime(context).replace(validKey, ""));
      // 1000*60*60*24*7 = 604,800,000 ms, which is seven days and fits in an int. The absolute
      // value means a clock set back by more than that span also triggers re-verification.
      if (Math.abs(System.currentTimeMillis() - lastVerifyTime) > 1000 * 60 * 60 * 24 * 7) {
          result = verifyKey(validKey, context, false);
      } else {
          result = true;
      }
    } catch (Exception ignored) {
    }

    return result;
  }

  public static boolean hasKey(Context context) {
    return !TextUtils.isEmpty(getValidKey(context));
  }
}
