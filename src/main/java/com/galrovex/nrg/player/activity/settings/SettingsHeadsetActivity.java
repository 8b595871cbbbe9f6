/*
 * Sets up the headset button settings screen, shown without an action bar. A master checkbox
 * controls whether the app's MediaButtonIntentReceiver is registered for media button events, and
 * it enables or disables the double, triple and long press lists to match. Each list keeps its
 * summary in step with its chosen entry and reports changes to analytics. The headset plug-in list
 * also starts or stops RegistrationService depending on the value chosen.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.plug.RegistrationService;
import com.galrovex.nrg.player.service.MediaButtonIntentReceiver;
import com.galrovex.nrg.player.utils.Analytics;

public class SettingsHeadsetActivity extends DefaultSettingsActivity {

	@Override
	protected int getPreferencesXml() {
		return R.xml.settings_headset;
	}

	@Override
	protected boolean showsActionBar() {
		return false;
	}

	@Override
	protected void initPreferences() {
		Resources r = getResources();

		final CheckBoxPreference headsetPref = (CheckBoxPreference) findPreference(r.getString(R.string.headset_pref));

		final ListPreference doublePref = (ListPreference) findPreference(r.getString(R.string.headset_double_pref));
		final ListPreference triplePref = (ListPreference) findPreference(r.getString(R.string.headset_triple_pref));
		final ListPreference longPref = (ListPreference) findPreference(r.getString(R.string.headset_long_pref));

		// The default of true must match the checkbox default, so the sub-options start enabled
		// before any value has been saved.
		boolean headsetButtonEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				r.getString(R.string.headset_pref), true);
		if (!headsetButtonEnabled) {
			longPref.setEnabled(false);
			doublePref.setEnabled(false);
			triplePref.setEnabled(false);
		}

		headsetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean res = (Boolean) newValue;
				// registerMediaButtonEventReceiver exists only from API level 8. On older systems
				// only the dependent options are toggled.
				if(Build.VERSION.SDK_INT >= 8) {
					if (res) {
						((AudioManager) getSystemService(Context.AUDIO_SERVICE)).
							registerMediaButtonEventReceiver(new ComponentName(getApplicationContext(),
							MediaButtonIntentReceiver.class));
					} else {
						((AudioManager) getSystemService(Context.AUDIO_SERVICE)).
						unregisterMediaButtonEventReceiver(new ComponentName(getApplicationContext(),
							MediaButtonIntentReceiver.class));
					}
				}
				// The press-action lists follow the new checkbox state immediately, just as they
				// are set at start-up from the stored value.
				longPref.setEnabled(res);
				doublePref.setEnabled(res);
				triplePref.setEnabled(res);
				Analytics.trackEvent(SettingsHeadsetActivity.this, "SettingsHeadset", "Headset", res ? "On" : "Off", 1);
				return true;
			}
		});

		// A null prefix is passed, so the summary is made from the entry text alone.
		setListSummary(doublePref, null, doublePref.getEntry().toString());
		doublePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String sValue = (String) newValue;
				// findIndexOfValue maps the stored value back to its position, so the summary can
				// show that entry's label.
				setListSummaryAt(doublePref, null, doublePref.findIndexOfValue(sValue));
				Analytics.trackEvent(SettingsHeadsetActivity.this, "SettingsHeadset", "Double Press", sValue, 1);
				return true;
			}
		});

		setListSummary(triplePref, null, triplePref.getEntry().toString());
		triplePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String sValue = (String) newValue;
				setListSummaryAt(triplePref, null, triplePref.findIndexOfValue(sValue));
				Analytics.trackEvent(SettingsHeadsetActivity.this, "SettingsHeadset", "Triple Press", sValue, 1);
				return true;
			}
		});

		setListSummary(longPref, null, longPref.getEntry().toString());
		longPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String sValue = (String) newValue;
				setListSummaryAt(longPref, null, longPref.findIndexOfValue(sValue));
				Analytics.trackEvent(SettingsHeadsetActivity.this, "SettingsHeadset", "Long Press", sValue, 1);
				return true;
			}
		});

		final ListPreference pluginPref = (ListPreference) findPreference(r.getString(R.string.headset_plugin_pref));
		setListSummary(pluginPref, null, pluginPref.getEntry().toString());
		pluginPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String sValue = (String) newValue;
				setListSummaryAt(pluginPref, null, pluginPref.findIndexOfValue(sValue));
				Analytics.trackEvent(SettingsHeadsetActivity.this, "SettingsHeadset", "Headset Plugin", sValue, 1);

				// Start or stop RegistrationService
				Intent registerIntent = new Intent();
				// The service is addressed by class name in this package, so the same intent works
				// for both starting and stopping it.
				registerIntent.setClassName(getPackageName(), RegistrationService.class.getName());
				// Only value 2 runs RegistrationService. Any other numeric value stops it, and a
				// value that is not numeric makes Integer.valueOf throw.
				if (Integer.valueOf(sValue) == 2) {
					startService(registerIntent);
				} else {
					stopService(registerIntent);
				}
				return true;
			}
		});
	}
}
