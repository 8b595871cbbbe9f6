/*
 * Volume key settings screen. The button action checkbox enables or disables the dependent
 * change-volume checkbox. Both checkboxes log their new state to Analytics, and returning true
 * lets the framework store it.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;

public class SettingsVolumeActivity extends DefaultSettingsActivity {

	@Override
	protected final int getPreferencesResource() {
		return R.xml.settings_volume_controls;
	}

    @Override
    protected final void setupPreferences() {
    	final Resources res = getResources();

    	final CheckBoxPreference volumePref = (CheckBoxPreference) findPreference(res.getString(R.string.volume_button_action_pref));
    	final CheckBoxPreference changeVolumePref = (CheckBoxPreference) findPreference(res.getString(R.string.change_volume_pref));
    	
    	// disable the volume change option if the button action checkbox is not checked
    	boolean isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				res.getString(R.string.volume_button_action_pref), false);
    	// The value is read with a default of false, so until button actions are turned on, the
    	// change-volume option starts disabled.
    	if (!isChecked)
    		changeVolumePref.setEnabled(false);

    	volumePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
    		@Override
    		public boolean onPreferenceChange(Preference preference,
    				Object newValue) {

    			boolean checked = ((Boolean)newValue).booleanValue();

    			Analytics.logEvent(checked ? "on" : "off");
    			// Follows the new value at once: unchecking the action greys out change-volume but
    			// leaves its own stored value untouched.
    			changeVolumePref.setEnabled(checked);
    			return true;
    		}
    	});

    	changeVolumePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
    		@Override
    		public boolean onPreferenceChange(Preference preference,
    				Object newValue) {

    			boolean checked = ((Boolean)newValue).booleanValue();

    			Analytics.logEvent(checked ? "on" : "off");
    			return true;
    		}
    	});
    	
    }

	@Override
	protected final boolean allowsFinishWithoutResult() {
		return false;
	}
}
