/*
 * Wires the control settings screen. Each checkbox change is logged to Analytics and accepted. Two
 * entries open the headset and volume sub-screens. The sleep timer preference schedules or clears
 * a PlaybackService stop through AlarmManager. The seek speed list shows its entry as summary and
 * can only be edited when the current skin uses a circular seekbar. setupPreferences looks up
 * every preference by key from the layout given by getPreferencesResource, and
 * updateSleepTimerSummary is shared between the first display and each timer change.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.utils.ui.SleepTimerPickerPreference;
import com.galrovex.nrg.skins.SkinController;

public class SettingsControlsActivity extends DefaultSettingsActivity {

	@Override
	protected final int getPreferencesResource() {
		return R.xml.settings_controls;
	}

    @Override
    protected final void setupPreferences() {
    	Resources res = getResources();

    	CheckBoxPreference lockScreenPref = (CheckBoxPreference) findPreference(res.getString(R.string.lock_screen_pref));
        lockScreenPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
        	@Override
        	public boolean onPreferenceChange(Preference preference,
        			Object newValue) {
        		// Returning true lets the framework persist the new checked state, and only "on"
        		// or "off" is logged.
        		Analytics.logEvent((Boolean)newValue ? "on" : "off");
        		return true;
        	}
        });

        CheckBoxPreference prevButtonPref = (CheckBoxPreference) findPreference(res.getString(R.string.settings_prev_button_pref));
        prevButtonPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
        	@Override
        	public boolean onPreferenceChange(Preference preference,
        			Object newValue) {
        		Analytics.logEvent((Boolean)newValue ? "on" : "off");
        		return true;
        	}
        });
        
        Preference headsetControlPref = (Preference) findPreference("headset_control");
        headsetControlPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent i = new Intent(SettingsControlsActivity.this, SettingsHeadsetActivity.class);
            	// Request code 0 is never read, since this class does not override
            	// onActivityResult.
            	startActivityForResult(i, 0);
				return true;
			}
        });        

        Preference volumeControlPref = (Preference) findPreference("volume_controls");
        volumeControlPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent i = new Intent(SettingsControlsActivity.this, SettingsVolumeActivity.class);
            	startActivityForResult(i, 0);
				return true;
			}
        });

        // show the current sleep timer value in the summary
        final Preference sleepTimerPref = (Preference) findPreference(res.getString(R.string.sleep_timer_key));
        // Filled once at setup, so any timer that is already saved shows before the user touches
        // the preference.
        updateSleepTimerSummary(sleepTimerPref);
        
        sleepTimerPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String timeString = (String) newValue;
				
				// The intent asks PlaybackService to run its "stop" command. The same action and
				// component are rebuilt each time so the PendingIntent matches the earlier alarm
				// and can cancel it.
				Intent intent = new Intent(SettingsControlsActivity.this, PlaybackService.class);
				intent.setAction("com.galrovex.nrg.player.servicecommand");
				intent.putExtra("command", "stop");
				
				// FLAG_CANCEL_CURRENT drops any existing matching PendingIntent and creates a
				// fresh one that carries these extras.
				PendingIntent operation =PendingIntent.getService(getBaseContext(), 0,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
				// Cancelling first means a new time replaces the old alarm, and an empty value
				// simply switches the timer off.
				alarmManager.cancel(operation); // we need to remove alarm PendingIntent anyway
				
				// schedule the stop only when a time was chosen
				if (!"".equals(timeString))
				{
					// parseDate turns the picked string into an absolute Date, and getTime gives
					// the epoch milliseconds that AlarmManager.RTC expects.
					long time = SleepTimerPickerPreference.parseDate(timeString).getTime();
					
					// RTC fires on wall-clock time but does not wake the device, so if the device
					// is asleep the stop runs at the next wake-up.
					alarmManager.set(AlarmManager.RTC, time, operation);
					Analytics.logEvent("on");
				}
				
				// Runs for both setting and clearing, so the summary also reflects a removed
				// timer.
				updateSleepTimerSummary(sleepTimerPref);
				
				return true;
			}
		});
    	
    	// This SkinController is only used here to ask whether the active skin has a circular
    	// seekbar.
    	SkinController skinController  = new SkinController();
		skinController.initWithUiPackage(getApplicationContext(), null);

		final String seekSpeedSummary = getResources().getString(R.string.seek_speed_summary);
		final ListPreference seekSpeedPref = (ListPreference) findPreference(res.getString(R.string.seek_speed_pref));

        // The summary is set before the skin check, so the current speed is shown even when the
        // preference ends up disabled.
        setSummaryFormatted(seekSpeedPref, seekSpeedSummary, seekSpeedPref
				.getEntry().toString());

		if (skinController.isCircleSeekbar()) {

			seekSpeedPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					String value = (String) newValue;
					// findIndexOfValue maps the chosen value back to its entry position. The
					// stored value only changes after this listener returns true, so getEntry
					// would still give the old label here.
					SettingsControlsActivity.setSummaryFromEntry(seekSpeedPref, seekSpeedSummary,
							seekSpeedPref.findIndexOfValue(value));
					
					Analytics.logEvent(value);
					return true;
				}
			});
		} else
			seekSpeedPref.setEnabled(false);

        CheckBoxPreference playOnStartPref = (CheckBoxPreference) findPreference(res.getString(R.string.play_on_start_pref));
        playOnStartPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
        	@Override
        	public boolean onPreferenceChange(Preference preference,
        			Object newValue) {
        		Analytics.logEvent((Boolean)newValue ? "on" : "off");
        		return true;
        	}
        });        

    }

	/**
	 * Builds the summary from formatRemaining, given the Date that getSavedTime returns for this
	 * context.
	 */
	final void updateSleepTimerSummary(final Preference sleepTimerPref) {
		
		java.util.Date timeString = SleepTimerPickerPreference.getSavedTime(this);
		String formatedSummary = SleepTimerPickerPreference.formatRemaining(this,timeString );
		sleepTimerPref.setSummary(formatedSummary);
	}
}
