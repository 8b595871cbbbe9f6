/*
 * Robolectric test of the interface settings page. It clicks the keep-screen-on option and then
 * checks the window flags of a separately built settings screen. It then clicks the colours entry
 * and checks that the colour settings screen is started.
 */
package com.galrovex.nrg.player.settings.nrgui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.WindowManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.settings.theme.color.ui.SettingsColorsActivity;
import com.galrovex.nrg.player.settings.ui.activity.SettingsControlsActivity;
import com.galrovex.nrg.player.settings.ui.activity.SettingsPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The interface page: keeping the screen on applies to the player's screens; colours open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUiActivityTest {

    @Test
    public void keepScreenOnTakesEffectAndColoursOpen() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsUiActivity ui = Robolectric.buildActivity(SettingsUiActivity.class).setup().get();

        SettingsPages.click(ui, app.getString(R.string.wake_screen_pref));
        // This screen is built on its own, not from an intent the click started, so the flag must
        // come from the saved setting when the screen is created.
        SettingsControlsActivity next = Robolectric.buildActivity(SettingsControlsActivity.class).setup().get();
        // The bitwise AND isolates FLAG_KEEP_SCREEN_ON from the other window flags.
        assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // This entry is named by the literal "colors", whereas the option above is named by a
        // string resource.
        SettingsPages.click(ui, "colors");
        assertEquals(SettingsColorsActivity.class.getName(),
                shadowOf(ui).getNextStartedActivity().getComponent().getClassName());
    }
}
