/*
 * Each test opens the headset page and uses choose to pick a list entry for one row, then imitates
 * the system. Presses arrive as ordered media-button broadcasts, plugging as a headset-plug
 * broadcast, and a restart as boot-completed. Results are read from the services the app asked to
 * start, which Robolectric queues on the application instead of running. getNextStartedService
 * takes them in order, so an earlier start must be removed before the one under test can be read.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.control.headset.RegistrationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The headset page: what its choices make the headset button and plug do. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHeadsetActivityTest {

    @Test
    public void chosenDoubleClickActionIsSentToThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHeadsetActivity headset = Robolectric.buildActivity(SettingsHeadsetActivity.class).setup().get();
        String key = app.getString(R.string.headset_double_pref);

        // Entry 2 is whatever headset_action_entries holds at that index. The summary must show
        // that entry's text, and the test ties this choice to the "previous" command sent after a
        // double press.
        choose(headset, key, 2);
        assertEquals(app.getResources().getStringArray(R.array.headset_action_entries)[2],
                headset.findPreference(key).getSummary());

        // the phone sends each press of the headset button as an ordered broadcast
        for (int i = 0; i < 2; i++) {
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_HEADSETHOOK, 0)), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs tasks posted with delays of up to one second, so any wait the app uses to tell a
        // double press from a single one has passed before the started service is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("previous", shadowOf(app).getNextStartedService().getStringExtra("command"));
    }

    @Test
    public void withAlwaysPlayChosenPluggingTheHeadsetStartsPlaying() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHeadsetActivity headset = Robolectric.buildActivity(SettingsHeadsetActivity.class).setup().get();
        // Entry 1 of the plug row is the one the test treats as always play.
        choose(headset, app.getString(R.string.headset_plugin_pref), 1);
        // the page starts the service that listens for the plug; the system creates it
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), registration.getComponent().getClassName());
        // Robolectric does not create started services itself. The test therefore builds
        // RegistrationService from the captured intent and runs its create and start steps;
        // without this, nothing would be listening when the plug broadcast is sent.
        Robolectric.buildService(RegistrationService.class, registration).create().startCommand(0, 1);

        // A "state" of 1 means plugged in for ACTION_HEADSET_PLUG.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("play", shadowOf(app).getNextStartedService().getStringExtra("command"));
    }

    @Test
    public void withAlwaysPlayChosenThePlugIsListenedForAgainAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHeadsetActivity headset = Robolectric.buildActivity(SettingsHeadsetActivity.class).setup().get();
        choose(headset, app.getString(R.string.headset_plugin_pref), 1);
        // Removing the page's own start from the queue means the next read can only see a start
        // caused by the boot broadcast.
        shadowOf(app).getNextStartedService(); // started by the page itself

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RegistrationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Taps the page's row and picks the entry at this position in its list. */
    private static void choose(SettingsHeadsetActivity headset, String key, int position) {
        SettingsPages.click(headset, key);
        AlertDialog entries = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position is passed as the row id too, which is what an array-backed list reports.
        entries.getListView().performItemClick(null, position, position);
        // The list closes itself through a post on its window, which the test runs itself.
        entries.dismiss();
        // Runs the click handler and the posted work, so the choice is applied before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
