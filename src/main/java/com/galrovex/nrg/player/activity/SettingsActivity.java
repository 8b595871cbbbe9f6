/*
 * Preference screen built from the settings XML resource, where most change handlers broadcast an
 * intent so other components pick up the new value, and return true so the value is saved. The
 * three scrobbler checkboxes get listener objects holding the activity and the checkbox.
 * showScrobblerInstallDialog asks before opening a URL. finish() always reports result code 0 with
 * no data, and analytics tracking runs from onStart to onStop.
 */
package com.galrovex.nrg.player.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog.OnConfirmListener;
import com.galrovex.nrg.player.util.Analytics;

public class SettingsActivity extends PreferenceActivity {
	

	/**
	 * message is a string resource ID; only a confirm acts, and if starting the ACTION_VIEW
	 * activity throws (for example when nothing can open the URL), the checkbox is unchecked
	 * again.
	 */
	protected final void showScrobblerInstallDialog(final String url, int message, final CheckBoxPreference ch) {
		ConfirmDialog dlg = new ConfirmDialog(this, R.string.dlg_ttl_install_scrobbler, message);
		dlg.setOnConfirmListener (new OnConfirmListener() {			
			@Override
			protected void onConfirm() {
				try {
					SettingsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					ch.setChecked(false);
				}
			}
		});
		dlg.show();
	}

	@Override
	public void finish() {
        // 0 equals Activity.RESULT_CANCELED, so callers get no data back.
        setResult(0, null);
		super.finish();
	}

	@Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // Must run before the findPreference calls below, which look up keys in this loaded
        // hierarchy.
        addPreferencesFromResource(R.xml.settings);
		Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
        CheckBoxPreference officialLastFM = (CheckBoxPreference) findPreference(getResources().getString(R.string.official_lastfm_pref));
        officialLastFM.setOnPreferenceChangeListener(new OfficialLastFmListener(this, officialLastFM));
        CheckBoxPreference simpleLastFM = (CheckBoxPreference) findPreference(getResources().getString(R.string.simple_lastfm_pref));
        simpleLastFM.setOnPreferenceChangeListener(new SimpleLastFmListener(this, simpleLastFM));
        CheckBoxPreference scrobblerDroid = (CheckBoxPreference) findPreference(getResources().getString(R.string.scrobbler_droid_pref));
        scrobblerDroid.setOnPreferenceChangeListener(new ScrobblerDroidListener(this, scrobblerDroid));
        Resources resources = this.getResources();
        CheckBoxPreference lockScreen = (CheckBoxPreference) findPreference(resources.getString(R.string.lock_screen_pref));
        lockScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true accepts the new value; the broadcast only flags that the lock
				// screen should update.
				sendBroadcast(new Intent("UPDATE LOCK SCREEN").putExtra("update lock screen", true));
				return true;
        	}
        });

        CheckBoxPreference headset = (CheckBoxPreference) findPreference(resources.getString(R.string.headset_pref));
        // Accepts every change with no side effect, so the value is just stored.
        headset.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
        	}
        });

        final ListPreference encoding = (ListPreference) findPreference(resources.getString(R.string.encoding_pref));
        encoding.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
				// ListPreference values are strings, so the cast holds; the service gets a generic
				// update flag and a separate broadcast carries the new encoding.
				sendBroadcast(new Intent("UPDATE SERVICE").putExtra("update service", true));
        		sendBroadcast(new Intent("set encoding").putExtra("encoding", (String)newValue));
				return true;
        	}
        });
        
        CheckBoxPreference soundIndicator = (CheckBoxPreference) findPreference(resources.getString(R.string.sound_indicator_pref));
        soundIndicator.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		sendBroadcast(new Intent ("UPDATE SERVICE").putExtra("update ntf", true));
        		return true;
        	}
        });
        CheckBoxPreference smoothProgress = (CheckBoxPreference) findPreference(resources.getString(R.string.smooth_time_progress_pref));
        smoothProgress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// Progress display affects both the service and the lock screen, so each gets its
        		// own broadcast.
        		sendBroadcast(new Intent ("UPDATE SERVICE").putExtra("update progress", true));
        		sendBroadcast(new Intent ("UPDATE LOCK SCREEN").putExtra("update progress", true));
        		return true;
        	}
        });

        ListPreference bufferSize = (ListPreference) findPreference(resources.getString(R.string.buffer_size_pref));
        bufferSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// The entry value is parsed to an Integer, e.g. "64" becomes 64; a non-numeric
        		// entry value would throw NumberFormatException here.
        		sendBroadcast(new Intent ("UPDATE SERVICE").putExtra("update buffer size", Integer.valueOf((String)newValue)));
        		return true;
        	}
        });

        Preference dirs = findPreference(resources.getString(R.string.music_dirs_pref));
        dirs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// Returning false leaves the click to the default handling after the directory
				// settings screen is started.
				startActivityForResult(new Intent(SettingsActivity.this, DirSettingsActivity.class), 0);
				
				return false;
			}
		});

        findPreference(resources.getString(R.string.show_scan_dlg_pref)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
        	}
        });
        
        // Looked up by a literal key instead of a string resource, unlike the other preferences.
        Preference about = findPreference("about");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
				
				return true;
			}
		});

    }

    @Override
    protected void onStart() {
        super.onStart();
		Analytics.startTracking(this);
		Analytics.startSession();

    }

    @Override
    public boolean onSearchRequested() {
        // Returning false blocks the search UI on this screen.
        return false;
    }

    @Override
    protected void onStop() {
		Analytics.stopTracking(this);
        super.onStop();
    }

}
