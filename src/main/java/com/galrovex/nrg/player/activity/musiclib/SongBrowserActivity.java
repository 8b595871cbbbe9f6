/*
 * Lists songs from the songs content provider and lets the user pick some, keeping the chosen file
 * paths in selectedPaths and sending an "UPDATE SELECTED SONGS" broadcast after each change.
 * readIntentExtras decides between album mode (fromParent, one album) and library mode. querySongs
 * turns that mode, a search text and extraFilter into a WHERE clause, and initList binds the
 * resulting cursor to a SongCursorAdapter. The parent-class hooks act on the pressed row: play,
 * playlist, delete, select, deselect, tag editing and upload. In album mode finish hands the
 * selection back to the caller; in library mode onDestroy saves the scroll position for the next
 * visit.
 */
package com.galrovex.nrg.player.activity.musiclib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.EditTagsActivity;
import com.galrovex.nrg.player.db.SongsTable;
import com.galrovex.nrg.player.helper.PlaylistHelper;
import com.galrovex.nrg.player.model.Song;
import com.galrovex.nrg.player.stream.fshared.upload.ForSharedUploadService;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.Tracker;
import com.galrovex.nrg.player.utils.Utils;

import java.util.ArrayList;

public class SongBrowserActivity extends MusicLibraryTab {

	/**
	 * Projection set in readIntentExtras; initList reads the path and title column indexes from a
	 * cursor built with it.
	 */
	String[] columns;

	/**
	 * Indexes into the current cursor, filled by initList and read by getSongPath,
	 * onActionSelected and selectAll.
	 */
	int pathColumnIndex;
	int titleColumnIndex;

	/**
	 * Set from the "parent" extra; it limits querySongs to one album sorted by track, shows the
	 * title bar and makes finish return a result intent.
	 */
	boolean fromParent;
	/**
	 * When true, onResume reopens the search and clears the flag.
	 */
	private boolean needsReload;

	/**
	 * In album mode, the paths that arrived in the "selected" extra; finish returns them instead
	 * of selectedPaths once ready is set.
	 */
	ArrayList<String> restoredSelection = new ArrayList<String>();
	/**
	 * Stays -1 unless the intent carries "album" or "artist", since -1 is the default passed to
	 * getLongExtra.
	 */
	long albumId = -1;
	long artistId = -1;
	/**
	 * querySongs calls length() on this, so it must be set before the first query.
	 */
	String extraFilter;

	/**
	 * Entries in the music dirs preference are separated by "--;--", and each one becomes an
	 * escaped LIKE pattern, for example "a--;--b" gives "(path LIKE '%a%' OR path LIKE '%b%') OR
	 * online = 1". An empty preference yields "", which means no filter.
	 */
	public static String buildMusicDirsFilter(Context context) {

		String result = "";
		String dirs = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(
						context.getResources().getString(
								R.string.music_dirs_list), "");

		if (dirs != null) {
			String[] musicDirsList = dirs.split("--;--");

			// Splitting "" gives one empty element, so this test is what treats a blank preference
			// as no directories.
			if (musicDirsList.length > 0 && !musicDirsList[0].equals("")) {

				StringBuilder preparedList = new StringBuilder();
				preparedList.append("(");
				for (String dir : musicDirsList) {
					preparedList.append("path").append(
							" LIKE " + DatabaseUtils.sqlEscapeString('%' + dir
									+ '%')).append(" OR ");
				}
				// chop last or
				preparedList.setLength(preparedList.length() - 4);
				preparedList.append(")");
				// The online clause is outside the parentheses, so online songs pass whatever
				// their path.
				preparedList.append(" OR ");
				preparedList.append("online").append(" = ")
						.append("1");

				result = preparedList.toString();
			}
		}
		return result;
	}

