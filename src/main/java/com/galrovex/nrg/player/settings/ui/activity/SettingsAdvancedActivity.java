/*
 * Advanced settings screen. The buffer size list and the two encoding lists show their selected
 * entry as a summary and refresh it when the value changes. The pause-on-interrupt and
 * endless-playback checkboxes only log their new state, and the scrobbling entry opens a child
 * settings activity for a result. Every change listener returns true, so each new value is stored.
 * The encoding listeners also pass the new value to EncodingUtils at once.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.utils.EncodingUtils;

public class SettingsAdvancedActivity extends DefaultSettingsActivity {

    @Override
    protected final int getPreferencesResource() {
        return R.xml.settings_advanced;
    }

    @Override
    protected final void setupPreferences() {
        final Resources res = getResources();
        
        {
            // Requires the list to already have a value; getEntry() is null otherwise, and
            // toString() then throws.
            final ListPreference prefBufferSize = (ListPreference) findPreference(res.getString(R.string.buffer_size_pref));
            // The format takes the entry text as its first argument: an entry of "512 KB" gives
            // "512 KB - " followed by the summary text. Any % in the resource text is also read by
            // String.format.
            final String summary = "%1$s - " + getResources().getString(R.string.buffer_size_summary);
            setSummaryFormatted(prefBufferSize, summary, prefBufferSize.getEntry().toString());
            prefBufferSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The listener runs before the new value is stored, so the summary is built
                    // from newValue rather than getEntry(). A value not in the list gives index
                    // -1, and the entry lookup then throws.
                    final String newval = (String) newValue;
                    setSummaryFromEntry(prefBufferSize, summary, prefBufferSize.findIndexOfValue(newval));
                    Analytics.logEvent(newval);
                    return true;
                }
            });
        }

        findPreference("scrobbling").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsAdvancedActivity.this, SettingsScrobblingActivity.class);
                // Started for a result so that the base onActivityResult closes this screen too
                // when the child returns code 103.
                startActivityForResult(intent, 0);
                return true;
            }
        });
        
        final CheckBoxPreference prefPauseOnInterrupt = (CheckBoxPreference) findPreference(res.getString(R.string.pause_playback_on_interrupt_pref));
        prefPauseOnInterrupt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only logs on or off; the checkbox stores its own value because the listener
                // returns true. The endless-playback listener below does the same.
                Analytics.logEvent((Boolean) newValue ? "on" : "off");
                return true;
            }
        });
   
        CheckBoxPreference endlessPlayback = (CheckBoxPreference) findPreference(res.getString(R.string.nrg_settings_advanced_endlessPlayback_key));
        endlessPlayback.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Analytics.logEvent((Boolean) newValue ? "on" : "off");
                return true;
            }
        });
        
        { // Initialise encoding options
            // A null format makes the summary the bare entry text.
            final ListPreference encodingPref = (ListPreference) findPreference(res.getString(R.string.encoding_pref));
            setSummaryFormatted(encodingPref, null, encodingPref.getEntry().toString());
            encodingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String newval = ((String) newValue);
                    // The new encoding is applied at once, before the preference stores the value.
                    EncodingUtils.setEncoding(newval);
                    setSummaryFromEntry(encodingPref, null, encodingPref.findIndexOfValue(newval));
                    Analytics.logEvent(newval);
                    return true;
                }
            });
        }

        { // Initialise file encoding options
            // Same pattern as the block above, but for the file encoding key and
            // EncodingUtils.setFileEncoding. The braces keep the two encodingPref variables
            // separate.
            final ListPreference encodingPref = (ListPreference) findPreference(res.getString(R.string.file_encoding_pref));
            setSummaryFormatted(encodingPref, null, encodingPref.getEntry().toString());
            encodingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String newval = ((String) newValue);
                    EncodingUtils.setFileEncoding(newval);
                    setSummaryFromEntry(encodingPref, null, encodingPref.findIndexOfValue(newval));
                    Analytics.logEvent(newval);
                    return true;
                }
            });
        }
    }
}
