/*
 * Click listener for the input key entry. It keeps both entries so that its nested listener can
 * disable them. On click it builds that listener, asks SettingsBuyActivity to show the key dialog,
 * and logs an analytics event.
 */
package com.galrovex.nrg.player.activity.settings;

import android.preference.Preference;

import com.galrovex.nrg.player.utils.Analytics;

class SettingsBuyActivity$2 implements android.preference.Preference.OnPreferenceClickListener
{
	final SettingsBuyActivity activity;	final Preference inputKeyPreference;
	final Preference buyPreference;


	SettingsBuyActivity$2(
			SettingsBuyActivity settingsbuyactivity, Preference preference, Preference preference1) {

		activity = settingsbuyactivity;
		inputKeyPreference = preference;
		buyPreference = preference1;
	}

	public boolean onPreferenceClick(Preference preference)
	{

		SettingsBuyActivity$2$1 buyListener = new SettingsBuyActivity$2$1(this);
		SettingsBuyActivity.showKeyInputDialog(activity, buyListener);
		Analytics.trackEvent(activity, "SettingsBuy", "Input key", "", 0);
		// Returning true reports the click as handled.
		return true;
	}
}
