/*
 * Click listener for the about entry: it logs a screen event, opens the about screen, then logs a
 * second event, so one click records two analytics events.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.Intent;
import android.preference.Preference;

import com.galrovex.nrg.player.activity.about.AboutActivity;
import com.galrovex.nrg.player.utils.Analytics;

class SettingsActivity$5 implements android.preference.Preference.OnPreferenceClickListener
{
	final SettingsActivity activity;

	SettingsActivity$5(
			SettingsActivity settingsactivity) {

		activity = settingsactivity;
	}

	public boolean onPreferenceClick(Preference preference)
	{

		Analytics.trackEvent(activity, "Settings", "Screen", "About", 0);

		Intent intent = new Intent(activity, AboutActivity.class);
		activity.startActivity(intent);

		// startActivity returns at once, so this second event is logged within the same click,
		// before the about screen shows.
		Analytics.trackEvent(activity, "Settings", "About", "", 0);

		return true;
	}
}
