package com.galrovex.nrg.player.library.playlistsave;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.utils.db.MusicContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Songs chosen in the library saved to a playlist through the save dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSaverTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void songsGoToANewPlaylistNamedInTheDialogThenToTheChosenOne() throws Exception {
		File dir = folders.newFolder("music");
		String first = song(dir, "a", "First");
		String second = song(dir, "b", "Second");

		new PlaylistSaver(activity, "song").addPathsToPlaylist(Arrays.asList(first, second));
		Dialog nameDialog = ShadowDialog.getLatestDialog();
		((EditText) nameDialog.findViewById(R.id.edit)).setText("Road");
		nameDialog.findViewById(R.id.yes).performClick();
		waitForSongs("Road", 2);

		new PlaylistSaver(activity, "song").addPathsToPlaylist(Arrays.asList(second));
		ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertEquals("'Road'", chooser.getItemAtPosition(1));
		chooser.performItemClick(null, 1, 1);
		waitForSongs("Road", 3);

		assertEquals(Arrays.asList("First", "Second", "Second"), songsOf("Road"));
	}

	private String song(File dir, String name, String title) throws Exception {
		File file = SongFiles.mp3(dir, name, title, "Band", "Album");
		SongFiles.addToLibrary(activity, file);
		return file.getCanonicalPath();
	}

	/** The save runs in the background; waits until the playlist holds the songs. */
	private void waitForSongs(String playlist, int count) throws Exception {
		for (int i = 0; i < 250 && songsOf(playlist).size() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<String> songsOf(String playlist) {
		List<String> titles = new ArrayList<>();
		int id = PlaylistManager.getPlaylistId(activity, playlist);
		try (Cursor c = activity.getContentResolver().query(MusicContract.PlaylistSong.buildUri(id),
				new String[] { "song_title" }, null, null, null)) {
			while (c.moveToNext()) {
				titles.add(c.getString(0));
			}
		}
		return titles;
	}
}
