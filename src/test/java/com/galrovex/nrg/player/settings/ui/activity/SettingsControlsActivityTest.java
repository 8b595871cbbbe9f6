/*
 * Drives the controls page's sleep timer through its dialog twice. First it picks a time two hours
 * ahead and confirms; then it reopens the dialog and presses the negative button. After each click
 * the main looper is idled so the page's posted work runs, and the alarm recorded by Robolectric's
 * alarm manager is read. The first pass must schedule a "stop" command to PlaybackService at that
 * minute; the second must leave no alarm and reset the row's summary.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TimePicker;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The sleep timer set on the controls page stops playback at the chosen time. */
@RunWith(RobolectricTestRunner.class)
public class SettingsControlsActivityTest {

    @Test
    public void sleepTimerSendsStopAtChosenTimeAndCanBeStopped() {
        Context app = RuntimeEnvironment.getApplication();
        SettingsControlsActivity controls = Robolectric.buildActivity(SettingsControlsActivity.class).setup().get();
        String key = app.getString(R.string.sleep_timer_key);
        // Adding two hours keeps the time in the future. At 22:30 the picker gets 0:30 while the
        // Calendar has rolled to the next day, so the alarm must fall on that next day for the
        // minute comparison to hold.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);

        SettingsPages.click(controls, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.time);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Whole minutes since the epoch are compared, so seconds, which the picker cannot set,
        // don't matter. For example, 7,200,030,000 ms and 7,200,059,000 ms both divide down to
        // 120,000.
        assertEquals(at.getTimeInMillis() / 60000, alarm.triggerAtTime / 60000);
        Intent stop = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PlaybackService.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop", stop.getStringExtra("command"));
        // Only checks that the summary mentions the hours word, trimmed of surrounding spaces,
        // rather than matching a full text.
        assertTrue(controls.findPreference(key).getSummary().toString().contains(app.getString(R.string.hours).trim()));

        SettingsPages.click(controls, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(app.getString(R.string.sleep_timer_off), controls.findPreference(key).getSummary());
    }
}
