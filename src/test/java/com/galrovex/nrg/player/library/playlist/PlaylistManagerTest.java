package com.galrovex.nrg.player.library.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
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

/** A playlist kept in the library: created, filled, trimmed, renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void playlistIsCreatedFilledTrimmedRenamedAndDeleted() throws Exception {
		File dir = folders.newFolder("music");
		long first = SongFiles.addToLibrary(app, SongFiles.mp3(dir, "a", "First", "Band", "Album"));
		long second = SongFiles.addToLibrary(app, SongFiles.mp3(dir, "b", "Second", "Band", "Album"));
		long third = SongFiles.addToLibrary(app, SongFiles.mp3(dir, "c", "Third", "Band", "Album"));

		PlaylistManager.getPlaylistUri(app, "Road");
		int id = PlaylistManager.getPlaylistId(app, "Road");
		assertTrue(PlaylistManager.playlistExists(app, "Road"));

		PlaylistManager.addToQueue(app, Arrays.asList(first, second), id);
		PlaylistManager.addToQueue(app, Arrays.asList(third), id);
		assertEquals(Arrays.asList("First", "Second", "Third"), songsOf(id));

		app.getContentResolver().delete(MusicContract.PlaylistSong.buildUri(id), "song_id = ?",
				new String[] { String.valueOf(second) });
		assertEquals(Arrays.asList("First", "Third"), songsOf(id));

		ContentValues values = new ContentValues();
		values.put("playlist_title", "Trip");
		app.getContentResolver().update(MusicContract.Playlist.CONTENT_URI, values, "_id = " + id, null);
		assertEquals(id, PlaylistManager.getPlaylistId(app, "Trip"));
		assertFalse(PlaylistManager.playlistExists(app, "Road"));

		PlaylistManager.deletePlaylist(app, id);
		assertEquals(-1, PlaylistManager.getPlaylistId(app, "Trip"));
		assertEquals(new ArrayList<String>(), songsOf(id));
	}

	@Test
	public void removingFromOnePlaylistLeavesTheOthers() throws Exception {
		long song = SongFiles.addToLibrary(app, SongFiles.mp3(folders.newFolder("music"), "a", "Shared", "Band", "Album"));
		PlaylistManager.getPlaylistUri(app, "One");
		PlaylistManager.getPlaylistUri(app, "Two");
		int one = PlaylistManager.getPlaylistId(app, "One");
		int two = PlaylistManager.getPlaylistId(app, "Two");
		PlaylistManager.addToQueue(app, Arrays.asList(song), one);
		PlaylistManager.addToQueue(app, Arrays.asList(song), two);

		app.getContentResolver().delete(MusicContract.PlaylistSong.buildUri(one), "song_id = ? OR song_id = ?",
				new String[] { String.valueOf(song), String.valueOf(song) });

		assertEquals(new ArrayList<String>(), songsOf(one));
		assertEquals(Arrays.asList("Shared"), songsOf(two));
	}

	@Test
	public void queueIsSavedAsANewPlaylistAndAddedToAnExistingOne() throws Exception {
		File dir = folders.newFolder("music");
		long first = SongFiles.addToLibrary(app, SongFiles.mp3(dir, "a", "First", "Band", "Album"));
		long second = SongFiles.addToLibrary(app, SongFiles.mp3(dir, "b", "Second", "Band", "Album"));
		String queueTitle = app.getString(R.string.queue_title);
		PlaylistManager.getPlaylistUri(app, queueTitle);
		int queue = PlaylistManager.getPlaylistId(app, queueTitle);
		PlaylistManager.addToQueue(app, Arrays.asList(second, first), queue);

		PlaylistManager.copyPlaylist(app, queue, "Saved");
		PlaylistManager.copyPlaylist(app, queue, "Saved");

		assertEquals(Arrays.asList("Second", "First", "Second", "First"),
				songsOf(PlaylistManager.getPlaylistId(app, "Saved")));
		assertEquals(Arrays.asList("Second", "First"), songsOf(queue));
	}

	private List<String> songsOf(int playlistId) {
		List<String> titles = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(MusicContract.PlaylistSong.buildUri(playlistId),
				new String[] { "song_title" }, null, null, null)) {
			while (c.moveToNext()) {
				titles.add(c.getString(0));
			}
		}
		return titles;
	}
}
