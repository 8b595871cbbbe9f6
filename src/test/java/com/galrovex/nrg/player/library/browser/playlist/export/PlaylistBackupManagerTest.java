package com.galrovex.nrg.player.library.browser.playlist.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.player.library.browser.playlist.browse.PlaylistBrowser;
import com.galrovex.nrg.player.library.browser.playlist.browse.model.PlaylistItem;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.skins.utils.Callback;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistBackupManagerTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void playlistsExportedToAFolderComeBackOnImport() throws Exception {
		File music = folders.newFolder("music");
		long first = SongFiles.addToLibrary(app, SongFiles.mp3(music, "first", "First", "Band", "Trip"));
		long second = SongFiles.addToLibrary(app, SongFiles.mp3(music, "second", "Second", "Band", "Trip"));
		int road = Integer.parseInt(PlaylistManager.getPlaylistUri(app, "Road").getLastPathSegment());
		PlaylistManager.overwritePlaylist(app, Arrays.asList(second, first), road);

		File backups = folders.newFolder("backups");
		PlaylistBackupManager backup = new PlaylistBackupManager(app);
		assertTrue(run(backup, backups.getPath(), true));
		File[] written = backups.listFiles();
		assertEquals(1, written.length);
		assertTrue(written[0].getName().endsWith(".np"));
		assertEquals(backups.getPath(), backup.getLastBackupDirectory());

		assertTrue(run(backup, written[0].getPath(), false));
		assertEquals(Arrays.asList("Second", "First"), songTitles("Road 1"));
	}

	@Test
	public void importOfAMissingFileFails() throws Exception {
		assertEquals(false, run(new PlaylistBackupManager(app), new File(folders.getRoot(), "none.np").getPath(), false));
	}

	/** Runs an export (to a folder) or an import (from a file) and returns its last result. */
	private static boolean run(PlaylistBackupManager backup, String path, boolean export) throws InterruptedException {
		final boolean[] result = new boolean[1];
		final CountDownLatch done = new CountDownLatch(1);
		Callback<Boolean> callback = new Callback<Boolean>() {
			@Override
			public void onResult(Boolean ok) {
				result[0] = ok;
				if (!export) {
					// an import answers once when the file is read and again when the playlists are in
					if (++calls[0] < 2) {
						return;
					}
				}
				done.countDown();
			}

			final int[] calls = new int[1];

			@Override
			public void onFailure() {
				result[0] = false;
				done.countDown();
			}
		};
		if (export) {
			backup.exportToFile(path, callback);
		} else {
			backup.importFromFile(path, callback);
		}
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return result[0];
	}

	private List<String> songTitles(String playlist) {
		List<String> titles = new ArrayList<>();
		for (PlaylistItem item : new PlaylistBrowser(app).listPlaylists()) {
			if (playlist.equals(item.getName())) {
				for (SongInfo song : item.getSongs()) {
					titles.add(song.getTitle());
				}
			}
		}
		return titles;
	}
}
