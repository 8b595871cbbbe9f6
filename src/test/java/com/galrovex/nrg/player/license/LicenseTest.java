package com.galrovex.nrg.player.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galrovex.nrg.player.license.check.UnlockerState;
import com.galrovex.nrg.player.license.pro.ProManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * First launch: the licence check runs to its end without a key, an unlocker or a purchase, and
 * the player is neither licensed nor pro.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void firstLaunchEndsNotLicensed() {
        Application app = RuntimeEnvironment.getApplication();
        License.reset();

        // A first launch runs on the trial while the check is under way.
        assertTrue(License.checkLicense(app));
        assertEquals(1, (int) License.lastResult);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, (int) License.lastResult);
        assertFalse(UnlockerState.isValid());
        assertFalse(ProManager.isPro());
        assertFalse(License.isProUnlocked());
        boolean completeApp = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            completeApp |= "complete app".equals(sent.getAction());
        }
        assertTrue(completeApp);

        // The next launch keeps the answer.
        assertFalse(License.checkLicense(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(License.isProUnlocked());
    }
}
