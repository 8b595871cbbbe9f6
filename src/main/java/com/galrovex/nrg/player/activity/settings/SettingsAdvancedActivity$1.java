/*
 * Change listener for the buffer size list. Before the new value is stored, it rewrites the list's
 * summary using the format given at construction and the chosen entry's position, then logs the
 * raw value to analytics.
 */
package com.galrovex.nrg.player.activity.settings;

import android.preference.ListPreference;
import android.preference.Preference;

import com.galrovex.nrg.player.utils.Analytics;

class SettingsAdvancedActivity$1 implements Preference.OnPreferenceChangeListener
{
	final SettingsAdvancedActivity activity;
	final ListPreference preference;
	final String summaryFormat;

	SettingsAdvancedActivity$1(
			SettingsAdvancedActivity settingsadvancedactivity, ListPreference listpreference,
			String s) {

		activity = settingsadvancedactivity;
		preference = listpreference;
		summaryFormat = s;
	}

	public boolean onPreferenceChange(Preference preference, Object preference1)
	{

		String s = (String) preference1;
		// findIndexOfValue maps the new value string to its position among the list's values, or
		// -1 if it is absent.
		activity.updateSummary(this.preference, summaryFormat, this.preference.findIndexOfValue(s));
		Analytics.trackEvent(activity, "SettingsAdvancedActivity", "Buffer Size", s, 1);
		// Returning true lets the new value be saved.
		return true;
	}
}
