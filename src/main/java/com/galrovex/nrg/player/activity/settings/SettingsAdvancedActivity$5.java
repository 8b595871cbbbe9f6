package com.galrovex.nrg.player.activity.settings;

import android.preference.ListPreference;
import android.preference.Preference;

import com.galrovex.nrg.player.utils.Analytics;

/**
 * Change listener for the encoding list. It updates the summary from the chosen entry's position
 * with no format string, then logs the raw value to analytics.
 */
class SettingsAdvancedActivity$5 implements Preference.OnPreferenceChangeListener
{
	final SettingsAdvancedActivity activity;
	final ListPreference preference;

	SettingsAdvancedActivity$5(
			SettingsAdvancedActivity settingsadvancedactivity, ListPreference listpreference) {

		activity = settingsadvancedactivity;
		preference = listpreference;
	}

	public boolean onPreferenceChange(Preference preference, Object preference1)
	{

		String s = (String) preference1;
		// findIndexOfValue maps the new value string to its position among the list's values, or
		// -1 if absent.
		activity.updateSummary(this.preference, null, this.preference.findIndexOfValue(s));
		Analytics.trackEvent(activity, "SettingsAdvancedActivity", "Encoding", s, 1);
		// Returning true lets the new value be saved.
		return true;
	}
}