	/**
	 * Joins up to three conditions with AND: the album id in album mode, the search text against
	 * title, album or artist, and extraFilter. For album 5, search "x" and an empty extraFilter,
	 * the clause is "(song_title LIKE '%x%' OR …) AND song_album_id = 5", sorted by track. A null
	 * clause returns every song.
	 */
	Cursor querySongs(String filter) {

		String filterParam = null;

		String sortOrder = "song_title COLLATE NOCASE ASC";

		if (fromParent) {
			filterParam = "song_album_id = " + albumId;
			sortOrder = "track";

			// Album lists always open at the top, so the saved library position is dropped here.
			lastSongPosition = 0;
		}

		if (filter != null) {
			// Quotes in the search text are escaped, but % and _ typed by the user still act as
			// LIKE wildcards.
			String param = DatabaseUtils
					.sqlEscapeString('%' + filter + '%');

			param = String.format(
					"(song_title LIKE %1$s OR song_album_title LIKE %2$s OR song_artist_title LIKE %3$s )",
					param, param, param);

			if (filterParam != null) {
				param += " AND " + filterParam;
			}

			filterParam = param;
		}

		if (extraFilter.length() > 0) {

			String prefix = "";

			if (filterParam != null) {
				prefix = filterParam + " AND ";
			}

			filterParam = prefix + extraFilter;
		}

		// A null result makes initList finish the activity.
		Cursor c = getContentResolver().query(SongsTable.CONTENT_URI, columns, filterParam,
				null, sortOrder);
		return c;
	}

	void loadLastSongPosition() {
		// This is the row that onDestroy saved in library mode; it is 0 if nothing was saved.
		lastSongPosition = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(getResources().getString(R.string.last_song_in_lib), 0);
	}

	void readIntentExtras() {
		columns = new String[] { "_id", "song_title", "path",
				"song_album_title", "song_artist_title", "duration" };

		Intent intent = getIntent();
		if (intent != null) {
			fromParent = intent.getBooleanExtra("parent", false);
			selectedPaths = (ArrayList<String>) intent.getSerializableExtra("selected");
			albumId = intent.getLongExtra("album", albumId);
			artistId = intent.getLongExtra("artist", artistId);
			// Songs already chosen elsewhere; this count is added to selectedPaths.size() wherever
			// the selected count is shown.
			baseCount = intent.getIntExtra("selected songs count", 0);

			if (fromParent && selectedPaths != null) {
				restoredSelection.addAll(selectedPaths);
			}
		} else {
			selectedPaths = new ArrayList<String>();
		}
	}

	// Binds the songs cursor to the list and sets up the title and selection buttons
	void initList() {
		Cursor cursor = querySongs(null);

		if (cursor == null) {
			finish();
		} else {
			pathColumnIndex = cursor.getColumnIndex("path");
			titleColumnIndex = cursor.getColumnIndex("song_title");

			// A reload keeps the adapter and only swaps its cursor. Only the first load builds the
			// adapter, taking the layout and view ids by name from the skin package and adding a
			// filter provider for search.
			SongCursorAdapter currentAdapter = (SongCursorAdapter) getListAdapter();
			if (currentAdapter != null) {
				currentAdapter.changeCursor(cursor);
				listView.invalidateViews();
				setSelectedCount(baseCount + selectedPaths.size());
			} else {
				SongCursorAdapter adapter = new SongCursorAdapter(this, skinContext,
						skinResources.getIdentifier("song_browser_item", "layout", skinPackage),
						cursor,
						new String[] { "song_title", "song_album_title", "song_artist_title" },
						new int[] {
								skinResources.getIdentifier("title", "id", skinPackage),
								skinResources.getIdentifier("album", "id", skinPackage),
								skinResources.getIdentifier("artist", "id", skinPackage) });
				adapter.setFilterQueryProvider(new SongFilterProvider(this));
				setListAdapter(adapter);
			}
		}

		// In album mode this is 0, because querySongs reset it.
		listView.setSelection(lastSongPosition);

		if (!fromParent) {
			((ViewGroup) findViewById(skinResources.getIdentifier("title_layout", "id", skinPackage)))
					.setVisibility(View.GONE);
		} else {
			Utils.applyBackground(this, findViewById(R.id.top));
			Typeface typeface = Utils.getTypeface(skinContext, "neuropol.ttf");
			TextView titleView = (TextView) findViewById(skinResources.getIdentifier(
					"activity_title", "id", skinPackage));
			titleView.setTypeface(typeface);

			// Every row in album mode shares one album id, so the first row's album title names
			// the screen; with no rows the title is empty.
			SongCursorAdapter titleAdapter = (SongCursorAdapter) getListAdapter();
			Cursor albumCursor;
			String albumTitle;
			if (titleAdapter != null && (albumCursor = titleAdapter.getCursor()) != null
					&& albumCursor.getCount() > 0) {
				albumCursor.moveToFirst();
				albumTitle = albumCursor.getString(albumCursor.getColumnIndex("song_album_title"));
			} else {
				albumTitle = "";
			}
			titleView.setText(albumTitle);
		}

		buttonPanel.setButtonListener(skinResources.getIdentifier("select_all", "id", skinPackage),
				new SelectAllListener(this));
		buttonPanel.setButtonListener(skinResources.getIdentifier("deselect_all", "id", skinPackage),
				new DeselectAllListener(this));
	}

