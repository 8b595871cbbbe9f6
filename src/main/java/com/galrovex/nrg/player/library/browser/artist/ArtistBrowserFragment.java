/*
 * Shows the library's artists as a list backed by a content-provider cursor, with an optional
 * leading shuffle row, and turns taps into shuffle, selection, playback or opening the artist. A
 * runnable on the worker handler first builds a selection from the saved music-folder preference
 * and sets the column projection. The loader then queries artists with that selection plus the
 * text filter, and bindCursor creates or refreshes ArtistCursorAdapter. Selecting an artist copies
 * its song paths into the shared selectedSongPaths list and stores its song count in
 * artistSongCounts, whose keys decide which rows look selected. Background tasks select every
 * artist, build a shuffled play list, or delete an artist's files, with a retry after write
 * permission is granted.
 */
package com.galrovex.nrg.player.library.browser.artist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.LibraryAnalytics;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.library.browser.ui.popup.BrowserDialog;
import com.galrovex.nrg.player.library.tags.ui.EditTagsActivity;
import com.galrovex.nrg.player.utils.AppLog;
import com.galrovex.nrg.player.utils.CacheUtils;
import com.galrovex.nrg.player.utils.FileOperations;
import com.galrovex.nrg.player.utils.db.CursorAdapterUtils;
import com.galrovex.nrg.player.utils.db.MediaStoreContract;
import com.galrovex.nrg.player.utils.ui.ProgressDialogFactory;
import com.galrovex.nrg.player.utils.ui.dialog.ActionListener;
import com.galrovex.nrg.player.utils.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.utils.ui.dialog.ProgressDialog;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArtistBrowserFragment extends MusicLibraryTabFragment {

    /**
     * Id of an artist whose delete stopped for lack of write permission; 0 means nothing is
     * pending, so onPermissionGranted skips the retry.
     */
    private long pendingDeleteArtistId;
    /**
     * Columns for the loader and filter queries; null until setupListView runs on the worker
     * thread.
     */
    private String[] projection;
    private int artistTitleColumn;
    /**
     * Cursor index of "_id", refreshed on every load in bindCursor and read by the adapter when it
     * builds view types and binds rows.
     */
    private int artistIdColumn;

    /**
     * The tab index goes into the arguments under the key "tab position", so it is kept when the
     * fragment is recreated from its arguments.
     */
    public static ArtistBrowserFragment newInstance(int position) {
        ArtistBrowserFragment fragment = new ArtistBrowserFragment();
        Bundle args = new Bundle();
        args.putInt("tab position", position);
        fragment.setArguments(args);
        return fragment;
    }

    // key is artist id, value is number of songs
    private HashMap<Long, Integer> artistSongCounts = new HashMap<>();

    /**
     * SQL fragment limiting songs to the chosen music folders, or "" when none are set. It is read
     * by combineWithMusicDirs and getArtistSongs, so stopWorkerThread must run before any artist
     * query builds a selection.
     */
    private String musicDirsSelection;

    public ArtistBrowserFragment() {
        logTag = "ArtistBrowser";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view comes from the superclass; this class adds no views of its own and only starts
        // the background setup.
        rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        startWorkerThread();

        return rootView;
    }

    /**
     * Load list and touch menu in background thread
     */
    private void startWorkerThread() {
        // Setup runs in a fixed order on the worker: the folder selection and projection are built
        // first, and only then are the menu and the initialized flag set on the UI thread.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                stopWorkerThread();
                setupListView();
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        setupTouchWidth();
                        tabInitialized = true;
                    }
                });
            }
        });
    }

    private void stopWorkerThread() {
        // The preference holds folder paths joined by "--;--". An unset preference splits into a
        // single empty string, which the check below treats as "no folders".
        String[] musicDirs = prefs.getString(
                getResources().getString(R.string.music_dirs_list), "").split("--;--");
        if (musicDirs.length > 0 && !musicDirs[0].equals("")) {
            StringBuilder selection = new StringBuilder();
            StringBuilder dirs = new StringBuilder();
            for (String dir : musicDirs) {
                // Each folder becomes a substring LIKE test on the song path. For folders /a and
                // /b the result is "path LIKE '%/a%' OR path LIKE '%/b%' OR online = 1".
                // sqlEscapeString quotes the pattern, so quotes inside a path cannot end the
                // literal.
                dirs.append("path LIKE ")
                        .append(DatabaseUtils.sqlEscapeString("%" + dir + "%")).append(" OR ");
            }
            // Cuts the trailing " OR " added by the last loop pass.
            dirs.setLength(dirs.length() - " OR ".length());
            // Rows flagged online = 1 match whatever their path, so they are never hidden by the
            // folder filter.
            selection.append(dirs)
                    .append(" OR ").append("online = 1");
            musicDirsSelection = selection.toString();
        } else {
            musicDirsSelection = "";
        }
    }

    private void setupTouchWidth() {
        // Shows the selection menu and wires its item 2 to the select-all task.
        showSelectionMenu();

        contextMenu.setItemListener(2, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Selecting every artist queries the provider and every artist's songs, so it runs
                // in an AsyncTask behind a progress dialog.
                new ArtistCollectTask().execute();
                LibraryAnalytics.trackSelectAll(getDataSource());
            }
        });
    }

    /**
     * add all database artists to selection
     */
    protected void addAllArtistsToSelection() {
        // Runs on the ArtistCollectTask background thread. It uses the same filter and sort as the
        // visible list, so only artists that match the current filter text are added.
        Context context = skinInflater.getAppContext();
        Uri baseUri = MediaStoreContract.Artists.CONTENT_URI;
        String selection = createSaveTagsTask(filterText);
        String[] projection = new String[] { "_id" };
        String sortOrder = "artist_title COLLATE NOCASE ASC";
        // Only "_id" is needed, since each artist's songs are fetched separately by
        // getArtistSongs.
        Cursor artistCursor = context.getContentResolver()
                .query(baseUri, projection, selection, null, sortOrder);

        // A null cursor ends the method before the broadcast, so listeners are not told that the
        // selection changed.
        if (artistCursor == null) {
            return;
        }

        try {
            artistCursor.moveToFirst();
            // The loop also stops if the cursor is closed while iterating. An exception ends the
            // loop early, so the artists added before it stay selected.
            while (!artistCursor.isAfterLast() && !artistCursor.isClosed()) {
                addArtistSongs(artistCursor.getLong(0));
                artistCursor.moveToNext();
            }
        } catch (Exception ex) {
            AppLog.error(logTag, "Fail select all artists", ex);
        } finally {
            artistCursor.close();
        }

        // Tells other components to reload the selection after all artists are added.
        context.sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    private void setupListView() {
        // The loader and queryArtists use this array. The adapter maps its last three columns to
        // views by name in bindCursor.
        projection = new String[]{
                "_id",
                "artist_title",
                "artist_number_of_albums",
                "artist_number_of_songs"
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = MediaStoreContract.Artists.CONTENT_URI;
        // Sorted by title ignoring case, matching queryArtists and the select-all query so that
        // rows keep the same order.
        return new CursorLoader(skinInflater.getAppContext(), uri, projection,
                createSaveTagsTask(filterText), null,
                "artist_title COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw Loader signature forces a cast; the loader built in onCreateLoader yields a
        // Cursor.
        bindCursor((Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader resets, so rows stop reading from data the
        // loader is about to release.
        CursorAdapterUtils.changeCursor((CursorAdapter)getAdapter(), null);
    }

    /**
     * A null cursor is ignored and the current adapter is left unchanged. Column indexes are read
     * again on every load because the adapter reads the id column through artistIdColumn.
     */
    private void bindCursor(Cursor data) {
        if (data != null) {
            artistIdColumn = data.getColumnIndex("_id");
            artistTitleColumn = data.getColumnIndex("artist_title");

            ArtistCursorAdapter adapter = (ArtistCursorAdapter)getAdapter();
            // Once an adapter exists, later loads only swap its cursor and redraw the rows,
            // keeping the selection count in the menu current.
            if (getAdapter() != null) {
                CursorAdapterUtils.changeCursor(adapter, data);
                listView.invalidateViews();
                updateSelectionCount(selectedSongPaths.size());
            } else {
                // The first load creates the adapter. The from and to arrays map the title, album
                // count and song count columns to the title, count_albums and songs_count views of
                // the skin layout.
                adapter = new ArtistCursorAdapter(skinInflater.getContext(),
                        data,
                        skinInflater.getLayoutId("artist_browser_item"),
                        new String[]{
                                "artist_title",
                                "artist_number_of_albums",
                                "artist_number_of_songs"
                        },
                        new int[]{
                                skinInflater.getViewId("title"),
                                skinInflater.getViewId("count_albums"),
                                skinInflater.getViewId("songs_count"),
                        });

                // Typed filtering runs a new provider query with the constraint as the title
                // pattern and the same folder limit.
                adapter.setFilterQueryProvider(
                        new FilterQueryProvider() {
                            public Cursor runQuery(CharSequence constraint) {
                                return queryArtists(constraint.toString());
                            }
                        });
                setAdapter(adapter);
            }
        }
    }

    /**
     * Applies the same folder limit and case-insensitive title order as the loader, with the given
     * text instead of the current filter text.
     */
    private Cursor queryArtists(String part) {
        Uri uri = MediaStoreContract.Artists.CONTENT_URI;
        String selection = createSaveTagsTask(part);
        String sortOrder = "artist_title COLLATE NOCASE ASC";

        return skinInflater.getAppContext().getContentResolver()
                .query(uri, projection, selection, null, sortOrder);
    }

    /**
     * Builds the artist WHERE clause despite its name. A null filter adds no title test, so only
     * the folder limit applies; filter "ab" gives "artist_title LIKE '%ab%'" before
     * combineWithMusicDirs appends the folders.
     */
    public String createSaveTagsTask(String filterText) {
        String filler = null;
        if (filterText != null) {
            filler = DatabaseUtils.sqlEscapeString("%" + filterText + "%");
            filler = String.format("artist_title LIKE %1$s", filler);
        }
        return combineWithMusicDirs(filler);
    }

    private void addArtistToPlaylist(long id) {
        // Collects all of the artist's song paths, limited by the music-folder selection, before
        // adding them to a playlist.
        List<String> paths = getArtistSongs(id);
        ProgressDialog.addToPlaylist(paths);
    }

    /**
     * Unselects an artist. removeAll drops every copy of its paths from selectedSongPaths, and
     * removing the key makes the row draw as unselected.
     */
    private void removeArtistSongs(long id) {
        List<String> paths = getArtistSongs(id);
        selectedSongPaths.removeAll(paths);
        artistSongCounts.remove(id);
    }

    /**
     * Adds an artist's songs to the selection, skipping paths already present, then stores the
     * artist's full path count. The stored count is the number of paths returned, including those
     * already selected, so an artist with 12 songs shows "(12)".
     */
    private void addArtistSongs(long id) {
        List<String> paths = getArtistSongs(id);

        for (String path : paths) {
            if (!selectedSongPaths.contains(path)) {
                selectedSongPaths.add(path);
            }
        }
        artistSongCounts.put(id, paths.size());
    }

    private ArrayList<String> getArtistSongs(long id) {
        // Passes the folder selection, so songs outside the chosen folders are not counted,
        // played, selected or deleted.
        return library.getSongPaths(id, musicDirsSelection);
    }

    /**
     * Joins the title test and the folder test. Both present: "T AND (F)"; title only: "T";
     * folders only: "F" without brackets; neither: "". The brackets keep the ORs of the folder
     * list from binding to the title test.
     */
    private String combineWithMusicDirs(String selection) {
        StringBuilder visibleSelection = new StringBuilder(selection == null ? "" : selection);
        if (musicDirsSelection.length() > 0) {
            if (selection != null) {
                visibleSelection
                        .append(" AND (").append(musicDirsSelection).append(")");
            } else {
                visibleSelection.append(musicDirsSelection);
            }
        }
        return visibleSelection.toString();
    }

    @Override
    public void onItemClick(AdapterView<?> lv, View v, int position, long id) {

        // The adapter reports id 0 for the shuffle row, so that id starts shuffle playback of all
        // listed artists.
        if (id == 0)    {
            getLastPositionKey();
            LibraryAnalytics.trackShuffle(getDataSource());

        }   else if (rightEdgeTouched) {
            toggleArtistSelection(id);
            LibraryAnalytics.trackSelect(getDataSource());

        }   else if (leftEdgeTouched) {
            playArtist(id);
            LibraryAnalytics.trackPlay(getDataSource());

        }   else {
            ((MusicLibraryTabFragment.TabCallbacks) getActivity()).setSongId(id);
        }
        // Every branch ends by redrawing the rows and updating the selection count.
        refreshItem(position, id);
    }

    /**
     * An artist counts as selected exactly when artistSongCounts has its id, and that key decides
     * whether a tap removes or adds its songs.
     */
    private void toggleArtistSelection(long id) {
        if (artistSongCounts.containsKey(id)) {
            removeArtistSongs(id);
        } else {
            // If the selection was empty, the first artist passes its title with source 4; adding
            // to an existing selection passes 2 and an empty title.
            if (selectedSongPaths.size() > 0) {
                setSelectionSource(2, "");
            } else {
                setSelectionSource(4, getArtistTitle(id));
            }
            addArtistSongs(id);
        }
        // Sent after both removing and adding, so listeners always see the new selection.
        getActivity().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    /**
     * Despite its name, this starts shuffle playback. A background task walks the matching artists
     * in random order and joins their song lists, then hands the whole list to the host to play.
     */
    private void getLastPositionKey() {

        new AsyncTask() {
            // Created when the anonymous task is constructed, using the activity the fragment is
            // attached to at that moment.
            private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.string.please_wait);

            @Override
            protected void onPreExecute() {
                progressDialog.open();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return collectSongs(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                playCollectedSongs((ArrayList<String>) o);
            }

            protected ArrayList<String> collectSongs(Object... params) {
                ArrayList<String> result = new ArrayList<>();
                // RANDOM() shuffles only the artist order; each artist's songs stay together in
                // the order getArtistSongs returns them. For artists A and B the list may be B1,
                // B2, A1, A2.
                Cursor artistCursor = skinInflater.getAppContext().getContentResolver()
                        .query(MediaStoreContract.Artists.CONTENT_URI,
                                new String[]{ "_id" },
                                createSaveTagsTask(filterText), null, "RANDOM()");
                if (artistCursor != null) {
                    try {
                        artistCursor.moveToFirst();
                        while (!artistCursor.isAfterLast()) {
                            long songId = artistCursor.getLong(0);
                            List<String> paths = getArtistSongs(songId);
                            result.addAll(paths);
                            artistCursor.moveToNext();
                        }
                    } finally {
                        artistCursor.close();
                    }
                }
                return result;
            }

            protected void playCollectedSongs(ArrayList<String> result) {
                // A cancelled task skips the whole UI step. The list is played only while the
                // fragment still has an activity and the host callbacks exist.
                if (!isCancelled()) {
                    listView.invalidateViews();
                    progressDialog.close();
                    Activity activity = getActivity();
                    if (activity != null) {
                        MusicLibraryTabFragment.TabCallbacks listener = requireCallbacks();
                        if (listener != null) {
                            String playType = "artists-shuffle";
                            // Starts at index 0 with play type "artists-shuffle", source 2 and an
                            // empty title.
                            listener.playSongs(result, 0, playType,
                                    2, "");
                        }
                    }
                }
            }
        }.execute(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each resume so selection counts changed elsewhere are shown.
        scheduleRefresh();
    }

    @Override
    protected void scheduleRefresh() {
        // On the worker thread: waitForInit runs first, then the stored per-artist counts are
        // refreshed using the "song_artist_id" column. The menu is updated back on the UI thread,
        // and only if the fragment still has an activity.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                waitForInit();
                refreshSelectionCounts(artistSongCounts, "song_artist_id");
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSelectionChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected int getMenuResId() {
        return hashCode();
    }

    @Override
    public void onStop() {
        System.gc();
        super.onStop();
    }

    /**
     * Compares the title with entry 1 of the host's current columns. It returns false when the
     * host is missing or not ready, when that entry is null, or when the title is null.
     */
    private boolean isArtistPlaying(String artist) {
        MusicLibraryTabFragment.TabCallbacks listener = requireCallbacks();
        if (listener != null && listener.isReady()) {
            String[] info = listener.getColumns();
            return ((info[1] == null) ? false : info[1].equals(artist));
        }

        return false;
    }

    @Override
    public void refreshItem(int position, long id) {
        // Redraws every visible row, not just the one at position, since the selection and the
        // playing state can change several rows.
        listView.invalidateViews();
        updateSelectionCount(selectedSongPaths.size());
    }

    @Override
    public void deleteItem(int position, long id) {
        // The title is looked up by the artist id.
        String artistTitle = getArtistTitle(id);
        ConfirmDialog confirmDialog = new ConfirmDialog(getHostActivity(),
                R.string.delete, R.string.dlg_delete_msg);
        // The delete starts only from the positive button, for this artist id.
        confirmDialog.setActionListener(createDeleteCallback(id));
        confirmDialog.show(new String[]{artistTitle});
    }

    @NonNull
    private ActionListener createDeleteCallback(final long artistId) {
        return new ActionListener() {
            @Override
            public boolean onNegative(String text) {
                return false;
            }

            @Override
            public boolean onPositive(String text) {
                // Deleting files and updating the library run off the UI thread in
                // ArtistDeleteTask.
                ArtistDeleteTask deleteArtistTask = new ArtistDeleteTask(artistId);
                deleteArtistTask.execute();
                return true;
            }
        };
    }

    /**
     * Opens the tag editor for this artist with edit target 3 and the current text encoding; the
     * result returns with request code 1.
     */
    private void editArtistTags(long id) {
        final Intent intent = new Intent(getActivity(), EditTagsActivity.class);

        intent.putExtra("edit target", 3);
        intent.putExtra("artist", (int) id);
        intent.putExtra("encoding", CacheUtils.getEncoding());

        startActivityForResult(intent, 1);
    }

    /**
     * Tapping the artist that is already playing only asks the host to refresh its list and does
     * not restart playback. Otherwise all of the artist's songs play from index 0, with source 4
     * and the artist's title.
     */
    public void playArtist(long id) {
        MusicLibraryTabFragment.TabCallbacks listener = requireCallbacks();
        if (listener != null) {
            String artistTitle = getArtistTitle(id);
            if (isArtistPlaying(artistTitle)) {
                listener.refreshList();
            } else {
                ArrayList<String> songs = getArtistSongs(id);
                listener.playSongs(songs, 0, "artists",
                        4, getArtistTitle(id));
            }
        }
    }

    /**
     * Looks up one title by id, returning null when the cursor is null or has no row. It runs a
     * provider query on the calling thread.
     */
    private String getArtistTitle(long id) {
        String artistTitle = null;
        Cursor artistTitleCursor = getActivity().getContentResolver().query(
                MediaStoreContract.Artists.CONTENT_URI,
                new String[]{ "artist_title" }, "artist._id = " + id, null, null);
        if (artistTitleCursor != null) {
            try {
                if (artistTitleCursor.moveToFirst()) {
                    artistTitle = artistTitleCursor.getString(0);
                }
            } finally {
                artistTitleCursor.close();
            }
        }
        return artistTitle;
    }

    @Override
    public void editItemTags(int position, long id) {
        editArtistTags(id);
    }

    @Override
    public void addItemToPlaylist(int position, long id) {
        addArtistToPlaylist(id);
    }

    @Override
    public boolean isSelectionAllowed(BrowserDialog popupDialog) {
        // The shuffle row has id 0 and opens no item popup; any other item gets the artist's title
        // as the popup title.
        if (popupDialog.getItemId() == 0) {
            return false;
        } else {
            popupDialog.setTitle(getArtistTitle(popupDialog.getItemId()));
            return true;
        }
    }

    @Override
    protected void onPermissionGranted() {
        // Retries the delete that stopped for lack of write permission. The id is reset
        // afterwards, so a second grant does not start it again.
        if (pendingDeleteArtistId != 0) {
            ArtistDeleteTask deleteTask = new ArtistDeleteTask(pendingDeleteArtistId);
            deleteTask.execute();
            pendingDeleteArtistId = 0;
        }
    }

    /**
     * Deletes one artist's song files in the background while a progress dialog is shown.
     */
    private class ArtistDeleteTask extends AsyncTask<Integer, Integer, Integer> {

        private ProgressDialog progressDialog2;
        private long artistId;

        public ArtistDeleteTask(long artistId) {
            this.artistId = artistId;
        }

        protected Integer doInBackground(Integer... params) {
            // When every file is deleted, the artist's paths leave the selection and a change
            // broadcast is sent. When one fails, the id is stored and write permission is
            // requested, so onPermissionGranted can run the delete again.
            if (removeSongsSucceeded()) {
                removeArtistSongs(artistId);
                skinInflater.getAppContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
            } else {
                pendingDeleteArtistId = artistId;
                requestWritePermission();
            }
            // Always returns null, so onPostExecute passes null along.
            return null;
        }

        protected void onPostExecute(Integer value) {
            onDeleteFinished(value);
        }

        /**
         * Runs on the UI thread. It closes the dialog that onPreExecute opened, so showProgress
         * must have run first.
         */
        protected void onDeleteFinished(Integer value) {
            super.onPostExecute(value);
            showSelectionMenu();
            progressDialog2.close();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        /**
         * Deletes files in order and stops at the first one that cannot be deleted. Files deleted
         * before that stay deleted, and each one is also removed from the library. An artist with
         * no songs counts as success.
         */
        private boolean removeSongsSucceeded() {
            boolean successOperation = true;
            List<String> paths = getArtistSongs(artistId);
            for (String path : paths) {
                if (FileOperations.deleteFile(path)) {
                    onSongRemoved(library.removeSong(skinInflater.getAppContext(), path));
                } else {
                    successOperation = false;
                    break;
                }
            }
            return successOperation;
        }

        private void showProgress() {
            progressDialog2 = ProgressDialogFactory.create(getHostActivity(), R.string.please_wait, "");
            progressDialog2.open();
        }
    }

    /**
     * Adds a shuffle row at position 0 in front of the cursor rows when shuffle is on and the
     * cursor has rows. View positions are mapped to cursor rows through toDataPosition.
     */
    private class ArtistCursorAdapter extends SimpleCursorAdapter implements QuickScrollSection {

        private Resources resources;
        private String albumsCountFormat;
        private String songsCountFormat;
        private int artistTitleIndex;
        private int albumsCountIndex;
        private int songsCountIndex;
        private int pauseMaskRes;
        private int pauseSelectedMaskRes;

        /**
         * Whether position 0 is the shuffle row. It is recomputed whenever a cursor is set, so
         * getCount, getItemId and the position mapping stay in step with the data.
         */
        private boolean hasShuffleItem = true;

        public ArtistCursorAdapter(Context context, Cursor cursor, int style, String[] from, int[] to) {
            // Flags 0 register no content observer, so new data arrives only when the fragment
            // swaps the cursor.
            super(context, style, cursor, from, to, 0);
            swapColumns(cursor);
            resources = context.getResources();
            albumsCountFormat = resources.getString(skinInflater.getStringId("albums_count"));
            songsCountFormat = resources.getString(skinInflater.getStringId("songs_count_pattern"));
            // These indexes come from the first cursor and are kept; later cursors use the same
            // projection, so the indexes still match.
            artistTitleIndex = cursor.getColumnIndex("artist_title");
            albumsCountIndex = cursor.getColumnIndex("artist_number_of_albums");
            songsCountIndex = cursor.getColumnIndex("artist_number_of_songs");
            pauseMaskRes = skinInflater.getDrawableId("drawableleft_ml_pause_mask");
            pauseSelectedMaskRes = skinInflater.getDrawableId("drawableleft_ml_pause_selected_mask");
        }

        private void swapColumns(Cursor cursor) {
            // Computes the shuffle flag rather than swapping any columns. A null or empty cursor
            // gets no shuffle row, so an empty library shows no rows at all.
            hasShuffleItem = shuffle && cursor != null && cursor.getCount() > 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Type codes: 4 shuffle row; 0 selected; 1 unselected; 2 selected and playing; 3
            // playing but unselected. Selection comes from artistSongCounts keys and playing from
            // the title check.
            if (isShufflePosition(position)) {
                return 4;
            }

            Cursor cursor = getCursor();
            cursor.moveToPosition(toDataPosition(position));
            long id = cursor.getLong(artistIdColumn);
            String title = cursor.getString(artistTitleIndex);
            if (isArtistPlaying(title)) {
                return artistSongCounts.containsKey(id) ? 2 : 3;
            } else {
                return artistSongCounts.containsKey(id) ? 0 : 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Five types, matching the codes 0 to 4 from getItemViewType, so ListView keeps a
            // separate recycled view pool for each.
            return 5;
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            // For example, 10 artists with shuffle on give 11 rows.
            return(hasShuffleItem ? ++count : count);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder=null;
            int viewType = getItemViewType(position);

            if(convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null || (holder != null && holder.viewType != viewType)) {

                String layout = getLayoutForType(viewType);

                convertView = skinInflater.inflate(layout, (ViewGroup) null);

                holder = createHolder(convertView, viewType);

                convertView.setTag(holder);
            }

            if(holder != null) {
                holder.bind(position, viewType);
            }
            return convertView;
        }

        @NonNull
        private ViewHolder createHolder(View view, int type) {
            ViewHolder holder;
            switch (type) {
                // Type 4 gets the shuffle holder; every other type, 0 and 2 included, gets an
                // ArtistViewHolder.
                case 4 : holder = new ShuffleViewHolder(view, type);
                    break;
                case 3 : case 1: default: holder = new ArtistViewHolder(view, type);
                    break;
            }
            return holder;
        }

        @NonNull
        private String getLayoutForType(int type) {
            String layout;
            switch (type) {
                // Selected rows, types 0 and 2, use the active layout whether or not they are
                // playing.
                case 0:
                case 2:
                    layout = "artist_browser_item_active";
                    break;
                case 4:
                    layout = "music_library_list_item_shuffle";
                    break;
                default: layout = "artist_browser_item";
                    break;

            }
            return layout;
        }

        private abstract class ViewHolder {
            public TextView titleView;
            /**
             * -1 until the constructor stores the type; getView compares it with the type required
             * for the position.
             */
            public int viewType = -1;
            public TextView countView;
            public String[] textArgs;
            public TextView albumsView;
            public TextView songsView;
            protected View itemView;

            public ViewHolder(View view, int viewType) {
                itemView = view;
                this.viewType = viewType;
            }

            public abstract void bind(int position, int viewType);
        }

        /**
         * With a shuffle row, view position 3 maps to cursor row 2; without one, positions map
         * directly. Position 0 maps to row 0 in both cases, because the shuffle row itself is
         * handled before any cursor access.
         */
        private int toDataPosition(int position) {
            return(position == 0 ? 0 : (hasShuffleItem ? position - 1 : position));
        }

        @Override
        public long getItemId(int position) {
            // Id 0 marks the shuffle row; onItemClick and isSelectionAllowed test for it.
            return isShufflePosition(position) ? 0 : super.getItemId(toDataPosition(position));
        }

        private boolean isShufflePosition(int position) {
            return (position == 0 && hasShuffleItem);
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            // Sets the shuffle flag from the new cursor before the base class takes it and
            // notifies the list, so the row count matches the new data.
            swapColumns(c);
            return super.swapCursor(c);
        }

        private class ShuffleViewHolder extends ViewHolder {
            public ShuffleViewHolder(View view, int viewType) {
                super(view, viewType);

                ViewHolder holder = this;
                // The shuffle row has fixed text that is set once when the view is made; bind has
                // nothing to update.
                holder.titleView = (TextView) view.findViewById(skinInflater.getViewId("title"));
                holder.titleView.setText(skinInflater
                        .getString("nrg_musicLibrary_shuffle_artists"));
            }

            @Override
            public void bind(int position, int viewType) {
                // do nothing
            }
        }

        private class ArtistViewHolder extends ViewHolder {

            public ArtistViewHolder(View view, int viewType) {
                super(view, viewType);

                ViewHolder holder = this;
                holder.titleView = (TextView) view.findViewById(skinInflater.getViewId("title"));
                holder.albumsView = (TextView) view.findViewById(skinInflater.getViewId("count_albums"));
                holder.songsView = (TextView) view.findViewById(skinInflater.getViewId("songs_count"));
                holder.countView = (TextView) view.findViewById(skinInflater.getViewId("count"));

                // One-element array reused to pass the title to CacheUtils.decode on every bind.
                holder.textArgs = new String[1];
                holder.viewType = viewType;

                // Playing rows show a pause image on their play icon, the selected variant for
                // type 2 and the plain one for type 3; skins without that icon are skipped.
                if (viewType == 2) {
                    ImageView playIcon = (ImageView) view.findViewById(skinInflater.getViewId("ml_play"));
                    if (playIcon != null) {
                        playIcon.setImageResource(pauseSelectedMaskRes);
                    }
                } else if (viewType == 3) {
                    ImageView playIcon = (ImageView) view.findViewById(skinInflater.getViewId("ml_play"));
                    if (playIcon != null) {
                        playIcon.setImageResource(pauseMaskRes);
                    }
                }
            }

            @Override
            public void bind(int position, int viewType) {
                Cursor cursor = getCursor();
                cursor.moveToPosition(toDataPosition(position));
                long id = cursor.getLong(artistIdColumn);

                try {
                    // The base class fills the title, album and song views from the cursor using
                    // the from and to mapping. If it throws NullPointerException, the three texts
                    // are set from the cursor directly.
                    ArtistCursorAdapter.super.bindView(itemView, itemView.getContext(), cursor);
                } catch (NullPointerException ex) {
                    AppLog.error(logTag, "Fail bind artist data", ex);

                    cursor.moveToPosition(toDataPosition(position));
                    titleView.setText(cursor.getString(artistTitleIndex));
                    albumsView.setText(cursor.getString(albumsCountIndex));
                    songsView.setText(cursor.getString(songsCountIndex));
                }

                // Only selected rows show their stored song count, for example "(12)"; other rows
                // clear the view, which may be reused from another row.
                if (viewType == 0 || viewType == 2) {
                    countView.setText(String.format("(%1$s)", artistSongCounts.get(id)));
                } else {
                    countView.setText("");
                }

                // Reads back the raw numbers that were just bound and wraps them in the skin's
                // format strings, so "3" becomes the albums text with 3 in it. This depends on the
                // texts being set again on every bind.
                String albums = albumsView.getText().toString();
                albumsView.setText(String.format(albumsCountFormat, albums));
                String songs = songsView.getText().toString();
                songsView.setText(String.format(songsCountFormat, songs));

                // When a non-default encoding is set, the title is passed in the one-element array
                // to CacheUtils.decode and read back from index 0.
                if (!"default".equals(encoding)) {
                    textArgs[0] = titleView.getText().toString();
                    CacheUtils.decode(textArgs);
                    titleView.setText(textArgs[0]);
                }
            }
        }

        @Override
        public String getSectionLetter(int childposition, int groupposition) {
            final Cursor cursor = getCursor();
            cursor.moveToPosition(toDataPosition(childposition));
            String artist = cursor.getString(artistTitleIndex);
            // The section is the upper-cased first character of the title, or "" for a null or
            // empty title.
            return TextUtils.isEmpty(artist) ? "" : artist.substring(0, 1).toUpperCase();
        }

        @Override
        public int getScrollPosition(int childposition, int groupposition) {
            // Sections map straight to list positions, with no offset.
            return childposition;
        }
    }

    /**
     * Select-all run in the background, with a progress dialog while all matching artists' songs
     * are added to the selection.
     */
    private class ArtistCollectTask extends AsyncTask<Object, Object, Object> {

        private ProgressDialog progressDialog = new ProgressDialog(getHostActivity(), R.string.please_wait);

        @Override
        protected Object doInBackground(Object... params) {
            addAllArtistsToSelection();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws the rows and updates the selection count on the UI thread once all artists
            // are added.
            listView.invalidateViews();
            updateSelectionCount(selectedSongPaths.size());
            progressDialog.close();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.open();
            super.onPreExecute();
        }
    }

    @Override
    protected String getDataSource() {
        // Source name passed with every analytics event sent from this tab.
        return "artist";
    }
}
