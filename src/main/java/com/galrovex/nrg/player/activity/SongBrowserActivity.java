/*
 * Lists audio tracks from the device media store and lets the user tick tracks, which are tracked
 * by file path. It shows either the whole library or, when opened from a parent screen, the tracks
 * of one album. onCreate builds a folder clause from the saved music directory list, reads the
 * incoming selection and album and artist ids from the intent extras, then runs queryTracks and
 * binds the cursor to a SongCursorAdapter. The selection lives in the inherited selectedPaths
 * list; each single-row change redraws the list and reports tabId plus the selection size through
 * updateCount. In album mode, finish packs the selection and ids into the result intent.
 */
package com.galrovex.nrg.player.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.data.PlaylistManager;
import com.galrovex.nrg.player.model.Song;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.util.Analytics;
import com.galrovex.nrg.player.util.AppUtils;

import java.util.ArrayList;

public class SongBrowserActivity extends MusicLibraryTab {
   private ArrayList parentSelection = new ArrayList();
   private String folderFilter;
   private String[] projection;
   private int dataColumn;
   private int titleColumn;
   private boolean fromParent;
   private int lastPosition;
   private boolean openSearch;
   private long albumId = -1;
   private long artistId = -1;

   /**
    * Создает курсор на запрос треков с данным именем
    */
   private Cursor queryTracks(String filter) {
      String selection= null;
      String sortOrder = "title_key";
      // In album mode the query is narrowed to one album and ordered by track number, and the
      // saved scroll position is reset to 0 so the album list opens at its top.
      if (fromParent) {
         selection = "album_id = "+albumId;
         lastPosition = 0;
         sortOrder = "track";
      }
      // The filter is wrapped in % wildcards and escaped into one quoted SQL literal, then matched
      // against title, album or artist; e.g. filter rock with album 5 gives (title LIKE '%rock%'
      // OR album LIKE '%rock%' OR artist LIKE '%rock%' ) AND album_id = 5.
      if (filter != null){
         String likeClause = "%" + filter + "%";
         likeClause = DatabaseUtils.sqlEscapeString(likeClause);
         String searchFilter = MediaStore.Audio.Media.TITLE + " LIKE " + likeClause + " OR "
             + MediaStore.Audio.Media.ALBUM + " LIKE " + likeClause + " OR "
             + MediaStore.Audio.Media.ARTIST + " LIKE " + likeClause;
         searchFilter = "(" + searchFilter + " )";
         if (selection == null) {
            selection = searchFilter;
         } else {
            selection = searchFilter + " AND "  + selection;
         }
      }
      // The folder clause from onCreate is appended last with AND; an empty string means no
      // directories are configured, so nothing is added.
      if (folderFilter.length() > 0) {
         String folderSelection = selection != null ? selection + " AND " : "";
         folderSelection += folderFilter;
         selection = folderSelection;
      }
      Log.d(logTag, "FILTER: " + selection);
      Cursor c = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
      return c;
   }

   /**
    * Returns true only when the row's path was in the selection; the redraw and the count update
    * happen only in that case.
    */
   private boolean deselectItem(int position) {
      boolean success = false;
      String path = getPathAt(position);
      if (selectedPaths.contains(path)) {
         selectedPaths.remove(path);
         listView.invalidateViews();
         updateCount(tabId + selectedPaths.size());
         success = true;
      }
      return success;
   }

   /**
    * Moves the adapter's shared cursor to the row and reads its file path column, so the cursor is
    * left at that row afterwards.
    */
   private String getPathAt(int position) {
      ((SongCursorAdapter) getListAdapter()).getCursor().moveToPosition(position);
      String path = ((SongCursorAdapter) getListAdapter()).getCursor().getString(dataColumn);
      return path;
   }


   /**
    * Returns true only when the path was newly added; a path already present is left alone, which
    * onListItemClick uses to toggle a row.
    */
   private boolean selectItem(int position) {
      boolean isAdded = false;
      String path = getPathAt(position);
      if (!selectedPaths.contains(path)) {
         selectedPaths.add(path);
         listView.invalidateViews();
         updateCount(tabId + selectedPaths.size());
         isAdded = true;
      }
      return isAdded;
   }

   /**
    * Does nothing before the list view exists; onResume calls it to redraw rows and the count
    * after returning to the screen.
    */
   final void refreshSelection() {
      if (listView != null) {
         listView.invalidateViews();
         updateCount(tabId + selectedPaths.size());
      }
   }

   /**
    * Only empties the list; unlike selectItem it neither redraws rows nor updates the count.
    */
   protected final void clearSelection() {
      selectedPaths.clear();
   }

