package com.galrovex.nrg.player.activity.musiclib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.EditTagsActivity;
import com.galrovex.nrg.player.db.SongsProvider;
import com.galrovex.nrg.player.db.SongsTable;
import com.galrovex.nrg.player.playlist.PlaylistHelper;
import com.galrovex.nrg.player.stream.fshared.upload.ForSharedUploadService;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.Tracker;
import com.galrovex.nrg.player.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Library view of albums.
 */
@SuppressWarnings("unchecked")
public class AlbumBrowserActivity extends MusicLibraryTab {

    /** The reference to album art data. */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /** Option for decode images. */
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /** Option for decode covers. */
    private static final BitmapFactory.Options coverOptions = new BitmapFactory.Options();

    static {
        // RGB_565 uses two bytes per pixel against four for ARGB_8888 and has no alpha.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inDither = false;

        coverOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        coverOptions.inDither = false;
    }

    /** Album cover cache */
    final LinkedHashMap coverCache = new LinkedHashMap();

    // Initial songs selection passed in by the parent browser.
    ArrayList initialSelection = new ArrayList();

    // Indicates this activity was opened from a parent browser.
    boolean fromParent;

    /** Background executor. */
    ExecutorService executor;

    // Columns for albums.
    String[] albumColumns;

    // Columns for paths.
    String[] pathColumns;

    // Column index for _id of album.
    int idColumnIndex;

    // Column index for title of album.
    private int titleColumnIndex;

    /** Selected counts for displaying on list */
    HashMap selectedCounts = new HashMap();

    /** Id of selected artist */
    long artistId;

    // Id of selected queue.
    int queueId;

    /* Last position in album list. */
    int lastAlbumPosition;

    /** Additional filter for list of album */
    String extraFilter;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logTag = "AlbumBrowser";

        // Initialize analytics.
        Tracker.init(this, this.getResources().getString(R.string.trace_url), this.getResources().getString(R.string.trace_verification_code));
        (new Thread(new TraceTask(this))).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (searchEnabled) {
            if (selectedCounts.containsKey(id)) {
                removeAlbumSelection(id);
            } else {
                addAlbumSelection(id);
            }

            // Update text UI with a count.
            sendBroadcast(new Intent("UPDATE SELECTED SONGS"));

            Tracker.trackEvent("MediaLibrary", "Select - tap", logTag);
        } else {
            openSongs(id);
        }

        onRefresh();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performAction(int i, long albumId) {
        // The adapter cursor must already sit on the row of the album being acted on, since the
        // titles are read from the current position.
        Cursor aCursor = ((AlbumAdapter) getListAdapter()).getCursor();
        // Slashes become underscores so titles cannot add path levels. Artist "A/B" and album "C"
        // give "lib/A_B/C".
        String albumTitle = aCursor.getString(titleColumnIndex).replaceAll("/", "_");
        int colArtistTitle = aCursor.getColumnIndex("album_artist_title");
        String artistTitle = aCursor.getString(colArtistTitle).replaceAll("/", "_");

        String remoteDir = "lib/" + artistTitle + "/" + albumTitle;
        // Queue every song of the album for upload.
        ArrayList songsPath = getAlbumPaths(albumId);
        for (int j = 0; j < songsPath.size(); ++j) {
            String path = (String)songsPath.get(j);
            ForSharedUploadService.upload(this,path,remoteDir);
        }
    }

    /*
     * Start to load albums from content.
     */
    @Override
    protected void startLoading() {
        new Thread(new AlbumLoaderTask(AlbumBrowserActivity.this)).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRefresh() {
        listView.invalidateViews();
        setSelectedCount(baseCount + selectedPaths.size());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made in child activities such as the tag
        // editor.
        startLoading();
    }

    @Override
    protected void onDataReady() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        this.resultCode = resultCode;

        // finish() only schedules closing, so extras in the result are still merged below after
        // the clear.
        if (2 == resultCode) {
            selectedPaths.clear();
            selectedCounts.clear();
            finish();
        }

        // Get all requested songs from other activity.
        if (data != null && data.getExtras() != null) {
            ArrayList temp = (ArrayList) data.getExtras().getSerializable("songs");

            if (temp != null) {
                long albumId = data.getExtras().getLong("album");

                // This code replaces the whole selection with the returned songs instead of adding
                // to it.
                if (3 == resultCode) {
                    selectedPaths.clear();
                    MusicLibraryActivity.resultAction = 3;
                }

                selectedPaths.addAll(temp);
                // The per-album count is what onActionSelected compares with
                // album_number_of_songs.
                selectedCounts.put(albumId, temp.size());

                // Close the album browser once songs were chosen.
                if (1 == resultCode || 3 == resultCode) {
                    finish();
                }
            }
        }
    }

