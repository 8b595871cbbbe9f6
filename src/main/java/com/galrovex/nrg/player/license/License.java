/*
 * Central license entry point. checkLicense loads the persisted unlocker flag and picks one check
 * path: key refresh, unlocker or trial. It uses the cached variants when the flag is already set
 * and the stateful request/poll variants otherwise. The shared lastResult moves 0 → 1 → 2 as the
 * chosen checker reports through listener, so repeated calls advance a pending request. The
 * combined result is persisted via UnlockerState.setValid, and pro state can still grant access
 * after that.
 */
package com.galrovex.nrg.player.license;

import android.content.Context;
import android.content.Intent;

import com.galrovex.nrg.player.license.check.UnlockerState;
import com.galrovex.nrg.player.license2.LicenseChecker;
import com.galrovex.nrg.player.license.check.trial.TrialChecker;
import com.galrovex.nrg.player.license.check.unlocker.UnlockChecker;
import com.galrovex.nrg.player.license.pro.ProManager;
import com.galrovex.nrg.player.utils.NativeBridge;

public final class License {

    /** Состояние проверки: 0 - запроса нет, 1 - ждём ответа, 2 - проверка завершена */
    public static Integer lastResult = 0;
    /**
     * Passed to every checker; it only stores the reported code, which the next checkLicense call
     * feeds back into the uncached checkers.
     */
    public static Callbacks.Listener listener = new Callbacks.Listener() {
        @Override
        public void onResult(int result) {
            lastResult = result;
        }
    };

    /**
     * Returns to the no-request state so the next checkLicense sends a fresh request.
     */
    public static void reset() {
        lastResult = 0;
        ProManager.reset();
    }

    /**
     * вернуть true если анлокер подтверждён или есть ПРО
     */
    public static boolean isProUnlocked() {
        return UnlockerState.isValid() || ProManager.isPro();
    }

    /**
     * Проверка лицензии точкой входа
     *
     * @return true если лицензия есть. Может быть false, даже если ресурс проверяется, а не был проверен
     * @see #lastResult в принципе можно использовать, чтобы понять, что ресурс уже был проверен
     */
    public static synchronized boolean checkLicense(Context context) {
        UnlockerState.loadValid(context);
        // Later OR-ed into the uncached result, so on that path a ready bridge plus an installed
        // unlocker grants the license by itself.
        boolean isWrongUnlock = UnlockerState.hasUnlocker(context)
                && UnlockChecker.isUnlockerInstalled(context);
        boolean isValid;
        if (UnlockerState.isValid()) {
            if (LicenseChecker.hasKey(context)) {
                isValid = LicenseChecker.refreshIfStale(context);
            } else if (UnlockChecker.isUnlockerInstalled(context)) {
                isValid = UnlockChecker.checkUnlockerCached(context, listener);
                if (!isValid) {
                    // A failed cached unlocker check marks the check finished (2), so later calls
                    // don't wait for a reply.
                    lastResult = 2;
                    listener.onResult(lastResult);
                }
            } else if (TrialChecker.isPackageValid(context)) {
                isValid = TrialChecker.checkTrialCached(context, listener);
            } else {
                isValid = false;
            }
        } else {
            synchronized (lastResult) {
                // The unlocker protocol is used only when no valid key exists; lastResult decides
                // whether to send a request (0), poll for the reply (1) or reuse the stored flag.
                if (!LicenseChecker.isValid(context) && UnlockChecker.isUnlockerInstalled(context)) {
                    isValid = UnlockChecker.checkUnlocker(context, lastResult, listener);
                } else if (LicenseChecker.hasKey(context)) {
                    isValid = LicenseChecker.refreshIfStale(context);
                } else {
                    isValid = TrialChecker.checkTrial(context, lastResult, listener);
                }
                isValid |= isWrongUnlock;
            }
        }
        // Persisted before the pro check, so the stored unlocker flag never includes pro state;
        // setValid broadcasts only when the flag flips.
        UnlockerState.setValid(context, isValid);
        isValid |= ProManager.resolveProState(context);

        // Exceptions from the native bridge are swallowed and never change the returned result.
        try {
            NativeBridge natNativeBridge = new NativeBridge(context);
            natNativeBridge.getSize();
            natNativeBridge.reset();
        } catch (Exception e) {
        }
        return isValid;
    }

    public static void notifyLicenseChanged(Context context) {
        Intent intent = new Intent("license changed");
        // Limited to this app's own package, so only its receivers get the change notice.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
