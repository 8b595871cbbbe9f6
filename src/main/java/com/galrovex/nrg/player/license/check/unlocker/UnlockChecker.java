/*
 * Verifies a separately installed unlocker package by a challenge and reply over broadcasts.
 * requestUnlocker wakes the unlocker's service and sends it a random nonce. The static receiver
 * stores the numeric reply and calls verifyResponse, which accepts nonce × key − key, records the
 * outcome in the is-ever-validated preference and tolerates a few offline failures through the
 * "check" counter. checkUnlocker follows the caller's 0/1/2 state. checkUnlockerCached re-requests
 * only after a day, after failures, or when the package check fails.
 */
package com.galrovex.nrg.player.license.check.unlocker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.license.Callbacks;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.PackageUtils;
import com.galrovex.nrg.player.utils.ResponseReceiver;
import com.galrovex.nrg.skins.network.ConnectionChecker;

import java.security.SecureRandom;

public final class UnlockChecker {
    /**
     * Overwritten on each request, so a reply computed for an earlier nonce no longer matches.
     */
    public static long nonce;
    /**
     * Registered only for an outstanding request; on a reply it verifies, broadcasts "complete
     * app" on failure and unregisters itself, ignoring an error if already unregistered.
     */
    public static ResponseReceiver receiver = new ResponseReceiver(new ResponseReceiver.ResponseListener() {
        @Override
        public void onResponse(Context context, long response) {
            lastResponse = response;
            boolean isValid = verifyResponse(context);
            if (!isValid) {
                Intent intent = new Intent("complete app");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
    });
    /**
     * Last reply value; 291 is treated by verifyResponse as a request to postpone.
     */
    private static long lastResponse;

    public static boolean isUnlockerInstalled(Context context) {
        return AndroidUtils.isPackageInstalled(context, getUnlockerPackage(context));
    }


    private static String getUnlockerPackage(Context context) {
        Resources resources = context.getResources();
        return resources.getString(R.string.unlocker_package);
    }

    public static boolean checkUnlocker(Context context, int lastResult, Callbacks.Listener listener) {
        boolean isValid = false;
        int newResult = lastResult;
        switch (lastResult) {
            case 0:
                isValid = requestUnlocker(context, listener);
                // A request that wasn't sent or was judged invalid ends the state at 2.
                newResult = isValid ? lastResult : 2;
                break;
            case 1:
                if (receiver.isResponded()) {
                    isValid = verifyResponse(context);
                    newResult = 2;
                } else {
                    // No reply yet: accepted provisionally if the package passes and the network
                    // is up.
                    isValid = isUnlockerValid(context, false) && ConnectionChecker.isNetworkAvailable(context);
                    // no response for too long
                    long lastCheckTime = getLastCheckTime(context);
                    long now = System.currentTimeMillis();
                    // After 40,000 ms (40 s) without a reply, stop waiting and finish with 2.
                    if (Math.abs(now - lastCheckTime) > 40000L) {
                        newResult = 2;
                    }
                }
                break;
            default:
                break;
        }
        // Every path reports newResult; state 2 and unknown states report their own value back.
        listener.onResult(newResult);
        return isValid;
    }

    private static long getLastCheckTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastCheckTime = prefs.getLong("lalvd", 0);
        return lastCheckTime;
    }

    public static boolean checkUnlockerCached(Context context, Callbacks.Listener listener) {
        boolean isValid = false;
        long lastCheckTime = getLastCheckTime(context);
        long now = System.currentTimeMillis();
        // A nonzero failure counter or a full day (86,400,000 ms) since lalvd forces a request;
        // for example, counter 1 re-requests even a minute after the last check.
        boolean needCheck = (getCheckCount(context) != 0) || (Math.abs(now - lastCheckTime) >= 86400000L);
        if (needCheck || !isUnlockerValid(context, false)) {
            isValid = requestUnlocker(context, listener);
        } else {
            isValid = true;
        }
        return isValid;
    }

    private static boolean requestUnlocker(Context context, Callbacks.Listener listener) {
        boolean isValid = false;

        if (!ConnectionChecker.isNetworkAvailable(context)) {
            // Offline no challenge can be sent, so the result rests on the package being
            // installed, correctly signed and validated at least once.
            isValid = isUnlockerValid(context, true);
        } else {
            boolean requested = false;
            if (isUnlockerValid(context, false)) {
                IntentFilter filter = new IntentFilter();
                Resources resources = context.getResources();
                filter.addAction(resources.getString(R.string.response));
                // The receiver is registered and its old reply cleared before the request goes
                // out, so a fast reply isn't missed or mixed up with an older one.
                context.registerReceiver(receiver, new IntentFilter(filter));
                receiver.clearResponse();

                // Reports 1 (waiting) to the caller's listener.
                listener.onResult(1);
                nonce = new SecureRandom().nextLong();
                setLastCheckTime(context, System.currentTimeMillis());

                String pkg = getUnlockerPackage(context);
                String kickServiceClass = resources.getString(R.string.unlocker_kick_service);
                Intent kickService = new Intent();
                ComponentName kickServiceComponent = new ComponentName(pkg, kickServiceClass);
                kickService.setComponent(kickServiceComponent);
                // Explicit start and stop of the unlocker's service component, done before the
                // request broadcast.
                context.startService(kickService);
                context.stopService(kickService);

                Intent action = new Intent(resources.getString(R.string.request));
                // Restricted to the unlocker package and carries the nonce as "seed".
                action.setPackage(pkg);
                action.putExtra("seed", nonce);
                context.sendBroadcast(action);

                requested = true;
            }
            if (requested) {
                // Online, true only when the request was sent; the real verdict comes later
                // through the receiver.
                setLastCheckTime(context, System.currentTimeMillis());
                isValid = true;
            }
        }
        return isValid;
    }

    private static void setLastCheckTime(Context context, long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("lalvd", time).commit();
    }

    /**
     * Requires the package installed and signed as PackageUtils checks. With ignoreConnection it
     * also needs a past validation, read from the unlocker's content provider or, when that gives
     * no row, from the local preference.
     */
    private static boolean isUnlockerValid(Context context, boolean ignoreConnection) {
        Resources resources = context.getResources();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!UnlockChecker.isUnlockerInstalled(context)) return false;
        boolean isEverValidated = true;
        if (ignoreConnection) {
            Cursor cursor = context.getContentResolver().query(
                    Uri.parse(
                            "content://com.galrovex.nrg.plyaer.unlocker.UnlockProvider/is_ever_validated"),
                    new String[] { "*" }, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                isEverValidated = prefs.getBoolean(resources.getString(R.string.is_ever_validated_pref)
                        , false);
            } else {
                cursor.moveToFirst();
                // The provider's first column holds 1 when validated.
                isEverValidated = cursor.getInt(0) == 1;
                cursor.close();
            }
        }
        String pkg = getUnlockerPackage(context);
        if (!PackageUtils.isSignedBy(context, pkg))
            return false;
        if (!isEverValidated)
            return false;
        return true;
    }