    /**
     * Unlike removeSelection, this neither redraws the list nor updates the selected count; it
     * only clears the selection and broadcasts.
     */
    protected final void deselectAll() {
        selectedPaths.clear();

        // send broadcast
        Intent intent = new Intent("UPDATE SELECTED SONGS");
        sendBroadcast(intent);
    }


    @Override
    protected final void onRefresh() {
	}

	/**
	 * Replaces the whole selection with this one song and finishes with result 3, which is also
	 * stored in MusicLibraryActivity.lastResult. In album mode finish then sets the result again,
	 * this time with the selection intent.
	 */
	@Override
	protected final void onSongAction(int position, long id) {
		String path = getSongPath(position);
		selectedPaths.clear();
		selectedPaths.add(path);
		resultCode = 3;
        MusicLibraryActivity.lastResult = 3;
        setResult(resultCode);
        finish();
	}

	/**
	 * Returns true only when the song was selected and has now been removed; in that case it
	 * redraws, recounts and broadcasts.
	 */
	private boolean removeSelection(int position) {

		boolean selected = false;
		String path = getSongPath(position);

		if (selectedPaths.contains(path)) {
			selectedPaths.remove(path);
			listView.invalidateViews();
			setSelectedCount(baseCount + selectedPaths.size());

			Intent intent = new Intent("UPDATE SELECTED SONGS");
			sendBroadcast(intent);

			selected = true;
		}

		return selected;
	}

	/**
	 * Leaves the adapter's cursor on this row, and onActionSelected relies on that to read the
	 * title.
	 */
	private String getSongPath(int position) {

        Cursor c;

        c = ((SongCursorAdapter)getListAdapter()).getCursor();
        c.moveToPosition(position);

        return ((SongCursorAdapter)getListAdapter()).getCursor().getString(pathColumnIndex);
	}

	/**
	 * Returns false when the path is already selected; onListItemClick uses this to toggle.
	 */
	private boolean addSelection(int position) {

		boolean selected = false;

		String path = getSongPath(position);

		if (!selectedPaths.contains(path)) {
			selectedPaths.add(path);
			listView.invalidateViews();
			setSelectedCount(baseCount + selectedPaths.size());

			Intent intent = new Intent("UPDATE SELECTED SONGS");
			sendBroadcast(intent);

			selected = true;
		}

		return selected;
	}

	@Override
	protected final boolean onActionSelected(ContextMenu contextMenu,
			int position, long id) {

		String path = getSongPath(position);
		// The fourth item reads select or deselect, depending on whether this song is already
		// chosen.
		contextMenu.setItems(playLabel, addToPlaylistLabel, deleteLabel, selectedPaths.contains(path) ? deselectLabel : selectLabel, editTagsLabel, uploadLabel);

		Cursor c = ((SongCursorAdapter)getListAdapter()).getCursor();

		// The cursor is still on the pressed row because getSongPath moved it there.
		String title = c.getString(titleColumnIndex);
		contextMenu.setTitle(title);

		return true;
	}

	@Override
	protected final void onSongFourthAction(int position, long id) {
		addSelection(position);
	}

	@Override
	protected final void onSongThirdAction(int position, long id) {
		removeSelection(position);
	}

	@Override
	protected final void onSongAltAction(int position, long id) {
		String path = getSongPath(position);
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(path);
		PlaylistHelper.addToPlaylist(getHostActivity(), paths);
	}

    @Override
    protected final void performAction(int position, long id) {
	    // Starts an upload of the pressed song's file path through ForSharedUploadService.
	    ForSharedUploadService.startUpload(getHostActivity(), getSongPath(position));
	}

