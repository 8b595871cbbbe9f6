/*
 * Click listener for the scrobbling entry: it opens the scrobbling settings screen with
 * startActivityForResult and request code 0, so any result returns to the advanced activity.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.Intent;
import android.preference.Preference;

class SettingsAdvancedActivity$2 implements android.preference.Preference.OnPreferenceClickListener
{
	final SettingsAdvancedActivity activity;

	SettingsAdvancedActivity$2(
			SettingsAdvancedActivity settingsadvancedactivity) {

		activity = settingsadvancedactivity;
	}

	public boolean onPreferenceClick(Preference preference)
	{

		Intent intent = new Intent(activity, SettingsScrobblingActivity.class);
		activity.startActivityForResult(intent, 0);

		return true;
	}
}
