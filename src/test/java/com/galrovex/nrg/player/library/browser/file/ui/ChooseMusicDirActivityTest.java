/*
 * Drives the folder chooser: starting with Rock chosen, it checks Jazz and Pop, then unchecks Rock
 * and Pop, and presses the button with id cancel. The test expects only Jazz to be saved, with
 * RESULT_OK, and the screen to be finishing. toggle waits for a folder's row to appear and then
 * sends a touch far to the right before clicking the row, since the chooser checks rows on taps at
 * their right side.
 */
package com.galrovex.nrg.player.library.browser.file.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.galrovex.nrg.player.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Choosing the music folders on the folder chooser screen. */
@RunWith(RobolectricTestRunner.class)
public class ChooseMusicDirActivityTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void foldersAreChosenAndOneIsDeselected() throws Exception {
		File storage = folders.newFolder("storage");
		File rock = mkdir(storage, "Rock");
		File jazz = mkdir(storage, "Jazz");
		mkdir(storage, "Pop");
		// The saved preference starts with Rock alone, in the same path-plus-slash form the
		// chooser writes.
		prefs.edit().putString(key(), rock.getCanonicalPath() + "/").commit();
		ChooseMusicDirActivity activity = Robolectric.buildActivity(ChooseMusicDirActivity.class).setup().get();

		toggle(activity, "Jazz");
		toggle(activity, "Pop");
		toggle(activity, "Rock");
		toggle(activity, "Pop");
		activity.findViewById(R.id.cancel).performClick();

		// Traced: {Rock} plus Jazz and Pop gives {Rock, Jazz, Pop}; removing Rock and Pop leaves
		// Jazz alone.
		assertEquals(jazz.getCanonicalPath() + "/", prefs.getString(key(), null));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	private static String key() {
		return RuntimeEnvironment.getApplication().getString(R.string.music_dirs_list);
	}

	private static File mkdir(File parent, String name) {
		File dir = new File(parent, name);
		dir.mkdirs();
		return dir;
	}

	/** Taps the right side of the folder's row, which checks or unchecks it. */
	private static void toggle(ChooseMusicDirActivity activity, String name) throws Exception {
		ListView list = activity.getListView();
		int position = -1;
		// Up to 200 rounds, each of which lets the list load through waitForTasks; if the name
		// never shows, position stays -1.
		for (int wait = 0; position < 0 && wait < 200; wait++) {
			waitForTasks();
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (name.equals(((File) list.getItemAtPosition(i)).getName())) {
					position = i;
				}
			}
		}
		long now = SystemClock.uptimeMillis();
		// x = 100000 lies past any row's width, so the touch lands on the right side that toggles
		// the check.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100000, 1, 0));
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		waitForTasks();
	}

	private static void waitForTasks() throws InterruptedException {
		// Five rounds of a 20 ms sleep and a main-looper idle let posted loader work finish.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
