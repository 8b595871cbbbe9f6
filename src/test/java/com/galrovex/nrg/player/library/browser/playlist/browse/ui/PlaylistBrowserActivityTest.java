/*
 * Drives the playlists screen: one test taps a playlist and expects its songs to replace the
 * playback queue in playlist order; the other renames a playlist and then deletes it through its
 * long-tap menu. The first test creates the playback service and waits until its media-button
 * receiver is registered, then registers its binder so the screen's bind reaches it. Helpers find
 * a playlist's row by building each row's view and reading its title, polling the main looper for
 * up to 15 seconds.
 */
package com.galrovex.nrg.player.library.browser.playlist.browse.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

/** The playlists screen as the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistBrowserActivityTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void playlistIsListedAndTappingItPlaysItsSongs() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = folders.newFolder("music");
		long first = SongFiles.addToLibrary(app, SongFiles.mp3(dir, "one", "One", "Band", "Album"));
		long second = SongFiles.addToLibrary(app, SongFiles.mp3(dir, "two", "Two", "Band", "Album"));
		// Called for its side effect of creating the playlist named "Road", which the id lookup
		// below then finds.
		PlaylistManager.getPlaylistUri(app, "Road");
		// The songs go in reversed, Two then One, so the order checked later proves the playlist's
		// order was used rather than the library's.
		PlaylistManager.addToQueue(app, Arrays.asList(second, first), PlaylistManager.getPlaylistId(app, "Road"));
		IBinder binder = Robolectric.buildService(PlaybackService.class).create().get()
				.onBind(new Intent(app, PlaybackService.class));
		IPlaybackService playback = IPlaybackService.Stub.asInterface(binder);
		// the player runs before the playlists open: its start-up thread has registered its receivers
		for (long end = System.currentTimeMillis() + 15000; shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)).isEmpty(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, PlaybackService.class), binder);

		PlaylistBrowserActivity screen = Robolectric.buildActivity(PlaylistBrowserActivity.class,
				new Intent(app, PlaylistBrowserActivity.class).putExtra("is empty queue", true)).setup().get();
		PlaylistBrowserFragment playlists = (PlaylistBrowserFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.single_list);
		ListView list = playlists.listView;
		int row = rowOf(list, "Road", true);

		long now = SystemClock.uptimeMillis();
		// A down event at the row's left edge comes before the click, so the list sees where the
		// row was touched.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		list.performItemClick(null, row, list.getAdapter().getItemId(row));

		// the playlist's songs, in its order, replace the queue
		for (long end = System.currentTimeMillis() + 15000; !"Two".equals(playback.getTitle()); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
		// Moving to the next song gives One, the second entry of the playlist.
		playback.next();
		assertEquals("One", playback.getTitle());
	}

	@Test
	public void playlistIsRenamedThenDeletedFromItsMenu() throws Exception {
		PlaylistManager.getPlaylistUri(app, "Morning");
		PlaylistBrowserActivity screen = Robolectric.buildActivity(PlaylistBrowserActivity.class).setup().get();
		ListView list = ((PlaylistBrowserFragment) screen.getSupportFragmentManager().findFragmentById(R.id.single_list)).listView;

		choose(list, "Morning", R.string.rename_playlist);
		// The rename dialog is the latest one shown, with an edit field and a yes button.
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.edit)).setText("Evening");
		name.findViewById(R.id.yes).performClick();
		rowOf(list, "Evening", true);
		// The old name no longer exists, so the rename replaced the playlist rather than copying
		// it.
		assertFalse(PlaylistManager.playlistExists(app, "Morning"));

		choose(list, "Evening", R.string.delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		// Waits until no row titled Evening remains, returning -1.
		rowOf(list, "Evening", false);
		assertFalse(PlaylistManager.playlistExists(app, "Evening"));
	}

	/** Long-taps the playlist's row and picks this item of its menu. */
	private static void choose(ListView list, String playlist, int item) throws Exception {
		int row = rowOf(list, playlist, true);
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, list.getAdapter().getItemId(row));
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Searches the menu from its last entry upward and stops at the first whose text equals
		// the item's string.
		int position = menu.getAdapter().getCount() - 1;
		while (!list.getContext().getString(item).equals(menu.getItemAtPosition(position))) {
			position--;
		}
		// The position doubles as the id, as the menu's rows are plain strings.
		menu.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the list shows (or no longer shows) the playlist, and returns its row. */
	private static int rowOf(ListView list, String playlist, boolean shown) throws Exception {
		// The loop has no exit condition: it ends by returning a row or by the timeout assertion
		// after 15 seconds.
		for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			int row = -1;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				// Each row's view is built fresh from the adapter to read its title; with
				// duplicate titles the last match wins.
				TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
				if (playlist.equals(title.getText().toString())) {
					row = i;
				}
			}
			// Returns once presence matches the request: the row index when shown is true, -1 when
			// the playlist has gone.
			if (list.getAdapter() != null && (row >= 0) == shown) {
				return row;
			}
		}
	}
}
