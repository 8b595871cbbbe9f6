/*
 * Checks that the playlist browser's menu entry with item id 13 starts no activity and opens the
 * upgrade dialog instead. Accepting that dialog then leads to the "no pro available" error dialog,
 * and ProManager still reports no pro.
 */
package com.galrovex.nrg.player.license.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.browser.playlist.browse.ui.PlaylistBrowserActivity;
import com.galrovex.nrg.player.license.pro.ProManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Backing up playlists is a pro feature: without pro the upgrade dialog comes instead. */
@RunWith(RobolectricTestRunner.class)
public class ProUpgradeDialogTest {

    @Test
    public void playlistBackupIsRefusedWithTheUpgradeDialog() {
        PlaylistBrowserActivity playlists = Robolectric.buildActivity(PlaylistBrowserActivity.class).setup().get();

        // The menu list is read only after the menu button has been clicked.
        playlists.findViewById(R.id.ics_menu_button).performClick();
        ListView menu = playlists.findViewById(R.id.menu);
        // Every row is scanned rather than a fixed position, so the entry is found wherever the
        // adapter puts it, and the click carries the id the adapter reports.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == 13) {
                menu.performItemClick(null, i, 13);
            }
        }
        // Nothing started proves the entry was refused rather than carried out.
        assertNull(shadowOf(playlists).getNextStartedActivity());
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals(playlists.getString(R.string.nrg_pro_upgradeDlg_message),
                ((TextView) upgrade.findViewById(R.id.msg)).getText().toString());

        // Idling after Yes runs whatever the click left on the main looper, so the latest dialog
        // read next is the answer and not the upgrade dialog.
        upgrade.findViewById(R.id.yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog answer = ShadowDialog.getLatestDialog();
        assertEquals(playlists.getString(R.string.dlg_msg_error_no_pro_available),
                ((TextView) answer.findViewById(R.id.msg)).getText().toString());
        assertFalse(ProManager.isPro());
    }
}
