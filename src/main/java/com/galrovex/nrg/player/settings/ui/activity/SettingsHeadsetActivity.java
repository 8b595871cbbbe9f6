/*
 * Configures the headset settings screen. A master checkbox registers or unregisters
 * MediaButtonIntentReceiver with AudioManager and enables or disables the three button-gesture
 * lists, and each list mirrors its chosen entry in its summary. A fourth list, for call control,
 * starts RegistrationService when its value is 2 and stops it otherwise. The values themselves
 * live in the default SharedPreferences: the listeners only react to changes and return true so
 * the framework stores them.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.control.headset.MediaButtonIntentReceiver;
import com.galrovex.nrg.player.control.headset.RegistrationService;

public class SettingsHeadsetActivity extends DefaultSettingsActivity {

	@Override
	protected final int getPreferencesResource() {
		return R.xml.settings_headset;
	}

	@Override
	protected final boolean allowsFinishWithoutResult() {
		return false;
	}

    @Override
    protected final void setupPreferences() {
    	final Resources res = getResources();

    	final CheckBoxPreference headsetPref = (CheckBoxPreference) findPreference(res.getString(R.string.headset_pref));
    	final ListPreference headsetDoublePref = (ListPreference) findPreference(res.getString(R.string.headset_double_pref));
    	final ListPreference headsetTriplePref = (ListPreference) findPreference(res.getString(R.string.headset_triple_pref));
    	final ListPreference headsetLongPref = (ListPreference) findPreference(res.getString(R.string.headset_long_pref));
    	
    	// disable the list preferences if the headset checkbox is not checked
    	boolean isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				res.getString(R.string.headset_pref), true);
    	if (!isChecked)
    	{
    		headsetLongPref.setEnabled(false);
    		headsetDoublePref.setEnabled(false);
    		headsetTriplePref.setEnabled(false);
    	}

    	headsetPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
    		@Override
    		public boolean onPreferenceChange(Preference preference,
    				Object newValue) {

    			// The new state arrives before it is stored, so this value, not the saved
    			// preference, drives every update below.
    			boolean checked = ((Boolean)newValue).booleanValue();
    			
    			// PreferenceManager stores the value; only the media button receiver is registered or unregistered here
    			if (Build.VERSION.SDK_INT >= 8) {
    				if (checked)
    					((AudioManager)getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(new ComponentName(getApplicationContext(), MediaButtonIntentReceiver.class));
    				else
    					((AudioManager)getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(new ComponentName(getApplicationContext(), MediaButtonIntentReceiver.class));
    			}
    			
    			// Keeps the dependent lists in step with the checkbox right away, without
    			// rebuilding the screen.
    			headsetLongPref.setEnabled(checked);
    			headsetDoublePref.setEnabled(checked);
    			headsetTriplePref.setEnabled(checked);
    			
    			Analytics.logEvent(checked ? "on" : "off");
    			return true;
    		}
    	});

        // Each list gets its current entry as summary at setup. Later its listener rebuilds the
        // summary from the incoming value, because getEntry still holds the old one until the
        // listener returns true.
        setSummaryFormatted(headsetDoublePref, null, headsetDoublePref.getEntry().toString());

        headsetDoublePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

        	@Override
        	public boolean onPreferenceChange(Preference preference,
        			Object newValue) {
        		String value = (String) newValue;
        		setSummaryFromEntry(headsetDoublePref, null, headsetDoublePref.findIndexOfValue(value));
        		return true;
        	}
        });
        
        setSummaryFormatted(headsetTriplePref, null, headsetTriplePref.getEntry().toString());

        headsetTriplePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String value = (String) newValue;
				setSummaryFromEntry(headsetTriplePref, null, headsetTriplePref.findIndexOfValue(value));
				return true;
			}
		});
        
        setSummaryFormatted(headsetLongPref, null, headsetLongPref.getEntry().toString());

        headsetLongPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String value = (String) newValue;
				setSummaryFromEntry(headsetLongPref, null, headsetLongPref.findIndexOfValue(value));
				return true;
			}
		});

        final ListPreference callControlPref = (ListPreference) findPreference(res
				.getString(R.string.headset_plugin_pref));

        setSummaryFormatted(callControlPref, null, callControlPref.getEntry().toString());

        callControlPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String value = (String) newValue;
				setSummaryFromEntry(callControlPref, null,
						callControlPref.findIndexOfValue(value));
				
				Intent intent = new Intent();
				// The explicit class name inside this package makes startService and stopService
				// address the same component.
				intent.setClassName(getPackageName(), RegistrationService.class.getName());
				// The value is parsed as an integer, so a non-numeric entry value would throw
				// NumberFormatException. Only 2 starts the service, and any other number stops it;
				// stopping a service that is not running does nothing.
				if (Integer.valueOf(value) == 2)
				{
		            startService(intent); // enable
				}
				else
					stopService(intent); // disable
				
				return true;
			}
        });
    }

}
