/*
 * Decides whether pro features are on and caches the answer in the static proCached, which isPro
 * reads. resolveProState drives proState: 0 may start an asynchronous BillingManager purchase
 * check and move to 1; the billing callbacks, or a later call in state 1, settle on 2; reset
 * returns to 0. hasLicense asks NativeBridge and NativeController. storeProState starts or stops
 * the NativeController and notifies License when the value changes. All state is static and shared
 * by every caller.
 */
package com.galrovex.nrg.player.license.pro;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.billing.BillingManager;
import com.galrovex.nrg.player.utils.NativeBridge;
import com.galrovex.nrg.player.utils.NativeController;
import com.galrovex.nrg.player.utils.UnlockResponse;
import com.galrovex.nrg.skins.network.ConnectionChecker;

public final class ProManager {

	static UnlockResponse licenseInfo;
	static boolean licenseLoaded;

	static boolean licenseVerified;
	
	static Boolean proCached;
	static int proState;
	
	/**
	 * Returns false until resolveProState or a billing callback has set proCached.
	 */
	public static boolean isPro() {
		boolean ret = false;
		ret |= proCached != null && proCached;
		return ret;
	}

	public static boolean resolveProState(final Context context) {

		switch (proState) {
		case 0:

			// In state 0 the answer returned now comes from local checks; the billing outcome
			// reaches proCached only later through the callbacks.
			boolean res = hasLicense(context);
			if (isCheckDue(context) && ConnectionChecker.isConnected(context)) {

                res = hasLicense(context) || !isFirstTime(context);

                proState = 1;
                long mLastPlatformVerificationDate = System.currentTimeMillis();
                // Records when the platform check started, under "lplvd", which isCheckDue
                // compares against.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("lplvd", mLastPlatformVerificationDate).commit();

                final BillingManager billingManager = new BillingManager(context);
                billingManager.checkPurchase(new BillingManager.BillingListener() {

                    @Override
                    public void onSuccess(UnlockResponse ulResponse) {
                        // Both callbacks set "ftt" to true, which isFirstTime reads.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ftt", true).commit();
                        licenseInfo = ulResponse;
                        licenseLoaded = true;
                        licenseVerified = true;
                        billingManager.dispose();

                        // resolve pro state
                        proCached = queryProState(context);
                        storeProState(context, proCached);

                        proState = 2;
                    }

                    @Override
                    public void onError(int errorCode) {

                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ftt", true).commit();
                        licenseLoaded = true;
                        licenseVerified = false;
                        licenseInfo = null;
                        billingManager.dispose();

                        // Error code 8 forces pro off; any other code falls back to hasLicense.
                        switch (errorCode) {
                            case 8:
                                proCached = false;
                                new NativeBridge(context, "").isActive();
                                break;
                            default:
                                proCached = hasLicense(context);
                        }

                        storeProState(context, proCached);
                        proState = 2;
                    }

                }, "pro");
			}
            proCached = res;

			break;
		case 1:

			// If the billing result arrived, its license info is evaluated; otherwise the state
			// either settles on false or stays at 1 and uses local checks.
			if (licenseLoaded) {

				proCached = queryProState(context);
                proState = 2;

			} else if (isCheckDue(context)) {

				proCached = false;
				proState = 2;

			} else {

				proCached = hasLicense(context) || ConnectionChecker.isConnected(context) && !isFirstTime(context);
			}
			break;

		case 2:
		default:
			proCached = hasLicense(context);
		}

		return proCached;
	}

	private static boolean isFirstTime(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ftt", false);
	}

	/**
	 * Compares the absolute difference between now and the stored "lplvd" time (0 if absent) with
	 * one hour, 3,600,000 ms.
	 */
	private static boolean isCheckDue(final Context context) {

		long mLastPlatformVerificationDate = PreferenceManager.getDefaultSharedPreferences(context).getLong("lplvd", 0);
        long diff = Math.abs(System.currentTimeMillis() - mLastPlatformVerificationDate);

        return diff == 1 * 60 * 60 * 1000;
	}
	
	public static boolean hasLicense(final Context context) {
		NativeBridge bridge = new NativeBridge(context);
		NativeController controller = new NativeController(context);
		return bridge.isEnabled() || controller.isRunning();
	}
	
	/**
	 * Compares with proCached before overwriting it, so License is notified only on a change; the
	 * controller is started or stopped on every call.
	 */
	final static void storeProState(final Context context, Boolean pro) {

		boolean changed = pro != proCached;
		proCached = pro;

		final NativeController controller = new NativeController(context);
		if (pro) {
			controller.start();
		} else {
			controller.stop();
		}

		if (changed) {
			License.notifyLicenseChanged(context);
		}
	}
	
	/**
	 * An unverified license is checked from licenseInfo; a verified one falls back to hasLicense.
	 */
	final static boolean queryProState(final Context context) {
		return !licenseVerified ? verifyProLicense(context, licenseInfo) : hasLicense(context);
	}
	
	/**
	 * Only a "pro" sku with code 0 reaches the bridge check and storeProState; every other
	 * response returns false and leaves stored state untouched.
	 */
	public static boolean verifyProLicense(final Context context, UnlockResponse ulResponse) {

		boolean isPro = false;

		if (ulResponse != null && "pro".equals(ulResponse.sku)) {
			
			if(ulResponse.code == 0) {
				NativeBridge bridge = new NativeBridge(context, ulResponse.payload);
				isPro = bridge.isActive();
				storeProState(context, isPro);
			}
		}

		return isPro;
	}
	
	public static void reset() {
		proState = 0;
	}
}
