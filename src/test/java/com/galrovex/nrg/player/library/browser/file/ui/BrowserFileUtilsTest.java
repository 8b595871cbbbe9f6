/*
 * Opens the music library with a scanned folder and drives its folders tab: the tab lists the
 * folder Rock before the loose song, tapping Rock opens it, and tapping stone.mp3 selects that
 * song. The chosen music folder is stored in preferences, and the scan service's binder is
 * registered so the activity's bind finds it. Rows are located by walking the view tree for a
 * ListView whose adapter is BrowserFileUtils.FileAdapter, and each step idles the main looper so
 * the tab's background loading can post its results.
 */
package com.galrovex.nrg.player.library.browser.file.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.SongFiles;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryActivity;
import com.galrovex.nrg.player.library.scanner.ScanMediaService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The folders tab, the first tab of the music library. */
@RunWith(RobolectricTestRunner.class)
public class BrowserFileUtilsTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	private ScanMediaService scanService;

	@Test
	public void foldersTabOpensAFolderAndSelectsASong() throws Exception {
		// Mounted external storage is set first so the library treats storage as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = folders.newFolder("music");
		File song = SongFiles.mp3(new File(music, "Rock"), "stone", "Stone", "Band", "Album");
		SongFiles.addToLibrary(app, song);
		SongFiles.addToLibrary(app, SongFiles.mp3(music, "loose", "Loose", "Band", "Album"));
		// The music folder preference holds the folder's canonical path with a trailing slash.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.music_dirs_list), music.getCanonicalPath() + "/").commit();
		// The library screen binds the scan service; here it finds the service running.
		scanService = Robolectric.buildService(ScanMediaService.class).create().get();
		// Registering the binder for this component means the activity's bindService call returns
		// the running service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanMediaService.class),
				scanService.onBind(null));
		MusicLibraryActivity activity = Robolectric.buildActivity(MusicLibraryActivity.class).setup().get();

		ListView list = folderList(activity.getWindow().getDecorView(), "Rock");
		// Only the first level is listed: the song inside Rock appears only once Rock is opened.
		assertEquals(Arrays.asList("Rock", "loose.mp3"), names(list));

		tap(list, "Rock");
		list = folderList(activity.getWindow().getDecorView(), "stone.mp3");
		tap(list, "stone.mp3");

		// A tap on a song row selects it, so its canonical path ends up among the selected paths.
		assertTrue(activity.getSelectedPaths().contains(song.getCanonicalPath()));
	}

	/** Waits until the folders tab lists the named entry. */
	private static ListView folderList(View root, String name) throws Exception {
		// Polls up to 300 rounds of a 20 ms sleep plus a looper idle, about six seconds, then
		// fails with the missing name.
		for (int wait = 0; wait < 300; wait++) {
			ListView list = find(root);
			if (list != null && names(list).contains(name)) {
				return list;
			}
			Thread.sleep(20);
			// Idling runs the tasks that the loading thread posted to the main looper, which is
			// where the list gets filled.
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("the folders tab does not list " + name);
	}

	private static ListView find(View view) {
		// Only a list backed by FileAdapter counts, so other lists in the screen are skipped
		// during the depth-first search.
		if (view instanceof ListView && ((ListView) view).getAdapter() instanceof BrowserFileUtils.FileAdapter) {
			return (ListView) view;
		}
		// The instanceof test in the loop condition makes leaf views end the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = find(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** The names of the files and folders listed, without the parent entry and the shuffle row. */
	private static List<String> names(ListView list) {
		BrowserFileUtils.FileAdapter adapter = (BrowserFileUtils.FileAdapter) list.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Item id -1 marks the shuffle row, and the path "/.." marks the parent entry; both
			// are left out of the names.
			if (adapter.getItemId(i) != -1 && !"/..".equals(adapter.getFile(i).getAbsolutePath())) {
				names.add(adapter.getFile(i).getName());
			}
		}
		return names;
	}

	private static void tap(ListView list, String name) throws Exception {
		BrowserFileUtils.FileAdapter adapter = (BrowserFileUtils.FileAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every row with the name is clicked, each with its own item id as the list would pass
			// it.
			if (adapter.getItemId(i) != -1 && name.equals(adapter.getFile(i).getName())) {
				list.performItemClick(null, i, adapter.getItemId(i));
			}
		}
		// Ten rounds of sleep and idle give the click's background work time to post back before
		// the caller looks again.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
