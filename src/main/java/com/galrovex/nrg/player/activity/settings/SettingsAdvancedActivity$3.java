package com.galrovex.nrg.player.activity.settings;

import android.preference.Preference;

import com.galrovex.nrg.player.utils.Analytics;

/**
 * Change listener for the full-loading checkbox. It only logs the new state to analytics as On or
 * Off, and returning true lets the value be saved.
 */
class SettingsAdvancedActivity$3 implements Preference.OnPreferenceChangeListener
{
	final SettingsAdvancedActivity activity;

	SettingsAdvancedActivity$3(
			SettingsAdvancedActivity settingsadvancedactivity) {

		activity = settingsadvancedactivity;
	}

	public boolean onPreferenceChange(Preference preference, Object obj)
	{

		// A checkbox preference delivers its new value as a Boolean, so this cast holds for the
		// checkbox it is bound to.
		boolean flag = ((Boolean) obj).booleanValue();
		Analytics.trackEvent(activity, "SettingsAdvancedActivity", "Full loading",
				flag ? "On" : "Off", 1);

		return true;
	}
}
