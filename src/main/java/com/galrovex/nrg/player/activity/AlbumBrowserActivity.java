/*
 * Lists albums from the MediaStore. When started with the "parent" extra, the list is limited to
 * one artist. Selecting an album adds every track path of that album to the inherited
 * selectedPaths list, and selectedAlbums records the album id with its track count. In normal
 * mode, a tap moves the album's already selected tracks into an intent for SongBrowserActivity,
 * and onActivityResult merges that screen's result back. When paused, a tap toggles the album
 * instead. onCreate must build invisibleFilter before refreshList runs any query. Static helpers
 * decode, cache and rewrite album art.
 */
package com.galrovex.nrg.player.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.db.AlbumArtTable;
import com.galrovex.nrg.player.playlist.PlaylistManager;
import com.galrovex.nrg.player.util.Analytics;
import com.galrovex.nrg.player.util.AppUtils;
import com.galrovex.nrg.player.ui.DialogFactory;
import com.galrovex.nrg.player.ui.widget.ActionBarView;
import com.galrovex.nrg.player.ui.widget.ConfirmDialog;
import com.galrovex.nrg.player.ui.widget.ContextMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jaudiotagger.a.b_2;
import org.jaudiotagger.a.d_2;

public class AlbumBrowserActivity extends MusicLibraryTab
{
  private static final BitmapFactory.Options thumbOptions;
  /**
   * Template for loadAlbumArt. The static block sets RGB_565 without dithering, and each call
   * copies these into its own options before setting the bounds and sample fields.
   */
  private static final BitmapFactory.Options artOptions = new BitmapFactory.Options();
  /**
   * Base URI for album art. loadAlbumArt appends the album id to it to reach one album's image.
   */
  private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
  /**
   * Maps a Long album id to its Drawable. Every read and write synchronizes on the map itself,
   * because getAlbumArtDrawable decodes outside the lock.
   */
  static final HashMap albumArtCache = new HashMap();
  private String[] albumProjection;
  private String[] trackProjection;
  private long artistId;
  /**
   * Set from the intent extra "parent". It switches queries to artistId, shows the artist title,
   * and makes finish return a result intent.
   */
  private boolean isSubBrowser;
  /**
   * Restored from preferences in onCreate and saved in onDestroy only at top level. A sub-browser
   * resets it to 0 in queryAlbums, so it always opens at the top.
   */
  private int lastAlbumPosition;
  private int queueId;
  int idColumn;
  private int albumColumn;
  /**
   * Either an empty string, meaning no extra restriction, or a chain of "_id!=n" terms joined by
   * AND. It must be non-null before queryAlbums runs, because its length is read there.
   */
  private String invisibleFilter;
  /**
   * Maps an album id (Long) to the Integer track count recorded when the album was selected or
   * returned from the song browser.
   */
  HashMap selectedAlbums = new HashMap();
  /**
   * A copy of the selection the parent passed in. finish returns this copy instead of the current
   * selection when initialTab is set.
   */
  private ArrayList parentSelection = new ArrayList();
  ActionBarView dialog;

  /**
   * A static entry point so that AlbumFilterQueryProvider can reach the private query.
   */
  static Cursor filterAlbums(AlbumBrowserActivity activity, String filter)
  {
    return activity.queryAlbums(filter);
  }

