/*
 * Uses MainScreen to prepare a music folder and start the playback screen, either plainly or with
 * a view intent. The first test checks that each named control is visible and that play is
 * enabled. The second opens the second song's file and polls with waitFor until the player reports
 * its title and path. Each test destroys main.service at its end.
 */
package com.galrovex.nrg.player.startup;

import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.view;
import static com.galrovex.nrg.player.playback.ui.main.view.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galrovex.nrg.player.playback.ui.main.view.MainScreen;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Starting the program: from the launcher on a first start, and by opening an audio file with it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    @Test
    public void firstLaunchReachesTheMainScreenWithItsControls() throws Exception {
        MainScreen main = new MainScreen(folders.newFolder("music"), 1);
        PlaybackActivity screen = main.start();

        assertTrue(!screen.isFinishing());
        // The control name doubles as the assertion message, so a failure says which control is
        // hidden.
        for (String control : new String[] {"play", "next", "previous", "repeat", "shuffle", "add", "playlists", "equalizer"}) {
            assertEquals(control, View.VISIBLE, view(screen, control).getVisibility());
        }
        assertTrue(view(screen, "play").isEnabled());
        main.service.destroy();
    }

    @Test
    public void openingAnAudioFileMakesItTheSongToPlay() throws Exception {
        final MainScreen main = new MainScreen(folders.newFolder("music"), 2);
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(main.paths[1])), "audio/mpeg");

        main.start(open);

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Polling is needed because the opened file reaches the player later. Both title
                // and path must match, and paths[1] is the file the intent pointed at.
                return "Song B".equals(main.player.getTitle()) && main.paths[1].equals(main.player.getPath());
            }
        });
        main.service.destroy();
    }
}
