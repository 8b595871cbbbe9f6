/*
 * Click listener for the buy entry. It starts the activity's own purchase handler, which is
 * created along with the activity. Returning true marks the click handled.
 */
package com.galrovex.nrg.player.activity.settings;

import android.preference.Preference;

class SettingsBuyActivity$1 implements android.preference.Preference.OnPreferenceClickListener
{
	final SettingsBuyActivity activity;

	SettingsBuyActivity$1(
			SettingsBuyActivity settingsbuyactivity) {

		activity = settingsbuyactivity;
	}

	public boolean onPreferenceClick(Preference preference)
	{

		activity.purchaseFlow.start(activity);
		return true;
	}
}
