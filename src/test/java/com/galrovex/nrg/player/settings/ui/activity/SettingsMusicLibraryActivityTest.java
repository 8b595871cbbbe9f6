/*
 * Stores a folder list before the page is built, so the page reads it while starting. It then
 * checks the row's summary, and that tapping rescan starts ScanMediaService with the manual flag
 * set.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.scanner.ScanMediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The music library page shows the chosen folders and rescans on request. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMusicLibraryActivityTest {

    @Test
    public void showsFoldersAndRescans() {
        Application app = RuntimeEnvironment.getApplication();
        // Folders are kept as one string with "--;--" between them and a trailing slash on each.
        // The assertion below requires the page to split on that separator, drop trailing slashes
        // and join with ", ".
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.music_dirs_list), "/music/rock/--;--/music/jazz/").commit();
        SettingsMusicLibraryActivity library = Robolectric.buildActivity(SettingsMusicLibraryActivity.class).setup().get();

        assertEquals("/music/rock, /music/jazz",
                library.findPreference(app.getString(R.string.music_dirs_pref)).getSummary());

        SettingsPages.click(library, app.getString(R.string.rescan_songs));
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(ScanMediaService.class.getName(), scan.getComponent().getClassName());
        // The extra defaults to false here, so a scan started without it fails the check.
        assertTrue(scan.getBooleanExtra("manual scan", false));
    }
}
