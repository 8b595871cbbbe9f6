/*
 * Robolectric test of the settings list and its sub-pages. assertPageOpens clicks a preference by
 * key through SettingsPages.click, checks that the started intent names the expected class, builds
 * that page from the intent, and requires it to show at least one preference. The About entry is
 * checked only for the class it starts, and the screen is not built.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;

import com.galrovex.nrg.player.settings.about.ui.AboutActivity;
import com.galrovex.nrg.player.settings.nrgui.view.SettingsUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings list opens each settings page, and each page shows its options. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void eachEntryOpensItsPage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The keys must match the preferences on the settings list; a missing key leaves no
        // started intent.
        assertPageOpens(settings, "settings_controls", SettingsControlsActivity.class);
        assertPageOpens(settings, "settings_ui", SettingsUiActivity.class);
        assertPageOpens(settings, "settings_music_library", SettingsMusicLibraryActivity.class);
        assertPageOpens(settings, "settings_advanced", SettingsAdvancedActivity.class);
        assertPageOpens(settings, "unlock", SettingsBuyActivity.class);

        // AboutActivity is checked outside assertPageOpens, which accepts only PreferenceActivity
        // classes.
        SettingsPages.click(settings, "about");
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subPagesOpen() {
        // The controls and advanced pages are each built directly, and then their own sub-page
        // entries are clicked.
        SettingsControlsActivity controls = Robolectric.buildActivity(SettingsControlsActivity.class).setup().get();
        assertPageOpens(controls, "headset_control", SettingsHeadsetActivity.class);
        assertPageOpens(controls, "volume_controls", SettingsVolumeActivity.class);

        SettingsAdvancedActivity advanced = Robolectric.buildActivity(SettingsAdvancedActivity.class).setup().get();
        assertPageOpens(advanced, "scrobbling", SettingsScrobblingActivity.class);
    }

    private static void assertPageOpens(Activity from, String key, Class<? extends PreferenceActivity> page) {
        // The cast throws ClassCastException when the starting activity is not a
        // PreferenceActivity.
        SettingsPages.click((PreferenceActivity) from, key);
        // This is null when the click started nothing, and the test then fails at getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        PreferenceActivity opened = Robolectric.buildActivity(page, intent).setup().get();
        // The page must show at least one preference; the failure message names the page class.
        assertTrue(page.getSimpleName() + " shows no options",
                opened.getPreferenceScreen().getPreferenceCount() > 0);
    }
}
