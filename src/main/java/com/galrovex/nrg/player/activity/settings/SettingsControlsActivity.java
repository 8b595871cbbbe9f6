/*
 * Builds the playback controls settings screen, attaching change and click handlers to the
 * preferences loaded from the controls XML. The checkbox handlers only report the new state to
 * analytics and let it be saved. The headset and volume entries open their own settings screens.
 * The sleep timer handler turns an "H:M" duration into an absolute stop time, stores it under
 * "stop playback time" and schedules an alarm that sends a stop command to PlaybackService.
 * setSleepTimerSummary later reads that stored time back to describe the timer. The seek speed
 * list is editable only when SkinManager reports support for it.
 */
package com.galrovex.nrg.player.activity.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.service.PlaybackService;
import com.galrovex.nrg.player.ui.TimePickerPreference;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.skins.SkinManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class SettingsControlsActivity extends DefaultSettingsActivity {

	@Override
	protected int getPreferencesXml() {
		return R.xml.settings_controls;
	}

	@Override
	protected void initPreferences() {
		Resources r = getResources();
		// Used only to read the stored sleep timer duration when the screen opens.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		final CheckBoxPreference lockScreenPref = (CheckBoxPreference) findPreference(r.getString(R.string.lock_screen_pref));
		lockScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true from these handlers lets the checkbox persist newValue, so the
				// handler only reports the new state.
				boolean res = (Boolean)newValue;
				Analytics.trackEvent(SettingsControlsActivity.this, "SettingsControlsActivity", "Lock Screen", res ? "On" : "Off", 1);
				return true;
			}
		});
		
		final CheckBoxPreference repeatTrackPrevPref = (CheckBoxPreference) findPreference(r.getString(R.string.settings_prev_button_pref));
		repeatTrackPrevPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean res = (Boolean)newValue;
				Analytics.trackEvent(SettingsControlsActivity.this, "SettingsControlsActivity", "Repeat track on prev button", res ? "On" : "Off", 1);
				return true;
			}
		});
		
		// Unlike the other preferences, these two are looked up by literal keys rather than string
		// resources.
		Preference headset = findPreference("headset_control");
		headset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsControlsActivity.this, SettingsHeadsetActivity.class);
		        // Request code 0 is not handled here, since this class defines no
		        // onActivityResult.
		        startActivityForResult(intent, 0);
				return true;
			}
		});
		
		Preference volume = findPreference("volume_controls");
		volume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsControlsActivity.this, SettingsVolumeActivity.class);
		        startActivityForResult(intent, 0);
				return true;
			}
		});
		
		// Sleep timer
		final Preference sleepTimerPref = findPreference(r.getString(R.string.sleep_timer_pref));

		// "0:0" is only the fallback when nothing is stored yet.
		String sleepDate = prefs.getString(r.getString(R.string.sleep_timer_pref), "0:0") ;
		setSleepTimerSummary(sleepTimerPref, sleepDate);

		sleepTimerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@SuppressWarnings("boxing")
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String date = (String) newValue;

				Intent intent =	new Intent(SettingsControlsActivity.this, PlaybackService.class);
				intent.setAction("com.galrovex.nrg.player.servicecommand");
				intent.putExtra("command", "stop");

				// FLAG_CANCEL_CURRENT together with mgr.cancel drops any stop alarm scheduled
				// earlier, so each change replaces the timer instead of adding another one.
				PendingIntent serviceStopIntent = PendingIntent.getService(getBaseContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

				AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(serviceStopIntent);	
				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(SettingsControlsActivity.this).edit();


				// An empty value turns the timer off, with the alarm already cancelled above.
				// Otherwise "1:30" adds 30 minutes and then 1 hour to the current time, giving a
				// stop 90 minutes from now.
				if (!"".equals(date)) {
					int min = Integer.valueOf(date.split(":")[1]);
					int hour = Integer.valueOf(date.split(":")[0]);
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.MINUTE, min);
					calendar.add(Calendar.HOUR_OF_DAY, hour);

					Date stopDate = calendar.getTime();
					// commit writes synchronously, so the stored stop time is in place before
					// setSleepTimerSummary reads it below.
					ed.putString("stop playback time", TimePickerPreference.dateFormat.format(stopDate)).commit();
					// An RTC alarm fires at wall-clock time and does not wake a sleeping device.
					mgr.set(AlarmManager.RTC, stopDate.getTime(), serviceStopIntent);
					Analytics.trackEvent(SettingsControlsActivity.this, "SettingsControlsActivity", "SleepTimer", "ON", 1);
				} else {
					// Clearing the stored time makes the summary fall back to the "off" text.
					ed.putString("stop playback time", "").commit();
				}

				// update pref summary
				setSleepTimerSummary(sleepTimerPref, date);
				
				return true;
			}

		});

		SkinManager sm = new SkinManager();
		// init must run before supportsSeekSpeed is queried.
		sm.init(getApplicationContext());

		// Seek speed
		final String seekSpeedSummary = getResources().getString(R.string.seek_speed_summary);
		final ListPreference seekSpeedPref = (ListPreference) findPreference(r.getString(R.string.seek_speed_pref));
		// The current entry is shown even when the list is later disabled.
		setListSummary(seekSpeedPref, seekSpeedSummary, seekSpeedPref.getEntry().toString());
		if (sm.supportsSeekSpeed()) {
			seekSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String newString = (String)newValue;
					// The summary is found by the index of the new value, because the stored value
					// has not changed yet while this handler runs.
					setListSummaryAt(seekSpeedPref, seekSpeedSummary, seekSpeedPref.findIndexOfValue(newString));
					Analytics.trackEvent(SettingsControlsActivity.this, "SettingsControlsActivity", "SeekSpeed", newString, 1);
					return true;
				}
			});
		} else {
			// Without support the list is greyed out and gets no change handler.
			seekSpeedPref.setEnabled(false);
		}
	}

	/**
	 * Updates the sleep timer summary from the stored stop playback time.
	 */
	final void setSleepTimerSummary(Preference preference, String dateString) {
		// The summary comes from the stored absolute stop time, so a timer that has already
		// expired reads as off even if a duration is still saved.
		try {

			String date = PreferenceManager.getDefaultSharedPreferences(SettingsControlsActivity.this)
					.getString("stop playback time", "");

			if (!"".equals(date)) {
				Date d = TimePickerPreference.dateFormat.parse(date);
				// A stop time in the past means the alarm has already fired.
				if (d.after(new Date())) {
					int hours = TimePickerPreference.getHoursUntil(d);
					int min = TimePickerPreference.getMinutesRemainder(d);

					String h = getResources().getString(R.string.hours);
					String m = getResources().getString(R.string.minutes);
					// For example, 1 hour and 30 minutes gives "1" plus the hours text, the "and"
					// word, then "30" and the minutes text. For 0 hours and 5 minutes the hours
					// part and the "and" are dropped, which leaves a leading space.
					String textTime = (hours > 0 ? hours + h : "") + " " 
							+ ((hours > 0 && min > 0 ? getResources().getString(R.string.and) + " ": "")) 
							+ (min > 0 ? min + " " +m : "");

					preference.setSummary(String.format(
							getResources().getString(R.string.sleep_timer_on),
							textTime));
				} else {
					preference.setSummary(R.string.sleep_timer_off);
				}
			} else {
				preference.setSummary(R.string.sleep_timer_off);
			}
		} catch (ParseException e) {
			// A stored time that cannot be parsed is logged and shown as off instead of failing
			// the screen.
			Logger.error("SettingsControlsActivity", "Fail parde sleep timer date", e);
			preference.setSummary(R.string.sleep_timer_off);
		}
	}
}
