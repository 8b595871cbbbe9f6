/*
 * Builds a queue playlist from two library songs, copies it twice under the same name, then reads
 * both playlists back through the content provider. The expected lists require the second copy to
 * append to the playlist the first copy made, rather than replace it or make a new one. The queue
 * itself must stay as it was.
 */
package com.galrovex.nrg.player.library.playlist;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.player.utils.db.MusicContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The queue saved as a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void queueIsSavedAsANewPlaylistAndAddedToAnExistingOne() throws Exception {
		File dir = folders.newFolder("music");
		long first = SongFiles.addToLibrary(app, SongFiles.mp3(dir, "a", "First", "Band", "Album"));
		long second = SongFiles.addToLibrary(app, SongFiles.mp3(dir, "b", "Second", "Band", "Album"));
		String queueTitle = app.getString(R.string.queue_title);
		// The returned URI is ignored; the queue's id is then looked up by the same title.
		PlaylistManager.getPlaylistUri(app, queueTitle);
		int queue = PlaylistManager.getPlaylistId(app, queueTitle);
		// Songs are queued in reverse order of creation, so the expected lists show that the
		// queue's order is carried into the copy.
		PlaylistManager.addToQueue(app, Arrays.asList(second, first), queue);

		PlaylistManager.copyPlaylist(app, queue, "Saved");
		// This copy targets a name that already exists, so it is expected to append after the
		// first copy's two songs.
		PlaylistManager.copyPlaylist(app, queue, "Saved");

		assertEquals(Arrays.asList("Second", "First", "Second", "First"),
				songsOf(PlaylistManager.getPlaylistId(app, "Saved")));
		assertEquals(Arrays.asList("Second", "First"), songsOf(queue));
	}

	private List<String> songsOf(int playlistId) {
		List<String> titles = new ArrayList<>();
		// Titles are read in the order the provider returns them; no sort order is given.
		try (Cursor c = app.getContentResolver().query(MusicContract.PlaylistSong.buildUri(playlistId),
				new String[] { "song_title" }, null, null, null)) {
			while (c.moveToNext()) {
				titles.add(c.getString(0));
			}
		}
		return titles;
	}
}
