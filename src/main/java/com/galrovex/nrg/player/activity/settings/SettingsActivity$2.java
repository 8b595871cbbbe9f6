/*
 * Click listener for the UI entry of the settings screen: it logs an analytics event, then opens
 * the UI settings screen from the activity passed to the constructor.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.Intent;
import android.preference.Preference;

import com.galrovex.nrg.player.utils.Analytics;

class SettingsActivity$2 implements Preference.OnPreferenceClickListener
{
	final SettingsActivity activity;

	SettingsActivity$2(
			SettingsActivity settingsactivity) {

		activity = settingsactivity;
	}

	public boolean onPreferenceClick(Preference preference)
	{

		Analytics.trackEvent(activity, "Settings", "Screen", "Ui", 0);
		Intent intent = new Intent(activity, SettingsUiActivity.class);
		activity.startActivity(intent);

		// Returning true reports the click as handled.
		return true;
	}
}
