/*
 * Click listener for the music library entry of the settings screen: it logs an analytics event,
 * then opens the music library settings screen from the stored activity.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.Intent;
import android.preference.Preference;

import com.galrovex.nrg.player.utils.Analytics;

class SettingsActivity$3 implements Preference.OnPreferenceClickListener
{
	final SettingsActivity activity;

	SettingsActivity$3(
			SettingsActivity settingsactivity) {

		activity = settingsactivity;
	}

	public boolean onPreferenceClick(Preference preference)
	{

		Analytics.trackEvent(activity, "Settings", "Screen", "Music Library", 0);
		Intent intent = new Intent(activity, SettingsMusicLibraryActivity.class);
		activity.startActivity(intent);

		// Returning true reports the click as handled.
		return true;
	}
}
