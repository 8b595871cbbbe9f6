/*
 * Browses the device file tree as a tab of the music library and lets the user pick media files,
 * keeping their canonical paths in selectedPaths. Each directory listing passes through
 * mediaFileFilter and PlaylistManager.filterMediaFiles. Taps and context-menu actions then load
 * another directory, toggle selection, or hand files to playlists, tag editing or deletion. Beside
 * selectedPaths, selectedDirCounts holds for each ancestor directory the number of selected files
 * below it, so additions go through addSelectedFile and removals through deselectFile to keep the
 * two in step. The context-menu handlers act on selectedFile, which onPrepareContextMenu sets
 * first.
 */
package com.galrovex.nrg.player.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.data.PlaylistManager;
import com.galrovex.nrg.player.model.Song;
import com.galrovex.nrg.player.ui.DialogFactory;
import com.galrovex.nrg.player.ui.dialog.ActionBarView;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.util.Analytics;
import com.galrovex.nrg.player.util.AppUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowserActivity extends MusicLibraryTab {
	/**
	 * Directory currently shown; onDestroy stores its absolute path so the next onCreate can
	 * reopen it.
	 */
	File currentDir;
	
	private int queueId;
	String currentCanonicalDir;
	String selectCountMessage;
	FileFilter mediaFileFilter;
	/**
	 * SQL condition handed to PlaylistManager.filterMediaFiles; onCreate builds it only when music
	 * directories are configured, otherwise it stays null.
	 */
	String mediaFilterSql;
	
	final HashMap selectedDirCounts = new HashMap(); // dir path -> num selected
													 // subsongs
	final ArrayList lockedPaths = new ArrayList(); // canonical paths of items
													// that shouldn't be
													// selected or deselected
	ActionBarView selectionBar;

	/**
	 * Item the context menu was opened on, set in onPrepareContextMenu and read by the menu action
	 * handlers below.
	 */
	File selectedFile;

	/**
	 * Set to the directory that last failed to list, or to the one just left through the "/.."
	 * entry.
	 */
	File fallbackDir;

	private boolean needsReload;
	/**
	 * Directory prefixes from the music_dirs_list preference; while empty, isMusicPath accepts
	 * every path.
	 */
	private String[] musicDirs = new String[0];

	@Override
	protected final void onDataChanged() {
		updateSelectionCount();
		((FileListAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Never throws: if getCanonicalPath fails it logs and falls back to the absolute path, so
	 * callers can use the result as a selection key without a try block.
	 */
	public static String canonicalPathOf(File item){
		String result;
		try {
			result = item.getCanonicalPath();
		} catch (Exception e) {
			Log.e("FileBrowser", "Fail get canonical path", e);
			result = item.getAbsolutePath();
		}
		return result;
	}

	/**
	 * Lists the given directory, stepping up to the parent while a directory
	 * can't be read.
	 */
	ArrayList listDirectory(String path) {
		File[] files;
		// Climbs toward the root until listFiles returns an array, since it returns null for a
		// directory that is missing or can't be read; each failed level posts a
		// ListingErrorNotifier to the UI thread and is recorded in fallbackDir.
		while (true) {
			currentDir = new File(path);
			currentCanonicalDir = canonicalPathOf(currentDir);
			files = currentDir.listFiles(mediaFileFilter);
			if (files != null) {
				break;
			}
			runOnUiThread(new ListingErrorNotifier(this));
			fallbackDir = currentDir;
			path = currentDir.getParent();
		}
		ArrayList list = PlaylistManager.filterMediaFiles(getContentResolver(), files, mediaFilterSql);
		if (list.size() > 0) {
			Collections.sort(list, new FileComparator(this));
		}
		String canonicalPath = canonicalPathOf(currentDir);
		// The "/.." placeholder goes first, only below the filesystem root and only when the
		// current directory passes isMusicPath; onListItemClick and onPrepareContextMenu recognise
		// it by its absolute path.
		if (currentDir.getParentFile() != null && !"/".equals(currentDir.getAbsolutePath())
				&& isMusicPath(canonicalPath)) {
			list.add(0, new File("/.."));
		}
		return list;
	}

	final void updateSelectionCount() {
		showSelectionCount(selectedPaths.size());
	}

	void selectAll(ArrayAdapter adapter) {
		for (int i = 0; i < adapter.getCount(); i++) {
			try {
				final String path = ((File) adapter.getItem(i)).getCanonicalPath();
				// Only plain files are added, so directory rows are skipped, and already selected
				// paths are left alone so their ancestor counts aren't raised twice.
				if (((File) adapter.getItem(i)).isFile() && !selectedPaths.contains(path)) {
					addSelectedFile(selectedPaths, selectedDirCounts, (File) adapter.getItem(i));
				}
			} catch (Exception e) {
				Log.e(logTag, "Fail get canonical path for " + ((File) adapter.getItem(i)).getAbsolutePath(), e);
			}
		}
		((FileListAdapter) getListAdapter()).notifyDataSetChanged();
		updateSelectionCount();
	}

	/**
	 * Walks dir depth-first in File's natural path order, adding each media file not yet in list
	 * and counting it in map under all its ancestors; a subdirectory is expanded where it falls in
	 * that order.
	 */
	void collectFiles(File dir, List list, Map map) {
		final File[] files = dir.listFiles(mediaFileFilter);
		if (files != null) {
			ArrayList sortedFiles = PlaylistManager.filterMediaFiles(getContentResolver(), files, mediaFilterSql);
			Collections.sort(sortedFiles);
			for (File file : (ArrayList<File>) sortedFiles) {
				if (file.isDirectory()) {
					collectFiles(file, list, map);
					continue;
				}
				try {
					if (!list.contains(file.getCanonicalPath())) {
						addSelectedFile(list, map, file);
					}
				} catch (Exception e) {
					Log.e(logTag, "Fail get canonical path for " + dir.getAbsolutePath(), e);
				}
			}
		}
	}

	void deselectAll(ArrayAdapter adapter) {
		for (int i = 0; i < adapter.getCount(); i++) {
			deselectFile((File) adapter.getItem(i));
		}
		((FileListAdapter) getListAdapter()).notifyDataSetChanged();
		updateSelectionCount();
	}

	/**
	 * Deselects every file that passes mediaFileFilter under dir, at any depth.
	 */
	final void deselectRecursively(File dir) {
		final File[] files = dir.listFiles(mediaFileFilter);
		if (files != null) {
			for (final File file : files) {
				if (file.isDirectory())
					deselectRecursively(file);
				else
					deselectFile(file);
			}
		}
	}

	/**
	 * Removes one file from selectedPaths and, if it was selected, lowers the count of each
	 * ancestor directory up to the root, dropping keys that reach zero. Example: with two files
	 * selected in /sdcard/Music, deselecting one takes "/sdcard/Music" from 2 to 1, and
	 * deselecting the second removes the key.
	 */
	final void deselectFile(File file) {
		try {
			String filePath = file.getCanonicalPath();
			if (selectedPaths.contains(filePath)) {
				File parent = file.getParentFile();
				while (parent != null) {
					final String path = parent.getCanonicalPath();
					final int count = ((Integer) selectedDirCounts.get(path))
							.intValue() - 1;
					if (count == 0)
						selectedDirCounts.remove(path);
					else
						selectedDirCounts.put(path, count);
					parent = parent.getParentFile();
				}
			}
			selectedPaths.remove(filePath);
		} catch (Exception e) {
			Log.e(logTag, "Fail get canonical path for " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Counts the file under every ancestor before storing its canonical path; callers check for
	 * duplicates first, since a repeat would count the file twice.
	 */
	private static void addSelectedFile(List list, Map map, File file) {
		incrementParentCounts(map, file.getParentFile());
		list.add(canonicalPathOf(file));
	}

	/**
	 * Walks from dir up to the root, adding one to each canonical directory path; for a parent
	 * /sdcard/Music without symlinks this raises "/sdcard/Music", "/sdcard" and "/" by one each.
	 */
	private static void incrementParentCounts(Map map, File dir) {
		while (dir != null) {
			final String path;
			try {
				path = dir.getCanonicalPath();
			} catch (IOException e) {
				// propagates the IOException without declaring it
				throw sneakyThrow(e);
			}
			if (map.containsKey(path)) {
				map.put(path, ((Integer) map.get(path)).intValue() + 1);
			} else {
				map.put(path, new Integer(1));
			}
			dir = dir.getParentFile();
		}
	}

	private void refreshListView() {
		if (listView != null) {
			listView.invalidateViews();
		}
	}

	@Override
	protected final void onSelectItem(int position, long id) {
		// A directory is scanned in the background into a fresh list and map, and
		// SelectionCallback receives the list; a file replaces the whole selection with its single
		// path, sets resultTab to 3 and closes the browser.
		if (selectedFile.isDirectory()) {
			final ArrayList selectedFiles = new ArrayList();
			final ScanDirectoryTask select = new ScanDirectoryTask(this,
					selectedFiles, new HashMap(),
					canonicalPathOf(selectedFile));
			select
					.setCallback(new SelectionCallback(this, selectedFiles));
			select.execute(new File[] { selectedFile });
		} else {
			try{
			selectedPaths.clear();
			selectedPaths.add(selectedFile.getCanonicalPath());
			MusicLibraryActivity.resultTab = 3;
			finish();
			} catch (Exception e){
				Log.e(logTag, "Fail get canonical path for " + selectedFile.getAbsolutePath(), e);
			}
		}
	}

	@Override
	protected final void onDeleteItem(long id) {
		// A directory needs a confirmation naming it before DeleteDirectoryListener runs; a song
		// is looked up in the media store by canonical path so the dialog can show its title.
		if (selectedFile.isDirectory()) {
			final ConfirmDialog dialog = new ConfirmDialog(this,
					R.string.dlg_ttl_delete_directory_from_sd,
					R.string.dlg_msg_delete_directory_from_sd);
			dialog.setOnConfirmListener(new DeleteDirectoryListener(this));
			dialog.showWithArgs(new String[] { selectedFile.getName() });
		} else { // delete a song from ext CARD
			Song song;
			try {
				song = PlaylistManager.getSongByPath(getContentResolver(), selectedFile.getCanonicalPath());
				final ConfirmDialog dialog = new ConfirmDialog(this,
						R.string.dlg_delete_song_from_store_title,
						R.string.dlg_delete_song_from_store_msg);
				dialog.setConfirmToast(R.string.toast_delete_song_from_store);
				dialog.setOnConfirmListener(new DeleteSongListener(this, song));
				dialog.showWithArgs(new String[] { song.getTitle() });
			} catch (Exception e) {
				Log.e(logTag, "Fail get canonical path to delete song file ", e);
			}
		}
	}

	@Override
	protected final boolean onPrepareContextMenu(ContextMenu menu, int position) {
		selectedFile = (File) listView.getItemAtPosition(position);
		final boolean isParentDir = selectedFile.getAbsolutePath().equals("/..");
		// The "/.." entry and locked items get no menu entries, and false is returned for them.
		if (isParentDir || lockedPaths.contains(canonicalPathOf(selectedFile)))
			return false;

		// Directories get the same entries as files except tag editing.
		if (selectedFile.isDirectory()) {
			menu.setItems(new String[] {
					selectLabel,
					deselectLabel,
					playLabel,
					addToPlaylistLabel,
					deleteLabel
			});
		} else {
			menu.setItems(new String[] {
					selectLabel,
					deselectLabel,
					playLabel,
					addToPlaylistLabel,
					editTagsLabel,
					deleteLabel
			});
		}
		menu.setHeader(selectedFile.getName());
		return true;
	}

	/**
	 * Accepts a path inside a configured music directory or above one; the appended slash stops
	 * "/sdcard" from matching "/sdcard2/". With "/sdcard/Music/" configured, "/sdcard" and
	 * "/sdcard/Music/Rock" pass and "/sdcard/DCIM" fails.
	 */
	protected final boolean isMusicPath(String path){
		boolean res = true;
		if (musicDirs.length != 0){
			res = false;
			path = path + "/";
			for (String dir : musicDirs) {
				if ((path.startsWith(dir)) 
						|| 
						(dir.startsWith(path))) {
					res = true;
					break;
				}
			}
		}
		return res;
	}
	
	@Override
	protected final void onAddToPlaylist(int position, long id) {
		// A directory is scanned in the background and DeselectionCallback receives its files; a
		// single file goes straight to PlaylistManager.addToPlaylist, as an empty list if its
		// canonical path can't be read.
		if (selectedFile.isDirectory()) {
			final ArrayList selectedFiles = new ArrayList();
			final ScanDirectoryTask select = new ScanDirectoryTask(this,
					selectedFiles, new HashMap(),
					canonicalPathOf(selectedFile));
			select
					.setCallback(new DeselectionCallback(this,
							selectedFiles));
			select.execute(new File[] { selectedFile });
		} else {
			final ArrayList selectedFiles = new ArrayList();
			try {
				selectedFiles.add(selectedFile.getCanonicalPath());				
			} catch (Exception e) {
				Log.e(logTag, "Fail get canonical path for " + selectedFile.getAbsolutePath(), e);
			}
			PlaylistManager.addToPlaylist(this, selectedFiles);
		}
	}

	@Override
	protected final void onEditTags(long id) {
		if (selectedFile.isDirectory()) {
			Toast.makeText(this, "Can't edit directory info", Toast.LENGTH_LONG).show();
		} else {
			try {
				// Finds the song's media-store _ID by exact DATA match; if the media store has no
				// row for the file, the cursor is empty and no editor opens.
				final Cursor songCursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {Media._ID}, Media.DATA + " = ?", new String[]{selectedFile.getCanonicalPath()}, null);
				if (songCursor.getCount() == 0) {
					songCursor.close();
				} else {
					songCursor.moveToFirst();
					long songId = songCursor.getLong(0);
					songCursor.close();
					final Intent intent = new Intent(this, EditTagsActivity.class);
					intent.putExtra("edit target", 1);
					intent.putExtra("song", songId);
					intent.putExtra("encoding", encodingPref);
					startActivity(intent);
				}
			} catch (Exception e) {
				Log.e(logTag, "Fail get canonical path for " + selectedFile.getAbsolutePath(), e);				
			}
		}
	}

	/**
	 * Deletes children before their directory, since File.delete can't remove a non-empty
	 * directory; it lists without mediaFileFilter, so non-media files are removed too.
	 */
	protected final void deleteRecursively(File dir) {
		final File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteRecursively(file);
				} else {
					file.delete();
				}
			}
		}
		dir.delete();
	}

	@Override
	protected final void onDeselectItem(int position, long id) {
		// Deselecting a directory runs as a background task, while a single file is handled at
		// once.
		if (selectedFile.isDirectory()) {
			new DeselectDirectoryTask(this, canonicalPathOf(selectedFile))
					.execute(new File[] { selectedFile });
		} else {
			deselectFile(selectedFile);
		}
	}

	@Override
	protected final void onAddSelection(int position, long id) {
		if (selectedFile.isDirectory()) {
			// Scans straight into the shared selectedPaths and selectedDirCounts, unlike
			// onSelectItem, which collects into a fresh list.
			new ScanDirectoryTask(this, selectedPaths,
					selectedDirCounts, canonicalPathOf(selectedFile))
					.execute(new File[] { selectedFile });
		} else {
			try {
				final String path = selectedFile.getCanonicalPath();				
				if (!selectedPaths.contains(path)) {
					addSelectedFile(selectedPaths, selectedDirCounts,
							selectedFile);
				}
			} catch (Exception e) {
				Log.e(logTag, "Fail get canonical path for " + selectedFile.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Analytics.initTrace(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));

		long start = System.currentTimeMillis();
		// The preference holds directory prefixes joined by "--;--"; an empty value leaves
		// musicDirs empty and mediaFilterSql null.
		String hideArtistIds = preferences.getString(getResources().getString(R.string.music_dirs_list),
				"");
		String[] ids = hideArtistIds.split("--;--");
		if (ids.length > 0 && !ids[0].equals("")) {
			musicDirs = ids;
			if (ids.length > 0 && !ids[0].equals("")) {
				// Builds one LIKE clause per directory, each pattern escaped by
				// DatabaseUtils.sqlEscapeString, joined by OR, then trims the trailing " OR "; for
				// "/sdcard/Music/" the result is "(_data LIKE '%/sdcard/Music/%')".
				StringBuilder strBld = new StringBuilder("(");
				for (String id : ids) {
					strBld.append(Media.DATA).append(" LIKE ")
							.append(DatabaseUtils.sqlEscapeString("%" + id + "%"))
							.append(" OR ");
				}
				strBld.setLength(strBld.length() - " OR ".length());
				strBld.append(")");
				mediaFilterSql = strBld.toString();
			} else {
				mediaFilterSql = "";
			}
		}
		
		
		Log.d(logTag, "Get invisible albums " + (System.currentTimeMillis() - start) + " ms");
		
		((ViewGroup) findViewById(R.id.title_layout)).setVisibility(View.GONE);
		selectionBar = DialogFactory.createActionBar(this, "");
		selectCountMessage = " "
				+ getResources().getString(R.string.select_count_msg);

		actionMenu.setItemText(R.id.select_all, R.string.select_all_files);
		actionMenu.setItemText(R.id.deselect_all, R.string.deselect_all_files);

		actionMenu.setItemListener(R.id.select_all, new SelectAllListener2(this));
		actionMenu.setItemListener(R.id.deselect_all, new DeselectAllListener(this));

		// The starting selection comes from the "selected" extra; onResume rebuilds the directory
		// counts for it.
		Intent intent = getIntent();
		if (intent != null) {
			selectedPaths = (ArrayList) intent.getExtras().getSerializable(
					"selected");
		} else {
			selectedPaths = new ArrayList();
		}
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		queueId = settings.getInt(getResources().getString(R.string.queue_id),
				0);
		// Start directory order: the last one browsed; "/" when external storage is unavailable;
		// the first music directory when outside the music paths; and "/" if the chosen one
		// doesn't exist.
		String dir = settings.getString(getResources().getString(
				R.string.last_dir_in_lib), "/sdcard");
		if (!AppUtils.isExternalStorageAvailable()) {
			dir = "/";
		}
		// musicDirs[0] is reached only when musicDirs is non-empty, because isMusicPath accepts
		// every path while the list is empty.
		if (!isMusicPath(dir)){
			dir = musicDirs[0];
		}
		
		fallbackDir = new File(dir);
		if (!fallbackDir.exists()) {
			fallbackDir = new File("/");
			dir = "/";
		}
		// The filter is set before the first load starts.
		mediaFileFilter = new MediaFileFilter(this);
		loadDirectory(dir);

		logTag = "FileBrowser";
	}

	@Override
	protected void onDestroy() {
		if (currentDir != null) {
			final SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor editor = settings.edit();
			// Saved under the same key onCreate reads for its start directory.
			editor.putString(getResources().getString(R.string.last_dir_in_lib),
					currentDir.getAbsolutePath());
			editor.commit();
		}

		super.onDestroy();
	}

	void loadDirectory(String path) {
		// The search box is cleared only when the list already has an adapter.
		if (listView.getAdapter() != null) {
			searchBox.setText("");
		}
		long start = System.currentTimeMillis();
		new LoadDirectoryTask(this, path, start)
				.execute(new Integer[] { 1 });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Unless handleBackKey consumes the key, Back drops the whole selection and closes the
			// browser; false is returned in both cases.
			if (handleBackKey())
				return false;
			initialTab = true;
			selectedPaths.clear();
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, evt);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		final File selection = (File) listView.getItemAtPosition(position);
		// Locked items only show the pressed state, while "/.." loads the parent and keeps the
		// current directory as fallbackDir.
		if (lockedPaths.contains(canonicalPathOf(selection)) ) {
			v.setPressed(true);
		}
		else if ("/..".equals(selection.getAbsolutePath())) {
			fallbackDir = currentDir;
			loadDirectory(currentDir.getParentFile().getAbsolutePath());
		} else {
			// With paused set, tapping a directory toggles it as a whole: a key in
			// selectedDirCounts means files below it are selected, so it is deselected, and
			// otherwise it is scanned and selected.
			if (paused && selection.isDirectory()) {
				if (selectedDirCounts.containsKey(canonicalPathOf(selection)))
					new DeselectDirectoryTask(this, canonicalPathOf(selection))
							.execute(new File[] { selection });
				else
					new ScanDirectoryTask(this, selectedPaths,
							selectedDirCounts,canonicalPathOf(selection)).execute(
							new File[] { selection });
				Analytics.trackEvent("MediaLibrary", "Select - tap", logTag);
			} else if (selection.isDirectory()) {
				loadDirectory(selection.getAbsolutePath());
			} else {
				
				// Tapping a file toggles it through deselectFile or addSelectedFile, so the
				// directory counts follow.
				try {
					final String path = selection.getCanonicalPath();
					if (selectedPaths.contains(path))
						deselectFile(selection);
					else
						addSelectedFile(selectedPaths, selectedDirCounts,
								selection);
				} catch (Exception e) {
					Log.e(logTag, "Fail get canonical path for " + selection.getAbsolutePath(), e);
				}
				refreshListView();
				Analytics.trackEvent("MediaLibrary", "Select - tap", logTag);
			}
			updateSelectionCount();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showSelectionCount(selectedPaths.size());
		// Rebuilds selectedDirCounts from scratch out of selectedPaths, since onCreate takes the
		// paths from the intent without counts; each path adds one to every ancestor directory.
		if (selectedPaths != null) {
			selectedDirCounts.clear();			
			for (String path : (ArrayList<String>) selectedPaths) {
				incrementParentCounts(selectedDirCounts, new File(path).getParentFile());
			}
		}
		
		refreshListView();
		needsReload = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Analytics.startSession(this);
 		Analytics.dispatch();		
	}

	@Override
	protected void onStop() {
		Analytics.stopSession(this);
		super.onStop();
	}

	private FileFilter directoryFilter = new DirectoryFilter(this);

	/**
	 * Rethrows any Throwable, checked or not, without a throws clause, because the cast to T is
	 * erased at run time. The RuntimeException return type only lets callers write "throw
	 * sneakyThrow(e)", so the compiler treats that branch as ending.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