	@Override
	protected final void onSongAltRemoved(long id) {
		// Opens the tag editor for this song id with request code 1; the id is cast to int.
		Intent intent = new Intent(this, EditTagsActivity.class);
		intent.putExtra("edit target", 1);
		intent.putExtra("song", (int) id);
		intent.putExtra("encoding", encodingPref);
		startActivityForResult(intent, 1);
	}

	@Override
	protected final void onSongRemoved(long id) {
		// If the song is no longer in the store, nothing is shown. Otherwise DeleteSongListener
		// does the deletion once the user confirms.
		Song song = PlaylistHelper.getSong(getContentResolver(), id);
		if (song == null) {
			return;
		}

		ConfirmDialog dlg = new ConfirmDialog(getHostActivity(),
				R.string.dlg_delete_song_from_store_title,
				R.string.dlg_delete_song_from_store_msg, (byte) 0);
		dlg.setToastMessage(R.string.toast_delete_song_from_store);
		dlg.setOnConfirmListener(new DeleteSongListener(this, song));
		dlg.show(new String[] { song.getTitle() });
	}

	@Override
	protected final void onDataReady() {
	}

	/**
	 * Adds every path in the cursor that is not already selected. A row that throws is logged and
	 * skipped. The list is not redrawn or recounted, and the cursor ends past the last row.
	 */
	protected final void selectAll() {
		Cursor cursor = ((SongCursorAdapter)getListAdapter()).getCursor();
		if (cursor.isClosed()) {
			return;
		}

		cursor.moveToFirst();

		while (!cursor.isAfterLast() && !cursor.isClosed()) {

			try {
				String path = cursor.getString(pathColumnIndex);

				if (!selectedPaths.contains(path)) {
					selectedPaths.add(path);
				}
			} catch (Exception e) {
				Logger.error(logTag, "Fail select song in selectAll method", e);
			}

			cursor.moveToNext();
		}

		Intent intent = new Intent("UPDATE SELECTED SONGS");
		sendBroadcast(intent);
	}

	@Override
	public void finish() {
		if (fromParent) {
			Intent intent = new Intent();
			// Once ready is set, the caller gets back the paths it passed in; otherwise it gets
			// the current selection.
			intent.putExtra("songs", ready ? restoredSelection : selectedPaths);
			intent.putExtra("album", albumId);
			intent.putExtra("artist", artistId);

			setResult(resultCode, intent);
		}

		super.finish();
	}

	@Override
	public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

		logTag = "SongBrowser";

        Resources resources = getResources();
        Tracker.init(this, resources.getString(R.string.trace_url),
                resources.getString(R.string.trace_verification_code));

		// PreloadTask runs on its own thread, so onCreate does not wait for it.
		Thread t = new Thread(new PreloadTask(this));
		t.start();
	}

	/**
	 * The row to scroll to in initList: the saved position in library mode, or 0 in album mode.
	 */
	int lastSongPosition;

	@Override
	protected void onDestroy() {

		// Library mode saves the first visible row for loadLastSongPosition. Album mode releases
		// the background that initList applied.
		if (!fromParent) {
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this)
					.edit();
			ed.putInt(getResources().getString(R.string.last_song_in_lib),
					listView.getFirstVisiblePosition());
			ed.commit();
		} else {
			View v = findViewById(R.id.top);
			Utils.releaseBackground();
			System.gc();
		}

		// Closes the adapter's cursor here, as the activity is being destroyed.
		SongCursorAdapter listAdapter = (SongCursorAdapter) listView.getAdapter();
		if (listAdapter != null) {
			Cursor cursor = listAdapter.getCursor();
			if (cursor != null) {
				cursor.close();
			}
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// In library mode, Back discards the selection and sets ready. The key is always
			// passed on to the parent class.
			if (!fromParent) {
				ready = true;
				selectedPaths.clear();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Tapping a row toggles it: if it was already selected, addSelection returns false and the
		// song is removed.
		if (!addSelection(position)) {
			removeSelection(position);
		}
        Tracker.trackEvent("MediaLibrary", "Select - tap", logTag);
	}

    @Override
	protected void onResume() {
		super.onResume();
		// Loading starts on every resume, not only the first.
		startLoading();

		if (needsReload) {
			showSearch(true);
			needsReload = false;
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        Tracker.onActivityStart(this);
        Tracker.dispatch();
    }

    @Override
    protected void onStop() {
        Tracker.onActivityStop(this);
        super.onStop();
    }
}
