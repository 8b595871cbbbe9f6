/*
 * Shows the library's genres from the app's media-store provider and lets the user play, shuffle,
 * select, add to a playlist, edit tags of, or delete a genre's songs. Songs are limited to the
 * user's chosen music folders plus online songs. A worker thread first builds that folder filter
 * and the projection, then the UI thread sets up the context menu and marks the tab initialized.
 * After that the loader queries genres and updateAdapter creates or refreshes GenreAdapter.
 * Selection is shared state: selectedSongPaths holds song paths and selectedGenreCounts maps each
 * selected genre id to its song count, and changes are announced with an "UPDATE SELECTED SONGS"
 * broadcast. When shown, the adapter's first row is a shuffle row with id 0, and the click and
 * popup handlers test for that id.
 */
package com.galrovex.nrg.player.library.browser.genre;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import com.galrovex.nrg.player.utils.ui.dialogs.ActionListener;
import com.galrovex.nrg.player.utils.ui.dialogs.ConfirmDialog;
import com.galrovex.nrg.player.utils.ui.dialogs.ProgressDialog;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GenreBrowserFragment extends MusicLibraryTabFragment {

    /**
     * Column indexes in the loaded genre cursor, set in updateAdapter. The adapter reads idColumn
     * from here, and onItemDelete and isSelectionAllowed read titleColumn.
     */
    private int titleColumn;
    private int idColumn;
    /**
     * SQL condition from buildMusicDirSelection; an empty string means no folder restriction.
     * applyMusicDirFilter calls length() on it, so every query through buildSearchSelection or
     * getSongPaths depends on the worker setup having run first.
     */
    private String musicDirSelection;
    private String[] projection;

    // genreId -> число песен жанра в выделении
    private HashMap<Long, Integer> selectedGenreCounts = new HashMap<>();

    /**
     * Genre whose deletion stopped because a file could not be deleted. onPermissionGranted
     * retries it; 0 means nothing is pending.
     */
    private long pendingDeleteId;
    /**
     * создает фрагмент списка
     * @return GenreBrowserFragment
     */
    public static GenreBrowserFragment newInstance(int position) {
        // The tab position reaches the fragment only through the arguments bundle, under the key
        // "tab position".
        GenreBrowserFragment fragment = new GenreBrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tab position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    public GenreBrowserFragment() {
        // Tag used by every AppLog call in this fragment and its inner classes.
        this.logTag = "GenreBrowser";
    }
    
    /**
     * Queries the genre provider for one title by id and returns the first row's title. It returns
     * null when the cursor is null or no row matches. The id is put into the selection as a
     * number, and no folder filter is applied.
     */
    public static String getGenreTitle(long id, Context context) {
    	String title = null;

        Cursor cursor = context.getContentResolver().query(
                MediaStoreContract.GenreColumns.CONTENT_URI, 
                new String[]{"genre_title"}, 
                "genre._id = " + id
                , null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {                	
                    title = cursor.getString(0);
                }
            } finally {
            	cursor.close();
            }
        }

    	return title;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the selection recount each time the tab returns, so counts follow library changes
        // made elsewhere.
        scheduleRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // Setup needs rootView from the base class, so it starts only after super has inflated it.
        initAfterLayout();
        return rootView;
    }

    /**
     * Both setup steps run on the worker thread because buildMusicDirSelection reads preferences
     * and resources. tabInitialized is set on the UI thread only after musicDirSelection and
     * projection both exist.
     */
    private void initAfterLayout() {
        // асинхронно подготавливаем данные для списка
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                buildMusicDirSelection();
                setupProjection();

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        setupContextMenu();
                        tabInitialized = true;
                    }
                });
            }
        });

    }
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the current filterText and the projection from setupProjection, sorted
        // case-insensitively by title, so the list order matches forEachGenre and queryGenres.
        return new CursorLoader(
                skinInflater.getAppContext(),
                MediaStoreContract.GenreColumns.CONTENT_URI,
                projection,
                buildSearchSelection(filterText),
                null,
                "genre_title COLLATE NOCASE ASC");
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
		// The result goes to updateAdapter, which creates the adapter on the first load and swaps
		// the cursor afterwards.
		updateAdapter(cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
        // Detaches the old cursor from the adapter so it is no longer read after the loader
        // releases it.
        CursorAdapterUtils.changeCursor((CursorAdapter) getAdapter(), null);
	}

    /**
     * Функция создания условия на выборку, для поиска жанра по запросу
     */
    public String buildSearchSelection(String filterText) {
        // With filterText "rock" the pattern becomes '%rock%' (quoted by sqlEscapeString), giving
        // genre_title LIKE '%rock%'. With a null filter, search stays null and only the folder
        // condition is returned, or "" if there is none.
        String search = null;
        if (filterText != null) {
            String wildCardArtistName = "%" + filterText + "%";
            wildCardArtistName = DatabaseUtils.sqlEscapeString(wildCardArtistName);
            search = String.format(
                    "genre_title LIKE %1$s",
                    wildCardArtistName, wildCardArtistName);
        }

        return applyMusicDirFilter(search);
    }

    /**
     * Id 0 is the shuffle row. For genre rows, the edge-touch flags choose the action: a
     * right-edge touch toggles selection, a left-edge touch plays the genre, and any other touch
     * hands the genre id and its artist ids to the activity. The selection display is refreshed
     * after every click.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        if (id == 0) {
            shuffleGenres();
            LibraryAnalytics.logShuffle(getDataSource());
        } else {
            if (isRightEdgeTouched) {
                toggleGenreSelection(id);
                LibraryAnalytics.logSelectionToggle(getDataSource());
            } else if (isLeftEdgeTouched){
                playGenre(id);
                LibraryAnalytics.logPlay(getDataSource());
            } else {
                // устанавливаем список для перехода по слайдам
                ((TabCallbacks) getActivity()).setContainerSongIds(id, getArtistIds(id));
            }
        }
        onItemSelectionChanged(position, id);
    }

    /**
     * When a genre is selected while other songs are already selected, the source becomes (2, "");
     * otherwise it becomes (5, genre title). Deselecting leaves the source as it was. The
     * broadcast is sent in both cases.
     */
    private void toggleGenreSelection(long id) {
        if (selectedGenreCounts.containsKey(id)) {
            deselectGenre(id);
        } else {
            if (selectedSongPaths.size() > 0) {
                setSelectionSource(2, "");
            } else {
                setSelectionSource(5, getGenreTitle(id, getContext()));
            }
            selectGenre(id);
        }
        getActivity().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    /**
     * In the background, collects the song paths of every genre that passes the current search and
     * folder filters. Genre order is random through ORDER BY RANDOM(), and each genre's songs stay
     * in album and track order. The result is played from index 0.
     */
    private void shuffleGenres() {
        new AsyncTask() {
            private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.string.please_wait);

            @Override
            protected void onPreExecute() {
                progressDialog.showDialog();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadSongs(params);
            }

            @Override
            protected void onPostExecute(Object data) {
                onSongsLoaded((ArrayList<String>) data);
            }

            protected ArrayList<String> loadSongs(Object... params) {
                ArrayList<String> songs = new ArrayList<>();

                Cursor cursor = skinInflater.getAppContext().getContentResolver().query(
                        MediaStoreContract.GenreColumns.CONTENT_URI
                        , new String[]{"_id"}
                        , buildSearchSelection(filterText)
                        , null
                        , "RANDOM()"
                );

                if (cursor != null) {
                    try {
                        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is
                        // skipped and an empty list is returned.
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            long genreId = cursor.getLong(0);
                            List<String> songsForGenre = getSongPaths(genreId);
                            songs.addAll(songsForGenre);
                            cursor.moveToNext();
                        }
                    } finally {
                        cursor.close();
                    }
                }

                return songs;
            }

            protected void onSongsLoaded(ArrayList<String> songs) {
                // The fragment may have been detached during the background query, so the activity
                // and callbacks are checked before playback starts.
                if (!isCancelled()) {
                    listView.invalidateViews();
                    progressDialog.dismissDialog();

                    Activity activity = getActivity();
                    if (activity != null) {
                        TabCallbacks listener = requireCallbacks();
                        if (listener != null) {
                            String playType = "genres-shuffle";
                            listener.playSongs(songs, 0, playType, 2, "");
                        }
                    }
                }
            }
        }.execute(1);
    }

    @Override
    protected int getMenuResId() {
        return hashCode();
    }

    /**
     * воспроизведение жанра
     * @param id - идентификатор жанра
     */
    public void playGenre(long id) {
        // If the genre's title equals the folder now playing, the list is only refreshed.
        // Otherwise the genre's folder-filtered paths are played from index 0 with source 5 and
        // the title. The title is queried once for the comparison and again for playSongs.
        TabCallbacks listener = requireCallbacks();
        Activity activity = getActivity();
        if (listener != null) {
            String title = getGenreTitle(id, activity);
            if (isCurrentGenre(title)) {
                //попадаем сюда, когда нажимаем на текущий жанр, который проигрывается
                listener.refreshList();
            } else {
                ArrayList<String> paths = getSongPaths(id);
                listener.playSongs(paths, 0, "genres", 5, getGenreTitle(id, activity));
            }
        }
    }

    @Override
    public void onItemSelectionChanged(int position, long id) {
        // Redraws rows so the selected and playing row types are recomputed, then shows the total
        // number of selected paths.
        listView.invalidateViews();
        updateSelectionCount(selectedSongPaths.size());
    }

    @Override
    public void onItemAddToPlaylist(int position, long id) {
        addGenreToPlaylist(id);
    }

    @Override
    public void onItemEdit(int position, long id) {
        openEditTags(id);
    }

    @Override
    public void onItemDelete(final int position, final long genreId) {
        // показываем диалог
        Cursor cursor = ((GenreAdapter) getAdapter()).getCursor();

        // The title is read from the adapter cursor's current row and shown in the confirmation
        // message.
        String title = cursor.getString(titleColumn);
        final ConfirmDialog dialog = new ConfirmDialog(getHostActivity(), R.string.delete, R.string.dlg_delete_msg);
        dialog.setActionListener(new ActionListener() {
            @Override
            public boolean onNegative(String value) {
                return false;
            }

            // A positive answer starts DeleteGenreTask for the genre id captured in this call.
            @Override
            public boolean onPositive(String value) {
                (new DeleteGenreTask(genreId)).execute(new Integer[0]);
                return true;
            }
        });
        dialog.show(new String[]{title});
    }

    @Override
    public boolean isSelectionAllowed(BrowserDialog dialog) {
        // The shuffle row (id 0) gets no item popup. Genre rows get the title of the adapter
        // cursor's current row.
        if (dialog.getItemId() == 0) {
            return false;
        } else {
            Cursor cursor = ((GenreAdapter) getAdapter()).getCursor();
            dialog.setTitle(cursor.getString(titleColumn));
            return true;
        }
    }

    @Override
    protected void onPermissionGranted() {
        // Retries the deletion that stopped for lack of permission. Resetting the id to 0 stops a
        // later grant from repeating it.
        if (pendingDeleteId != 0) {
            DeleteGenreTask deleteGenreTask = new DeleteGenreTask(pendingDeleteId);
            deleteGenreTask.execute(new Integer[0]);
            pendingDeleteId = 0;
        }
    }

    @Override
    protected String getDataSource() {
        return "genre";
    }

    private void openEditTags(long id) {
        // Opens the tag editor with edit target 4 and the genre id narrowed to int, together with
        // the current text encoding, using request code 1.
        Intent intent = new Intent(getActivity(), EditTagsActivity.class);
        intent.putExtra("edit target", 4);
        intent.putExtra("genre", (int) id); // id жанра
        intent.putExtra("encoding", CacheUtils.getEncoding());
        startActivityForResult(intent, 1);
    }

    /**
     * очищаем выбранные строки
     */
    protected void clearSelection() {
        // Both selection collections are cleared together so the per-genre counts never outlive
        // their paths.
        selectedGenreCounts.clear();
        selectedSongPaths.clear();
        skinInflater.getAppContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    @Override
    protected void scheduleRefresh() {
        // On the worker thread, waits for setup, then recounts selectedGenreCounts by
        // song_genre_id using the base-class helper. The menu and count display are then updated
        // on the UI thread.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                waitForInit();
                countSongsPerContainer(selectedGenreCounts, "song_genre_id");
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        showSelectionMenu();
                        updateSelectionCount(selectedSongPaths.size());
                    }
                });
            }
        });
    }

    private void addGenreToPlaylist(long id) {
        // Uses the same folder-filtered, album- and track-ordered paths as play and select.
        List<String> songPaths =  getSongPaths(id);
        ProgressDialog.addSongsToPlaylist(songPaths);
    }
    
    /**
     * CursorAdapter requires the "_id" column. The other three columns feed the adapter's title,
     * album-count and song-count views.
     */
    private void setupProjection() {
        projection = new String[] {
                "_id",
                "genre_title",
                "genre_number_of_albums",
                "genre_number_of_songs",
        };
    }

    private void setupContextMenu() {
        showSelectionMenu();

        // Context-menu button 2 selects every genre that passes the current search and folder
        // filters.
        contextMenu.setButtonClickListener(2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyToAllGenres(0/*select all*/);
                LibraryAnalytics.logSelectAll(getDataSource());
            }
        });
    }
    
    /**
     * Collects song_artist_id from every row the genre query returns for this id, in cursor order.
     * No folder filter is applied, and an empty list is returned when nothing matches.
     */
    private ArrayList<Long> getArtistIds(long genreId) {
    	ArrayList<Long> artistIds = new ArrayList<Long>();
    	
    	Cursor cursor = getActivity().getContentResolver().query(
                MediaStoreContract.GenreColumns.CONTENT_URI, 
                new String[]{"song_artist_id"}, 
                "genre._id = " + genreId
                , null, null);

        if (cursor != null) {
            try {            
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        long artistId = cursor.getLong(0);
                        artistIds.add(artistId);
                        cursor.moveToNext();
                    }
                }
            } finally {
            	cursor.close();
            }
        }

    	return artistIds;
    }

    /**
     * Runs forEachGenre off the UI thread behind a progress dialog, then redraws the list and
     * updates the selection count. The only caller passes 0 (select all).
     */
    private void applyToAllGenres(final int action) {
        // асинхронно выделяем / снимаем выделение
        new AsyncTask<Object, Object, Object>() {
            private ProgressDialog progressDialog = new ProgressDialog(getHostActivity(), R.string.please_wait);

            @Override
            protected void onPreExecute() {
                progressDialog.showDialog();
                super.onPreExecute();
            }

            protected Object doInBackground(Object... args) {
                // асинхронно выделяем / снимаем выделение
                forEachGenre(action);
                return null;
            }

            protected void onPostExecute(Object data) {
                listView.invalidateViews();
                updateSelectionCount(selectedSongPaths.size());
                progressDialog.dismissDialog();
                super.onPostExecute(data);
            }
        }.execute();
    }

    /**
     * Runs on a background thread. For action 0, each genre's paths are queried here, and
     * addGenreToSelection is posted to the UI thread so the selection collections change only
     * there. Any exception stops the loop and is logged, and the cursor is still closed in the
     * finally block.
     */
    private void forEachGenre(int action) {
        Cursor cursor = skinInflater.getAppContext().getContentResolver().query(
                MediaStoreContract.GenreColumns.CONTENT_URI
                , new String[]{"_id"}
                , buildSearchSelection(filterText)
                , null
                , "genre_title COLLATE NOCASE ASC"
        );

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                // The isClosed test ends the loop if the cursor is closed while it is being read.
                while (!cursor.isAfterLast() && !cursor.isClosed()) {
                    switch (action) {
                        case 0: { // выделить все
                            final long genreId = cursor.getLong(0);
                            final List<String> paths = getSongPaths(genreId);
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    addGenreToSelection(genreId, paths);
                                }
                            });
                            break;
                        }
                        case 1: // снять выделение
                            clearSelection();
                            break;
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                AppLog.error(logTag, "Fail select all genres", e);
            }finally {
                cursor.close();
            }

            skinInflater.getAppContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
        }
    }

    /**
     * Example: selection "song_genre_id = 7" and the folder condition "path LIKE '%/Music%' OR
     * online = 1" give "song_genre_id = 7 AND (path LIKE '%/Music%' OR online = 1)". The
     * parentheses keep the folder ORs from escaping the AND. A null selection yields the folder
     * condition alone, and an empty condition returns the selection unchanged, or "".
     */
    private String applyMusicDirFilter(String selection) {
        StringBuilder queryBuilder = new StringBuilder(selection == null ? "" : selection);
        if (musicDirSelection.length() > 0) {
            if (selection != null)
                queryBuilder.append(" AND (").append(musicDirSelection).append(")");
            else
                queryBuilder.append(musicDirSelection);
        }

        return queryBuilder.toString();
    }

    // условие на выборку песен только из выбранных папок (и онлайн-песен)
    private void buildMusicDirSelection() {
        // The preference holds folders separated by "--;--". Example:
        // "/sdcard/Music--;--/sdcard/Podcasts" becomes "path LIKE '%/sdcard/Music%' OR path LIKE
        // '%/sdcard/Podcasts%' OR online = 1". An empty preference splits into [""], which gives
        // an empty condition.
        String musicDirPathes = prefs.getString(getResources().getString(R.string.music_dirs_list), "");
        String[] pathes = musicDirPathes.split("--;--");
        if (pathes.length > 0 && !pathes[0].equals("")) {
            StringBuilder queryBuilder = new StringBuilder();
            StringBuilder dirQuery = new StringBuilder();
            for (String path : pathes) {
                String fixedPath = DatabaseUtils.sqlEscapeString("%" + path + "%");
                dirQuery.append("path").append(" LIKE ").append(fixedPath).append(" OR ");
            }
            // Drops the " OR " left after the last folder term.
            dirQuery.setLength(dirQuery.length() - " OR ".length());
            queryBuilder.append(dirQuery);
            queryBuilder.append(" OR ").append("online").append(" = 1");
            musicDirSelection = queryBuilder.toString();
        } else {
            musicDirSelection = "";
        }
    }

    /**
     * Queries paths on the calling thread; toggleGenreSelection calls it from the UI thread.
     */
    private void selectGenre(long genreId) {
        addGenreToSelection(genreId, getSongPaths(genreId));
    }

    /**
     * Paths already in the selection are not added twice. The stored count is the genre's full
     * path count, including paths that were already present.
     */
    private void addGenreToSelection(long genreId, List<String> paths) {
        for (String path : paths) {
            if (!selectedSongPaths.contains(path)) {
                selectedSongPaths.add(path);
            }
        }
        selectedGenreCounts.put(genreId, paths.size());
    }

    /**
     * Queries the genre's paths again and removes them from the selection, then drops the genre's
     * count entry.
     */
    private void deselectGenre(long genreId) {
        List<String> paths = getSongPaths(genreId);
        selectedSongPaths.removeAll(paths);
        selectedGenreCounts.remove(genreId);
    }
    
    /**
     * Selects songs by song_genre_id combined with the folder filter, ordered by album title then
     * track. Only the path column is read, and an empty list is returned when the cursor is null
     * or has no rows.
     */
    private ArrayList<String> getSongPaths(long genreId) {
        Cursor cursor = skinInflater.getAppContext().getContentResolver().query(
                MediaStoreContract.SongColumns.CONTENT_URI
                , new String[]{"path", "album_title", "song_genre_id"}
                , applyMusicDirFilter("song_genre_id = " + genreId)
                , null
                , "album_title ASC, track ASC"
        );

        ArrayList<String> paths = new ArrayList<>();

        if (cursor != null) {
            try {
                final int dataIdx = cursor.getColumnIndex("path");

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    String path = cursor.getString(dataIdx);
                    paths.add(path);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }

        return paths;
    }

    /**
     * True only when the callbacks exist and are ready, the playing folder is non-empty, and it
     * equals the title exactly. A null title therefore gives false.
     */
    private boolean isCurrentGenre(String title) {
        boolean result = false;
        TabCallbacks listener = requireCallbacks();
        if (listener != null && listener.isReady()) {
            String genre = listener.getFolder();
            if (!TextUtils.isEmpty(genre)) {
                result = genre.equals(title);
            }
        }
    	return result;
    }
    
    /**
     * Used by the adapter's FilterQueryProvider. It runs the same query as the loader but with the
     * given constraint instead of filterText.
     */
    private Cursor queryGenres(String constraint) {
        String selection = buildSearchSelection(constraint);
        return skinInflater.getAppContext().getContentResolver().query(
                MediaStoreContract.GenreColumns.CONTENT_URI,
                projection,
                selection,
                null,
                "genre_title COLLATE NOCASE ASC");
    }

    /**
     * A null cursor is ignored. The first load builds GenreAdapter with the skin layout and maps
     * three columns to three views; later loads swap the cursor into the existing adapter.
     */
    private void updateAdapter(Cursor cursor) {
        if (cursor != null) {
            idColumn = cursor.getColumnIndex("_id");
            titleColumn = cursor.getColumnIndex("genre_title");

            GenreAdapter adapter = (GenreAdapter) getAdapter();
            if (getAdapter() != null) {
                CursorAdapterUtils.changeCursor(adapter, cursor);
                listView.invalidateViews();
                updateSelectionCount(selectedSongPaths.size());
            } else {
                GenreAdapter genreAdapter = new GenreAdapter(
                        skinInflater.getSkinContext(),
                        cursor,
                        skinInflater.getLayoutId("genre_browser_item"),
                        new String[]{"genre_title", "genre_number_of_albums", "genre_number_of_songs"},
                        new int[]{skinInflater.getViewId("title"), skinInflater.getViewId("count_albums"), skinInflater.getViewId("songs_count")}
                );
                genreAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence filterText) {
                        return queryGenres(filterText.toString());
                    }
                });
                setAdapter(genreAdapter);
            }
        }
    }

    /**
     * Shows the genre rows, with an optional shuffle row before them. Adapter positions are
     * converted to cursor positions through toCursorPosition. Each row gets one of five view types
     * from its selection state and whether it is the playing genre, and recycled views are reused
     * only when their holder has the same type. It also supplies first-letter labels for quick
     * scrolling.
     */
    private class GenreAdapter extends SimpleCursorAdapter implements QuickScrollSection
    {
        /**
         * Whether position 0 is the extra shuffle row. It is recomputed whenever a cursor is set,
         * so getCount stays consistent with the cursor.
         */
        private boolean shuffleVisible = true;
        private Resources resources;
        /**
         * These indexes come only from the constructor's cursor. titleColumn here shadows the
         * fragment field of the same name.
         */
        private int titleColumn;
        private int albumsColumn;
        private int songsColumn;

        private String albumsCountFormat;
        private String songsCountFormat;

        private int pauseMaskId;
        private int pauseSelectedMaskId;

        public GenreAdapter(Context context, Cursor c, int layout, String[] from, int[] to) {
            super(context, layout, c, from, to, 0 );

            // Must run before the first getCount call so the row count includes or leaves out the
            // shuffle row.
            updateShuffleVisibility(c);

            this.resources = context.getResources();
            String value = resources.getString(skinInflater.getStringId("albums_count"));
            this.albumsCountFormat = value;
            value = resources.getString(skinInflater.getStringId("songs_count_pattern"));
            this.songsCountFormat = value;

            titleColumn = c.getColumnIndex("genre_title");
            albumsColumn = c.getColumnIndex("genre_number_of_albums");
            songsColumn = c.getColumnIndex("genre_number_of_songs");

            pauseMaskId = skinInflater.getDrawableId("drawableleft_ml_pause_mask");
            pauseSelectedMaskId = skinInflater.getDrawableId("drawableleft_ml_pause_selected_mask");
        }

        private void updateShuffleVisibility(Cursor c) {
            // Depends on the base-class shuffle flag. An empty or null cursor hides the row, so an
            // empty list shows no shuffle entry.
            shuffleVisible = shuffle && c != null && c.getCount() > 0;
        }

        // 0/1 - выбранный/обычный жанр, 2/3 - то же для играющего жанра, 4 - строка shuffle
        @Override
        public int getItemViewType(int position) {
            // Moves the shared cursor to the row. It reads the id through the fragment's idColumn
            // and the title through this adapter's titleColumn.
            int displayItemType;

            if (isShuffleItem(position)) {
                displayItemType = 4;
            } else {
                Cursor cursor = getCursor();
                cursor.moveToPosition(toCursorPosition(position));

                long genreId = cursor.getLong(idColumn);
                String title = cursor.getString(titleColumn);

                if (isCurrentGenre(title)) {
                    displayItemType = (selectedGenreCounts.containsKey(genreId)) ? 2 : 3;
                } else {
                    displayItemType = (selectedGenreCounts.containsKey(genreId)) ? 0 : 1;
                }
            }

            return displayItemType;
        }

        @Override
        public int getViewTypeCount() {
            // Covers types 0 to 4 returned by getItemViewType, so the list keeps a separate
            // recycle pool for each type.
            return 5;
        }

        @Override
        public int getCount() {
            // Example: 12 genre rows with shuffle visible give 13 list rows.
            final int count = super.getCount();
            return (shuffleVisible ? 1 : 0) + count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is kept only when its holder's type matches. Otherwise a new layout
            // is inflated for the type and tagged with a fresh holder.
            int displayItemType = getItemViewType(position);
            ViewHolder holder = null;

            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }

            if (convertView == null || (holder != null && holder.viewType != displayItemType)) {
                String layout = layoutFor(displayItemType);
                // Inflated without a parent, through the skin inflater, so the skin's layout is
                // used.
                convertView = skinInflater.inflate(layout, (ViewGroup) null);
                if (displayItemType != 4) {
                    holder = new GenreViewHolder(convertView, displayItemType);
                } else {
                    holder = new ShuffleViewHolder(convertView, displayItemType);
                }
                convertView.setTag(holder);
            }

            if (holder != null) {
                holder.bind(position, displayItemType);
            }

            return convertView;
        }

        @NonNull
        private String layoutFor(int displayItemType) {
            String layout;

            switch (displayItemType) {
                case 0:
                case 2: {
                    layout = "genre_browser_item_active";
                    break;
                }
                case 4: {
                    layout = "music_library_list_item_shuffle";
                    break;
                }
                default: {
                    layout = "genre_browser_item";
                }
            }

            return layout;
        }

        // строка shuffle занимает позицию 0 и не входит в курсор
        private int toCursorPosition(int position) {
            // With shuffle visible, list position 3 maps to cursor row 2; without it the mapping
            // is the identity. Position 0 always maps to row 0.
            return position != 0 ? position - (shuffleVisible ? 1 : 0) : 0;
        }

        @Override
        public long getItemId(int position) {
            // The shuffle row reports id 0, the value onItemClick and isSelectionAllowed test for.
            return isShuffleItem(position) ? 0 : super.getItemId(toCursorPosition(position));
        }

        private boolean isShuffleItem(int position) {
            return position == 0 && shuffleVisible;
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            // Visibility is recomputed before super swaps in the new cursor, so the next getCount
            // reflects the new data.
            updateShuffleVisibility(c);
            return super.swapCursor(c);
        }

        @Override
        public String getSectionLabel(int childPosition, int groupPosition) {
            // Example: the title "jazz" gives the label "J"; an empty or null title gives "".
            Cursor cursor = getCursor();
            cursor.moveToPosition(toCursorPosition(childPosition));
            String title = cursor.getString(titleColumn);
            return TextUtils.isEmpty(title) ? "" : title.substring(0, 1).toUpperCase();
        }

        @Override
        public int getSectionPosition(int childPosition, int groupPosition) {
            // Section positions equal list positions; no grouping is applied.
            return childPosition;
        }

        /**
         * Caches a row's views and the view type it was inflated for. getView compares viewType to
         * decide whether a recycled view can be rebound.
         */
        private abstract class ViewHolder {
            public TextView titleView;
            public TextView albumCountView;
            public TextView songCountView;
            public TextView countView;
            public String[] textBuffer;
            public int viewType = -1;
            protected View itemView;

            public ViewHolder(View convertView, int displayViewType) {
                itemView = convertView;
                viewType = displayViewType;
            }

            public abstract void bind(int position, int displayItemType);
        }

        private class GenreViewHolder extends ViewHolder {

            /**
             * Playing-genre rows (types 2 and 3) replace the play icon with the selected or plain
             * pause mask. The icon is set once here because a holder never changes type.
             */
            public GenreViewHolder(View convertView, int displayViewType) {
                super(convertView, displayViewType);

                titleView = (TextView) convertView.findViewById(skinInflater.getViewId("title"));
                albumCountView = (TextView) convertView.findViewById(skinInflater.getViewId("count_albums"));
                songCountView = (TextView) convertView.findViewById(skinInflater.getViewId("songs_count"));
                countView = (TextView) convertView.findViewById(skinInflater.getViewId("count"));
                textBuffer = new String[1];
                viewType = displayViewType;

                if (displayViewType == 2) {
                    ImageView image = (ImageView) convertView.findViewById(skinInflater.getViewId("ml_play"));
                    if (image != null) {
                        image.setImageResource(pauseSelectedMaskId);
                    }
                } else if (displayViewType == 3) {
                    ImageView image = (ImageView) convertView.findViewById(skinInflater.getViewId("ml_play"));
                    if (image != null) {
                        image.setImageResource(pauseMaskId);
                    }
                }
            }

            @Override
            public void bind(int position, int displayItemType) {
                // Binds the mapped columns through SimpleCursorAdapter.bindView. If that throws
                // NullPointerException, the raw title and count strings are set directly instead.
                // Either way the count text is then reformatted.
                Cursor cursor = getCursor();
                cursor.moveToPosition(toCursorPosition(position));

                long genreId = cursor.getLong(idColumn);
                try {
                    GenreAdapter.super.bindView(itemView, itemView.getContext(), cursor);
                } catch (NullPointerException ex) {
                    AppLog.error(logTag, "Fail bind genre data", ex);
                    cursor.moveToPosition(toCursorPosition(position));
                    String title = cursor.getString(titleColumn);
                    String albums = cursor.getString(albumsColumn);
                    String songs = cursor.getString(songsColumn);

                    titleView.setText(title);
                    albumCountView.setText(albums);
                    songCountView.setText(songs);
                }

                // Selected rows (types 0 and 2) show the genre's selected song count in
                // parentheses, for example "(14)"; other rows clear the field so recycled views
                // show no stale count.
                if (displayItemType == 0 ||  displayItemType == 2) {
                    countView.setText(String.format("(%1$s)", selectedGenreCounts.get(genreId)));
                } else {
                    countView.setText("");
                }

                // Applies the skin's count patterns to the raw numbers just bound, so the views
                // must hold only the bare numbers before this step.
                String s = albumCountView.getText().toString();
                s = String.format(albumsCountFormat, s);
                albumCountView.setText(s);

                s = songCountView.getText().toString();
                s = String.format(songsCountFormat, s);
                songCountView.setText(s);

                // For any encoding other than "default", the title goes through
                // CacheUtils.convertEncoding in a one-element buffer and the converted text is
                // read back from it.
                if (!"default".equals(encoding)) {
                    textBuffer[0] = titleView.getText().toString();
                    CacheUtils.convertEncoding(textBuffer);
                    titleView.setText(textBuffer[0]);
                }
            }
        }

        private class ShuffleViewHolder extends ViewHolder {
            /**
             * Sets only the fixed shuffle label when the holder is created, so bind has nothing to
             * update.
             */
            public ShuffleViewHolder(View convertView, int displayViewType) {
                super(convertView, displayViewType);
                titleView = (TextView) convertView.findViewById(skinInflater.getViewId("title"));
                titleView.setText(skinInflater.getString("nrg_musicLibrary_shuffle_genres"));
            }

            @Override
            public void bind(int position, int displayItemType) {

            }
        }
    }

    /**
     * Deletes the files of a genre's songs in the background behind a progress dialog. Each
     * deleted path is passed, with its library song lookup, to playOrQueueSong. Deletion stops at
     * the first file that cannot be deleted; the genre then becomes pendingDeleteId and write
     * permission is requested, so onPermissionGranted reruns the whole task. Exceptions are logged
     * per file and the loop goes on.
     */
    public class DeleteGenreTask extends AsyncTask {

        private long genreId;
        private ProgressDialog progressDialog;

        public DeleteGenreTask(long genreId) {
            this.genreId = genreId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created in onPreExecute so it is built on the UI thread before
            // background work starts.
            progressDialog = ProgressDialogFactory.create(getHostActivity(), R.string.please_wait, "");
            progressDialog.showDialog();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Callers pass new Integer[0], so the cast to Integer[] holds; deleteSongs does not
            // use the values.
            return deleteSongs((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            // deleteSongs returns null in every case, so onDeleteFinished receives null.
            onDeleteFinished((Integer) data);
        }

        protected Integer deleteSongs(Integer... params) {
            boolean correctDeleteOperation = true;
            List<String> paths = getSongPaths(genreId);
            for (String path : paths) {
                try {
                    if (FileOperations.deleteFile(path)) {
                        playOrQueueSong(library.getSongByPath(skinInflater.getAppContext(), path));
                    } else {
                        // нет прав на удаление - запрашиваем разрешение и повторяем позже
                        correctDeleteOperation = false;
                        break;
                    }
                } catch (Exception ex) {
                    AppLog.error(logTag, "Fail to delete a genre", ex);
                }
            }

            if (correctDeleteOperation) {
                // Only a full run deselects the genre and broadcasts the change; a stopped run
                // keeps the selection until the retry.
                deselectGenre(genreId);
                skinInflater.getAppContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
            } else {
                pendingDeleteId = genreId;
                requestWritePermission();
            }

            return null;
        }

        protected void onDeleteFinished(Integer result) {
            // Refreshes the selection menu and closes the dialog that onPreExecute opened.
            super.onPostExecute(result);
            showSelectionMenu();
            progressDialog.dismissDialog();
        }
    }
}
