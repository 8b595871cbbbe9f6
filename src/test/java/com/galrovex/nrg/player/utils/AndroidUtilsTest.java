package com.galrovex.nrg.player.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The playback screen's clock: elapsed time, or the time left with a minus sign. */
    @Test
    public void timesShowWithHoursOnlyWhenThereAreAny() {
        assertEquals("1:05", AndroidUtils.formatDuration(65, 200, false));
        assertEquals("1:02:05", AndroidUtils.formatDuration(3725, 4000, false));
        assertEquals("-2:15", AndroidUtils.formatDuration(65, 200, true));
        assertEquals("--:--", AndroidUtils.formatDuration(-1, 200, true));
    }

    /** A song opened from a file manager arrives as a file URI and is played from its path. */
    @Test
    public void fileUriOfAnOpenedSongGivesItsCanonicalPath() throws Exception {
        File song = new File(folder.newFolder("My Music"), "a song.mp3");
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(song.getParentFile(), "../My Music/a song.mp3")));

        assertEquals(song.getCanonicalPath(), AndroidUtils.getFilePathFromIntent(open));
        assertEquals("", AndroidUtils.getFilePathFromIntent(new Intent(Intent.ACTION_VIEW)));
    }
}
