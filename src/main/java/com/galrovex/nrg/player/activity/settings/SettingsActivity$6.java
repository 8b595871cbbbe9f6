package com.galrovex.nrg.player.activity.settings;

import android.content.Intent;
import android.preference.Preference;

import com.galrovex.nrg.player.billing.ActivityResultHandler;
import com.galrovex.nrg.player.license.LicenseChecker;
import com.galrovex.nrg.player.utils.Analytics;

/**
 * Click listener for the unlock entry.
 */
class SettingsActivity$6 implements android.preference.Preference.OnPreferenceClickListener
{
	final SettingsActivity activity;

	SettingsActivity$6(
			SettingsActivity settingsactivity) {

		activity = settingsactivity;
	}

	public boolean onPreferenceClick(Preference preference)
	{

		Analytics.trackEvent(activity, "Settings", "Screen", "Purchase", 0);
		// A licensed install opens the buy screen. Otherwise a purchase flow is started directly
		// from this settings activity.
		if (LicenseChecker.isLicensed(activity)) {
			Intent intent = new Intent(activity, SettingsBuyActivity.class);
			activity.startActivity(intent);
		} else {
			// The handler is stored on the activity so that its onActivityResult can pass the
			// purchase result back to it. Each such click replaces any earlier handler.
			activity.purchaseFlow = new ActivityResultHandler();
			activity.purchaseFlow.start(activity);
		}

		return true;
	}
}
