/*
 * Lists the library's genres in a cursor-backed list, with an optional leading shuffle row, and
 * lets the user play, shuffle, select, tag-edit or delete each genre's songs. onCreateView posts a
 * worker task that builds the music-folder SQL filter and the projection, then on the UI thread
 * wires the context menu's select-all item and sets the initialized flag that reloadAsync waits
 * for. Loader callbacks create or refresh GenreCursorAdapter, whose rows combine cursor columns
 * with the shared selection state. Selection lives in two structures kept in step by selectGenre
 * and deselectGenre: selectedCounts maps genre id to song count, and selectedPaths holds the union
 * of selected file paths. Every query clause passes through addMusicDirsFilter, so musicDirsFilter
 * has to be assigned before any clause is built.
 */
package com.galrovex.nrg.player.library.browser.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.library.LibraryPlaybackKt;
import com.galrovex.nrg.player.library.browser.songs.SongBrowserFragment;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.library.browser.ui.menu.SongContextMenu;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.tags.ui.EditTagsActivity;
import com.galrovex.nrg.player.utils.DocumentFileUtils;
import com.galrovex.nrg.player.utils.EncodingUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.CursorUtils;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.ui.ProgressDialogs;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Display list of genres.
 */
public final class GenreBrowserFragment extends MusicLibraryTabFragment {

    /**
     * SQL fragment that ORs a LIKE test for each configured music folder plus online songs; an
     * empty string means no folder restriction. It is assigned on the worker thread in
     * onCreateView and rebuilt in onCreateLoader.
     */
    String musicDirsFilter;
    /**
     * Columns requested for the list cursor; null until the worker task in onCreateView has run.
     */
    String[] genreProjection;
    /**
     * Genre id to the number of paths the genre had when it was selected; the adapter treats a row
     * as selected when its id is present as a key.
     */
    HashMap<Long, Integer> selectedCounts = new HashMap<>();
    /**
     * Column indexes from the latest loaded cursor; the adapter reads ids through idColumn here
     * but keeps its own titleColumn.
     */
    private int idColumn, titleColumn;
    /**
     * Genre whose deletion stopped on a failed file delete; onWritePermissionGranted retries it,
     * and 0 means nothing is pending.
     */
    private long pendingDeleteId;

    public GenreBrowserFragment() {
        super();
        tag = "GenreBrowser";
    }

