package com.galrovex.nrg.player.utils.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.playlistsave.PlaylistSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    /** Saving songs as a new playlist: Save is off for a blank name and for the queue's own name. */
    @Test
    public void newPlaylistNeedsANameOtherThanTheQueue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PlaylistSaver(activity, "songs").addPathsToPlaylist(new ArrayList<String>());
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit);
        Button save = dialog.findViewById(R.id.yes);
        assertEquals(activity.getString(R.string.save), save.getText().toString());

        name.setText("   ");
        assertFalse(save.isEnabled());
        name.setText(activity.getString(R.string.queue_title));
        assertFalse(save.isEnabled());
        name.setText("Road trip");
        assertTrue(save.isEnabled());
    }
}
