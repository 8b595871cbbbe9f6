/*
 * Each test writes three MP3 files, "Song A" to "Song C" by "Band", and scans them into the
 * library. It resets shuffle and repeat in the shared QueueManager and creates PlaybackService
 * with Robolectric, talking to it through the IPlaybackService proxy built from onBind. The
 * service works on its own threads, so tests poll with waitFor, which idles the main looper
 * between checks, and read results from the broadcasts Robolectric records. Start commands,
 * including those that receivers send, are handed to onStartCommand by hand, and widget tests rely
 * on the WidgetHost shadow named in the Config.
 */
package com.galrovex.nrg.player.playback.service.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.control.smartwatch.NrgPlayerService;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProvider;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProvider4x2;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProvider4x3;
import com.galrovex.nrg.player.control.widget.NrgPlayerWidgetProviderLockscreen;
import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;
import com.galrovex.nrg.player.playback.service.engine.tracking.LastFmScrobbler;
import com.galrovex.nrg.player.settings.ui.activity.SettingsPages;
import com.galrovex.nrg.player.settings.ui.activity.SettingsScrobblingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The playback service as the screens use it: started, bound through IPlaybackService, fed a queue
 * of real MP3 files that the player's scanner put in the library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class PlaybackServiceTest {

	/**
	 * Sort order handed to setQueue: order number first, then title ignoring case, which keeps the
	 * songs in A, B, C order.
	 */
	private static final String SORT = "order_number ASC,song_title COLLATE NOCASE ASC";
	/**
	 * Package name the watch tests send as the host; watchShows keeps only log lines that begin
	 * with it followed by " control shows: ".
	 */
	private static final String WATCH_HOST = "watch.host";

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	private ServiceController<PlaybackService> controller;
	private IPlaybackService service;
	/**
	 * Canonical paths in A, B, C order; queueOpensOnItsFirstSong compares service.getPath with
	 * paths[0] exactly as stored here.
	 */
	private String[] paths;

	@Before
	public void setUp() throws Exception {
		// External storage is marked mounted before any song is written or scanned.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = folders.newFolder("music");
		paths = new String[3];
		String[] names = { "A", "B", "C" };
		for (int i = 0; i < 3; i++) {
			File file = SongFiles.mp3(dir, names[i], "Song " + names[i], "Band", "Album");
			SongFiles.addToLibrary(app, file);
			paths[i] = file.getCanonicalPath();
		}
		// QueueManager is a singleton that outlives a test. Shuffle is switched off and repeat
		// toggled until it reads 0, so every test starts with both modes at 0. The loop relies on
		// toggling coming back round to 0.
		QueueManager queue = QueueManager.getInstance(app);
		queue.setShuffleMode(app, 0);
		while (queue.getRepeatMode() != 0) {
			queue.toggleRepeatMode(app);
		}
		startService();
	}

	@After
	public void tearDown() {
		// Only the current controller is destroyed; the restore test destroys its first service
		// itself before startService replaces the field.
		controller.destroy();
	}

	private void startService() throws Exception {
		// create() runs onCreate only; the binder is taken straight from onBind and wrapped with
		// asInterface, as no system binds the service here.
		controller = Robolectric.buildService(PlaybackService.class).create();
		service = IPlaybackService.Stub.asInterface(controller.get().onBind(new Intent(app, PlaybackService.class)));
		// the service is ready once its start-up thread has registered its receivers, the media button last
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)).isEmpty();
			}
		});
	}

	/** Opens the queue on its first song, and waits until the service has started that song. */
	private void openQueue() throws Exception {
		// Position 0 makes the first path the current song.
		service.setQueue(SORT, paths, 0);
		ShadowLooper.idleMainLooper();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Both conditions are needed: a play-state broadcast naming a track shows a song
				// was loaded, and position 0 shows it is the first one.
				return broadcast("com.android.music.playstatechanged") != null && service.getQueuePosition() == 0;
			}
		});
	}

	/** The last broadcast with this action about a song of the queue. */
	private static Intent broadcast(String action) {
		Intent found = null;
		// The broadcasts are copied to an array first, so broadcasts sent by worker threads while
		// the loop runs do not disturb it; the last match wins because the list is in send order.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
			// Only intents with a "track" extra count, so broadcasts about no song are ignored.
			if (action.equals(intent.getAction()) && intent.hasExtra("track")) {
				found = intent;
			}
		}
		return found;
	}

	private static int count(String action) {
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
			// Unlike broadcast, every intent with the action is counted, whatever its extras.
			count += action.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	private void command(String action) {
		// The intent goes straight to onStartCommand, because Robolectric records startService
		// calls but does not run them.
		controller.get().onStartCommand(new Intent(action), 0, 2);
	}

	/** Runs the main looper until the service's worker threads have done their part. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// The deadline is 20 seconds; with a 20 ms sleep per round that allows at most about a
		// thousand checks.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs the messages worker threads posted to the main looper, and the sleep
			// gives those threads time to post more.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	@Test
	public void queueOpensOnItsFirstSong() throws Exception {
		openQueue();

		// Title and artist come from the tags SongFiles.mp3 wrote.
		assertEquals("Song A", service.getTitle());
		assertEquals("Band", service.getArtist());
		assertEquals(paths[0], service.getPath());
		assertEquals(0, service.getQueuePosition());
	}

	@Test
	public void queueCountFollowsTheSongsAddedToAnEmptyQueue() throws Exception {
		// as the library's Add hands them over; the lock screen and widgets read the count
		service.addFiles(paths);

		// Both are awaited together because the service fills the queue on its own threads; the
		// first song becomes current although setQueue was never called.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Song A".equals(service.getTitle()) && service.getQueueSize() == 3;
			}
		});
	}

	@Test
	public void nextAndPreviousMoveThroughTheQueue() throws Exception {
		openQueue();

		// The steps run A to B through the binder, B to C through a start command, then back from
		// C to B, which is queue index 1 of 0 to 2.
		service.next();
		assertEquals("Song B", service.getTitle());
		command("com.galrovex.nrg.player.servicecommand.next");
		assertEquals("Song C", service.getTitle());
		service.prev(true);
		assertEquals("Song B", service.getTitle());
		assertEquals(1, service.getQueuePosition());
	}

	@Test
	public void shuffleVisitsEverySongOnceAndRepeatIsKept() throws Exception {
		openQueue();

		// Setup left both modes at 0, so one shuffle and one repeat command each move their mode
		// to 1, the values asserted below.
		command("com.galrovex.nrg.player.servicecommand.shuffle");
		command("com.galrovex.nrg.player.servicecommand.repeat");
		Set<String> played = new HashSet<String>();
		played.add(service.getTitle());
		// With three songs and two skips, three distinct titles show that shuffle plays no song
		// twice within a pass.
		service.next();
		played.add(service.getTitle());
		service.next();
		played.add(service.getTitle());

		assertEquals(3, played.size());
		assertEquals(1, QueueManager.getInstance(app).getShuffleMode());
		assertEquals(1, QueueManager.getInstance(app).getRepeatMode());
	}

	@Test
	public void queueAndSongAreRestoredWhenTheServiceStartsAgain() throws Exception {
		openQueue();
		service.next();
		// After moving to Song B the service is destroyed; the new one from startService must find
		// Song B at position 1 without setQueue being called again.
		controller.destroy();

		startService();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Song B".equals(service.getTitle());
			}
		});
		assertEquals(1, service.getQueuePosition());
	}

	@Test
	public void songDeletedFromTheLibraryLeavesTheRestOfTheQueue() throws Exception {
		openQueue();
		// The count before the deletion is kept so that only a later queue_updated ends the wait.
		final int updates = count("queue_updated");

		// as the library's delete does for a song that is in the queue
		long songId = SongDatabase.getSongByPath(app, paths[2]).getMediaId();
		// The row for Song C, the last song, is deleted from the queue's content URI by its song
		// id.
		app.getContentResolver().delete(QueueManager.getInstance(app).getQueueUri(app), "song_id = " + songId, null);
		app.sendBroadcast(new Intent("song_removed").putExtra("removed song id", songId)
				.putExtra("removed song count", 1).putExtra("removed song before count", 0));
		// Idling delivers the song_removed broadcast to the service's receiver.
		ShadowLooper.idleMainLooper();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count("queue_updated") > updates;
			}
		});

		// Only Song C is gone: two songs remain, and Song A stays current.
		assertEquals(2, service.getQueueSize());
		assertEquals("Song A", service.getTitle());
	}

	@Test
	public void mediaNextButtonPlaysTheNextSong() throws Exception {
		openQueue();

		// the phone sends the press as an ordered broadcast; the player's receiver starts the service with a command
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)), null);
		ShadowLooper.idleMainLooper();
		// The last started service is taken because earlier starts are recorded in the same list.
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		controller.get().onStartCommand(started.get(started.size() - 1), 0, 2);

		// The button press moves the queue from Song A to Song B.
		assertEquals("Song B", service.getTitle());
	}

	@Test
	public void homeScreenWidgetShowsTheSong() throws Exception {
		// Robolectric keeps one widget host per context: the widget is placed where the service looks.
		final AppWidgetManager widgets = AppWidgetManager.getInstance(controller.get());
		final int widgetId = shadowOf(widgets).createWidget(NrgPlayerWidgetProvider4x2.class, R.layout.widget_4x2);
		// The widget is placed before the queue opens, so the song's update reaches it.
		openQueue();

		// The widget's text arrives after the song starts, hence the wait.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Song A".equals(widgetText(widgets, widgetId, R.id.title));
			}
		});
		assertEquals("Band", widgetText(widgets, widgetId, R.id.artist));
	}

	@Test
	public void smallHomeScreenWidgetKeepsItsOwnLayout() throws Exception {
		final AppWidgetManager widgets = AppWidgetManager.getInstance(controller.get());
		// No queue is opened, so the widget is expected to show the empty-playlist text.
		final int widgetId = shadowOf(widgets).createWidget(NrgPlayerWidgetProvider.class, R.layout.widget_4x1);
		// the widget asks the service to fill it in; the service's answer must keep the 4x1 views
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.emptyplaylist).equals(widgetText(widgets, widgetId, R.id.title));
			}
		});
		// About 400 ms of further rounds lets any later update land; had one put in a layout with
		// a repeat view, the check below would find it.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertNull(shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.repeat));
	}

	private static String widgetText(AppWidgetManager widgets, int widgetId, int viewId) {
		// getViewFor returns the view Robolectric built from the widget's latest RemoteViews.
		return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	@Test
	public void largeHomeScreenWidgetShowsTheSongLengthAndRepeat() throws Exception {
		assertWidgetShowsLengthAndRepeat(NrgPlayerWidgetProvider4x3.class, R.layout.widget_4x3);
	}

	@Test
	public void lockScreenWidgetShowsTheSongLengthAndRepeat() throws Exception {
		assertWidgetShowsLengthAndRepeat(NrgPlayerWidgetProviderLockscreen.class, R.layout.widget_lockscreen);
	}

	/**
	 * Shared by the 4x3 and lock screen widgets, which both show length and repeat.
	 */
	private void assertWidgetShowsLengthAndRepeat(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
		final AppWidgetManager widgets = AppWidgetManager.getInstance(controller.get());
		final int widgetId = shadowOf(widgets).createWidget(provider, layout);
		// the new widget asks the idle player to fill it in
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.emptyplaylist).equals(widgetText(widgets, widgetId, R.id.title));
			}
		});
		openQueue();
		// Repeat goes from 0 to 1, which the widget shows with the repeat-all icon.
		command("com.galrovex.nrg.player.servicecommand.repeat");

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ImageView repeat = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.repeat);
				// All three are checked in one poll because the widget updates as a whole.
				return "Song A".equals(widgetText(widgets, widgetId, R.id.title))
						&& "0:01".equals(widgetText(widgets, widgetId, R.id.widget_total_time))
						&& repeat.getDrawable() != null && shadowOf(repeat.getDrawable()).getCreatedFromResId() == R.drawable.bt_wid_rpt_all;
			}
		});
	}

	@Test
	public void playedSongIsBroadcastToTheScrobblerOnceScrobblingIsSwitchedOn() throws Exception {
		SettingsScrobblingActivity page = Robolectric.buildActivity(SettingsScrobblingActivity.class).setup().get();
		// Clicking the preference switches simple scrobbling on.
		SettingsPages.click(page, app.getString(R.string.simple_lastfm_pref));
		// The scrobbler app is not installed, so its store page opens.
		assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
		try {
			openQueue();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return broadcast("com.adam.aslfms.notify.playstatechanged") != null;
				}
			});
		} finally {
			// LastFmScrobbler is a singleton, so scrobbling is switched off again even when the
			// wait fails, or it would carry into later tests.
			LastFmScrobbler.getInstance(app).setSimpleScrobbling(false);
		}

		Intent scrobble = broadcast("com.adam.aslfms.notify.playstatechanged");
		assertEquals("Song A", scrobble.getStringExtra("track"));
		assertEquals("Band", scrobble.getStringExtra("artist"));
		// State 0 is what the scrobbler broadcast carries when the song starts.
		assertEquals(0, scrobble.getIntExtra("state", -1));
	}

	/**
	 * The licence core answers "not valid", so PlayerFactory hands every song the do-nothing
	 * player: play, seek and pause leave the engine silent, a headset unplug finds nothing to
	 * pause and no playback notification is posted.
	 */
	@Test
	public void engineStaysSilentWhileTheLicenceCoreRefuses() throws Exception {
		openQueue();

		service.play();
		service.seek(500);
		command("com.galrovex.nrg.player.servicecommand.togglepause_leave_notification");
		// Idling delivers the unplug broadcast.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		ShadowLooper.idleMainLooper();

		assertFalse(service.isPlaying());
		// Position stays 0 after seek(500) because nothing plays.
		assertEquals(0, service.getPosition());
		assertNull(shadowOf(controller.get()).getLastForegroundNotification());
	}

	/**
	 * The SmartWatch host's intents, broadcast as the host sends them, reach the player through
	 * ExtensionReceiver and its extension service.
	 */
	@Test
	public void nextKeyOnTheWatchPlaysTheNextSongAndTheControlShowsIt() throws Exception {
		openQueue();
		// The extension service is created here; the started-service loop in watchHostSends
		// replays its starts.
		ServiceController<NrgPlayerService> watch = Robolectric.buildService(NrgPlayerService.class).create();
		// Clearing earlier starts leaves only those caused by the host's intents for
		// watchHostSends to replay.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		watchHostSends(watch, new Intent("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST"));
		watchHostSends(watch, new Intent("com.sonyericsson.extras.aef.control.START").putExtra("aha_package_name", WATCH_HOST));
		watchHostSends(watch, new Intent("com.sonyericsson.extras.aef.control.KEY_EVENT").putExtra("aha_package_name", WATCH_HOST)
				.putExtra("event_type", 0).putExtra("key_code", 2));

		// Position is checked at once because watchHostSends has already replayed the playback
		// service's start.
		assertEquals(1, service.getQueuePosition());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The control's text is read from the log, where it appears after the song
				// changes.
				return watchShows().equals(WATCH_HOST + " control shows: Song B");
			}
		});
		// Registration logs the app's name.
		assertTrue(ShadowLog.getLogsForTag("NRG_Player").stream().anyMatch(item -> item.msg.contains("name=" + app.getString(R.string.app_name))));
	}

	/** The host's broadcast reaches ExtensionReceiver; the services it starts run as the system would run them. */
	private void watchHostSends(ServiceController<NrgPlayerService> watch, Intent intent) {
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
		Intent started;
		// Draining in order handles services that start further services, since each run can add
		// to the list.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			// Starts for services other than these two are dropped.
			if (name.equals(NrgPlayerService.class.getName())) {
				watch.get().onStartCommand(started, 0, 1);
			} else if (name.equals(PlaybackService.class.getName())) {
				controller.get().onStartCommand(started, 0, 2);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** The last thing the watch's control was told to show. */
	private static String watchShows() {
		// Returns "" when the control was never told to show anything.
		String shown = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NRG_Player")) {
			shown = item.msg.startsWith(WATCH_HOST + " control shows: ") ? item.msg : shown;
		}
		return shown;
	}
}
