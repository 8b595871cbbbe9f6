/*
 * Decides when to ask for a rating and shows the rating dialog, keeping its state in the given
 * SharedPreferences: a "need rate" flag, a run counter and the time of the last request.
 * shouldAskRate reads and advances the counter. showRateDialog resets the counter and timestamp
 * before the dialog appears, and the dialog's confirm paths clear "need rate" to stop future
 * prompts.
 */
package com.galrovex.nrg.player.feature.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.license.InstallTime;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.url.UrlProvider;
import com.galrovex.nrg.player.utils.ui.dialog.CheckBoxDialog;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;

public final class RatePrompt {
	public static boolean shouldAskRate(Context context, SharedPreferences preferences){
		long currentTime = System.currentTimeMillis();
		boolean needRate = preferences.getBoolean("need rate", true);
		int runBeforeRateRequest = preferences.getInt("run before rate", 0);
		// The window is three days, 259,200,000 ms, measured from the last request or, if none is
		// stored, from install time. The counter only advances once the window has passed.
		// Starting at 0, calls one to ten raise it to 10, and the eleventh returns true.
		if (needRate && currentTime - preferences.getLong("last rate request", InstallTime.getInstallTime(context, false)) > 3 * 24 * 60 * 60 * 1000) {
			// Returning true leaves the counter at 10, so every later call also returns true until
			// showRateDialog resets it.
			if (runBeforeRateRequest >= 10) {
				return true;
			} else {
				preferences.edit().putInt("run before rate", runBeforeRateRequest + 1).apply();
			}
		}
		return false;
	}

	public static void showRateDialog(final Activity activity, final SharedPreferences preferences) {
		final SharedPreferences.Editor edit = preferences.edit();
		// Resetting before the dialog shows means that even dismissing with Later postpones the
		// next prompt by three days and ten more counted runs.
		edit.putInt("run before rate", 0);
		edit.putLong("last rate request", System.currentTimeMillis());
		edit.apply();

		final CheckBoxDialog dialog = new CheckBoxDialog(activity);
		dialog.setYesTextResource(R.string.rate);
		dialog.setNoTextResource(R.string.later);
		dialog.setCheckBoxTextResource(R.string.dlg_cbMsg_dont_show_again);
		dialog.setListener(new DialogCallback() {
			@Override
			public boolean onReject(String text) {
				dialog.dismissDialog();
				return false;
			}

			@Override
			public boolean onConfirm(String text) {
				// Rating turns the prompt off for good and records "is rated" before opening the
				// store, with both the mobile and web player URLs passed.
				SharedPreferences.Editor edit = preferences.edit();
				edit.putBoolean("need rate", false);
				edit.putBoolean("is rated", true);
				edit.apply();
				AndroidUtils.openMarketUrl(activity, UrlProvider.getPlayerMobileUrl(activity), UrlProvider
						.getPlayerWebUrl(activity));
				dialog.dismissDialog();
				return true;
			}
		});
		dialog.setListener2(new DialogCallback() {
			@Override
			public boolean onReject(String text) {
				return false;
			}

			@Override
			public boolean onConfirm(String text) {
				// This second listener's confirm also clears "need rate", turning the prompt off
				// without marking the app as rated.
				preferences.edit().putBoolean("need rate", false).apply();
				return false;
			}
		});
		dialog.show2();
	}

	public static void markSkinPromoShown(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("updateSkinActivityShown", true)
				.apply();
	}

}
