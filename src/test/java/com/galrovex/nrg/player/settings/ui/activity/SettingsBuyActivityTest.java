/*
 * Starts a local key server, opens the buy page, types a key the server does not know into the key
 * dialog and confirms it. It then checks that nothing was unlocked and the page stays open. The
 * server is stopped in finally, so it is shut down even when an assertion fails.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.license2.LicenseChecker;
import com.galrovex.nrg.stubs.LicenceKeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A licence key typed on the buy page is checked with the key server, which refuses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBuyActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anUnknownKeyIsRefused() throws Exception {
        LicenceKeyServer server = new LicenceKeyServer(LicenceKeyServer.PORT);
        try {
            SettingsBuyActivity buy = Robolectric.buildActivity(SettingsBuyActivity.class).setup().get();

            enterKey(buy, "gx7Q-2KPA-9LMD-44RT");

            // These are three separate signs of refusal: no key is stored, pro features stay
            // locked, and the buy page does not close itself.
            assertFalse(LicenseChecker.hasKey(app));
            assertFalse(License.isProUnlocked());
            assertFalse(buy.isFinishing());
        } finally {
            server.stop();
        }
    }

    private void enterKey(SettingsBuyActivity buy, String key) throws InterruptedException {
        ShadowToast.reset();
        SettingsPages.click(buy, "input_key");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(key);
        dialog.findViewById(R.id.yes).performClick();
        // The loop polls up to 500 times at 10 ms each, about five seconds, running queued
        // main-thread tasks until any toast appears. The assertion after it fails if no toast came
        // or if the toast says something else.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.verify_key_failed), ShadowToast.getTextOfLatestToast());
    }
}
