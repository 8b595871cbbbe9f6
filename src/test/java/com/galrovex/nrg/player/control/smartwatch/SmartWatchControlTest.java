package com.galrovex.nrg.player.control.smartwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The SmartWatch host's intents, broadcast as the host sends them, reach the player through
 * ExtensionReceiver and its extension service; the playback service plays a queue of two songs.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartWatchControlTest {

	private static final String HOST = "watch.host";

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	private ServiceController<PlaybackService> playback;
	private ServiceController<NrgPlayerService> watch;

	@Test
	public void nextKeyOnTheWatchPlaysTheNextSongAndTheControlShowsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = folders.newFolder("music");
		String[] paths = { SongFiles.mp3(dir, "A", "Song A", "Band", "Album").getCanonicalPath(),
				SongFiles.mp3(dir, "B", "Song B", "Band", "Album").getCanonicalPath() };
		SongFiles.addToLibrary(app, new File(paths[0]));
		SongFiles.addToLibrary(app, new File(paths[1]));
		QueueManager.getInstance(app).setShuffleMode(app, 0);
		playback = Robolectric.buildService(PlaybackService.class).create();
		final IPlaybackService service = IPlaybackService.Stub.asInterface(playback.get().onBind(new Intent(app, PlaybackService.class)));
		// the service is ready once its start-up thread has registered its receivers, the media button last
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)).isEmpty();
			}
		});
		service.setQueue("order_number ASC,song_title COLLATE NOCASE ASC", paths, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
						.anyMatch(sent -> "com.android.music.playstatechanged".equals(sent.getAction()) && sent.hasExtra("track"));
			}
		});
		watch = Robolectric.buildService(NrgPlayerService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		hostSends(new Intent("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST"));
		hostSends(new Intent("com.sonyericsson.extras.aef.control.START").putExtra("aha_package_name", HOST));
		hostSends(new Intent("com.sonyericsson.extras.aef.control.KEY_EVENT").putExtra("aha_package_name", HOST)
				.putExtra("event_type", 0).putExtra("key_code", 2));

		assertEquals(1, service.getQueuePosition());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return watchShows().equals(HOST + " control shows: Song B");
			}
		});
		assertTrue(ShadowLog.getLogsForTag("NRG_Player").stream().anyMatch(item -> item.msg.contains("name=" + app.getString(R.string.app_name))));
		playback.destroy();
	}

	/** The host's broadcast reaches ExtensionReceiver; the services it starts run as the system would run them. */
	private void hostSends(Intent intent) {
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			if (name.equals(NrgPlayerService.class.getName())) {
				watch.get().onStartCommand(started, 0, 1);
			} else if (name.equals(PlaybackService.class.getName())) {
				playback.get().onStartCommand(started, 0, 2);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** The last thing the watch was told to show. */
	private static String watchShows() {
		String shown = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NRG_Player")) {
			shown = item.msg.startsWith(HOST + " control shows: ") ? item.msg : shown;
		}
		return shown;
	}

	/** Runs the main looper until the service's worker threads have done their part. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