    /**
     * Three outcomes: the expected reply sets the ever-validated preference, 291 postpones the
     * next check, and anything else clears the preference.
     */
    private static boolean verifyResponse(Context context) {
        boolean isValid = true;
        long response = receiver.getLastValue();
        int secretKey = context.getResources().getInteger(R.integer.secrent_key);
        // For example, nonce 5 with key 3 expects 5×3−3 = 12; the arithmetic is long, so large
        // nonces wrap.
        boolean rightNonce = (response == nonce * secretKey - secretKey);
        if (!rightNonce && response != 291) {//wrong nonce
            Resources resources = context.getResources();
            String isEverValidatedPref = resources.getString(R.string.is_ever_validated_pref);
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(isEverValidatedPref, false)
                    .commit();
        } else if (rightNonce) {//was responded
            Resources resources = context.getResources();
            String isEverValidatedPref = resources.getString(R.string.is_ever_validated_pref);
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(isEverValidatedPref, true)
                    .commit();
        } else {//responded with 291, postpone the next check
            // Sets lalvd to now + 560,000 ms, so checkUnlocker's 40 s timeout only fires after
            // about 10 minutes (600,000 ms).
            long newLastCheckTime = System.currentTimeMillis()
                    - 40000L
                    + 600000L;
            setLastCheckTime(context, newLastCheckTime);
        }

        // Without the right nonce, validity still holds if the package passes with a past
        // validation and either the device is offline or the reply was 291; the preference just
        // written feeds that check.
        if (rightNonce || (isUnlockerValid(context, true)
                && (!ConnectionChecker.isNetworkAvailable(context) || lastResponse == 291))) {
            isValid = true;
        } else {
            isValid = false;
        }

        // offline: a couple of failed checks are still accepted
        if (!isValid && !ConnectionChecker.isNetworkAvailable(context)) {
            // Counter 0 → 1 and 1 → 2 are forgiven; at counter 2 the failure stands, and a success
            // resets it to 0.
            int checkCount = getCheckCount(context);
            if (Math.abs(checkCount) <= 1) {
                setCheckCount(context, checkCount + 1);
                isValid = true;
            }
        } else if (isValid) {
            setCheckCount(context, 0);
        }

        return isValid;
    }

    /**
     * Stored under "check"; any nonzero value makes checkUnlockerCached re-request.
     */
    private static void setCheckCount(Context context, int newCheckCount) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("check", newCheckCount).commit();
    }

    private static int getCheckCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("check", 0);
    }
}
