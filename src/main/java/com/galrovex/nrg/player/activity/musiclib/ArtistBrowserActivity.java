/*
 * Shows the library's artists from a content provider and lets the user select their songs, open
 * their albums, play, queue, upload, delete or edit tags. The selection is held as song paths in
 * selectedPaths, while selectedArtistSongCounts records how many paths each artist contributed; a
 * key in that map is what marks an artist as selected. Every artist query goes through
 * queryArtists, which appends excludedArtistFilter, so that field must be non-null before the list
 * loads. Songs picked in AlbumBrowserActivity are merged back into the selection in
 * onActivityResult.
 */
package com.galrovex.nrg.player.activity.musiclib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.EditTagsActivity;
import com.galrovex.nrg.player.db.ArtistsProvider;
import com.galrovex.nrg.player.db.SongsTable;
import com.galrovex.nrg.player.playlist.PlaylistHelper;
import com.galrovex.nrg.player.stream.fshared.upload.ForSharedUploadService;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArtistBrowserActivity extends MusicLibraryTab {
	private int titleColumnIndex;
	String [ ] artistColumns;
	String[] songColumns;
	int idColumnIndex;
	/**
	 * Maps an artist id to the number of song paths recorded for it; toggling and the context menu
	 * both read this map.
	 */
	HashMap selectedArtistSongCounts = new HashMap();
	/**
	 * Either empty or an SQL fragment of the form "artist._id not in (...)".
	 */
	String excludedArtistFilter;
	int queueId2;
	/**
	 * First visible list row, restored by showArtists and saved again in onDestroy.
	 */
	int lastArtistPosition;
	
	private Cursor queryArtists(String filter) {
		// A null filter means no title condition; for example, filter "ab" becomes artist_title
		// LIKE '%ab%', escaped so quotes in the text cannot break the SQL.
		String constraint = filter != null ? String.format("artist_title LIKE %1$s", DatabaseUtils.sqlEscapeString("%" + filter + "%"))
				: null;
		
		// The folder exclusion is joined with AND, so it applies whether or not a title filter is
		// present.
		if (excludedArtistFilter.length() > 0){
			String andConstraint = (constraint != null ? constraint + " AND " : "");
			constraint = andConstraint + excludedArtistFilter;
		}
		
		return getContentResolver().query(ArtistsProvider.CONTENT_URI, artistColumns, constraint, null,
				 "artist_title COLLATE NOCASE ASC");
	}

	/**
	 * Removes every one of the artist's current song paths from the selection, including paths
	 * that were added some other way.
	 */
	final void deselectArtist(long artistId){
		final List paths = getSongPaths(artistId);
		selectedPaths.removeAll(paths);
		
		selectedArtistSongCounts.remove(artistId);
	}

	// Builds a filter that hides artists having songs only outside the configured music folders
	private void loadExcludedArtistFilter() {
		String musicDirs = preferences.getString(getResources().getString(R.string.music_dirs_list), "");
		if (musicDirs != null) {
			// For example, "/sdcard/Music--;--/sdcard/Podcasts" gives two folders; an empty
			// preference gives [""], which skips the filtering below.
			String[] dirs = musicDirs.split("--;--");
			if (dirs.length > 0 && !dirs[0].equals("")) {
				StringBuilder includeFilter = new StringBuilder();
				StringBuilder excludeFilter = new StringBuilder();
				StringBuilder dirPatterns = new StringBuilder();
				for (String dir : dirs) {
					// Each folder becomes a substring match on the song path, and the matches are
					// joined with OR.
					dirPatterns.append("path LIKE ").append(DatabaseUtils.sqlEscapeString("%" + dir + "%")).append(" OR ");
				}
				// Drops the trailing " OR " (four characters) left after the last pattern.
				dirPatterns.setLength(dirPatterns.length() - 4);
				excludeFilter.append("NOT (").append(dirPatterns).append(")");
				// Included artists are those with at least one song inside a folder, or with an
				// online song.
				includeFilter.append(dirPatterns).append(" OR online = 1");
				
				// Excluded candidates are artists with a song outside all the folders; sorting by
				// id puts repeated rows side by side, so lastId can skip them.
				final Cursor excludedCursor = getContentResolver().query(ArtistsProvider.CONTENT_URI,
						new String[] {"_id"}, excludeFilter.toString(), null, "artist._id");
				final Cursor includedCursor = getContentResolver().query(ArtistsProvider.CONTENT_URI,
						new String[] {"_id"}, includeFilter.toString(), null, "artist._id");
				
				if (excludedCursor != null) {
					// Starts at -2 so that it never equals a real id on the first row.
					long lastId = -2L;
					final List includedIds = new ArrayList();
					includedCursor.moveToFirst();
					while (!includedCursor.isAfterLast()) {
						includedIds.add(Long.valueOf(includedCursor.getLong(0)));
						includedCursor.moveToNext();
					}
					includedCursor.close();
					
					StringBuilder filter = new StringBuilder("artist._id not in (");
					final int prefixLength = filter.length();
					excludedCursor.moveToFirst();
					while (!excludedCursor.isAfterLast()) {
						long artistId = excludedCursor.getLong(0);
						// An artist is hidden only if none of its songs is included; for example,
						// an artist with songs in both /Music and /Downloads appears in both
						// cursors and stays visible.
						if (lastId != artistId && !includedIds.contains(artistId)) {
							filter.append(artistId).append(",");
							lastId = artistId;
						}
						excludedCursor.moveToNext();
					}
					excludedCursor.close();
					
					// With ids 3 and 9 the result is "artist._id not in (3,9)", because the
					// trailing comma becomes ")"; if no id was added, the filter becomes the empty
					// string.
					if (filter.length() > prefixLength) {
						filter.setLength(filter.length() - 1);
						filter.append(")");
					} else {
						filter.setLength(0);
					}
					excludedArtistFilter = filter.toString();
					return;
				}
				// A null excluded cursor leaves no filter.
				excludedArtistFilter = "";
				return;
			}
			excludedArtistFilter = "";
		}
	}
	
	/**
	 * Adds only paths not already selected, but stores the artist's full song count, so
	 * onActionSelected can compare it with artist_number_of_songs.
	 */
	private void selectArtist(long artistId){
		final List paths = getSongPaths(artistId);
		
		for (final Object object : paths){	
			final String path = (String) object;
			if (!selectedPaths.contains(path)) { 
				selectedPaths.add(path);
			}
		}
		
		selectedArtistSongCounts.put(artistId, paths.size());
	}

	private void loadPositionPreferences() {
		final SharedPreferences musicPlayerPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		queueId2 = musicPlayerPrefs.getInt(getResources().getString(R.string.queue_id), 0);
		lastArtistPosition = musicPlayerPrefs.getInt(getResources().getString(R.string.last_artist_in_lib), 0);
	}
	
	/**
	 * Returns paths ordered by album and then track, or an empty list if the query returns null.
	 */
	final List getSongPaths(final long artistId){
		String artistFilter = "song_artist_id = " + artistId;
		final Cursor cursor = this.getContentResolver().query(
				SongsTable.CONTENT_URI, new String[] {"path", "song_album_title", "song_artist_id"}, artistFilter , null,
				"song_album_title ASC, track ASC");
		final List paths = new ArrayList();
		if (cursor != null){
			final int pathColumnIndex = cursor.getColumnIndex("path");
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()){
				paths.add(cursor.getString(pathColumnIndex));
	
				cursor.moveToNext();
			}
			
			cursor.close();	
		}
		return paths;
	}

	private void initColumns() {
		artistColumns = new String[] {"_id", "artist_title", "artist_number_of_albums", "artist_number_of_songs"};
		songColumns = new String[] {"path"};
		final Intent intent = getIntent();
		if (intent != null) {
			// The incoming selection comes from the "selected" extra.
			selectedPaths = (ArrayList) intent.getExtras().getSerializable("selected");
		} else {
			selectedPaths = new ArrayList();
		}
	}
	
	/**
	 * The first call builds the adapter, with its layout and view ids looked up by name in
	 * uiResources; later calls only swap the cursor and refresh the count.
	 */
	final void refreshList2(){
		Cursor artistCursor = queryArtists(null);
		
		if (artistCursor != null) {
			idColumnIndex = artistCursor.getColumnIndex("_id");
			titleColumnIndex = artistCursor.getColumnIndex("artist_title");
			final ArtistCursorAdapter adapter = (ArtistCursorAdapter) getListAdapter();
			
			if (getListAdapter() != null ){
				adapter.changeCursor(artistCursor);
				listView.invalidateViews();
				setSelectedCount(selectedPaths.size());
			} else {
				final int resourceId = uiResources.getIdentifier("artist_browser_item", "layout", uiPackage);
				final String[] from = new String[] { "artist_title", "artist_number_of_albums", "artist_number_of_songs" };
				final int[] to = new int[] { uiResources.getIdentifier("title", "id", uiPackage), uiResources.getIdentifier("count_albums", "id", uiPackage), uiResources.getIdentifier("songs_count", "id", uiPackage) };
				final ArtistCursorAdapter newAdapter = new ArtistCursorAdapter(this, uiContext, artistCursor, resourceId, from, to);

				// Typed filtering goes through ArtistFilterQueryProvider.
				newAdapter.setFilterQueryProvider(new ArtistFilterQueryProvider(this));
				this.setListAdapter(newAdapter);
			}	
		}
	}
	
	/**
	 * Moves this artist's already-selected paths out of selectedPaths and into the extra, and
	 * drops its count; the album screen sends them back through onActivityResult under request
	 * code 2.
	 */
	private void openAlbums(long artistId) {
		final List paths = new ArrayList();

		for (String songPath : (List<String>)getSongPaths(artistId)){
			if (selectedPaths.contains(songPath)) {
				paths.add(songPath);
				selectedPaths.remove(songPath);
			}
		}

		selectedArtistSongCounts.remove(artistId);

		final Intent selectAlbumsIntent = new Intent(this, AlbumBrowserActivity.class);
		selectAlbumsIntent.putExtra("parent", true);
		selectAlbumsIntent.putExtra("selected", paths);
		selectAlbumsIntent.putExtra("artist", artistId);
		selectAlbumsIntent.putExtra("selected songs count", selectedPaths.size());
		startActivityForResult(selectAlbumsIntent, 2);
		
		Tracker.trackEvent("MediaLibrary", "Open in context", "album from artist");
	}

	private void showArtists() {
		refreshList2();
		// The adapter is set before the saved position is applied.
		listView.setSelection(lastArtistPosition);
		((ViewGroup) findViewById(uiResources.getIdentifier("title_layout", "id", uiPackage))).setVisibility(View.GONE);
		toolbar.setButtonListener(uiResources.getIdentifier("select_all", "id", uiPackage), new SelectAllClickListener(this));
		toolbar.setButtonListener(uiResources.getIdentifier("deselect_all", "id", uiPackage), new DeselectAllClickListener(this));
	}

	@Override
	protected void performAction(int position, long id){
		// The title comes from the adapter cursor's current row, not from position. Slashes become
		// underscores so the name stays one folder level, for example "AC/DC" gives "lib/AC_DC/",
		// and each song goes under its album subfolder.
		String title = ((ArtistCursorAdapter)getListAdapter()).getCursor().getString(titleColumnIndex);
		title = title.replaceAll("/", "_");
		String folder = "lib/" + title + "/";
		final Cursor cursor = this.getContentResolver().query(
				SongsTable.CONTENT_URI, new String[] {"path", "song_album_title"}, "song_artist_id = " + id , null,
				"song_album_title ASC, track ASC");
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			ForSharedUploadService.upload(getHostActivity(), cursor.getString(0), folder + cursor.getString(1));
			cursor.moveToNext();
		}
		
		cursor.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 2 drops the whole selection and closes this screen.
		if (resultCode == 2){
			selectedPaths.clear();
			selectedArtistSongCounts.clear();
			finish();
		}

		if (data != null && data.getExtras() != null) {
			final ArrayList selectedSongs = (ArrayList) data.getExtras().getSerializable("songs");
			final long artistId = data.getExtras().getLong("artist");
			
			if (null != selectedSongs){

				// Result code 3 replaces the selection with the returned songs instead of adding
				// to it.
				if (3 == resultCode) {
					selectedPaths.clear();
					MusicLibraryActivity.lastResult = 3;
				}

				selectedPaths.addAll(selectedSongs);
				// The returned songs are added to the artist's count; for example, a count of 0
				// plus 4 returned songs stores 4.
				final int songCount = selectedArtistSongCounts.get(artistId) != null ? (Integer)selectedArtistSongCounts.get(artistId) : 0;
				selectedArtistSongCounts.put(artistId, songCount + selectedSongs.size());

				// Codes 1 and 3 close this screen once the selection has been merged.
				if (1 == resultCode || 3 == resultCode) {
					finish();
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logTag = "ArtistBrowser";
		
		Tracker.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
		// The initial load runs off the main thread.
		new Thread (new CreateLoaderTask(this)).start();
	}

	protected void selectAll() {
		Cursor cursor = ((ArtistCursorAdapter)getListAdapter()).getCursor();
		
		if (!cursor.isClosed()){
			try{
				cursor.moveToFirst();
				
				// Closure is checked again on each step, and any exception is logged, so a partial
				// select-all still sends the broadcast.
				while (!cursor.isAfterLast() && !cursor.isClosed()){
					selectArtist(cursor.getLong(idColumnIndex));
		
					cursor.moveToNext();
				}
			} catch (Exception ex){
				Logger.logError(logTag, "Fail select all artists", ex);
			}
		
			sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
		}
	}

	@Override
	protected void onDestroy() {
		final SharedPreferences musicPlayerPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = musicPlayerPrefs.edit();
		// Saves the scroll position that loadPositionPreferences reads back next time.
		editor.putInt(this.getResources().getString(R.string.last_artist_in_lib), this.listView.getFirstVisiblePosition());
		editor.commit();
		
		ArtistCursorAdapter listAdapter = (ArtistCursorAdapter) listView.getAdapter();
		if (listAdapter != null) {
			Cursor cursor = listAdapter.getCursor();
			if (cursor != null) {
				// Closes the adapter cursor before the superclass teardown.
				cursor.close();
			}
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				ready = true;
				// Back discards the selection before the default handling runs.
				selectedPaths.clear();

				break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// When searchEnabled is set, a tap toggles the artist's selection; otherwise it opens the
		// artist's albums.
		if (searchEnabled) {
			if (selectedArtistSongCounts.containsKey(id)) {
				deselectArtist(id);
			} else {
				selectArtist(id);
			}
			
			sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
			Tracker.trackEvent("MediaLibrary", "Select - tap", logTag);
		} else {
			openAlbums(id);
		}

		onRefresh();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made in other screens show up.
		startLoading();
	}
	@Override
	protected void startLoading() {
		new Thread(new ArtistLoaderTask(this)).start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.startSession(this);
		String tag = logTag;
		Tracker.dispatch();
	}

	@Override
	protected void onStop() {
		System.gc();
		
		Tracker.endSession(this);
		super.onStop();
	}
	
	@Override
	protected void onDataReady() {
		
	}

	@Override
	protected void onSongAction(int position, long id) {
		// Replaces the selection with this artist's songs and closes with result 3.
		List paths2 = getSongPaths(id);
		selectedPaths.clear();
		selectedPaths.addAll(paths2);

		resultCode = 3;
		MusicLibraryActivity.lastResult = 3;
		setResult(resultCode);
		finish();
	}

	@Override
	protected void onSongAltAction(int position, long id) {
		List paths = getSongPaths(id);
		final Activity context = getHostActivity();
		int queueId = queueId2;
		// Adds the artist's songs through PlaylistHelper, using the host activity as context.
		PlaylistHelper.addSongsToPlaylist(context, paths);
	}

	@Override
	protected void onSongRemoved(final long id) {
		// The title is read from the cursor's current row, and the actual deletion is left to
		// DeleteArtistListener.
		final String artistTitle = ((ArtistCursorAdapter)getListAdapter()).getCursor().getString(titleColumnIndex);

		// show confirmation dialog
		ConfirmDialog dialog = new ConfirmDialog(this.getHostActivity(), R.string.dlg_ttl_delete_artist_from_sd, R.string.dlg_msg_delete_artist_from_sd, (byte) 0);
		dialog.setListener(new DeleteArtistListener(this, id, artistTitle));
		dialog.setMessageArgs(new String[]{artistTitle});
	}
	
	@Override
	protected void onSongAltRemoved(final long id) {
		// open songs editor
		Intent intent = new Intent(this, EditTagsActivity.class);
		// Opens the tag editor for this artist, with the id narrowed to int, under request code 1.
		intent.putExtra("edit target", 3);
		intent.putExtra("artist", (int)id);
		intent.putExtra("encoding", encodingPref);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onSongThirdAction(int position, long id) {
		deselectArtist(id);
		// Only deselecting broadcasts here; selecting through onSongFourthAction does not.
		sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
	}

	@Override
	protected void onSongFourthAction(int position, long id) {
		selectArtist(id);
	}

	@Override
	protected boolean onActionSelected(ContextMenu menu, int position, long id) {
		Cursor artistCursor = ((ArtistCursorAdapter)getListAdapter()).getCursor();
		
		// A full selection (count equal to the artist's songs) offers only deselect, no selection
		// offers only select, and a partial one offers both; for example, 4 of 10 songs selected
		// shows both.
		final int songCount = artistCursor.getInt(artistCursor.getColumnIndex("artist_number_of_songs"));
		final int selectedSongCount = selectedArtistSongCounts.containsKey(id) ? (Integer)selectedArtistSongCounts.get(id) : 0;
		
		if (songCount > 0 && songCount == selectedSongCount){
			menu.setItems(playLabel, addToPlaylistLabel, deleteLabel, editTagsLabel, deselectLabel, uploadLabel);
		} else if (selectedSongCount == 0){
			menu.setItems(playLabel, addToPlaylistLabel, deleteLabel, selectLabel, editTagsLabel, uploadLabel);
		} else {
			menu.setItems(playLabel, addToPlaylistLabel, deleteLabel, selectLabel, editTagsLabel, deselectLabel, uploadLabel);
		}
		
		menu.setTitle(artistCursor.getString (titleColumnIndex));

		return true;
	}

	@Override
	protected void onRefresh() {
		listView.invalidateViews();
		// Redraws rows so the selection marks match selectedPaths, then updates the counter.
		setSelectedCount(selectedPaths.size());
	}

	protected void hideSearch() {
		// Clears both the path list and the per-artist counts so they stay consistent.
		selectedArtistSongCounts.clear();
		selectedPaths.clear();
		sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
	
	}
}
