/*
 * Lets the user log in or sign up to a remote file-sharing account, browse or search its folders,
 * and pick songs into a selection shared with the rest of the music library. Credentials, root
 * folder id, last folder, search text and browse/search mode are read from default shared
 * preferences in onCreate and loadPreferences, and written back in onDestroy and
 * loadDirectoryList. Listing, whole-folder selection, login and downloads run in separate task
 * classes; the package-level static helpers expose this class's private methods to other classes.
 * Three structures must stay in step: selectedPaths holds paths, remoteItems holds the matching
 * entries, and selectedDirCounts counts the selected songs under each ancestor folder, found by
 * walking cached parent ids upward.
 */
package com.galrovex.nrg.player.activity.musiclib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.stream.fshared.SharedFileClient;
import com.galrovex.nrg.player.stream.fshared.SharedFileEntry;
import com.galrovex.nrg.player.stream.fshared.SharedFileInfo;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.ui.dialog.TaskListener;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.Tracker;
import com.galrovex.nrg.player.db.SongsTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ForSharedBrowserActivity extends MusicLibraryTab {

	/**
	 * Restored from preferences into the search field in onCreate; onDestroy saves the field's
	 * text, not this value.
	 */
	private String lastSearchQuery;
	private String username;
	
	/**
	 * True while browsing folders, false in search mode; onDestroy saves it as 0 for browse and 1
	 * for search.
	 */
	boolean isBrowseMode = true;
	SharedFileEntry currentDir;
	/**
	 * Folder to return to. loadDirectoryList sets it when a listing fails, and reloadPrevious
	 * loads it.
	 */
	SharedFileEntry previousDir;
	int queueId3;	
	/**
	 * Entry the context menu was opened on; every onSong* handler below acts on it, so
	 * onActionSelected must run first.
	 */
	SharedFileEntry currentItem;
	/**
	 * Set together with currentDir in loadDirectoryList; the ".." row is only added when this is
	 * not -1.
	 */
	long currentDirId;
	String password;
	/**
	 * -1 until the root folder has been fetched once; then saved under "4shared root".
	 */
	long rootDirId;
	/**
	 * Folder id to the number of selected songs anywhere below it. Keys whose count would reach
	 * zero are removed, so containsKey means the folder holds selected songs.
	 */
	final HashMap selectedDirCounts = new HashMap();
	/**
	 * Cache of folder id to parent id; a parent of -1 marks the top and ends every upward walk.
	 */
	final HashMap dirParentIds = new DirParentMap(this);
	/**
	 * Ids whose rows ignore taps and get no context menu.
	 */
	final ArrayList hiddenItemIds = new ArrayList();
	/**
	 * Entries matching selectedPaths one for one; replaced by the launching intent's "remote"
	 * extra in onCreate.
	 */
	ArrayList remoteItems = new ArrayList();
	EditText searchField;
	private ImageButton searchButton;
	SharedFileClient client;
	
	String selectCountFormat;
	/**
	 * Read from preferences, set by logIn and signUp, and cleared by clearLoggedIn; decides
	 * whether onCreate shows the login form or the browser.
	 */
	boolean loggedIn;
	
	View topLayout;
	View loginForm;
	View progressLayout;
	View errorLayout;
	View searchLayout;
	private boolean needsRefresh;
	
	/**
	 * Static wrapper so other classes in the package can reach the private signUp.
	 */
	static String doSignUp(ForSharedBrowserActivity activity, String login, String password) {
		return activity.signUp(login, password);
	}
	
	/**
	 * Walks dirId and all its subfolders over the network, appending every file not already in
	 * resultItems. Each subfolder's parent is cached on the way, so later getParentDirId calls for
	 * these folders need no request.
	 */
	private void collectDirectory(long dirId, List resultPaths, List resultItems, Map pathCounts) throws a.c.a.b, IOException {
		SharedFileEntry[] dirList;
		
		dirList = client.listDirectory(dirId);
		if (dirList != null) {
			// Entries are copied into a list and sorted, so files are added in sorted order within
			// each folder.
			ArrayList subDir = new SortedFileList(this, dirList);
			Collections.sort(subDir);
			
			for (Iterator pathIterator = subDir.iterator(); pathIterator.hasNext();) {
				SharedFileEntry dir = (SharedFileEntry) pathIterator.next();
				if (dir.isDirectory()) {
					dirParentIds.put(dir.getId(), dirId);
					// Recursion goes depth first; a subfolder's files are added before the later
					// entries of its parent.
					collectDirectory(dir.getId(), resultPaths, resultItems, pathCounts);
				} else {
					try {
						if (!resultItems.contains(dir))
							addSelected(resultPaths, resultItems, pathCounts, dir);
					} catch (Exception e) {
						Logger.error(logTag, "Fail get canonical path for " + dirId, e);
					}
				}
			}
		}
	}
	
	static void doCollectDirectory(ForSharedBrowserActivity activity, long dirId, List resultPaths, List resultItems,
			Map pathCounts) throws a.c.a.b, IOException {
		activity.collectDirectory(dirId, resultPaths, resultItems, pathCounts);
	}
	
	/**
	 * Selects every file row in the adapter that is not yet selected; folder rows, including "..",
	 * are skipped. Views and the count label are refreshed once at the end.
	 */
	static void selectAll(ForSharedBrowserActivity activity, ListAdapter adapter) {
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				SharedFileEntry item = (SharedFileEntry) adapter.getItem(i);
				try {
					if (!item.isDirectory() && !activity.selectedPaths.contains(item.getPath())) {
						activity.addSelected(activity.selectedPaths, activity.remoteItems, activity.selectedDirCounts, item);
					}
				} catch (Exception e) {
					Logger.error(activity.logTag, "Fail get canonical path for " + item.getPath(), e);
				}
			}
			activity.listView.invalidateViews();
			activity.updateSelectionState();
		}
	}
	
	static void doRemoveRecursive(ForSharedBrowserActivity activity, SharedFileEntry dir) throws a.c.a.b, IOException {
		activity.removeRecursive(dir);
	}
	
	/**
	 * Starts a DownloadTask for the given entries; the listener receives its outcome.
	 */
	public static void downloadItems(SharedFileClient client, Activity activity, List items, TaskListener listener) {
		DownloadTask downloadTask = new DownloadTask(listener, activity, items, client);
		downloadTask.execute(new Integer[]{0});
	}
	
	/**
	 * Adds a song row keyed by path to the songs provider only when no row with that path exists.
	 * Missing tags fall back to the file name, "Unknown artist", "Unknown album", "Unknown genre"
	 * and the current year. The stored duration is the reported value times 1000. If fetching the
	 * info fails the song is skipped with a warning, and the cursor is still closed because the
	 * exception is caught inside.
	 */
	protected static void insertSongIfMissing(SharedFileClient client, ContentResolver contentResolver, SharedFileEntry song) {
		Cursor cursor;
		
        cursor = contentResolver.query(SongsTable.CONTENT_URI, new String[]{"_id"}, "path = ?", new String[]{song.getPath()}, null);
		if (cursor != null) {		
	        if (cursor.getCount() == 0) {
	        	try {
					SharedFileInfo info;
					
					info = client.getFileInfo(song.getPath());
					String title = info.getTitle() == null ? song.getName() : info.getTitle();
					String artist = info.getArtist() == null ? "Unknown artist" : info.getArtist();
					String album = info.getAlbum() == null ? "Unknown album" : info.getAlbum();
					String genre = info.getGenre() == null ? "Unknown genre" : info.getGenre();
					int track = info.getTrack() == 0 ? 0 : info.getTrack();
					// Date.getYear() counts from 1900
					int year = info.getYear() == 0 ? new Date().getYear() + 1900 : info.getYear();
			        ContentValues song2 = new ContentValues();
			        
		        	song2.put("song_title", title);
		        	song2.put("song_artist_title", artist);
		        	song2.put("song_album_title", album);
		        	song2.put("song_genre_title", genre);
		        	song2.put("track", track);
		        	song2.put("year", year);
		        	song2.put("duration", info.getDuration() * 1000);
		        	song2.put("date_added", System.currentTimeMillis());
		        	song2.put("path", song.getPath());
		        	song2.put("online", true);
		        	song2.put("mood", 0);
		        	song2.put("rating", 0);
		        	contentResolver.insert(SongsTable.CONTENT_URI, song2);
				} catch (Exception e) {
					Logger.warn("SaveRemoteSongData", "Fail get direct download link for " + song.getPath());
				}
	        }
	        cursor.close();
		}
	}

	static String doLogIn(ForSharedBrowserActivity activity, String login, String password) {
		return activity.logIn(login, password);
	}
	
	// Lists the given directory (the root when null); if listing fails, falls back to the directory shown before.
	static ArrayList loadDirectoryList(ForSharedBrowserActivity activity, SharedFileEntry dir) throws a.c.a.b, IOException {
		SharedFileEntry[] dirList;
		SharedFileEntry shownDir = activity.currentDir;
		// The loop tries the requested folder and, if its listing returns null, at most one
		// fallback: the folder shown before. When there is none, or the fallback itself fails, an
		// IOException ends it.
		while (true) {
			if (dir == null) {
				// A null folder means the root; its id is stored and committed right away so it
				// survives a restart.
				activity.currentDir = activity.client.getRootDirectory();
				dir = activity.currentDir;
				activity.rootDirId = activity.currentDir.getId();
				activity.preferences.edit().putLong("4shared root", activity.rootDirId).commit();
			} else {
				// Entries built from a saved id and name, or from a ".." tap, can carry parent id
				// 0; the folder is refetched so the real parent is known for ".." and for the
				// parent cache.
				if (dir.getParentId() == 0L) {
					dir = activity.client.getDirectory(dir.getId());
				}
				activity.currentDir = dir;
			}
			activity.currentDirId = dir.getId();
			activity.dirParentIds.put(dir.getId(), dir.getParentId());
			dirList = activity.client.listDirectory(dir.getId());
			if (dirList != null) {
				break;
			}
			// The error view is shown on the UI thread, since this method runs on a background
			// task.
			activity.runOnUiThread(new ListingErrorRunnable(activity));
			activity.previousDir = activity.currentDir;
			if (shownDir == null || shownDir.getId() == dir.getId()) {
				throw new IOException("Fail list directory " + dir.getId());
			}
			dir = shownDir;
		}
		// Folders and files are sorted with EntryComparator before the ".." row is put at index 0,
		// so ".." always stays first.
		ArrayList list = new EntryList(activity, dirList);
		if (list.size() > 0) {
			Collections.sort(list, new EntryComparator(activity));
		}
		// No ".." row at the top folder, whose parent is -1.
		if (activity.currentDirId != -1L && activity.currentDir.getParentId() != -1L) {
			list.add(0, new SharedFileEntry(activity.currentDir.getParentId(), "..", true));
		}
		return list;
	}
	
	/**
	 * Calls removeSong on every row, so each selected song also decrements its folders' counts;
	 * rows that are not selected are simply absent from both lists.
	 */
	static void deselectAll(ForSharedBrowserActivity activity, ListAdapter adapter) {
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				activity.removeSong((SharedFileEntry) adapter.getItem(i));
			}
			activity.listView.invalidateViews();
			activity.updateSelectionState();
		}
	}


	@Override
	public final void finishWithCancel() {
		super.finishWithCancel();
	}


	/**
	 * Appends the item to both selection lists and, in browse mode with a counts map, adds 1 for
	 * every ancestor folder. Example: a song in folder 7, whose parent is 3 and whose parent is
	 * -1, turns empty counts into {7=1, 3=1}; a second song in 7 gives {7=2, 3=2}.
	 */
	private void addSelected(List selectedIds, List selectedItems, Map dirCounts, SharedFileEntry item) {
		if (dirCounts != null && isBrowseMode) {
			// The walk stops when getParentDirId returns -1, either at the top or after a failed
			// lookup.
			for (long dirId = item.getParentId(); -1 != dirId; dirId = getParentDirId(dirId)) {
				try {
					if (dirCounts.containsKey(dirId)) {
						dirCounts.put(dirId, ((Integer) dirCounts.get(dirId)).intValue() + 1);
					} else {
						dirCounts.put(dirId, 1);
					}
				} catch (Exception e) {
					Logger.error(logTag, "Fail get canonical path for " + dirId, e);
				}
			}
		}
		selectedItems.add(item);
		selectedIds.add(item.getPath());
	}	

	/**
	 * Deselects every file below dir, listing each subfolder over the network; a folder whose
	 * listing returns null is skipped.
	 */
	private void removeRecursive(SharedFileEntry dir) throws a.c.a.b, IOException {
		SharedFileEntry[] dirList;
		
		dirList = client.listDirectory(dir.getId());
		if (dirList != null) {
			for (SharedFileEntry subItem : dirList) {
				if (subItem.isDirectory()) {
					removeRecursive(subItem);
				} else {
					removeSong(subItem);
				}
			}
		}
	}

	/**
	 * Reverses addSelected. Counts drop by 1 per ancestor only when the path was selected and
	 * browse mode is on. Continuing the example, removing one song from 7 gives {7=1, 3=1}, and
	 * removing the other removes both keys. The entry is then removed from both lists in every
	 * case.
	 */
	private void removeSong(SharedFileEntry song) {
		try {
			if (selectedPaths.contains(song.getPath())) {
				if (isBrowseMode) {
					for (long parentDirId = song.getParentId(); -1 != parentDirId; parentDirId = getParentDirId(parentDirId)) {
						try {
							// A folder with no count yields a null Integer here; the exception is
							// caught per folder, so the walk still continues upward.
							int count = ((Integer) selectedDirCounts.get((parentDirId))) - 1;
							if (count == 0) {
								selectedDirCounts.remove((parentDirId));
							} else {
								selectedDirCounts.put(parentDirId, count);
							}
						} catch (Exception e) {
							Logger.error(logTag, "Fail get canonical path for " + parentDirId, e);
						}
					}
				}
			} 
			remoteItems.remove(song);
			selectedPaths.remove(song.getPath());
		} catch (Exception e) {
			Logger.error(logTag, "Fail get canonical path for " + song.getPath(), e);
		}
	}	
	
	
	/**
	 * Returns the cached parent id, or fetches the folder, caches its parent and returns it. On
	 * failure -1 is returned and nothing is cached, so the next call retries the request.
	 */
	private long getParentDirId(long dirId) {
		Long parentId = (Long) dirParentIds.get((dirId));
		if (parentId == null) {
			SharedFileEntry dir;
			
			parentId = -1L;
			try {
				dir = client.getDirectory(dirId);
				parentId = dir.getParentId();
				dirParentIds.put(dirId, parentId);
			} catch (Exception e) {
				Logger.warn(logTag, "Fail get parent dir id for " + dirId);
			}
		}
		return parentId;
	}	
	
	/**
	 * Clears the search box only once the list has an adapter, then loads the folder in a
	 * FolderLoadTask; loadPrev is passed to the task.
	 */
	private void loadFolder(SharedFileEntry entry, boolean loadPrev) {
		if (listView.getAdapter() != null) {
			searchBox.setText("");
		}
		(new FolderLoadTask(this, entry, loadPrev)).execute(new Integer[]{1});
	}	
	
	static void doLoadFolder(ForSharedBrowserActivity activity, SharedFileEntry entry) {
		activity.loadFolder(entry, false);
	}
	
	/**
	 * Sets the credentials on the client and registers. Returns null on success, or the exception
	 * message on failure with loggedIn set to false. Nothing is written to preferences here.
	 */
	private String signUp(String login, String password) {
		String error = null;	
		
		try {
			client.setLogin(login);
			client.setPassword(password);
			client.signUp();
			loggedIn = true;	
			username = login;
			this.password = password;
		} catch (Exception e) {
			Logger.error(logTag, "Signup to 4shared failed", e);
			error = e.getMessage();	
			loggedIn = false;
		}
		return error;
	}
	
	/**
	 * Same contract as signUp, but logs in to an existing account.
	 */
	private String logIn(String login, String password) {
		String error = null;	
		
		try {
			client.setLogin(login);
			client.setPassword(password);
			client.logIn();
			loggedIn = true;	
			username = login;
			this.password = password;
		} catch (Exception e) {
			Logger.error(logTag, "Login to 4shared failed", e);	
			error = e.getMessage();	
			loggedIn = false;
		}
		return error;
	}
	
	static void doRemoveSong(ForSharedBrowserActivity activity, SharedFileEntry song) {
		activity.removeSong(song);
	}
	
	/**
	 * Rereads login state, credentials, root id and last search query, and replaces the client
	 * with one built from the stored credentials, dropping any previous client and its state.
	 */
	private void loadPreferences() {
		SharedPreferences preferenceManager;
		
		preferenceManager = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());	
		loggedIn = preferenceManager.getBoolean("4shared logged in", false);
		username = preferenceManager.getString("4shared username", "");	
        password = preferenceManager.getString("4shared password", "");
        rootDirId = preferenceManager.getLong("4shared root", -1);
        lastSearchQuery = preferenceManager.getString("last_4shared_search_query", "");
		client = new SharedFileClient(this.getApplicationContext(), username, password);
	}
	
	/**
	 * Shows how many paths are selected; call after any change to selectedPaths.
	 */
	final void updateSelectionState() {
		int size = selectedPaths.size();
		showSelectedCount(size);
	}
	
	/**
	 * In browse mode loads previousDir, the folder kept after a failed listing; in search mode it
	 * runs a DirListingTask instead.
	 */
	static void reloadPrevious(ForSharedBrowserActivity activity) {
		if (activity.isBrowseMode) {
			activity.loadFolder(activity.previousDir, false);
		} else {
			activity.hideSearch();
		}
	}
	
	final void refreshList3() {
		if (listView != null) {
			listView.invalidateViews();
		}
	}
	
	static void clearLoggedIn(ForSharedBrowserActivity activity) {
		activity.loggedIn = false;
	}
	
	// The per-directory counts are dropped once no remote song is selected any more.
	static void clearDirCountsIfNoRemote(ForSharedBrowserActivity activity) {
		boolean hasRemote = false;
		if (activity.selectedPaths != null) {
			for (int i = 0; i < activity.selectedPaths.size(); i++) {
				if (((String) activity.selectedPaths.get(i)).startsWith("http://")) {
					hasRemote = true;
					break;
				}
			}
		}
		if (!hasRemote) {
			activity.selectedDirCounts.clear();
		}
	}
	
	/**
	 * Drops entries whose path is no longer selected. The index steps back after each removal
	 * because the list shifts left; without that, of two adjacent stale entries the second would
	 * be skipped.
	 */
	static void pruneRemoteItems(ForSharedBrowserActivity activity) {
		for (int i = 0; i < activity.remoteItems.size(); i++) {
			SharedFileEntry item = (SharedFileEntry) activity.remoteItems.get(i);
			if (!activity.selectedPaths.contains(item.getPath())) {
				activity.remoteItems.remove(item);
				i--;
			}
		}
	}
	
	/**
	 * Runs logIn on a LoginTask rather than on the UI thread.
	 */
	protected final void loginAsync(String login, String password) {
		LoginTask loginTask = new LoginTask(this, login, password);
		loginTask.execute(new Integer[]{0});
	}

	protected final void signUpAsync(String login, String password) {
		SignupTask signupTask = new SignupTask(this, login, password);
		signupTask.execute(new Integer[]{0});
	}

	/**
	 * Redisplays the current state: the current folder in browse mode, otherwise a DirListingTask.
	 */
	protected final void reloadCurrent() {
		if (isBrowseMode) {
			loadFolder(currentDir, false);
		} else {
			hideSearch();
		}
	}
	
	protected final void hideSearch() {
		new DirListingTask(this).execute(new Integer[]{1});
	}

	@Override
	protected final boolean onActionSelected(ContextMenu menu, int itemIndex, long id) {
		currentItem = (SharedFileEntry) listView.getItemAtPosition(itemIndex);
		if (currentItem == null) {
			return false;
		}
		if (currentItem.getName().equals("..") || hiddenItemIds.contains(currentItem.getId())) {
			return false;
		}
		String[] items;
		if (isBrowseMode) {
			if (!currentItem.isDirectory()) {
				items = new String[4];
				items[0] = playLabel;
				items[1] = addToQueueLabel;
				items[2] = deleteLabel;
				items[3] = (selectedPaths.contains(currentItem.getPath())) ? deselectLabel : selectLabel;
			} else {
				items = new String[5];
				items[0] = playLabel;
				items[1] = addToQueueLabel;
				items[2] = deleteLabel;
				items[3] = selectLabel;
				items[4] = deselectLabel;
			}
		}
		else {
			items = new String[4];
			items[0] = playLabel;
			items[1] = addToQueueLabel;
			items[2] = deleteLabel;
			items[3] = (selectedPaths.contains(currentItem.getPath())) ? deselectLabel : selectLabel;
		}
		menu.setItems(items);
		menu.setTitle(currentItem.getName());
		return true;
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.fshared;
	}

	@Override
	protected final void onSongAction(int index, long id) {
		if (currentItem.isDirectory()) {
			selectedPaths.clear();
			remoteItems.clear();
			SelectionLoadTask selectTask = new SelectionLoadTask(this, selectedPaths, remoteItems, null, currentItem.getId()); 
			selectTask.setListener(new SelectionLoadListener(this));
			selectTask.execute(new SharedFileEntry[]{currentItem});
			return;
		}

		try {
			selectedPaths.clear();
			remoteItems.clear();
			remoteItems.add(currentItem);
			selectedPaths.add(currentItem.getPath());			
			MusicLibraryActivity.selectionMode = 3;	
			downloadItems(client, getHostActivity(), remoteItems, new DownloadListener(this));
		} catch (Exception e) {
			Logger.error(logTag, "Fail get canonical path for " + currentItem.getPath(), e);
		}
	}

	@Override
	protected final void onSongRemoved(long id) {		
		if (currentItem.isDirectory()) {
			ConfirmDialog dialog = new ConfirmDialog(getHostActivity(), R.string.dlg_ttl_delete_directory_from_sd,
				R.string.dlg_msg_delete_directory_from_4shared, (byte) 0);
			dialog.setListener(new DeleteDirListener(this));
			dialog.show(new String[]{currentItem.getName()});
			return;
		}
		try {
			ConfirmDialog confirm = new ConfirmDialog(getHostActivity(), R.string.dlg_delete_song_from_store_title, R.string.dlg_delete_song_from_4shared_msg, (byte) 0);
			confirm.setDoneToast(R.string.toast_delete_song_from_store);
			confirm.setListener(new DeleteSongListener2(this));
			confirm.show(new String[]{currentItem.getName()});
		} catch (Exception e) {
			Logger.error(logTag, "Fail get canonical path to delete song file ", e);
		}
	}

	@Override
	protected final void onSongAltAction(int index, long id) {
		if (currentItem.isDirectory()) {
			ArrayList dirItems = new ArrayList();
			ArrayList dirIds = new ArrayList();
			SelectionLoadTask selectAllTask = new SelectionLoadTask(this, dirIds, dirItems, null, currentItem.getId());
			selectAllTask.setListener(new SelectionDoneListener(this, dirItems, dirIds));
			selectAllTask.execute(new SharedFileEntry[]{currentItem});
			return;
		}
		ArrayList songIds = new ArrayList();
		ArrayList songItems = new ArrayList();
		songItems.add(currentItem);

		try {
			songIds.add(currentItem.getPath());
		} catch (Exception e) {
			Logger.error(logTag, "Fail get canonical path for " + currentItem.getPath(), e);
		}		
		downloadItems(client, getHostActivity(), songItems, new DeleteListener(this, songIds));
	}

	@Override
	protected final void onSongAltRemoved(long id) {
		
	}
	
	@Override
	protected final void onSongThirdAction(int index, long id) {
		if (currentItem.isDirectory()) {
			DirSelectTask dirTask = new DirSelectTask(this, currentItem.getId()); 
			dirTask.execute(new SharedFileEntry[]{currentItem});
			return;
		}
		removeSong(currentItem);
	}
	
	@Override
	protected final void onHide() {
		
	}
	
	@Override
	protected final void onSongFourthAction(int index, long id) {
		if (currentItem.isDirectory()) {
			new SelectionLoadTask(this, selectedPaths, remoteItems, selectedDirCounts, currentItem.getId()).execute(new SharedFileEntry[]{currentItem});
			return;
		}
		try {
			if (!selectedPaths.contains(currentItem.getPath())) {
				addSelected(selectedPaths, remoteItems, selectedDirCounts, currentItem);
			}
		} catch (Exception e) {
			Logger.error(logTag, "Fail get canonical path for " + currentItem.getPath(), e);
		}		
	}	

	@Override
	protected final void startLoading() {
		showSelectedCount(selectedPaths.size());
		if (loginForm.getVisibility() == View.VISIBLE && preferences.getBoolean("4shared logged in", false)) {
			loadPreferences();
			loginForm.setVisibility(View.GONE);
			errorLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.VISIBLE);
			if (!isBrowseMode) {
				searchLayout.setVisibility(View.VISIBLE);
			}
			reloadCurrent();
		}
		Thread initThread = new Thread(new ThreadStarter(this));
		initThread.start();
	}

	@Override
	protected final void onRefresh() {
		updateSelectionState();
		listView.invalidateViews();
	}

	
	@Override
	protected final void performAction(int index, long id) {
		
	}
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Tracker.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));	
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);	
		queueId3 = sharedPreferences.getInt(getResources().getString(R.string.queue_id), 0);
		
		long dirId = sharedPreferences.getLong("last_4shared_dir_id", -1);
		// previousDir and currentDir both start as this saved entry; loadDirectoryList refetches
		// it when its parent is unknown.
		String dirName = sharedPreferences.getString("last_4shared_dir_name", "23Ds76df&hd%_..");
		// A saved 0, or nothing saved, means browse mode.
		isBrowseMode = sharedPreferences.getInt("4shared_browser_mode", 0) == 0;
		previousDir = new SharedFileEntry(dirId, dirName, true);
		currentDir = previousDir;	
		loadPreferences();
		
		int titleLayout = resources.getIdentifier("title_layout", "id", packageName);
		ViewGroup header3 = (ViewGroup) findViewById(titleLayout);
		header3.setVisibility(View.GONE);    
		selectCountFormat = " " + getResources().getString(R.string.select_count_msg);
		toolbar.setButtonText(resources.getIdentifier("select_all", "id", packageName), R.string.select_all_files);
		toolbar.setButtonText(resources.getIdentifier("deselect_all", "id", packageName), R.string.deselect_all_files);
		toolbar.setButtonListener(resources.getIdentifier("select_all", "id", packageName), new SelectAllListener4(this));
		toolbar.setButtonListener(resources.getIdentifier("deselect_all", "id", packageName), new DeselectAllListener3(this));
		
		searchLayout = findViewById(resources.getIdentifier("fshared_search_layout", "id", packageName));
		searchField = (EditText) findViewById(resources.getIdentifier("fshared_search_string", "id", packageName));
		searchButton = (ImageButton) findViewById(resources.getIdentifier("fshared_search_button", "id", packageName));
		searchButton.setOnClickListener(new SearchClickListener(this));
		searchField.setText(lastSearchQuery);
		if (!isBrowseMode && loggedIn)
			searchLayout.setVisibility(View.VISIBLE);
		
		int searchMenuId = resources.getIdentifier("search_menu", "id", packageName);
		// In browse mode the toggle button offers search; in search mode it offers the way back
		// home.
		toolbar.setButtonIcon(searchMenuId, isBrowseMode ? resources.getIdentifier("drawabletop_ic_4shared_search_mask", "drawable", packageName) : resources.getIdentifier("drawabletop_ic_4shared_home_mask", "drawable", packageName));
		toolbar.setButtonText(searchMenuId, isBrowseMode ? R.string.fshared_search : R.string.fshared_home);
		toolbar.setButtonListener(searchMenuId, new MenuToggleListener(this, searchMenuId));
		int rescanId = resources.getIdentifier("rescan", "id", packageName);
		toolbar.setButtonIcon(rescanId, resources.getIdentifier("drawabletop_ic_scan_mask", "drawable", packageName));
		toolbar.setButtonText(rescanId, R.string.refresh);
		toolbar.setButtonListener(rescanId, new RescanListener(this));
		topLayout = findViewById(resources.getIdentifier("top", "id", packageName));
		loginForm = findViewById(resources.getIdentifier("login_form", "id", packageName));
		EditText editText1 = (EditText) findViewById(resources.getIdentifier("login", "id", packageName));
		EditText editText2 = (EditText) findViewById(resources.getIdentifier("password", "id", packageName));
		editText1.setText(username);
        editText2.setText(password);
		int encodingId = resources.getIdentifier("encoding", "id", packageName);
		toolbar.setButtonIcon(encodingId, resources.getIdentifier("drawabletop_ic_4shared_logout_mask", "drawable", packageName));
		toolbar.setButtonText(encodingId, R.string.logout);
		toolbar.setButtonListener(encodingId, new LogoutListener(this, editText2));		
		Button loginButton = (Button) findViewById(resources.getIdentifier("login_button", "id", packageName));
		loginButton.setOnClickListener(new LoginClickListener(this, editText1, editText2));
		Button signUpButton = (Button) findViewById(resources.getIdentifier("signup_button", "id", packageName));
		signUpButton.setOnClickListener(new SignupClickListener(this, editText1, editText2));
		progressLayout = findViewById(resources.getIdentifier("progress_layout", "id", packageName));
		errorLayout = findViewById(resources.getIdentifier("error_layout", "id", packageName));
		// When logged out only the login form is shown; the browser and error views are hidden.
		if (!loggedIn) {
			topLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.GONE);
			loginForm.setVisibility(View.VISIBLE);
		}
		Button refreshButton = (Button) findViewById(resources.getIdentifier("refresh_button", "id", packageName));
		refreshButton.setOnClickListener(new RefreshButtonListener(this));
		Intent param = getIntent();
		if (param != null) {
			// The selection lists come from the launching intent's "selected" and "remote" extras,
			// so changes made here act on those lists.
			selectedPaths = (ArrayList<String>) param.getExtras().getSerializable("selected");
			remoteItems = (ArrayList) param.getExtras().getSerializable("remote");
		} else {
			selectedPaths = new ArrayList<String>();
		}
		// The first listing starts only when already logged in; otherwise it waits for login.
		if (loggedIn) {
			reloadCurrent();
		}
		logTag = "ForSharedBrowser";
	}


	@Override
	protected void onDestroy() {
		SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferenceManager.edit();
		// Folder ids of 0 or below, such as the -1 placeholder, are not saved, so the last real
		// folder is kept.
		if (currentDir != null && currentDir.getId() > 0) {
			editor.putLong("last_4shared_dir_id", currentDir.getId());
			editor.putString("last_4shared_dir_name", currentDir.getName());
		}
		editor.putString("last_4shared_search_query", searchField.getText().toString());
		editor.putInt("4shared_browser_mode", isBrowseMode ? 0 : 1);
		editor.commit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// 4 is KeyEvent.KEYCODE_BACK. If handleBack does not consume it, the selection is
			// cleared and the activity finishes; false is returned either way.
			case 4: 
				if (!handleBack()) {
					ready = true;
					selectedPaths.clear();
					remoteItems.clear();
					finish();
				}
				return false;
			default: 
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		SharedFileEntry item = (SharedFileEntry) listView.getItemAtPosition(position);
		if (item == null) {
			return;
		}
		if (hiddenItemIds.contains(item.getId())) {
			v.setPressed(true);
			return;
		}
		if ("..".equals(item.getName())) {
			previousDir = currentDir;
			loadFolder(new SharedFileEntry(currentDir.getParentId()), false);
			return;
		}
		DirSelectTask dirSelectTask;
		
		if (searchEnabled && item.isDirectory()) {
			if (selectedDirCounts.containsKey(item.getId())) {
				dirSelectTask = new DirSelectTask(this, item.getId());
				dirSelectTask.execute(new SharedFileEntry[]{item});
			}
			else {
				(new SelectionLoadTask(this, selectedPaths, remoteItems, selectedDirCounts, item.getId())).execute(new SharedFileEntry[]{item});
			}
			Tracker.trackEvent("MediaLibrary", "Select - tap", logTag);
		}
		else {
			if (item.isDirectory()) {
				loadFolder(item, true);
			} else {
				try {
					if (selectedPaths.contains(item.getPath())) {
						removeSong(item);
					} else {
						addSelected(selectedPaths, remoteItems, selectedDirCounts, item);
					}
				} catch (Exception e) {
					Logger.error(logTag, "Fail get canonical path for " + item.getId(), e);
				}
				refreshList3();
				Tracker.trackEvent("MediaLibrary", "Select - tap", logTag);
			}
		}
		updateSelectionState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs every time the activity comes to the front, so login done elsewhere is picked up.
		startLoading();
		needsRefresh = false;
	}	

	@Override
	protected void onStart() {
		super.onStart();
		String logTag;
		
		Tracker.onActivityStart(this);
		logTag = this.logTag;
		Tracker.dispatch();
	}
	
	@Override
	protected void onStop() {
		Tracker.onActivityStop(this);
		super.onStop();
	}
		
	
}