   /**
    * Replaces the whole selection with the tapped track and closes the screen with result code 3;
    * sortOrder carries that code on into finish.
    */
   @Override
   protected final void selectSong(int position, long id) {
      String path = getPathAt(position);
      selectedPaths.clear();
      selectedPaths.add(path);
      sortOrder = 3;
      MusicLibraryActivity.pendingTab = 3;
      setResult(sortOrder);
      finish();
   }

   /**
    * The song is looked up first so the confirmation dialog can name its title; the deletion
    * itself runs in DeleteSongListener when the user confirms.
    */
   @Override
   protected final void deleteFromStore(long id) {
         Song song = PlaylistManager.getSong(getContentResolver(), id);
         ConfirmDialog dialog = new ConfirmDialog(this, R.string.dlg_delete_song_from_store_title, R.string.dlg_delete_song_from_store_msg);
         dialog.setToast(R.string.toast_delete_song_from_store);
         dialog.setOnConfirm(new DeleteSongListener(this, song));
         dialog.setItems(new String[]{song.getTitle()});
         dialog.show();
   }

   @Override
   protected final void onEmptyAction() {
   }

   @Override
   protected final void onItemSelect(int position, long id) {
      selectItem(position);
   }

   @Override
   protected final void onItemDeselect(int position, long id) {
      deselectItem(position);
   }

   @Override
   protected final boolean prepareMenu(ContextMenu menu, int position) {
      menu.setItems(selectLabel, deselectLabel, playLabel, addToPlaylistLabel, editTagsLabel, deleteLabel);
      // The adapter cursor is moved to the pressed row before its title is read.
      ((SongCursorAdapter) getListAdapter()).getCursor().moveToPosition(position);
      menu.setTitle(((SongCursorAdapter) getListAdapter()).getCursor().getString(titleColumn));
      return true;
   }

