package com.galrovex.nrg.player.feature.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.galrovex.nrg.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompt comes after three days and ten more launches; "later" and "don't show again". */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    @Test
    public void promptComesOnTheCountAndIsDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putLong("last rate request", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();

        for (int launch = 0; launch < 10; launch++) {
            assertFalse(RatePrompt.shouldAskRate(activity, prefs));
        }
        assertTrue(RatePrompt.shouldAskRate(activity, prefs));

        RatePrompt.showRateDialog(activity, prefs);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.no).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(prefs.getBoolean("need rate", true));
        assertEquals(0, prefs.getInt("run before rate", -1));
        assertFalse(RatePrompt.shouldAskRate(activity, prefs));

        RatePrompt.showRateDialog(activity, prefs);
        prompt = ShadowDialog.getLatestDialog();
        ((CheckBox) prompt.findViewById(R.id.checkbox)).setChecked(true);
        prompt.findViewById(R.id.no).performClick();
        assertFalse(prefs.getBoolean("need rate", true));
    }
}
