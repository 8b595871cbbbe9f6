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
import com.galrovex.nrg.player.control.headset.MediaButtonIntentReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The double-click action chosen on the headset page is what a double click on the headset sends. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHeadsetActivityTest {

    @Test
    public void chosenDoubleClickActionIsSentToThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHeadsetActivity headset = Robolectric.buildActivity(SettingsHeadsetActivity.class).setup().get();
        String key = app.getString(R.string.headset_double_pref);

        SettingsPages.click(headset, key);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        actions.getListView().performItemClick(null, 2, 2);
        // The list closes itself through a post on its window, which the test runs itself.
        actions.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getResources().getStringArray(R.array.headset_action_entries)[2],
                headset.findPreference(key).getSummary());

        MediaButtonIntentReceiver receiver = new MediaButtonIntentReceiver();
        for (int i = 0; i < 2; i++) {
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_HEADSETHOOK, 0)));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("previous", shadowOf(app).getNextStartedService().getStringExtra("command"));
    }
}
