/*
 * Handles the volume-button settings: a master checkbox and a dependent change-volume checkbox
 * that is usable only while the master is on. The dependent box's starting state comes from the
 * master's stored value, and the master's listener keeps the two in step afterwards. Both
 * listeners log the new state to Analytics.
 */
package com.galrovex.nrg.player.activity.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Analytics;

public class SettingsVolumeActivity extends DefaultSettingsActivity {

    @Override
    protected int getPreferencesXml() {
        return R.xml.settings_volume_controls;
    }

    @Override
    protected void bindPreferences() {
        final Resources resources = getResources();

        final CheckBoxPreference volumeButtonActionPref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.volume_button_action_pref));
        final CheckBoxPreference changeVolumePref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.change_volume_pref));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as false, so on first run the dependent box starts disabled.
        boolean isChangeVolume = sharedPrefs.getBoolean(resources
                .getString(R.string.volume_button_action_pref), false);
        // Only the off case needs action here; otherwise the box keeps the enabled state it has
        // from the layout.
        if (!isChangeVolume) {
            changeVolumePref.setEnabled(false);
        }
        // add analytics to volume button action preferences
        OnPreferenceChangeListener volumeButtonActionPrefListener = new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnabled = (Boolean) newValue;
                Analytics.trackEvent(SettingsVolumeActivity.this, "SettingsVolumeControls",
                        "Volume Controls", isEnabled ? "On" : "Off", 1);
                // Uses newValue rather than the stored value, which is not yet written while the
                // listener runs.
                changeVolumePref.setEnabled(isEnabled);
                return true;
            }
        };
        volumeButtonActionPref.setOnPreferenceChangeListener(volumeButtonActionPrefListener);

        // add analytics to change volume preferences
        OnPreferenceChangeListener changeVolumePrefListener = new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnabled = (Boolean) newValue;
                Analytics.trackEvent(SettingsVolumeActivity.this, "SettingsVolumeControls",
                        "Change Volume", isEnabled ? "On" : "Off", 1);
                return true;
            }
        };
        changeVolumePref.setOnPreferenceChangeListener(changeVolumePrefListener);
    }

    @Override
    protected boolean isBackEnabled() {
        // Passes false for the base class's back-button flag, as the scrobbling screen does.
        return false;
    }
}
