/*
 * Checks that the cover manager finds a picture lying beside a song and downloads a missing cover
 * only for albums that the local album-info server knows. Each test writes small PNG files into a
 * temporary folder and adds MP3s to the library through SongFiles. It then calls fetchCover, which
 * blocks on a latch until the asynchronous callback delivers a path, and stops the manager
 * afterwards. The download test marks the network as Wi-Fi and starts AlbumInfoServer on the port
 * of the configured lastfm URL before fetching.
 */
package com.galrovex.nrg.player.library.artwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.skins.utils.Callback;

import lastfm.AlbumInfoServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoverManagerTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void coverInTheSongsFolderIsFound() throws Exception {
		File album = folders.newFolder("album");
		// The cover is written into the same folder as the track, so the expected result is this
		// file's canonical path.
		File cover = png(new File(album, "cover.png"), 0xFF2060C0);
		int songId = SongFiles.addToLibrary(app, SongFiles.mp3(album, "track", "Track", "Band", "Album"));

		assertEquals(cover.getCanonicalPath(), fetchCover(songId));
	}

	@Test
	public void missingCoverIsDownloadedOnlyForAlbumsTheServiceKnows() throws Exception {
		File served = folders.newFolder("served");
		// The server serves files from this folder, named as artist and album, so only the album
		// "Known" has a picture to download.
		File image = png(new File(served, "Band - Known.png"), 0xFFC02020);
		// The active network is set to connected Wi-Fi before any fetch, so the download path runs
		// with a network present.
		onWifi();
		int known = SongFiles.addToLibrary(app, SongFiles.mp3(folders.newFolder("known"), "a", "A", "Band", "Known"));
		int unknown = SongFiles.addToLibrary(app, SongFiles.mp3(folders.newFolder("unknown"), "b", "B", "Band", "Unknown"));

		// The server listens on the port of the URL the app itself calls, so the app's requests
		// reach it without any change to the app.
		int port = URI.create(app.getString(R.string.lastfm_api_url)).getPort();
		AlbumInfoServer server = new AlbumInfoServer(served, port);
		server.start();
		try {
			String downloaded = fetchCover(known);
			// The downloaded file is stored somewhere other than the served folder, so the test
			// compares contents byte for byte rather than paths.
			assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(downloaded).toPath()));
			// A null result means no cover was found or downloaded for an album the server does
			// not serve.
			assertNull(fetchCover(unknown));
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			server.stop();
		}
	}

	private String fetchCover(int songId) throws InterruptedException {
		// A one-element array lets the anonymous callback hand back its result; countDown before
		// await returns makes the write visible to this thread.
		final String[] path = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		// A new manager is made for each fetch and stopped once the callback has fired.
		CoverManager covers = CoverManager.create(app);
		covers.fetchCoverAsync(app, songId, new Callback<String>() {
			@Override
			public void onResult(String result) {
				path[0] = result;
				done.countDown();
			}
		});
		// await returns false after ten seconds without a result, which fails the test instead of
		// returning a null that would read as "no cover".
		assertTrue(done.await(10, TimeUnit.SECONDS));
		covers.stop();
		return path[0];
	}

	private void onWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static File png(File file, int color) throws Exception {
		// An 8 by 8 bitmap filled with one colour gives a small, valid PNG whose bytes differ per
		// colour.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