    /**
     * Return the list of paths from given_album_id.
     * 
     * @param albumId The given album id.
     * @return The paths of the album's songs.
     */
    final ArrayList getAlbumPaths(long albumId) {
        Cursor cursor = getContentResolver().query(

        SongsTable.CONTENT_URI, pathColumns, "song_album_id = " + albumId, null,
                "track");

        ArrayList result = new ArrayList();

        if (cursor != null) {
            int pathColumnIndex = cursor.getColumnIndex("path");

            // On an empty cursor moveToFirst leaves it after the last row, so the list stays
            // empty. A null cursor also yields an empty list.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                result.add(cursor.getString(pathColumnIndex));
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Update or populate album list.
     */
    final void populateList() {
        Cursor cursor = queryAlbums(null);

        if (cursor != null) {
            // Column indexes are refreshed from each new cursor and are used later by the menu and
            // action handlers.
            idColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
            titleColumnIndex = cursor.getColumnIndex("album_title");

            // The first call creates the adapter and later calls swap in the new cursor.
            // CursorAdapter.changeCursor closes the old one.
            AlbumAdapter adapter = (AlbumAdapter) getListAdapter();

            if (getListAdapter() != null) {
                adapter.changeCursor(cursor);
                listView.invalidateViews();
                setSelectedCount(baseCount + selectedPaths.size());
            } else {
                adapter = new AlbumAdapter(this, uiContext,
                        uiResources.getIdentifier("album_browser_item", "layout", uiPackage),
                        cursor, new String[] {

                                "album_title",
                                "album_artist_title",
                                "album_number_of_songs" },

                        new int[] {

                                uiResources.getIdentifier("title", "id", uiPackage),
                                uiResources.getIdentifier("artist", "id", uiPackage),
                                uiResources.getIdentifier("songs_count", "id", uiPackage) });

                adapter.setFilterQueryProvider(new AlbumLoaderTask.FilterProvider(this));

                setListAdapter(adapter);
            }
        }
    }

    /**
     * Query album content by given filter.
     * 
     * @param filter The constraint for filter.
     * @return Cursor of albums.
     */
    private Cursor queryAlbums(String filter) {
        String selection = null;

        // Narrow the search.
        if (fromParent) {
            // Reset last position.
            lastAlbumPosition = 0;

            selection = "song_artist_id = " + artistId;
        }

        // Set filter
        if (filter != null) {
            // The % wrap makes this a substring match. sqlEscapeString adds the surrounding quotes
            // and doubles embedded quotes, but % and _ typed by the user still act as wildcards.
            filter = "%" + filter + "%";
            filter = DatabaseUtils.sqlEscapeString(filter);

            String filterExpr = String.format(
                    "(album_title LIKE %1$s OR album_artist_title LIKE %2$s )", filter, filter);

            if (selection != null) {
                selection = filterExpr + " AND " + selection;
            } else {
                selection = filterExpr;
            }
        }

        // Set extra filter
        if (extraFilter.length() > 0) {

            String extraUserWhere = "";
            if (selection != null) {
                extraUserWhere = selection + " AND ";
            }

            selection = extraUserWhere + extraFilter;
        }

        return getContentResolver().query(

        SongsProvider.CONTENT_URI, albumColumns, selection, null,
                "album_title COLLATE NOCASE ASC");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onActionSelected(ContextMenu menu, int position, long id) {
        Cursor c = ((AlbumAdapter) getListAdapter()).getCursor();

        final int count = c.getInt(c.getColumnIndex("album_number_of_songs"));
        final int countSelected = selectedCounts.containsKey(id) ? ((Integer) selectedCounts
                .get(id)).intValue() : 0;

        // Fully selected albums offer only deselect, unselected ones only select, and partly
        // selected ones both. count > 0 keeps an empty album out of the first case.
        if (count > 0 && count == countSelected) {
            menu.setItems(playLabel, addToPlaylistLabel, deleteLabel, editTagsLabel, deselectLabel, uploadLabel);
        } else if (countSelected == 0) {
            menu.setItems(playLabel, addToPlaylistLabel, deleteLabel, selectLabel, editTagsLabel, uploadLabel);
        } else {
            menu.setItems(playLabel, addToPlaylistLabel, deleteLabel, selectLabel, editTagsLabel, deselectLabel, uploadLabel);
        }

        menu.setHeader(c.getString(titleColumnIndex));

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSongAction(int i, long albumId) {
        // Get paths of the album.
        ArrayList temp = getAlbumPaths(albumId);

        // Add all paths to request.
        selectedPaths.clear();
        selectedPaths.addAll(temp);

        resultCode = 3;
        MusicLibraryActivity.resultAction = 3;
        setResult(resultCode);
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSongRemoved(long albumId) {
        AlbumAdapter adapter = (AlbumAdapter) getListAdapter();
        String title = adapter.getCursor().getString(titleColumnIndex);

        ConfirmDialog dialog = new ConfirmDialog(this, R.string.dlg_ttl_delete_album_from_sd,
                R.string.dlg_msg_delete_album_from_sd, (byte) 0);

        dialog.setOnConfirmListener(new DeleteAlbumListener(this, albumId, title));
        dialog.show(new String[] { title });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSongAltAction(int i, long albumId) {
        ArrayList<String> allSelectedSongs = getAlbumPaths(albumId);

        PlaylistHelper.enqueue(getHostActivity(), allSelectedSongs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSongAltRemoved(long albumId) {
        // Open the tag editor for the album.
        Intent intent = new Intent(this, EditTagsActivity.class);
        intent.putExtra("edit target", 2);
        intent.putExtra("album", (int) albumId);
        intent.putExtra("encoding", encodingPref);
        startActivityForResult(intent, 1);
    }

    /**
     * Select all albums.
     */
    protected final void selectAll() {
        Cursor cursor = ((AlbumAdapter) getListAdapter()).getCursor();
        // This walks the adapter's own cursor and leaves it after the last row. Each album costs
        // one path query.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            final long id = cursor.getLong(idColumnIndex);
            addAlbumSelection(id);

            cursor.moveToNext();
        }

        // Update text UI with a count.
        sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    /**
     * Clear a selection of albums.
     */
    protected final void clearSelection() {
        selectedCounts.clear();
        selectedPaths.clear();

        // Update text UI with a count.
        sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    /**
     * Remove selection of album.
     * 
     * @param albumId The album id for remove selection.
     * @return True if any song was deselected.
     */
    final boolean removeAlbumSelection(long albumId) {
        ArrayList songsPaths = getAlbumPaths(albumId);

        boolean result = false;
        for (int i = 0; i < songsPaths.size(); i++) {
            String songPath = (String) songsPaths.get(i);

            if (selectedPaths.contains(songPath)) {

                // One remove is enough because addAlbumSelection never adds a path twice.
                selectedPaths.remove(songPath);

                if (!result) {
                    result = true;
                }
            }
        }

        // The count entry is dropped even when no song of the album was selected.
        selectedCounts.remove(albumId);

        return result;
    }

    /**
     * Select all songs of the album.
     * 
     * @param albumId The album id.
     * @return True if any song was newly selected.
     */
    private boolean addAlbumSelection(long albumId) {
        List temp = getAlbumPaths(albumId);
        boolean result = false;

        for (Iterator i = temp.iterator(); i.hasNext();) {
            String path = (String) i.next();

            if (!selectedPaths.contains(path)) {
                selectedPaths.add(path);

                if (!result) {
                    result = true;
                }
            }
        }

        // The count is the album's full song total, even for songs selected earlier, so the album
        // reads as fully selected afterwards.
        selectedCounts.put(albumId, temp.size());

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSongThirdAction(int i, long albumId) {
        removeAlbumSelection(albumId);

        // Update UI - selected items.
        sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSongFourthAction(int i, long albumId) {
        addAlbumSelection(albumId);

        // Update UI - selected items.
        sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Recycle the covers.

        if (!fromParent) {
            // Cover views get the placeholder before the cached bitmaps are recycled, so no
            // visible row draws a recycled bitmap.
            try {
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View v = (View) listView.getChildAt(i);
                    AlbumViewHolder vh = (AlbumViewHolder) v.getTag();
                    if (vh != null && vh.coverView != null) {
                        vh.coverView.setImageResource(R.drawable.empty);
                    }
                }
                
                for (Iterator i = coverCache.values().iterator(); i.hasNext();) {
                    RecyclableDrawable drawable = (RecyclableDrawable) i.next();
                    drawable.recycle();
                }
            } catch (Exception e) {
                Logger.error(logTag,  "Fail recycle covers on close album browser", e);
            }
            
            coverCache.clear();
            System.gc();
            
            // Save last position.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            // This position is read back by loadPreferences and applied in initViews. Child
            // browsers neither save it nor recycle covers.
            editor.putInt(getResources().getString(R.string.last_album_in_lib), listView.getFirstVisiblePosition());
            editor.commit();
        } else {
            findViewById(R.id.top);
            Utils.releaseBackground();
            System.gc();
        }

        // Close cursor
        AlbumAdapter adapter = (AlbumAdapter) listView.getAdapter();
		// The cursor is closed last because the steps above still use the list.
		if(adapter != null){
			Cursor c = adapter.getCursor();
			if(c != null){
				c.close();
			}
		}
        
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if (!fromParent) {
                    // Discard the selection on back pressed.
                    ready = true;
                    selectedPaths.clear();
                }

                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Open songs of the album.
     * 
     * @param albumId The album id.
     */
    private void openSongs(long albumId) {
        ArrayList selected = new ArrayList();

        ArrayList temp = getAlbumPaths(albumId);

        // This album's selected songs move out of selectedPaths into the intent. The child hands
        // them back and onActivityResult adds them again.
        for (int i = 0; i < temp.size(); ++i) {
            String path = (String) temp.get(i);
            if (selectedPaths.contains(path)) {
                selected.add(path);
                selectedPaths.remove(path);
            }
        }

        // Update UI - selected items.
        selectedCounts.remove(albumId);

        Intent intent = new Intent(this, SongBrowserActivity.class);

        intent.putExtra("parent", true);
        intent.putExtra("selected", selected);
        intent.putExtra("album", albumId);
        // The count excludes this album's songs because they were just removed, so the child can
        // add its own count.
        intent.putExtra("selected songs count", selectedPaths.size() + baseCount);

        if (fromParent) {
            intent.putExtra("artist", artistId);
        }

        startActivityForResult(intent, 2);
        Tracker.trackEvent("MediaLibrary", "Open in context", "songs from album");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish() {
        if (fromParent) {
            Intent intent = new Intent();

            // When ready is set, the parent gets back the selection it passed in, unchanged.
            intent.putExtra("songs", ready ? initialSelection : selectedPaths);
            intent.putExtra("artist", artistId);

            setResult(resultCode, intent);
        }

        super.finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        System.gc();
        
        Tracker.activityStop(this);
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        Tracker.activityStart(this);

        Tracker.dispatch();
    }

    /**
     * Query albums for the given activity by filter.
     * 
     * @param activity The album browser.
     * @param filter The constraint for filter.
     * @return Cursor of albums.
     */
    static Cursor filterAlbums(AlbumBrowserActivity activity, String filter) {
        return activity.queryAlbums(filter);
    }

    /**
     * Decode cover at the large size.
     * 
     * @param path The path of the cover file.
     * @return Bitmap of cover.
     */
    static Bitmap decodeLargeCover(String path) {
        return decodeCover(path, 500, 500);
    }

    /**
     * Build the extra filter that hides albums outside of the music folders.
     * 
     * @param activity The album browser.
     */
    static void buildDirectoryFilter(AlbumBrowserActivity activity) {
        String[] dirs = activity.preferences.getString(activity.getResources()
                .getString(R.string.music_dirs_list), "").split("--;--");

        // An unset preference splits to one empty element, and then no directory filter applies.
        if (dirs.length > 0 && !dirs[0].equals("")) {
            StringBuilder includedWhere = new StringBuilder();
            StringBuilder excludedWhere = new StringBuilder();
            StringBuilder patterns = new StringBuilder();

            int length = dirs.length;
            for (int i = 0; i < length; i++) {
                // Every directory is wrapped in % for a substring match and quoted by
                // sqlEscapeString. Each one gets its own NOT LIKE term joined with " AND " and its
                // own LIKE term joined with " OR ". A single "/music" gives
                // "path NOT LIKE '%/music%'".
                String pattern = DatabaseUtils.sqlEscapeString("%" + dirs[i] + "%");
                excludedWhere.append(i > 0 ? " AND " : "").append("path NOT LIKE ").append(pattern);
                patterns.append(i > 0 ? " OR " : "").append("path LIKE ").append(pattern);
            }

            includedWhere.append(patterns).append(" OR online = 1");

            // Rows come ordered by song_artist_id, so the lastId check only skips an id repeated
            // on adjacent rows.
            Cursor excludedCursor = activity.getContentResolver().query(SongsProvider.CONTENT_URI,
                    new String[] { "_id" }, excludedWhere.toString(), null, "song_artist_id");
            Cursor includedCursor = activity.getContentResolver().query(SongsProvider.CONTENT_URI,
                    new String[] { "_id" }, includedWhere.toString(), null, "song_artist_id");

            if (excludedCursor != null) {
                long lastId = -2L;

                // Albums that have at least one song inside the music folders.
                ArrayList includedIds = new ArrayList();
                includedCursor.moveToFirst();
                while (!includedCursor.isAfterLast()) {
                    includedIds.add(Long.valueOf(includedCursor.getLong(0)));
                    includedCursor.moveToNext();
                }
                includedCursor.close();

                StringBuilder filter = new StringBuilder("album._id not in (");
                int prefixLength = filter.length();

                excludedCursor.moveToFirst();
                while (!excludedCursor.isAfterLast()) {
                    long id = excludedCursor.getLong(0);
                    // An id that also matched the included query is kept visible, so an album with
                    // at least one song inside the folders or online is never hidden.
                    if (lastId != id && !includedIds.contains(id)) {
                        filter.append(id).append(", ");
                        lastId = id;
                    }
                    excludedCursor.moveToNext();
                }
                excludedCursor.close();

                // With nothing to exclude, extraFilter becomes empty and queryAlbums skips it.
                // Otherwise it reads like "album._id not in (4, 9)".
                if (filter.length() > prefixLength) {
                    filter.setLength(filter.length() - 2);
                    filter.append(")");
                } else {
                    filter.setLength(0);
                }

                activity.extraFilter = filter.toString();
                return;
            }

            activity.extraFilter = "";
            return;
        }

        activity.extraFilter = "";
    }

    /**
     * Load queue id and last album position from preferences.
     * 
     * @param activity The album browser.
     */
    static void loadPreferences(AlbumBrowserActivity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        activity.queueId = settings.getInt(activity.getResources().getString(R.string.queue_id), 0);
        activity.lastAlbumPosition = settings.getInt(activity.getResources()
                .getString(R.string.last_album_in_lib), 0);
    }

    /**
     * Initialize columns and selection from the starting intent.
     * 
     * @param activity The album browser.
     */
    static void initFromIntent(AlbumBrowserActivity activity) {
        activity.executor = Executors.newFixedThreadPool(5);
        activity.albumColumns = new String[] { "_id", "album_artist_title", "album_title",
                "album_number_of_songs" };
        activity.pathColumns = new String[] { "path" };

        Intent intent = activity.getIntent();
        if (intent != null) {
            // An intent is expected to carry extras with a "selected" list. Without it
            // selectedPaths stays null.
            activity.fromParent = intent.getExtras().getBoolean("parent", false);
            activity.selectedPaths = (ArrayList) intent.getExtras().getSerializable("selected");
            activity.artistId = intent.getExtras().getLong("artist");
            activity.baseCount = intent.getExtras().getInt("selected songs count", 0);

            if (activity.fromParent) {
                // The starting selection is copied so finish() can return it unchanged.
                activity.initialSelection.addAll(activity.selectedPaths);
            }
        } else {
            activity.selectedPaths = new ArrayList();
        }
    }

    /**
     * Populate the list and set up the title and selection buttons.
     * 
     * @param activity The album browser.
     */
    static void initViews(AlbumBrowserActivity activity) {
        activity.populateList();
        // Restores the position saved in onDestroy. It is zero whenever queryAlbums ran for a
        // child browser.
        activity.listView.setSelection(activity.lastAlbumPosition);

        if (!activity.fromParent) {
            ((ViewGroup) activity.findViewById(activity.uiResources.getIdentifier("title_layout", "id",
                    activity.uiPackage))).setVisibility(View.GONE);
        } else {
            Utils.applyBackground(activity, activity.findViewById(R.id.top));

            Typeface typeface = Utils.loadTypeface(activity.uiContext, "neuropol.ttf");
            TextView titleView = (TextView) activity.findViewById(activity.uiResources.getIdentifier(
                    "activity_title", "id", activity.uiPackage));
            titleView.setTypeface(typeface);

            // Show the artist of the albums as title.
            Cursor cursor = ((AlbumAdapter) activity.getListAdapter()).getCursor();
            String artistTitle;
            // Rows are narrowed to one artist here, so the first row's artist titles the list. An
            // empty list gets a blank title.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                artistTitle = cursor.getString(cursor.getColumnIndex("album_artist_title"));
            } else {
                artistTitle = "";
            }
            titleView.setText(artistTitle);
        }

        activity.buttonBar.setButtonListener(activity.uiResources.getIdentifier("select_all", "id",
                activity.uiPackage), new SelectAllListener(activity));
        activity.buttonBar.setButtonListener(activity.uiResources.getIdentifier("deselect_all", "id",
                activity.uiPackage), new DeselectAllListener(activity));
    }

    /**
     * Decode cover to bitmap.
     * 
     * @return Bitmap of cover.
     */
    private static Bitmap decodeCover(String path, int coverWidth, int coverHeight) {
        Bitmap bitmap = null;
        try {
            int scale = 1;

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inDither = false;

            // The returned bitmap is always one pixel narrower than requested, so decodeLargeCover
            // yields 499x500.
            coverWidth -= 1;

            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, decodeOptions);

            // Decode image size only.
            int w = decodeOptions.outWidth >> 1;
            int h = decodeOptions.outHeight >> 1;

            // Each pass halves both sides and doubles the sample size, and it stops once either
            // halved side fits, so the sampled bitmap stays larger than the target on both sides
            // whenever the loop ran. For a 1000x1000 file and a 100x100 request (width 99 after
            // the decrement), w and h go 500, 250, 125, 62, scale ends at 8 and the decode comes
            // out at 125x125.
            while (w > coverWidth && h > coverHeight) {
                w >>= 1;
                h >>= 1;
                scale <<= 1;
            }

            // Decode for view size with scale.
            decodeOptions.inSampleSize = scale;
            decodeOptions.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(path, decodeOptions);
            
            if (null != bitmap) {
                // After a full decode, outWidth and outHeight hold the sampled size. Any mismatch
                // is scaled to the exact target, so the aspect ratio is not kept.
                if (decodeOptions.outWidth != coverWidth || decodeOptions.outHeight!= coverHeight) {

                    final Bitmap resized = Bitmap.createScaledBitmap(bitmap, coverWidth,
                            coverHeight, true);
                    // createScaledBitmap can return the same instance, and recycling that would
                    // destroy the result.
                    if (resized != bitmap) {
                        bitmap.recycle();
                    }

                    bitmap = resized;
                }
            }
        } catch (Exception e) {
            Logger.error(AlbumBrowserActivity.class.getName(),  "Cover file not found ", e);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Get album cover from cache or decode by path, width, height.
     * 
     * @param albumId The id of album.
     * @param path The path for decode.
     * @param width The width of cover.
     * @param height The height of cover.
     * @return Drawable cover.
     */
    public final Drawable getCover(long albumId, String path, int width, int height) {
        Drawable cover = null;

        // Decode bitmap.
        Bitmap bitmap = decodeCover(path, width, height);

        if (null != bitmap) {
            RecyclableDrawable recyclable = new RecyclableDrawable(bitmap);

            // Save to cache.
            synchronized (coverCache) {
                // Check already added.
                cover = (Drawable) coverCache.get(albumId);

                if (null == cover) {
                    coverCache.put(albumId, recyclable);
                    cover = recyclable;
                    
                    // The cache holds at most 30 covers. LinkedHashMap keeps insertion order, so
                    // the first key is the oldest insert. Keys are Long because albumId is
                    // autoboxed on put, which the cast relies on.
                    if (coverCache.size() > 30) {
                    	Long key = (Long) coverCache.keySet().iterator().next();
                    	coverCache.remove(key);
                    }
                }
            }
        }

        return cover;
    }

    /**
     * Save raw image as a given album cover.
     * 
     * @param contentResolver The resolver of content.
     * @param coverFile The cover file.
     * @param albumId The id of album.
     */
    public static void saveAlbumCover(ContentResolver contentResolver, File coverFile,
            long albumId) {
        try {
            ContentValues value = new ContentValues();
            // The canonical path resolves links and relative parts. Failures are only logged.
            value.put("album_cover", coverFile.getCanonicalPath());
            contentResolver.update(SongsProvider.CONTENT_URI, value, "album._id = "
                    + albumId, null);

        } catch (Exception e) {
            Logger.error("MusicLibrary", "Fail save new artwork to db", e);
        }

    }

}