    /**
     * The tab index is stored in the fragment arguments under the key "tab position".
     */
    public static GenreBrowserFragment newInstance(int tabPosition) {
        GenreBrowserFragment fragment = new GenreBrowserFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("tab position", tabPosition);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Queries the genre provider for one title; returns null when the cursor is null or has no
     * row. The id is a long, so concatenating it into the selection yields a plain number, and the
     * finally block closes the cursor even if reading fails.
     */
    public static String getGenreName(long id, Context context) {
        String genreName = null;

        Cursor cursor = context.getContentResolver().query(MusicContract.Genre.CONTENT_URI,
                new String[]{"genre_title"},
                "genre._id = " + id,
                null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    genreName = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        return genreName;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes selection counts every time the tab returns to the foreground.
        reloadAsync();
    }

    @Override
    protected void reloadAsync() {
        // Worker-thread reload: awaitInitialized blocks until onCreateView's UI step has set
        // initialized, countByColumn then refills selectedCounts keyed on song_genre_id, and only
        // after that does the UI thread show the content and the song counter.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                awaitInitialized();
                countByColumn(selectedCounts, "song_genre_id");
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        showTabContent();
                        setSongCount(selectedPaths.size());
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Folders are stored in one preference joined by "--;--"; an empty preference
                // splits into a single empty element, which the check below treats as no folders.
                String[] musicDirsList = prefs.getString(getResources().getString(R.string.music_dirs_list), "").split("--;--");

                if (musicDirsList.length <= 0 || musicDirsList[0].equals("")) {
                    musicDirsFilter = "";
                } else {
                    StringBuilder builder = new StringBuilder();
                    StringBuilder subBuilder = new StringBuilder();
                    for (String dir : musicDirsList) {
                        // Each folder becomes a LIKE test with wildcards on both sides, quoted by
                        // sqlEscapeString. For example, folders "/a" and "/b" yield "path LIKE
                        // '%/a%' OR path LIKE '%/b%' OR online = 1".
                        subBuilder.append("path LIKE ").append(DatabaseUtils.sqlEscapeString("%" + dir + "%")).append(" OR ");
                    }
                    // Removes the trailing " OR " (four characters) left by the loop before online
                    // songs are added.
                    subBuilder.setLength(subBuilder.length() - 4);
                    builder.append(subBuilder).append(" OR online = 1");
                    musicDirsFilter = builder.toString();
                }
                // The projection includes both count columns because the adapter maps them to the
                // album and song count views.
                genreProjection = new String[]{"_id", "genre_title", "genre_number_of_albums", "genre_number_of_songs"};

                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        showTabContent();

                        // Context menu item 2 selects every genre that matches the current search:
                        // the background step only gathers each genre's paths, and onPostExecute
                        // applies them on the UI thread.
                        contextMenu.setItemClickListener(2, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncTask<Object, Object, Object>() {

                                    private SpinnerDialog progressDialog = new SpinnerDialog(getActivity(), R.string.please_wait);
                                    // A LinkedHashMap keeps the ids in the query's
                                    // case-insensitive title order, so selection is applied in
                                    // list order.
                                    private final HashMap<Long, List<String>> found = new LinkedHashMap<Long, List<String>>();

                                    @Override
                                    protected Object doInBackground(Object... objects) {
                                        Cursor c = skin.getActivity().getContentResolver().query(MusicContract.Genre.CONTENT_URI,
                                                new String[]{"_id"},
                                                buildSearchClause(searchText),
                                                null,
                                                "genre_title COLLATE NOCASE ASC");
                                        if (c != null) {
                                            try {
                                                int selectAction = 0;
                                                c.moveToFirst();
                                                while (!c.isAfterLast() && !c.isClosed()) {
                                                    switch (selectAction) {
                                                        case 0:
                                                            // Stores the genre id with its folder-filtered song
                                                            // paths; the shared selection is left untouched
                                                            // until onPostExecute.
                                                            found.put(c.getLong(0), getGenreSongPaths(c.getLong(0)));
                                                            break;
                                                        case 1:
                                                            selectedCounts.clear();
                                                            selectedPaths.clear();
                                                            skin.getActivity().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
                                                            break;
                                                    }
                                                    c.moveToNext();
                                                }
                                            } catch (Exception e) {
                                                // An error on any row is logged and ends the loop;
                                                // genres already collected in found are still
                                                // selected afterwards.
                                                Logger.errorWithThrowable(tag, "Fail select all genres", e);
                                            } finally {
                                                c.close();
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        // The spinner appears before the background query starts
                                        // and is dismissed at the end of onPostExecute.
                                        progressDialog.show2();
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected void onPostExecute(Object o) {
                                        // Applies the collected selection on the UI thread, so
                                        // the list and counter show the new selection.
                                        for (Long id : found.keySet()) {
                                            // selectGenre adds only paths not yet selected, so
                                            // genres that share songs do not produce duplicate
                                            // paths.
                                            selectGenre(id, found.get(id));
                                        }
                                        skin.getActivity().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
                                        // Redrawing the list updates each row's view type, which
                                        // switches selected rows to the active layout.
                                        listView.invalidateViews();
                                        setSongCount(selectedPaths.size());
                                        progressDialog.dismissDialog();
                                        super.onPostExecute(o);
                                    }
                                }.execute();
                                Analytics.logEvent("genre");
                            }
                        });

                        initialized = true;
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The filter is rebuilt here because buildSearchClause reads musicDirsFilter; sorting by
        // title COLLATE NOCASE matches the other genre queries, so positions and order agree
        // across them.
        musicDirsFilter = SongBrowserFragment.buildMusicDirsFilter(skin.getActivity());
        // Implementation for a search on title
        return new CursorLoader(skin.getActivity(),
                MusicContract.Genre.CONTENT_URI,
                genreProjection,
                buildSearchClause(searchText),
                null,
                "genre_title COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader cursorLoader, Object o) {
        Cursor cursor = (Cursor) o;
        if (cursor != null) {
            // Indexes are taken from each newly loaded cursor.
            idColumn = cursor.getColumnIndex("_id");
            titleColumn = cursor.getColumnIndex("genre_title");

            // On later loads the existing adapter receives the new cursor and the list is redrawn;
            // on the first load an adapter is built that maps the title and both count columns to
            // skin view ids.
            GenreCursorAdapter adapter = (GenreCursorAdapter) getListAdapter();
            if (getListAdapter() != null) {

                CursorUtils.swapOrChangeCursor(adapter, cursor);

                // Refresh UI after changes in Genre adapter
                listView.invalidateViews();

                setSongCount(selectedPaths.size());
            } else {

                adapter = new GenreCursorAdapter(
                        skin.getAppContext(),
                        cursor,
                        skin.getLayoutId("genre_browser_item"),
                        new String[]{"genre_title",
                                "genre_number_of_albums",
                                "genre_number_of_songs"},
                        new int[]{skin.getViewId("title"),
                                skin.getViewId("count_albums"),
                                skin.getViewId("songs_count")
                        });

                // Text filtering runs the same query as the loader, using the filter constraint as
                // the search text.
                adapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        // buildSearchClause keeps the folder restriction, so filtered results stay
                        // within the configured folders.
                        String whereClause = buildSearchClause(constraint.toString());

                        return skin.getActivity().getContentResolver().query(
                                MusicContract.Genre.CONTENT_URI,
                                genreProjection,
                                whereClause,
                                null,
                                "genre_title COLLATE NOCASE ASC");
                    }
                });

                setListAdapter(adapter);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader cursorLoader) {
        // Hands the adapter a null cursor through CursorUtils so the reset loader's cursor is no
        // longer used by the list.
        CursorUtils.swapOrChangeCursor((CursorAdapter) getListAdapter(), null);
    }

    /**
     * A null search text gives only the folder filter. For example, "rock" with filter F yields
     * "genre_title LIKE '%rock%' AND (F)", and the search text is escaped so quotes in it cannot
     * break the clause.
     */
    public String buildSearchClause(String searchText) {
        String whereClause = null;
        if (searchText != null) {
            whereClause = String.format("genre_title LIKE %1$s",
                    DatabaseUtils.sqlEscapeString("%" + searchText + "%"));
        }

        return addMusicDirsFilter(whereClause);
    }

    /**
     * The shuffle row reports id 0, so id 0 means shuffle. Taps on the right edge toggle
     * selection, taps on the left edge play or clear, and any other tap passes the genre and its
     * artists to the host; refresh then redraws the list.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, final long id) {
        if (id == 0) {
            // Shuffle genres
            new AsyncTask<Integer, Void, ArrayList<String>>() {

                private SpinnerDialog progressDialog = new SpinnerDialog(getActivity(), R.string.please_wait);

                @Override
                protected ArrayList<String> doInBackground(Integer... params) {
                    return queryAllPaths();
                }

                @Override
                protected void onPostExecute(ArrayList<String> paths) {
                    // A cancelled task starts nothing, and the activity is checked because the
                    // fragment may have been detached by the time the background query ends.
                    if (!isCancelled()) {
                        listView.invalidateViews();
                        progressDialog.dismissDialog();
                        if (getActivity() != null) {
                            MusicLibraryHost host = (MusicLibraryHost) getActivity();
                            if (host != null) {
                                host.startPlayback(paths, 0, 2, "");
                            }
                        }
                    }
                }

                private ArrayList<String> queryAllPaths() {
                    ArrayList<String> ret = new ArrayList<>();
                    Cursor c = skin.getActivity().getContentResolver().query(MusicContract.Genre.CONTENT_URI,
                            new String[]{"_id"},
                            buildSearchClause(searchText),
                            null,
                            "RANDOM()");
                    if (c != null) {
                        try {
                            c.moveToFirst();
                            while (!c.isAfterLast()) {
                                long genreId = c.getLong(0);
                                ret.addAll(getGenreSongPaths(genreId));
                                c.moveToNext();
                            }
                        } finally {
                            c.close();
                        }
                    }
                    return ret;
                }

                @Override
                protected void onPreExecute() {
                    progressDialog.show2();
                }
            }.execute(1);
            LibraryPlaybackKt.shuffleAll("genre");
        } else if (touchingRightEdge) {
            // Select or deselect Genre's song paths.
            if (selectedCounts.containsKey(id)) {
                // Removing the genre also removes every path it now returns, including paths
                // another selected genre contributed.
                deselectGenre(id);
            } else {
                if (selectedPaths.size() > 0) {
                    // Songs are already selected, so the tab shows no single genre name
                    setTabStatus(2, "");
                } else {
                    setTabStatus(5, getGenreName(id, getContext()));
                }
                selectGenre(id);
            }
            // The broadcast is sent after both branches so receivers update their selected-song
            // views.
            getActivity().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
            Analytics.logEvent("genre");
        } else if (touchingLeftEdge) {
            MusicLibraryHost host = (MusicLibraryHost) getActivity();
            FragmentActivity activity = getActivity();
            if (host != null) {
                String genreName = getGenreName(id, activity);
                // isCurrentGenre matches only while the host reports an active search and its tab
                // title equals this name exactly.
                if (isCurrentGenre(genreName)) {
                    // The active genre was tapped again
                    host.clearSelection();
                } else {
                    // Another genre was tapped: play its songs
                    host.startPlayback(getGenreSongPaths(id), 0, 5, getGenreName(id, activity));
                }
            }

            LibraryPlaybackKt.playOnTap("genre");
        } else {
            MusicLibraryHost host = (MusicLibraryHost) getActivity();
            // getArtistIds returns one id for each row the query gives, with no deduplication.
            host.setPlaylistIds(id, getArtistIds(id));
        }
        refresh();
    }

    @Override
    protected int getTitleRes() {
        return hashCode();
    }

    /**
     * Redraws the rows so the view types follow selectedCounts, and updates the counter from
     * selectedPaths.
     */
    @Override
    public void refresh() {
        listView.invalidateViews();
        setSongCount(selectedPaths.size());
    }

    /**
     * Adds all of the genre's folder-filtered song paths, in album and track order, through
     * songAdapter.
     */
    @Override
    public void addSongToPlaylist(int playlistId, long id) {
        ArrayList<String> filePaths = getGenreSongPaths(id);
        songAdapter.addPathsToPlaylist(filePaths);
    }

    /**
     * Opens the tag editor for the whole genre; the id is passed as an int under "genre", together
     * with the current encoding, using request code 1.
     */
    @Override
    public void editSongTags(long id) {
        Intent intent = new Intent(getActivity(), EditTagsActivity.class);
        intent.putExtra("edit target", 4);
        intent.putExtra("genre", (int) id);
        intent.putExtra("encoding", EncodingUtils.getEncoding());
        startActivityForResult(intent, 1);
    }

    @Override
    public void deleteSong(int groupPosition, final long id) {
        // Reads the title of this genre by its id.
        String name = getGenreName(id, getActivity());
        // On confirmation the genre is deleted by a DeleteGenreTask; on rejection onReject returns
        // false. formatMessage places the genre name into the delete message.
        MessageDialog dlg = new MessageDialog(getActivity(), R.string.delete, R.string.dlg_delete_msg);
        dlg.setListener(new DialogCallback() {
            @Override
            public boolean onConfirm(String result) {
                new GenreBrowserFragment.DeleteGenreTask(id).execute();
                return true;
            }

            @Override
            public boolean onReject(String result) {
                // Do nothing after cancelling
                return false;
            }
        });
        dlg.formatMessage(new String[]{name});
    }

    @Override
    public boolean shouldShowActionMenu(SongContextMenu menu) {
        // Id 0 is the shuffle row, which has no action menu.
        if (menu.getSongId() == 0) {
            return false;
        }

        // Same rule as in deleteSong: the title is read by the genre's id.
        String genreName = getGenreName(menu.getSongId(), getActivity());
        // Removes the menu item whose label equals this genre's name.
        menu.removeItem(genreName);

        return true;
    }

    @Override
    protected void onWritePermissionGranted() {
        // Retries the stopped deletion once, then clears pendingDeleteId so later grants do not
        // repeat it.
        if (pendingDeleteId != 0) {
            new DeleteGenreTask(pendingDeleteId).execute();
            pendingDeleteId = 0;
        }
    }

    @Override
    protected String getTabType() {
        return "genre";
    }

    private ArrayList<Long> getArtistIds(long genreId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Reads song_artist_id from the genre provider for each row matching the genre id.
        Cursor cursor = getActivity().getContentResolver().query(
                MusicContract.Genre.CONTENT_URI,
                new String[] { "song_artist_id" },
                "genre._id = " + genreId,
                null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ids.add(cursor.getLong(0));
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    private String addMusicDirsFilter(String whereClause) {
        // For example, with filter F: a null clause gives "F", and clause X gives "X AND (F)";
        // when the filter is empty the clause is returned unchanged, or as an empty string if it
        // was null.
        StringBuilder builder = new StringBuilder(whereClause == null ? "" : whereClause);
        // musicDirsFilter is assigned on the worker thread in onCreateView (and again for each
        // new loader), so no clause may be built before that setup has run.
        if (musicDirsFilter.length() > 0) {
            if (whereClause != null) {
                builder.append(" AND (").append(musicDirsFilter).append(")");
            } else {
                builder.append(musicDirsFilter);
            }
        }
        return builder.toString();
    }

    private void selectGenre(long genreId) {
        selectGenre(genreId, getGenreSongPaths(genreId));
    }

    /**
     * The count stored is the genre's full path count, even when some paths were already selected.
     * For example, a genre with 3 paths, 1 of them already selected, adds 2 paths and stores 3.
     * The contains check scans the whole list for each path.
     */
    private void selectGenre(long genreId, List<String> filePaths) {
        for (String path : filePaths) {
            if (!selectedPaths.contains(path)) {
                selectedPaths.add(path);
            }
        }
        selectedCounts.put(genreId, filePaths.size());
    }

    private void deselectGenre(long genreId) {
        // Queries the paths again, so the paths removed are those the genre returns now, not
        // necessarily those added at selection time.
        ArrayList<String> pathList = getGenreSongPaths(genreId);
        selectedPaths.removeAll(pathList);
        selectedCounts.remove(genreId);
    }

    final ArrayList<String> getGenreSongPaths(long genreId) {
        // Paths are restricted to the music folders and sorted by album title and then by track;
        // only the path column is read.
        Cursor pathCursor = skin.getActivity().getContentResolver().query(
                MusicContract.Song.CONTENT_URI,
                new String[]{"path", "album_title", "song_genre_id"},
                addMusicDirsFilter("song_genre_id = " + genreId),
                null,
                "album_title ASC, track ASC");
        ArrayList<String> result = new ArrayList<String>();

        if (pathCursor != null) {
            try {
                int column = pathCursor.getColumnIndex("path");
                pathCursor.moveToFirst();
                while (!pathCursor.isAfterLast()) {
                    result.add(pathCursor.getString(column));
                    pathCursor.moveToNext();
                }
            } finally {
                pathCursor.close();
            }
        }
        return result;
    }

    /**
     * @param genreName Genre name.
     * @return True if the specified genre is active now.
     */
    private boolean isCurrentGenre(String genreName) {
        // Returns false when there is no host, when the search is inactive or when the tab title
        // is empty; otherwise compares the title exactly, with case mattering.
        MusicLibraryHost host = (MusicLibraryHost) getActivity();
        if (host != null && host.isSearchActive()) {
            String title = host.getTabTitle();
            if (!TextUtils.isEmpty(title)) {
                return title.equals(genreName);
            }
        }
        return false;
    }

    /**
     * Deletes every file of one genre off the UI thread; onPreExecute creates and shows the
     * progress dialog, which onPostExecute dismisses after showing the tab content.
     */
    public final class DeleteGenreTask extends AsyncTask<Integer, Void, Integer> {
        private long genreId;
        private SpinnerDialog progressDialog;

        public DeleteGenreTask(long genreId) {
            super();
            this.genreId = genreId;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return deleteGenreSongs();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            showTabContent();
            progressDialog.dismissDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialogs.createProgressDialog(getActivity(), "");
            progressDialog.show2();
        }

        private Integer deleteGenreSongs() {
            boolean success = true;
            // Stops at the first file that DocumentFileUtils reports as not deleted, so files
            // after it stay; an exception on a file is logged and the loop moves on to the next
            // one.
            for (final String filePath : getGenreSongPaths(genreId)) {
                try {
                    if (DocumentFileUtils.deleteFilePath(filePath)) {
                        // After a successful delete, the song record found by that path is passed
                        // to playItem.
                        playItem(SongDatabase.getSongByPath(skin.getActivity(), filePath));
                    } else {
                        success = false;
                        break;
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable(tag, "Fail to delete a genre", e);
                }
            }

            // Success clears the genre from the selection and broadcasts the change; failure
            // remembers the genre and asks for write permission, and onWritePermissionGranted then
            // restarts the task.
            if (success) {
                deselectGenre(genreId);
                skin.getActivity().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
            } else {
                pendingDeleteId = genreId;
                requestWritePermission();
            }

            return null;
        }
    }

    /**
     * Adds a shuffle row at list position 0 when shuffle is enabled and the cursor has rows,
     * shifts every other position down by one cursor row, and picks one of five view types from
     * the selection and current-genre state.
     */
    private final class GenreCursorAdapter extends SimpleCursorAdapter implements QuickScrollAdapter {

        private int titleColumn;
        private int albumsColumn;
        private int songsColumn;
        private int pauseMaskId;
        private int pauseSelectedMaskId;
        private String albumsFormat;
        private String songsFormat;
        private Resources resources;
        /**
         * Recomputed from each cursor, so an empty or null cursor shows no shuffle row.
         */
        private boolean showShuffleRow = true;

        public GenreCursorAdapter(Context context, Cursor c, int layout, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
            updateShuffleFlag(c);
            resources = context.getResources();
            // Format patterns into which bind inserts the raw album and song counts.
            albumsFormat = resources.getString(skin.getStringId("albums_count"));
            songsFormat = resources.getString(skin.getStringId("songs_count_pattern"));
            titleColumn = c.getColumnIndex("genre_title");
            albumsColumn = c.getColumnIndex("genre_number_of_albums");
            songsColumn = c.getColumnIndex("genre_number_of_songs");
            // Pause masks replace the play icon on rows for the current genre.
            pauseMaskId = skin.getDrawableId("drawableleft_ml_pause_mask");
            pauseSelectedMaskId = skin.getDrawableId("drawableleft_ml_pause_selected_mask");
        }

        private void updateShuffleFlag(Cursor c) {
            showShuffleRow = shuffleEnabled && c != null && c.getCount() > 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 4 is the shuffle row. For genre rows, type 2 means current and selected, 3
            // current only, 0 selected only and 1 neither.
            if (isShuffleRow(position)) {
                return 4;
            }

            Cursor cursor = getCursor();
            cursor.moveToPosition(toCursorPosition(position));
            long id = cursor.getLong(idColumn);
            String title = cursor.getString(titleColumn);

            boolean isCurrentGenre = isCurrentGenre(title);
            boolean isSelected = selectedCounts.containsKey(id);
            if (isCurrentGenre) {
                if (isSelected) {
                    return 2;
                }
                return 3;
            }

            if (isSelected) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            // One count for each of the types 0 to 4 returned by getItemViewType.
            return 5;
        }

        @Override
        public int getCount() {
            // The shuffle row adds one position beyond the cursor rows.
            return super.getCount() + (showShuffleRow ? 1 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            BaseViewHolder holder = null;

            if (convertView != null) {
                holder = (BaseViewHolder) convertView.getTag();
            }

            // A new view is inflated when none can be reused or the reused holder has another
            // type, because selected, shuffle and plain rows use different layouts: types 0 and 2
            // use the active layout, 4 the shuffle layout, and 1 and 3 the plain one.
            if (convertView == null || (holder != null && holder.viewType != viewType)) {
                String layoutTag;
                switch (viewType) {
                    case 0:
                    case 2:
                        layoutTag = "genre_browser_item_active";
                        break;
                    case 4:
                        layoutTag = "music_library_list_item_shuffle";
                        break;
                    default:
                        layoutTag = "genre_browser_item";
                }
                convertView = skin.inflateLayout(layoutTag);
                if (viewType != 4) {
                    holder = new GenreViewHolder(convertView, viewType);
                } else {
                    holder = new ShuffleViewHolder(convertView, viewType);
                }
                convertView.setTag(holder);
            }

            if (holder != null) {
                holder.bind(position, viewType);
            }

            return convertView;
        }

        /**
         * With the shuffle row, list position 3 maps to cursor row 2; position 0 maps to row 0,
         * and for the shuffle row callers handle that position before reading the cursor. Without
         * the row, positions map one to one.
         */
        private int toCursorPosition(int position) {
            // Compensate shuffle row position
            return position != 0 ? position - (showShuffleRow ? 1 : 0) : 0;
        }

        @Override
        public long getItemId(int position) {
            // The shuffle row gets id 0, which onItemClick and shouldShowActionMenu check for.
            return isShuffleRow(position) ? 0 : super.getItemId(toCursorPosition(position));
        }

        private boolean isShuffleRow(int position) {
            return position == 0 && showShuffleRow;
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            // The flag is updated before the swap so getCount matches the new cursor.
            updateShuffleFlag(c);
            return super.swapCursor(c);
        }

        @Override
        public String getSectionTitle(int position) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(toCursorPosition(position));
            String name = cursor.getString(titleColumn);
            // Quick-scroll label: the upper-cased first letter of the title, or an empty label for
            // an empty title. Position 0 maps to the first cursor row, so the shuffle row uses the
            // first genre's letter.
            return TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
        }

        @Override
        public int getSectionIndex(int position) {
            // Every position is its own section.
            return position;
        }

        private abstract class BaseViewHolder {
            protected View itemView;
            public TextView titleView;
            public TextView albumsView;
            public TextView songsView;
            public TextView countView;
            public String[] textBuffer;
            /**
             * The type a holder was built for; getView compares it against the row's type to
             * decide whether the view can be reused.
             */
            public int viewType = -1;

            public BaseViewHolder(View view, int viewType) {
                itemView = view;
                this.viewType = viewType;
            }

            public abstract void bind(int position, int viewType);
        }

        private final class GenreViewHolder extends BaseViewHolder {

            public GenreViewHolder(View view, int viewType) {
                super(view, viewType);
                titleView = (TextView)view.findViewById(skin.getViewId("title"));
                albumsView = (TextView)view.findViewById(skin.getViewId("count_albums"));
                songsView = (TextView)view.findViewById(skin.getViewId("songs_count"));
                countView = (TextView)view.findViewById(skin.getViewId("count"));
                textBuffer = new String[1];
                this.viewType = viewType;
                // The pause mask is set once when the holder is created, which works because a
                // holder is rebuilt whenever its row type changes.
                if (viewType == 2) {
                    ImageView playImageView = (ImageView)view.findViewById(skin.getViewId("ml_play"));
                    if (playImageView != null) {
                        playImageView.setImageResource(pauseSelectedMaskId);
                    }
                } else if (viewType == 3) {
                    ImageView playImageView = (ImageView)view.findViewById(skin.getViewId("ml_play"));
                    if (playImageView != null) {
                        playImageView.setImageResource(pauseMaskId);
                    }
                }
            }

            @Override
            public void bind(int position, int viewType) {
                // Lets SimpleCursorAdapter fill the mapped views; if that throws a
                // NullPointerException, the title and raw counts are set directly from the cursor
                // instead.
                Cursor c = GenreCursorAdapter.this.getCursor();
                c.moveToPosition(toCursorPosition(position));
                long id = c.getLong(idColumn);
                try {
                    GenreCursorAdapter.super.bindView(itemView, itemView.getContext(), c);
                } catch (NullPointerException e) {
                    Logger.errorWithThrowable(tag, "Fail bind genre data", e);
                    c.moveToPosition(toCursorPosition(position));
                    String name = c.getString(titleColumn);
                    String albums = c.getString(albumsColumn);
                    String songs = c.getString(songsColumn);
                    titleView.setText(name);
                    albumsView.setText(albums);
                    songsView.setText(songs);
                }
                String text;
                // Only selected rows (types 0 and 2) show a count; for example, a selectedCounts
                // entry of 12 displays "(12)".
                if (viewType == 0 || viewType == 2) {
                    text = String.format("(%1$s)", selectedCounts.get(id));
                    countView.setText(text);
                } else {
                    countView.setText("");
                }

                // The view holds the raw number just bound from the cursor, for example "4", and
                // this replaces it with the formatted text; each bind starts again from the cursor
                // value.
                text = albumsView.getText().toString();
                albumsView.setText(String.format(albumsFormat, text));

                text = songsView.getText().toString();
                songsView.setText(String.format(songsFormat, text));

                // For any encoding other than "default", the bound title is decoded through
                // EncodingUtils using a one-element buffer.
                if (!"default".equals(encoding)) {
                    textBuffer[0] = titleView.getText().toString();
                    EncodingUtils.decodeStrings(textBuffer);
                    titleView.setText(textBuffer[0]);
                }
            }
        }

        private final class ShuffleViewHolder extends BaseViewHolder {

            public ShuffleViewHolder(View view, int viewType) {
                super(view, viewType);
                titleView = (TextView)view.findViewById(skin.getViewId("title"));
                // The label is set once when the view is created, which is why bind has nothing to
                // update on this row.
                titleView.setText(skin.getString("nrg_musicLibrary_shuffle_genres"));
            }

            @Override
            public void bind(int position, int viewType) {

            }
        }
    }
}