   /**
    * Walks the whole cursor from its first row and adds each path not yet selected, so repeated
    * calls add no duplicates; an empty cursor adds nothing. It does not redraw the list itself.
    */
   protected final void selectAll() {
      Cursor cursor = ((SongCursorAdapter) getListAdapter()).getCursor();
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
         String path = cursor.getString(dataColumn);
         if (!selectedPaths.contains(path)) {
            selectedPaths.add(path);
         }
         cursor.moveToNext();
      }
   }

   /**
    * PlaylistManager.addSongs takes a list of paths, so the single track is wrapped in a
    * one-element list.
    */
   @Override
   protected final void addToPlaylist(int position, long id) {
      String path = getPathAt(position);
      ArrayList list = new ArrayList();
      list.add(path);
      PlaylistManager.addSongs(this, list);
   }

   @Override
   protected final void editTags(long id) {
      Intent intent = new Intent(this, EditTagsActivity.class);
      intent.putExtra("edit target", 1);
      intent.putExtra("song", id);
      intent.putExtra("encoding", encodingPref);
      startActivity(intent);
   }

   /**
    * Only album mode returns data; when initialTab is set, the parent's original selection is
    * returned instead of the edited one.
    */
   @Override
   public void finish() {
      if (fromParent) {
         Intent data = new Intent();
         data.putExtra("songs", initialTab ? parentSelection : selectedPaths);
         data.putExtra("album", albumId);
         data.putExtra("artist", artistId);
         setResult(sortOrder, data);
      }
      super.finish();
   }

   /**
    * Called when the activity is first created.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Analytics.setup(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // lastPosition restores the scroll position saved by onDestroy in library mode.
      lastPosition = prefs.getInt(getResources().getString(R.string.last_song_in_lib), 0);
      String[] columns;
      long startTime = System.currentTimeMillis();
      // Directories are stored as one string joined by --;--; e.g. /music--;--/podcasts becomes
      // (_data LIKE '%/music%' OR _data LIKE '%/podcasts%'). An empty setting splits into a single
      // empty element, which the check treats as no folders.
      String pathesStr = preferences.getString(getResources().getString(R.string.music_dirs_list), "");
      String[] paths = pathesStr.split("--;--");
      if ((paths.length > 0) && (!paths[0].equals(""))) {
         StringBuilder pathsWhereBuilder = new StringBuilder("(");
         for (String path : paths) {
            pathsWhereBuilder.append(MediaStore.Audio.Media.DATA).append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + path + "%")).append(" OR ");
         }
         int ORlength = " OR ".length();
         // The loop appends " OR " after every path, so the trailing one is cut off by its length
         // before the bracket is closed.
         pathsWhereBuilder.setLength(pathsWhereBuilder.length() - ORlength);
         pathsWhereBuilder.append(")");
         folderFilter = pathsWhereBuilder.toString();
      } else {
         folderFilter = "";
      }
      long endTime = System.currentTimeMillis();
      Log.d(logTag, "Get invisible albums " + (endTime - startTime) + " ms");

      columns = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
              MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};
      projection = columns;
      Intent intent = getIntent();
      if (intent != null) {
         fromParent = intent.getExtras().getBoolean("parent", false);
         // The selection is taken over from the caller; in album mode a copy is kept in
         // parentSelection so finish can hand back the untouched original.
         selectedPaths = (ArrayList)intent.getExtras().getSerializable("selected");
         albumId = intent.getExtras().getLong("album");
         artistId = intent.getExtras().getLong("artist");
         tabId = intent.getExtras().getInt("selected songs count", 0);
         if (fromParent) {
            parentSelection.addAll(selectedPaths);
         }
      } else {
         selectedPaths = new ArrayList();
      }
      Cursor songCursor = queryTracks(null);
      // The column indexes are read once here and reused by getPathAt, selectAll and prepareMenu
      // on every later cursor.
      dataColumn = songCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
      titleColumn = songCursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
      String[] cols = new String[]{MediaStore.MediaColumns.TITLE,
              MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Artists.ARTIST};
      int[] names = new int[]{R.id.title, R.id.album, R.id.artist};
      SongCursorAdapter adapter = ((SongCursorAdapter) getListAdapter());
      // If an adapter already exists only its cursor is swapped and the view refreshed; otherwise
      // a new adapter is created with a filter provider for search.
      if (getListAdapter() != null) {
         adapter.changeCursor(songCursor);
         listView.invalidateViews();
         updateCount(tabId + selectedPaths.size());
      } else {
         adapter = new SongCursorAdapter(this, this, songCursor, cols, names);
         adapter.setFilterQueryProvider(new SongFilterQueryProvider(this));
         setListAdapter(adapter);
      }
      // In album mode this is 0, because queryTracks reset lastPosition.
      listView.setSelection(lastPosition);
      if (!fromParent) {
         ViewGroup titleLayout = (ViewGroup)findViewById(R.id.title_layout);
         titleLayout.setVisibility(View.GONE);
      } else {
         /* Set font and name to title. */
         Typeface typeface = AppUtils.loadTypeface(this, "neuropol.ttf");
         TextView title = ((TextView) findViewById(R.id.activity_title));
         title.setTypeface(typeface);

         String albumName = "";
         /* At first go to object in adapter. */
         Cursor songsCursor = ((SongCursorAdapter)getListAdapter()).getCursor();
         // The album title comes from the first row of the result; an album with no tracks leaves
         // the title empty.
         if (songsCursor.getCount() > 0) {
            songsCursor.moveToFirst();
            albumName = songsCursor.getString(songsCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
         }
         title.setText(albumName);
      }

      actionMenu.setListener(R.id.select_all, new SelectAllListener(this));
      actionMenu.setListener(R.id.deselect_all, new DeselectAllListener(this));

      final Bundle extras = getIntent().getExtras();
      if (extras != null) {
         // The search field is not opened here; onResume opens it once the screen is shown.
         if (extras.containsKey("search intent")) {
            openSearch = true;
         }
      }
      logTag = "SongBrowser";
   }

   @Override
   protected void onDestroy() {
      // Only library mode saves its scroll position, so browsing an album never overwrites it.
      if (!fromParent) {
         SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
         editor.putInt(getResources().getString(R.string.last_song_in_lib), listView.getFirstVisiblePosition());
         editor.commit();
      }
      // The adapter's cursor is closed here before the activity goes away.
      Cursor curs = ((SongCursorAdapter) listView.getAdapter()).getCursor();
      if (curs != null) {
         curs.close();
      }
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      switch (keyCode) {
         case KeyEvent.KEYCODE_BACK:
            // Back in library mode marks initialTab and drops the selection; the key event is
            // still passed on to the superclass.
            if (!fromParent) {
               initialTab = true;
               selectedPaths.clear();
            }
            break;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      // A tap toggles the row: selectItem returns false when the path was already selected, and
      // the row is then deselected.
      boolean isSelected = this.selectItem(position);
      if (!isSelected) {
         this.deselectItem(position);
      }
      Analytics.logEvent("MediaLibrary", "Select - tap", logTag);
   }

   @Override
   protected void onResume() {
      super.onResume();
      refreshSelection();
      // The flag is cleared after use so the search opens only once, not on every resume.
      if (openSearch) {
         showSearch(true);
         openSearch = false;
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The analytics session spans onStart to onStop, and onStop ends it before the superclass
      // runs.
      Analytics.startSession(this);
      Analytics.flush();
   }

   @Override
   protected void onStop() {
      Analytics.endSession(this);
      super.onStop();
   }
}
