/*
 * Runs the trial/purchase check as a state machine driven by the caller's lastResult. State 0
 * sends a purchase query through BillingManager, state 1 polls for its outcome, and any later
 * state reuses the stored unlocker flag. The billing callbacks run later and set the static fields
 * that verifyTrial reads on the next poll. The "llvd" timestamp in default preferences limits
 * requests to once a day. The first-time flag "ft" decides whether use is tolerated before a reply
 * arrives.
 */
package com.galrovex.nrg.player.license.check.trial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.license.Callbacks;
import com.galrovex.nrg.player.billing.BillingManager;
import com.galrovex.nrg.player.license.check.UnlockerState;
import com.galrovex.nrg.player.utils.NativeBridge;
import com.galrovex.nrg.player.utils.UnlockResponse;
import com.galrovex.nrg.skins.network.ConnectionChecker;

public final class TrialChecker {
    /**
     * Set by either billing callback; until then a state-1 poll decides from the clock, the native
     * check and the network.
     */
    private static boolean requested;
    /**
     * True only after a billing success, which makes verifyTrial judge pendingResponse instead of
     * the native package check.
     */
    private static boolean useResponse;
    private static UnlockResponse pendingResponse;

    public static boolean checkTrial(Context context, int result, Callbacks.Listener listener) {
        boolean isValid = false;
        switch (result) {
            case 0:
                // Sends the query and reports 1; the returned value is a provisional answer given
                // before billing replies.
                isValid = requestTrial(context, listener);
                break;
            case 1:
                if (requested) {
                    // Billing has answered, so judge that answer and finish with 2.
                    isValid = verifyTrial(context);
                    listener.onResult(2);
                } else if (isTrialExpired(context)) {
                    // No answer and over a day since the request: stop waiting, report 2 and
                    // return false.
                    listener.onResult(2);
                } else if (isPackageValid(context)
                        || ConnectionChecker.isNetworkAvailable(context) && !hasShownFirstTime(context)) {
                    // Still waiting: allowed while the native check passes, or while online before
                    // any billing reply has ever set ft; && binds tighter than ||.
                    isValid = true;
                }
                break;
            default:
                isValid = UnlockerState.isValid();
                break;
        }
        return isValid;
    }

    /**
     * Set by either billing callback, so true once a billing reply has come back at least once.
     */
    private static boolean hasShownFirstTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("ft", false);
    }

    /**
     * For example, a request 25 hours ago gives 90,000,000 ms > 86,400,000 (one day), so true; a
     * missing value (0) also counts as expired, and Math.abs treats a clock moved back over a day
     * the same way.
     */
    private static boolean isTrialExpired(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastCheckTime = prefs.getLong("llvd", 0);
        long now = System.currentTimeMillis();
        return Math.abs(now - lastCheckTime) > 86400000L;
    }

    public static boolean isPackageValid(final Context context) {
        NativeBridge natNativeBridge = new NativeBridge(context);
        return natNativeBridge.isEnabled();
    }

    /**
     * Re-queries billing only when a day has passed and the network is up; otherwise it trusts the
     * current state and returns true, including offline.
     */
    public static boolean checkTrialCached(Context context, Callbacks.Listener listener) {
        boolean isValid = false;
        boolean trialExpired = isTrialExpired(context);
        boolean hasConnection = ConnectionChecker.isNetworkAvailable(context);
        if (trialExpired && hasConnection) {
            isValid = requestTrial(context, listener);
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Returns true unless the native check fails after a billing reply was seen before; the real
     * verdict arrives later in a callback, which persists it and reports 2.
     */
    private static boolean requestTrial(final Context context, final Callbacks.Listener listener) {
        boolean isValid = true;
        final boolean valid = isPackageValid(context);
        if (!valid && hasShownFirstTime(context)) {
            isValid = false;
        }
        listener.onResult(1);
        long newVerificationTime = System.currentTimeMillis();
        // Stamping llvd before the query starts the one-day window, so isTrialExpired stays false
        // until the next day.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("llvd", newVerificationTime).commit();
        final BillingManager manager = new BillingManager(context);
        manager.checkPurchase(new BillingManager.BillingListener() {
            @Override
            public void onSuccess(UnlockResponse response) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("ft", true).commit();
                pendingResponse = response;
                requested = true;
                useResponse = true;
                manager.dispose();
                // The fields set above route verifyTrial to handleResponse; a ready native bridge
                // can still grant access on its own.
                boolean isValid = verifyTrial(context);
                isValid = isValid | UnlockerState.hasUnlocker(context);
                if (!isValid) {
                    // Broadcast to this app's own receivers only when the result is negative.
                    Intent intent = new Intent("complete app");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
                UnlockerState.setValid(context, isValid);
                listener.onResult(2);
            }

            @Override
            public void onError(int response) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("ft", true).commit();
                boolean isValid = false;
                requested = true;
                useResponse = false;
                pendingResponse = null;
                manager.dispose();
                // Code 8 keeps isValid false; any other code falls back to the native package
                // check.
                switch (response) {
                    case 8:
                        NativeBridge natNativeBridge = new NativeBridge(context, "");
                        natNativeBridge.isActive();
                        break;
                    default:
                        isValid = isPackageValid(context);
                        break;
                }

                isValid = isValid | UnlockerState.hasUnlocker(context);
                if (!isValid) {
                    Intent intent = new Intent("complete app");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
                UnlockerState.setValid(context, isValid);
                listener.onResult(2);
            }
        }, "unlock");
        return isValid;
    }

    private static boolean verifyTrial(Context context) {
        boolean isValid = false;
        if (useResponse) {
            isValid = handleResponse(context, pendingResponse);
        } else {
            isValid = isPackageValid(context);
        }
        return isValid;
    }

    /**
     * Grants access only for an "unlock" SKU reply with code 0, whose payload the native bridge
     * then validates and which is persisted. A null reply or any other code returns false without
     * touching the stored flag.
     */
    public static boolean handleResponse(Context context, UnlockResponse unlockResponse) {
        boolean isValid = false;
        if (unlockResponse != null
                && "unlock".equals(unlockResponse.sku)) {
            switch (unlockResponse.code) {
                case 0:
                    NativeBridge natNativeBridge = new NativeBridge(context, unlockResponse.payload);
                    isValid = natNativeBridge.isActive();
                    UnlockerState.setValid(context, isValid);
                    break;
                default:
                    break;
            }
        }
        return isValid;
    }
}