  /**
   * Joins up to three conditions with AND: the text filter, the artist restriction in sub-browser
   * mode, and invisibleFilter. For artist 7 and filter ab the result is "(album LIKE '%ab%' OR
   * artist LIKE '%ab%' ) AND artist_id = 7", with invisibleFilter appended when it is set. Rows
   * are sorted by album_key.
   */
  private Cursor queryAlbums(String filter)
  {
    String selection;
    if (this.isSubBrowser) {
      this.lastAlbumPosition = 0;
      selection = "artist_id = " + this.artistId;
    } else {
      selection = null;
    }
    if (filter != null) {
      // sqlEscapeString quotes the pattern and escapes single quotes. Any % or _ typed in the
      // filter still acts as a LIKE wildcard.
      String pattern = DatabaseUtils.sqlEscapeString("%" + filter + "%");
      String filterSelection = String.format("(album LIKE %1$s OR artist LIKE %2$s )", pattern, pattern);
      if (selection == null) {
        selection = filterSelection;
      } else {
        selection = filterSelection + " AND " + selection;
      }
    }
    if (this.invisibleFilter.length() > 0) {
      String prefix = selection != null ? selection + " AND " : "";
      selection = prefix + this.invisibleFilter;
    }
    return managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, this.albumProjection, selection, null, "album_key");
  }

  static Bitmap loadLargeAlbumArt(Context cx, long albumId)
  {
    return loadAlbumArt(cx, albumId, 500, 500);
  }

  /**
   * Decodes in two passes: one reads only the bounds, the other decodes with a power-of-two sample
   * size. The bitmap is then scaled to exactly (viewWidth - 1) x viewHeight, because of the
   * decrement on the next line. Returns null if the album has no art or any step throws.
   */
  static Bitmap loadAlbumArt(Context cx, long albumId, int viewWidth, int viewHeight)
  {
    viewWidth--;
    Bitmap bm = null;
    ContentResolver cr = cx.getContentResolver();
    Uri artUri = ContentUris.withAppendedId(albumArtUri, albumId);
    ParcelFileDescriptor pfd;
    if (artUri != null)
    {
      pfd = null;
      try
      {
        pfd = cr.openFileDescriptor(artUri, "r");
        BitmapFactory.Options artOptions = new BitmapFactory.Options();
        artOptions.inPreferredConfig = AlbumBrowserActivity.artOptions.inPreferredConfig;
        artOptions.inDither = AlbumBrowserActivity.artOptions.inDither;
        artOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, artOptions);

        // The search starts from half the source size. For a 2000x2000 image and a 500x500 request
        // (width 499 after the decrement), 1000x1000 exceeds both limits, so the sample becomes 2.
        // Then 500x500 is not above the height limit of 500, so the loop stops. The 1000x1000
        // decode is then scaled to 499x500.
        int bmWidth = artOptions.outWidth >> 1;
        int bmHeight = artOptions.outHeight >> 1;
        int sampleSize = 1;

        // Double the sample size while the halved image still exceeds the view
        while ((bmWidth > viewWidth) && (bmHeight > viewHeight)) {
          sampleSize <<= 1;
          bmWidth >>= 1;
          bmHeight >>= 1;
        }

        artOptions.inSampleSize = sampleSize;
        artOptions.inJustDecodeBounds = false;
        bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, artOptions);
        // outWidth and outHeight now hold the decoded size. createScaledBitmap can return the same
        // object when no scaling is needed, so the original bitmap is recycled only when a new one
        // was made.
        if ((bm != null) && ((artOptions.outWidth != viewWidth) || (artOptions.outHeight != viewHeight))) {
          Bitmap tmp = Bitmap.createScaledBitmap(bm, viewWidth, viewHeight, true);
          if (tmp != bm) {
            bm.recycle();
            bm = tmp;
          }
        }
      }
      catch (Exception e)
      {
        Log.e(AlbumBrowserActivity.class.getName(), "File not found " + artUri.getPath() + ":", e);
        bm = null;
      } finally {
        // pfd starts as null above so this block compiles, and it closes the descriptor only when
        // the open succeeded.
        if (pfd != null) {
          try {
            pfd.close();
          } catch (Exception e) {
            Log.e(AlbumBrowserActivity.class.getName(), "Fail to close file descriptor " + artUri.getPath() + ":", e);
          }
        }
      }
    }
    return bm;
  }

  /**
   * Looks up the cache first. On a miss it decodes outside the lock, sized to the default
   * drawable's bitmap, then checks the cache again under the lock. If another thread stored a
   * drawable first, that one is kept and returned. A failed decode returns defaultDrawable without
   * caching it, so later calls try again.
   */
  public static Drawable getAlbumArtDrawable(Context cx, long albumId, BitmapDrawable defaultDrawable)
  {
    Drawable d;
    synchronized (albumArtCache) {
      d = (Drawable)albumArtCache.get(Long.valueOf(albumId));
    }
    if (d == null)
    {
      Bitmap bm = defaultDrawable.getBitmap();
      bm = loadAlbumArt(cx, albumId, bm.getWidth(), bm.getHeight());
      if (bm != null) {
        d = new AlbumArtDrawable(bm);
        synchronized (albumArtCache) {
          Drawable fd = (Drawable)albumArtCache.get(Long.valueOf(albumId));
          if (fd == null)
            albumArtCache.put(Long.valueOf(albumId), d);
          else
            d = fd;
        }
      }
      else {
        d = defaultDrawable;
      }
    }
    return d;
  }

  /**
   * Writes artFile into the tag of every song in the album. Each file is handled in its own try,
   * so one failure is logged and the loop goes on with the next song. After the loop, the
   * canonical path and album id are inserted into AlbumArtTable, even if some or all of the files
   * failed.
   */
  static void saveAlbumArt(AlbumBrowserActivity activity, File artFile, long albumId)
  {
    Cursor songsCursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" }, "album_id = " + albumId, null, null);
    if (songsCursor != null) {
      if (songsCursor.getCount() > 0) {
        songsCursor.moveToFirst();
        // Replace the embedded artwork in every song of the album
        while (!songsCursor.isAfterLast()) {
          try {
            d_2 audioFile = b_2.a(new File(songsCursor.getString(0)));
            org.jaudiotagger.b.l tag = audioFile.e();
            org.jaudiotagger.b.c.j artwork = new org.jaudiotagger.b.c.j();
            artwork.a(artFile);
            if (tag.a() != null) {
              tag.n();
            }
            tag.b(artwork);
            b_2.a(audioFile);
          } catch (Exception e) {
            Log.e(activity.logTag, "Fail save new artwork to file", e);
          }
          songsCursor.moveToNext();
        }
      }
      songsCursor.close();
    }
    try {
      ContentValues values = new ContentValues();
      values.put("art", artFile.getCanonicalPath());
      values.put("album_id", Long.valueOf(albumId));
      activity.getContentResolver().insert(AlbumArtTable.CONTENT_URI, values);
    } catch (Exception e) {
      Log.e(activity.logTag, "Fail save new artwork to db", e);
    }
  }

  /**
   * Takes each of the album's track paths out of selectedPaths and drops the album from
   * selectedAlbums. Returns true only if at least one path was actually removed.
   */
  final boolean removeAlbumSongs(long albumId)
  {
    List paths = getAlbumSongPaths(albumId);
    boolean isChanged = false;
    for (String song : (List<String>)paths) {
      if (selectedPaths.contains(song))
      {
        selectedPaths.remove(song);
        isChanged = true;
      }
    }
    this.selectedAlbums.remove(Long.valueOf(albumId));
    return isChanged;
  }

  /**
   * Adds only the paths not already selected, so no path appears twice. The count stored in
   * selectedAlbums is the album's full track count, not the number newly added.
   */
  private boolean addAlbumSongs(long albumId)
  {
    List paths = getAlbumSongPaths(albumId);
    boolean isChanged = false;
    for (String song : (List<String>)paths) {
      if (!selectedPaths.contains(song))
      {
        selectedPaths.add(song);
        isChanged = true;
      }
    }
    this.selectedAlbums.put(Long.valueOf(albumId), Integer.valueOf(paths.size()));
    return isChanged;
  }

  /**
   * Returns the album's _data paths in "track" order. An album with no tracks gives an empty list,
   * because isAfterLast is true on an empty cursor. The query result is used without a null check.
   */
  final ArrayList getAlbumSongPaths(long albumId)
  {
    Cursor trackCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.trackProjection, "album_id = " + albumId, null, "track");
    int idx = trackCursor.getColumnIndex("_data");
    ArrayList paths = new ArrayList();
    trackCursor.moveToFirst();
    while (!trackCursor.isAfterLast()) {
      paths.add(trackCursor.getString(idx));
      trackCursor.moveToNext();
    }
    trackCursor.close();
    return paths;
  }

  /**
   * The first call has no adapter yet, so it builds one with the filter provider. Later calls swap
   * in the new cursor with changeCursor, redraw the rows and refresh the count shown. That count
   * is tabId, carried in from the parent, plus the local selection.
   */
  final void refreshList() {
    Cursor cursor = queryAlbums(null);
    this.idColumn = cursor.getColumnIndex("_id");
    this.albumColumn = cursor.getColumnIndex("album");

    AlbumCursorAdapter adapter = (AlbumCursorAdapter)getListAdapter();
    if (getListAdapter() != null) {
      adapter.changeCursor(cursor);
      this.listView.invalidateViews();
      showSelectedCount(this.tabId + this.selectedPaths.size());
    } else {
      adapter = new AlbumCursorAdapter(this, this, cursor, new String[] { "album", "artist", "numsongs" }, new int[] { R.id.title, R.id.artist, R.id.songs_count });

      adapter.setFilterQueryProvider(new AlbumFilterQueryProvider(this));
      setListAdapter(adapter); }
  }

  protected final void clearSelection() {
    this.selectedAlbums.clear();
    this.selectedPaths.clear(); }

  /**
   * Replaces the whole selection with this album's tracks, reports result 3 both as the result
   * code and in the static lastResult, then closes. In sub-browser mode, finish sets the result
   * again with an intent.
   */
  @Override
  protected final void selectSong(int position, long id) {
    ArrayList selection = getAlbumSongPaths(id);
    this.selectedPaths.clear();
    this.selectedPaths.addAll(selection);
    this.sortOrder = 3;
    MusicLibraryActivity.lastResult = 3;
    setResult(this.sortOrder);
    finish(); }

  /**
   * The album name comes from whatever row the adapter's cursor is on at this moment, not from id.
   */
  @Override
  protected final void deleteFromStore(long id) {
    Cursor albumCursor = ((AlbumCursorAdapter)getListAdapter()).getCursor();
    String albumName = albumCursor.getString(this.albumColumn);
    ConfirmDialog dlg = new ConfirmDialog(this, R.string.dlg_ttl_delete_album_from_sd, R.string.dlg_msg_delete_album_from_sd);
    dlg.setOnConfirmListener(new DeleteAlbumListener(this, id, albumName));
    dlg.show(new String[] { albumName }); }

  @Override
  protected final boolean prepareMenu(ContextMenu menu, int position) {
    menu.setItems(this.selectLabel, this.deselectLabel, this.playLabel, this.addToPlaylistLabel, this.editTagsLabel, this.deleteLabel);
    AlbumCursorAdapter adapter = (AlbumCursorAdapter)getListAdapter();
    Cursor cursor = adapter.getCursor();
    String albumName = cursor.getString(this.albumColumn);
    menu.setTitle(albumName);
    return true; }

  /**
   * Walks every row of the adapter's current cursor, which respects any active filter. The cursor
   * is left past its last row.
   */
  protected final void selectAllAlbums() {
    AlbumCursorAdapter adapter = (AlbumCursorAdapter)getListAdapter();
    Cursor cursor = adapter.getCursor();
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      addAlbumSongs(cursor.getLong(this.idColumn));
      cursor.moveToNext();
    }
  }

  @Override
  protected final void addToPlaylist(int position, long id)
  {
    ArrayList filesForAdd = getAlbumSongPaths(id);
    PlaylistManager.addFiles(this, filesForAdd);
  }

  @Override
  protected final void editTags(long id) {
    Intent i = new Intent(this, EditTagsActivity.class);
    i.putExtra("edit target", 2);
    i.putExtra("album", id);
    i.putExtra("encoding", this.encodingPref);
    startActivity(i); }

  @Override
  protected final void onEmptyAction() {
    this.listView.invalidateViews();
    showSelectedCount(this.tabId + this.selectedPaths.size());
  }

  @Override
  protected final void onItemDeselect(int position, long id) {
    removeAlbumSongs(id); }

  @Override
  protected final void onItemSelect(int position, long id) {
    addAlbumSongs(id); }

  /**
   * Only a sub-browser returns data. It sends either parentSelection or selectedPaths under
   * "songs", together with the artist id, and uses sortOrder as the result code.
   */
  @Override
  public void finish() {
    if (this.isSubBrowser) {
      Intent intent = new Intent();
      intent.putExtra("songs", this.initialTab ? this.parentSelection : this.selectedPaths);
      intent.putExtra("artist", this.artistId);
      setResult(this.sortOrder, intent);
    }
    super.finish();
  }

  /**
   * The result code becomes sortOrder. Code 2 clears everything and calls finish, but finish does
   * not return early, so "songs" and "album" are still read from data below. For code 0, the
   * returned songs are merged back and this screen stays open. Code 3 replaces the selection.
   * Codes 1 and 3 also close this screen, which passes the result up the chain.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    this.sortOrder = resultCode;
    long albumId;
    if (2 == resultCode) {
      this.selectedPaths.clear();
      this.selectedAlbums.clear();
      finish();
    }
    ArrayList selectedPaths = (ArrayList)data.getExtras().getSerializable("songs");
    albumId = data.getExtras().getLong("album");
    if (3 == resultCode) {
      this.selectedPaths.clear();
      MusicLibraryActivity.lastResult = 3;
    }
    // The append has no duplicate check. It relies on onListItemClick having removed this album's
    // selected paths before it launched the song browser.
    this.selectedPaths.addAll(selectedPaths);
    this.selectedAlbums.put(Long.valueOf(albumId), Integer.valueOf(selectedPaths.size()));
    if ((1 == resultCode) || (3 == resultCode))
      finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Analytics.init(this, getResources().getString(R.string.trace_url), getResources().getString(R.string.trace_verification_code));

    long its = System.currentTimeMillis();
    // The preference holds folders separated by "--;--". For "A--;--B" the builder produces "_data
    // NOT LIKE '%A%' AND _data NOT LIKE '%B%'", and the trailing " AND " is cut off. An empty
    // preference splits to [""] and takes the else branch.
    String invisibleDirs = this.preferences.getString(getResources().getString(R.string.music_dirs_list), "");
    String[] invisibleDirsArray = invisibleDirs.split("--;--");
    if ((invisibleDirsArray.length > 0) && (!invisibleDirsArray[0].equals(""))) {
      StringBuilder dirsExcludeBuilder = new StringBuilder();
      for (String dir : invisibleDirsArray) {
        dirsExcludeBuilder.append("_data NOT LIKE ").append(DatabaseUtils.sqlEscapeString("%" + dir + "%")).append(" AND ");
      }
      dirsExcludeBuilder.setLength(dirsExcludeBuilder.length() - " AND ".length());

      Cursor idsCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "album_id" }, dirsExcludeBuilder.toString(), null, null);

      // Hide the albums of songs that lie outside the listed folders
      long prevId = -2L;
      StringBuilder invisibleFilerBuilder = new StringBuilder();
      idsCursor.moveToFirst();
      while (!idsCursor.isAfterLast()) {
        long id = idsCursor.getLong(0);
        if (prevId != id) {
          invisibleFilerBuilder.append("_id").append("!=").append(id).append(" AND ");
          prevId = id;
        }
        idsCursor.moveToNext();
      }
      idsCursor.close();
      if (invisibleFilerBuilder.length() > 0) {
        invisibleFilerBuilder.setLength(invisibleFilerBuilder.length() - " AND ".length());
      }
      this.invisibleFilter = invisibleFilerBuilder.toString();
    }
    else {
      this.invisibleFilter = "";
    }
    Log.d(this.logTag, "Get invisible albums " + (System.currentTimeMillis() - its) + " ms");

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    this.queueId = sp.getInt(getResources().getString(R.string.queue_id), 0);
    this.lastAlbumPosition = sp.getInt(getResources().getString(R.string.last_album_in_lib), 0);

    this.albumProjection = new String[] { "_id", "artist", "album", "album_art", "numsongs" };

    this.trackProjection = new String[] { "_data" };
    Intent intent = getIntent();

    if (intent != null) {
      // getExtras must be non-null here. "selected" becomes the working selection list, and
      // "selected songs count" is kept in tabId and added to the local count wherever it is shown.
      this.isSubBrowser = intent.getExtras().getBoolean("parent", false);
      this.selectedPaths = (ArrayList)intent.getExtras().getSerializable("selected");
      this.artistId = intent.getExtras().getLong("artist");
      this.tabId = intent.getExtras().getInt("selected songs count", 0);
      if (this.isSubBrowser)
        this.parentSelection.addAll(this.selectedPaths);
    }
    else
    {
      this.selectedPaths = new ArrayList();
    }

    // The adapter is created here, so this call has to come before setSelection on the list.
    refreshList();
    this.listView.setSelection(this.lastAlbumPosition);

    if (!this.isSubBrowser)
    {
      ViewGroup titleLayout = (ViewGroup)findViewById(R.id.title_layout);
      // 8 is View.GONE. The top-level browser has no title bar, while a sub-browser shows the
      // artist name instead.
      titleLayout.setVisibility(8);
    }
    else {
      Typeface neuropol = AppUtils.getTypeface(this, "neuropol.ttf");
      TextView title = (TextView)findViewById(R.id.activity_title);
      title.setTypeface(neuropol);
      AlbumCursorAdapter adapter = (AlbumCursorAdapter)getListAdapter();
      Cursor cursor = adapter.getCursor();
      String artist = "";
      // The title takes the artist from the first album row. It stays empty if the artist has no
      // albums after filtering.
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex("artist");
        artist = cursor.getString(idx);
      }
      title.setText(artist);
    }
    this.dialog = DialogFactory.createDialog(this, "");

    this.actionMenu.setOnClickListener(R.id.select_all, new SelectAllListener(this));
    this.actionMenu.setOnClickListener(R.id.deselect_all, new DeselectAllListener2(this));

    this.actionMenu.addItems(new int[] { R.id.update });
    this.actionMenu.setItemText(R.id.update, R.string.update_covers);
    this.actionMenu.setOnClickListener(R.id.update, new UpdateCoversListener(this));

    this.logTag = "AlbumBrowser";
  }

  @Override
  protected void onDestroy()
  {
    // Only the top-level browser keeps its scroll position, which matches the reset in queryAlbums
    // for sub-browsers. The adapter's cursor is closed before the superclass teardown.
    if (!this.isSubBrowser) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor e = sp.edit();
      e.putInt(getResources().getString(R.string.last_album_in_lib), this.listView.getFirstVisiblePosition());
      e.commit();
    }
    Cursor cursor = ((AlbumCursorAdapter)this.listView.getAdapter()).getCursor();
    if (cursor != null) {
      cursor.close();
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      // At top level, Back marks initialTab and empties the selection before default handling
      // closes the screen.
      if (!this.isSubBrowser) {
        this.initialTab = true;
        this.selectedPaths.clear();
      }
      break;
    default:
      break;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // Moves this album's selected paths out of selectedPaths and into the extra "selected", so the
    // song browser starts with them. The count it receives covers only what remains here plus
    // tabId. Request code 0 sends the result to onActivityResult.
    if (!this.paused) {
      ArrayList selection = new ArrayList();
      ArrayList songs = getAlbumSongPaths(id);
      for (String song : (ArrayList<String>)songs) {
        if (this.selectedPaths.contains(song)) {
          selection.add(song);
          this.selectedPaths.remove(song);
        }
      }
      this.selectedAlbums.remove(Long.valueOf(id));
      Intent intent = new Intent(this, SongBrowserActivity.class);
      intent.putExtra("parent", true);
      intent.putExtra("selected", selection);
      intent.putExtra("album", id);
      intent.putExtra("selected songs count", this.selectedPaths.size() + this.tabId);
      if (this.isSubBrowser)
        intent.putExtra("artist", this.artistId);
      startActivityForResult(intent, 0);

      Analytics.trackEvent("MediaLibrary", "Open in context", "songs from album");
    } else {
      if (this.selectedAlbums.containsKey(Long.valueOf(id))) {
        removeAlbumSongs(id);
      } else
        addAlbumSongs(id);
      Analytics.trackEvent("MediaLibrary", "Select - tap", this.logTag);
    }
    // Both branches end by redrawing the rows and refreshing the selected count.
    onEmptyAction();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // The selection may have changed while another screen was in front, so selectedAlbums is
    // brought back in line with selectedPaths through the album_id column before the list is
    // redrawn.
    updateSelection(this.selectedAlbums, "album_id");
    if (this.listView != null) {
      this.listView.invalidateViews();
      showSelectedCount(this.tabId + this.selectedPaths.size());
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    Analytics.startSession(this);
    Analytics.dispatch();
  }

  @Override
  protected void onStop()
  {
    Analytics.stopSession(this);
    super.onStop();
  }

  /**
   * Both option templates decode as RGB_565 with dithering off. loadAlbumArt copies these two
   * settings from artOptions for each call.
   */
  static
  {
    artOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    artOptions.inDither = false;
    thumbOptions = new BitmapFactory.Options();
    thumbOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    thumbOptions.inDither = false;
  }
}
