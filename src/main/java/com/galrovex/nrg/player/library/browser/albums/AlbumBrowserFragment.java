/*
 * Lists albums from the music content provider and lets the user play, shuffle, select, delete and
 * re-cover them. The list can be narrowed to chosen artists and a genre, a search text and the
 * user's music folders. At startup, onCreateView posts a job to workerHandler that builds the
 * folder filter, the cover menu label and the query projections, then marks the fragment
 * initialized on the UI thread. The loader's cursor goes to updateAdapter, which creates or swaps
 * an AlbumListAdapter. Selection lives in the inherited selectedPaths and in
 * selectedAlbumSongCounts, which maps an album id to its selected track count and decides each
 * row's layout. Covers load per row on coverExecutor, which exists between onAttach and onDetach.
 */
package com.galrovex.nrg.player.library.browser.albums;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.library.LibraryPlaybackKt;
import com.galrovex.nrg.player.library.browser.tabs.GenreBrowserFragment;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.library.browser.ui.menu.SongContextMenu;
import com.galrovex.nrg.player.library.artwork.CoverManager;
import com.galrovex.nrg.player.library.cover.download.LastFmAlbumFetcher;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.tags.ui.EditTagsActivity;
import com.galrovex.nrg.player.settings.theme.color.ui.SettingsColorsActivity;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.EncodingUtils;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.DocumentFileUtils;
import com.galrovex.nrg.player.utils.db.CursorUtils;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.ui.ProgressDialogs;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Фрагмент-список альбомов
 */
public class AlbumBrowserFragment extends MusicLibraryTabFragment {

    /**
     * Содержит id исполнителей
     */
    private final ArrayList<Long> artistIds = new ArrayList<Long>();
    /**
     * Идентификатор жанра, 0 если жанр не задан
     */
    private long genreId;
    /** True when the tab lists the albums of chosen artists (the "parent" argument). */
    boolean inArtist;
    /**
     * Sizes the cover pool in onAttach: the core size is cpuCount >> 1 and the maximum is
     * cpuCount, so a 4-core device gives a core of 2 and a maximum of 4.
     */
    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * Часть запроса отфильтровывающая только композиции из папок,
     * добавленных пользователем
     */
    private String musicDirSelection;
    /**
     * Количество выбранных треков в альбом
     */
    private HashMap<Long, Integer> selectedAlbumSongCounts = new HashMap<Long, Integer>();

    /**
     * Движок фонового отображения обложек
     */
    private ThreadPoolExecutor coverExecutor;
    // параметры загрузки обложек
    private static final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
    private static final BitmapFactory.Options rgbOptions = new BitmapFactory.Options();

    static {
        // Both option sets decode to RGB_565, two bytes per pixel, with dithering off.
        // sampleOptions is reused by every decodeScaledCover call, which sets inJustDecodeBounds
        // and inSampleSize itself before each decode.
        sampleOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        sampleOptions.inDither = false;

        rgbOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        rgbOptions.inDither = false;
    }

    /**
     * Идентификатор действия для показывания диалога выбора имени и файла
     * обложки
     */
    private String albumCoverAction;
    /**
     * Filled from the first row of the first non-empty load in artist mode. getSubtitle returns it
     * when no genre is set, and it stays null until that load.
     */
    private String artistTitle;
    /**
     * Номера столбцов курсора списка
     */
    private int albumIdColumn, albumTitleColumn;

    /**
     * tag is the log tag passed to every Logger call in this class.
     */
    public AlbumBrowserFragment() {
        tag = "AlbumBrowser";
    }

    /**
     * Возвращает объект-фрагмент с заданным режимом вывода и списком
     * исполнителей
     *
     * @param isParent    флаг режима вкладки Genre&Artist
     * @param artistIds   набор исполнителей
     * @param genreId     id жанра
     * @param tabPosition позиция вкладки
     * @return фрагмент-список альбомов
     */
    public static AlbumBrowserFragment newInstance(boolean isParent, ArrayList<Long> artistIds, long genreId, int tabPosition) {
        // The keys written here are the ones setArguments reads back, so both places must change
        // together.
        Bundle args = new Bundle();

        // Bundle stores only primitive long arrays, so the boxed list is copied element by
        // element; a list of ids 3 and 7 becomes {3, 7}.
        long[] ids = new long[artistIds.size()];
        for (int i = 0; i < artistIds.size(); i++) {
            ids[i] = artistIds.get(i);
        }
        args.putLongArray("artist", ids);
        args.putBoolean("parent", isParent);
        args.putLong("genre", genreId);
        args.putInt("tab position", tabPosition);

        AlbumBrowserFragment fragment = new AlbumBrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Ids are appended to artistIds, which is empty in a new fragment. A missing "parent" reads as
     * false and a missing "genre" reads as 0, which means no genre filter.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        long[] ids = args.getLongArray("artist");
        if (ids != null) {
            for (long id : ids) {
                artistIds.add(id);
            }
        }
        inArtist = args.getBoolean("parent");
        genreId = args.getLong("genre");
    }


    /**
     * With no genre, this is the artist name from the first load, or null before it arrives; with
     * a genre, it is the genre name looked up for genreId.
     */
    @Override
    public String getSubtitle() {
        return genreId == 0
                ? artistTitle
                : GenreBrowserFragment.getGenreName(genreId, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // Without an activity there are no preferences or resources to read, so the startup job is
        // not posted and initialized stays unset.
        if (getActivity() == null) {
            return rootView;
        } else {
            startWorkerThread();
            return rootView;
        }
    }

    /**
     * Метод читающий настройки в фоновом потоке, что бы не тормозить интерфейс
     */
    private void startWorkerThread() {
        // The steps run in this order on the worker: the folder filter, the cover action label and
        // the projections are all ready before initialized is set on the UI thread.
        workerHandler.post(new Runnable() {
            // Runs on the worker. stopWorkerThread builds musicDirSelection from preferences, and
            // getLastPositionKey fills projection and songPathColumns, which every later query
            // depends on.
            @Override
            public void run() {
                stopWorkerThread();
                loadCoverAction(getActivity().getApplicationContext());
                getLastPositionKey();
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        // Switching back to the UI thread is needed because showTabContent and the
                        // context menu touch views.
                        setupTouchWidth();
                        initialized = true;
                    }
                });
            }
        });
    }

    /**
     * Turns the saved folder list into a SQL filter. The preference holds paths joined by "--;--".
     * For example, "/sdcard/Music--;--/sdcard/Pods" becomes "path LIKE '%/sdcard/Music%' OR path
     * LIKE '%/sdcard/Pods%' OR online = 1". An empty preference splits into a single empty string,
     * which leaves the filter empty so that no folder restriction applies.
     */
    private void stopWorkerThread() {
        String[] dirs = prefs.getString(getResources().getString(R.string.music_dirs_list), "").split("--;--");

        // теперь формируем параметры отбора данных
        if (dirs.length > 0 && !dirs[0].equals("")) {
            StringBuilder selectionBuilder = new StringBuilder();
            StringBuilder selectionPart = new StringBuilder();
            for (String path : dirs) {
                selectionPart.append("path LIKE ").append(DatabaseUtils.sqlEscapeString("%" + path + "%")).append(" OR ");
            }
            // Drops the trailing " OR " (four characters) left after the last path, before the
            // online clause is added.
            selectionPart.setLength(selectionPart.length() - " OR ".length());
            selectionBuilder.append(selectionPart).append(" OR ").append("online = 1");
            musicDirSelection = selectionBuilder.toString();
        } else {
            musicDirSelection = "";
        }
    }

    /**
     * Shows the tab and wires item 2 of the shared context menu to selecting every listed album.
     */
    private void setupTouchWidth() {

        showTabContent();

        contextMenu.setItemClickListener(2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupListView();
            }
        });
    }

    /**
     * A new pool is made on each attach because onDetach shuts the previous one down, and a
     * shut-down executor cannot be restarted.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        // The queue is unbounded, so ThreadPoolExecutor never grows past its core size and extra
        // cover tasks wait in the queue. When the core size is 0, as on one core, the executor
        // still starts a single thread when a task arrives and none is running.
        coverExecutor = new ThreadPoolExecutor(cpuCount >> 1, cpuCount, 5L, TimeUnit.SECONDS, queue);
    }

    @Override
    public void onDetach() {
        // shutdown lets queued cover tasks finish but refuses new ones; loadCoverAsync checks
        // isShutdown before it submits.
        if (coverExecutor != null) {
            coverExecutor.shutdown();
        }

        super.onDetach();
    }

    /**
     * Обрабатывает нажатие на кнопку выбора всех альбомов
     */
    private void setupListView() {

        // Select-all runs in two phases. The background step only reads the paths of each album,
        // and onPostExecute adds them to the selection on the UI thread, so the shared selection
        // is changed by one thread only.
        new AsyncTask<Object, Object, Object>() {

            // Set by onCancelled; when true, onPostExecute applies nothing and leaves the dialog
            // as it is.
            private boolean cancelled;
            private SpinnerDialog progressDialog = new SpinnerDialog(getActivity(), R.string.please_wait);
            // LinkedHashMap keeps albums in the query's title order, so paths are added album by
            // album in the order the list shows.
            private final HashMap<Long, List<String>> found = new LinkedHashMap<Long, List<String>>();

            @Override
            protected Object doInBackground(Object... params) {

                // A failure is only logged, and onPostExecute still applies whatever albums were
                // collected before it.
                try {

                    // добавляем все альбомы из списка
                    applyToAllAlbums(0, found);
                    Analytics.logEvent("album");

                } catch (Exception e) {
                    Logger.errorWithThrowable(tag, "Fail select all albums", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (!cancelled) {
                    // The found paths are added here, on the UI thread that reads the selection.
                    for (Long id : found.keySet()) {
                        // selectAlbum skips paths already selected, so pressing select-all twice
                        // adds no duplicates.
                        selectAlbum(id, found.get(id));
                    }
                    // запускаем событие перерисовки списка
                    skin.getAppContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
                    listView.invalidateViews();
                    // The header count is the number of selected paths, not the number of albums.
                    setSongCount(selectedPaths.size()); // обновляем заголовок
                    progressDialog.dismissDialog();
                }
            }

            @Override
            protected void onPreExecute() {
                progressDialog.show2();
            }

            @Override
            protected void onCancelled() {
                cancelled = true;
            }

        }.execute(1);
    }

    /**
     * Применяет действие ко всем отображаемым альбомам
     *
     * @param eventId номер действия: 0 - выбрать альбомы, 1 - снять выбор
     * @param found   receives the paths of each album to select; the caller adds them
     */
    protected void applyToAllAlbums(int eventId, HashMap<Long, List<String>> found) {

        // Uses the same selection and case-insensitive title order as the visible list, so the
        // loop visits exactly the albums on screen, including the current search and folder
        // filters.
        Cursor cursor = skin.getAppContext().getContentResolver().query(
                MusicContract.Album.CONTENT_URI,
                new String[]{"_id"},
                buildSelection(searchText),
                null,
                "album_title COLLATE NOCASE ASC");

        if (cursor != null) {

            try {
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs and found stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // 0 collects the album's paths to select, 1 deselects, and any other value
                    // changes nothing.
                    switch (eventId) {
                        case 0:
                            found.put(cursor.getLong(0), getAlbumSongPaths(cursor.getLong(0)));
                            break;

                        case 1:
                            // Unlike case 0, this changes selectedPaths and
                            // selectedAlbumSongCounts directly on the calling thread.
                            deselectAlbum(cursor.getLong(0));
                            break;

                        default:
                            break;
                    }

                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }

        }
    }

    @Override
    protected int getTitleRes() {
        return hashCode();
    }

    // альбомо-ориентированные методы

    /**
     * Загружает локализованную чаcть поля по которому будут браться данные об
     * обложке
     *
     * @param ctx для получения доступа к ресурсам приложения
     */
    private void loadCoverAction(Context ctx) {
        // The localized label is both the text of the context menu item and the key matched in
        // addSongToNamedPlaylist, so both sides see the same string.
        Resources r = ctx.getResources();
        albumCoverAction = r.getString(R.string.album_cover);
    }

    /**
     * Строит части запроса используемые для чтения метаданных из БД для
     * помещения в кеш
     */
    private String[] projection;
    /**
     * Only the path column is read for track lists; getAlbumSongPaths relies on this array, which
     * is filled on the worker during startup.
     */
    private String[] songPathColumns;

    private void getLastPositionKey() {
        // The adapter needs _id, and the remaining three columns feed the title, artist and
        // song-count views through the SimpleCursorAdapter mapping.
        projection = new String[]{
                "_id",
                "artist_title",
                "album_title",
                "album_number_of_songs"
        };
        songPathColumns = new String[]{
                "path"
        };
    }

    /**
     * The folder filter is rebuilt before every load, so a change to the music folder preference
     * shows up on the next load.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        stopWorkerThread();
        // The sort order matches applyToAllAlbums and queryFiltered, so list positions and
        // select-all agree on album order.
        return new CursorLoader(
                skin.getAppContext(),
                MusicContract.Album.CONTENT_URI,
                projection,
                buildSelection(searchText),
                null,
                "album_title COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader arg0, Object loadedObject) {
        Cursor c = (Cursor) loadedObject;
        // The subtitle is taken from the first row only once, since artistTitle is no longer null
        // after it is set; a later load for the same fragment keeps the first name.
        if (inArtist && artistTitle == null && c != null && c.getCount() > 0) {
            c.moveToFirst();
            artistTitle = c.getString(c.getColumnIndex("artist_title"));

            // alter title
            MusicLibraryHost listener = (MusicLibraryHost) getActivity();
            if (listener != null) {
                listener.setEmptyMessage(getSubtitle());
            }
        }
        // A null cursor passes through to updateAdapter, which then leaves the current adapter
        // untouched.
        updateAdapter(c);
    }

    /**
     * Passing null detaches the adapter from the closed cursor so no row reads from it afterwards.
     */
    @Override
    public void onLoaderReset(Loader arg0) {
        // Drop reference to closed cursor
        CursorUtils.swapOrChangeCursor((CursorAdapter) getListAdapter(), null);
    }

    /**
     * Создает адаптер по данным из курсора
     *
     * @param curCursor  курсор для создания списка
     */
    private void updateAdapter(Cursor curCursor) {
        // Column indexes are read again on each load because getItemViewType, bind and
        // shouldShowActionMenu index the cursor with them.
        if (curCursor != null) {
            // задаем описание колонок, из которых будем достовать значения
            albumIdColumn = curCursor.getColumnIndex("_id");
            albumTitleColumn = curCursor.getColumnIndex("album_title");

            AlbumListAdapter ad = (AlbumListAdapter) getListAdapter();
            // After the first load, only the cursor is replaced, which keeps the list's scroll
            // state and adapter; the header flag is updated inside swapCursor.
            if (getListAdapter() != null) {
                CursorUtils.swapOrChangeCursor(ad, curCursor);
                listView.invalidateViews();
                setSongCount(selectedPaths.size());
            } else {
                // Maps album_title, artist_title and album_number_of_songs, in that order, onto
                // the skin's title, artist and songs_count views.
                ad = new AlbumListAdapter(
                        skin.getSkinContext(),
                        skin.getLayoutId("album_browser_item"),
                        curCursor, new String[]{
                        "album_title",
                        "artist_title",
                        "album_number_of_songs"
                }, new int[]{
                        skin.getViewId("title"),
                        skin.getViewId("artist"),
                        skin.getViewId("songs_count")
                });
                ad.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        // Text filtering runs the same query as the loader, with the typed text as
                        // the search. Each new filter text is passed as a plain string and yields a
                        // fresh album cursor.
                        return queryFiltered(constraint.toString());
                    }
                });
                setListAdapter(ad);
            }
        }
    }

    /**
     * Builds the selection with the given search text, not searchText, so a filter request can
     * differ from the loader's current search.
     */
    private Cursor queryFiltered(String search) {
        // выбираем список альбомов
        String select = buildSelection(search);

        return skin.getAppContext().getContentResolver().query(
                MusicContract.Album.CONTENT_URI,
                projection,
                select,
                null,
                "album_title COLLATE NOCASE ASC");
    }

    /**
     * Преобразование списка строк в условие SQL запроса
     *
     * @param search условие поиска
     * @return часть SQL запроса с выбранными исполнителями по id
     */
    public String buildSelection(String search) {

        String select = null;

        // фильтр по исполнителям
        if (inArtist) {
            if (!artistIds.isEmpty()) {
                // The ids are longs, so concatenating them gives plain numbers with no quoting
                // needed.
                select = "song_artist_id IN (" + artistIds.get(0);
                if (artistIds.size() > 1) {
                    for (int i = 1; i < artistIds.size(); i++) {
                        select += ", " + artistIds.get(i);
                    }
                }
                select += ")";

                if (genreId != 0) {
                    select += " AND genre._id = " + genreId;
                }
            }
        }


        // фильтр по тексту
        if (search != null) {
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside, so
            // "O'Neil" becomes '%O''Neil%'. A % or _ typed by the user still acts as a LIKE
            // wildcard.
            search = DatabaseUtils.sqlEscapeString("%" + search + "%");
            String filterSelection = String.format("(album_title LIKE %1$s OR artist_title LIKE %2$s )",
                    search, search);
            if (select == null) {
                select = filterSelection;
            } else {
                select = filterSelection + " AND " + select;
            }
        }

        return appendMusicDirFilter(select);
    }

    /**
     * Применяет фильтр по папкам и возвращает переданный фильтр выборки
     *
     * @param select старая выборка или null если выборки не было
     * @return новая SQL строка выборки
     */
    private String appendMusicDirFilter(String select) {
        // фильтр по папкам, добавленным пользователем
        StringBuilder selection = new StringBuilder(select != null ? select : "");
        if (musicDirSelection.length() > 0) {
            if (select != null) {
                selection.append(" AND (").append(musicDirSelection).append(")");
            } else {
                selection.append(musicDirSelection);
            }
        }

        return selection.toString();
    }


    /**
     * Открывает активити редактирования тегов текущего альбома
     *
     * @param id альбома для редактирования
     */
    private void openEditTags(long id) {
        // Edit target 2 and the album extra tell the tag editor to work on a whole album. The id
        // is cast to int, so only ids within int range arrive unchanged.
        Intent i = new Intent(skin.getAppContext(), EditTagsActivity.class);
        i.putExtra("edit target", 2);
        i.putExtra("album", (int) id);
        i.putExtra("encoding", EncodingUtils.getEncoding());
        // Request code 1 is not handled in this class; onActivityResult passes it to super and
        // acts only on 104.
        startActivityForResult(i, 1);
    }

    /**
     * Передает все композиции текущего альбома в адаптер песен
     *
     * @param id альбома для обработки
     */
    private void showAlbumSongs(long id) {

        // The paths are in track order, restricted to the user's music folders.
        List<String> list = getAlbumSongPaths(id);
        songAdapter.addPathsToPlaylist(list);
    }

    /**
     * Убирает все песни заданного альбома из списка выбранных песен
     *
     * @param id альбома для обработки
     */
    private boolean deselectAlbum(long id) {

        // Returns true only if at least one path was actually removed. The album's count entry is
        // dropped in either case, and that entry is what marks the album as selected for the rows
        // and for toggleAlbumSelection.
        boolean wasChanges = false;
        List<String> list = getAlbumSongPaths(id);
        for (String song : list) {
            if (selectedPaths.contains(song)) {
                selectedPaths.remove(song);
                wasChanges = true;
            }
        }
        // убираем количество выбранных композиций в альбоме
        selectedAlbumSongCounts.remove(id);

        return wasChanges;
    }

    /**
     * Добавляет все песни заданного альбома в список выбранных песен
     *
     * @param id альбома для обработки
     */
    private boolean selectAlbum(long id) {
        return selectAlbum(id, getAlbumSongPaths(id));
    }

    /**
     * The stored count is the size of the whole album list, not the number newly added. An album
     * of 5 tracks with 2 already selected adds 3 paths but records 5, which the row shows as
     * "(5)".
     */
    private boolean selectAlbum(long id, List<String> list) {

        boolean wasChanges = false;
        for (String song : list) {
            // что бы не было повторных добавлений делаем проверку
            if (!selectedPaths.contains(song)) {
                selectedPaths.add(song);
                wasChanges = true;
            }
        }
        // задаем количество выбранных композиций в альбоме
        selectedAlbumSongCounts.put(id, list.size());

        return wasChanges;
    }

    /**
     * Возвращает список всех композиций данного альбома
     *
     * @param albumId номер альбома
     * @return список путей к композициям альбома
     */
    private ArrayList<String> getAlbumSongPaths(long albumId) {
        // The query selects "song_album_id = <id>" together with the folder filter (with AND and
        // parentheses) and sorts by track. A null cursor yields an empty list. The query runs on
        // the calling thread, which here is sometimes the UI thread, for example in playAlbum and
        // toggleAlbumSelection.
        ArrayList<String> songPaths = new ArrayList<String>();
        String selection = "song_album_id = " + albumId;

        //Add records to the list
        Cursor cursor = skin.getAppContext().getContentResolver().query(
                MusicContract.Song.CONTENT_URI,
                songPathColumns,
                appendMusicDirFilter(selection),
                null,
                "track");

        if (cursor != null) {
            try {
                int pathColumn = cursor.getColumnIndex("path");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    songPaths.add(cursor.getString(pathColumn));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return songPaths;
    }

    /**
     * id 0 is the shuffle header, because getItemId returns 0 for it. touchingRightEdge and
     * touchingLeftEdge are inherited flags set by the touch handling before the click arrives.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // The order of checks sets priority. The header shuffles; a touch on the right edge
        // toggles selection; a touch on the left edge plays the album; any other touch opens the
        // album's songs through the activity, which must implement MusicLibraryHost.
        if (id == 0) {
            playShuffledAlbums();
            LibraryPlaybackKt.shuffleAll(getTabType());
        } else if (touchingRightEdge) {
            toggleAlbumSelection(id);
            Analytics.logEvent("album");
        } else {
            if (touchingLeftEdge) {
                playAlbum(id);
                LibraryPlaybackKt.playOnTap(getTabType());
            } else {
                MusicLibraryHost listener = (MusicLibraryHost) getActivity();
                // Hands the album id and the current genre to the host, which decides what to show
                // next.
                listener.setPlaybackPosition(id, genreId);
            }
        }

        // Redraws every row so that selection and play state changes take effect whichever branch
        // ran.
        refresh();
    }

    /**
     * The album counts as selected when it has an entry in selectedAlbumSongCounts. Before
     * selecting, the tab status is set to 2 with no text if songs are already selected, or to 3
     * with this album's title if this is the first selection.
     */
    private void toggleAlbumSelection(long id) {
        if (selectedAlbumSongCounts.containsKey(id)) {
            deselectAlbum(id);
        } else {
            if (selectedPaths.size() > 0) {
                setTabStatus(2, "");
            } else {
                setTabStatus(3, songRepository.getAlbumTitle(id));
            }
            selectAlbum(id);
        }
        getActivity().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    /**
     * Collects the tracks of every listed album in random album order in the background, then
     * starts playback from the first track on the UI thread.
     */
    private void playShuffledAlbums() {
        new AsyncTask<Object, Object, ArrayList<String>>() {

            private SpinnerDialog progressDialog = new SpinnerDialog(getActivity(), R.string.please_wait);

            @Override
            protected ArrayList<String> doInBackground(Object[] params) {
                return loadRandomTrackPaths();
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                // getActivity is checked because the fragment may have been detached while the
                // tracks were being collected.
                if (!isCancelled()) {
                    listView.invalidateViews();
                    progressDialog.dismissDialog();
                    if (getActivity() != null) {
                        MusicLibraryHost activity = (MusicLibraryHost) getActivity();
                        if (activity != null) {
                            // The built label is not used.
                            new StringBuilder("albums").append(
                                    inArtist ? "-in-artist" : "").append(
                                    "-shuffle");
                            // The source is 2 outside an artist, 5 inside an artist, and 4 inside an
                            // artist with no genre. The artist name is passed only in artist mode.
                            activity.startPlayback(
                                    result,
                                    0,
                                    inArtist ? genreId == 0L ? 4 : 5 : 2,
                                    inArtist ? getSubtitle() : "");
                        }
                    }
                }
            }

            // Uses the same selection as the list, so only albums matching the current search,
            // artist, genre and folders are shuffled.
            private ArrayList<String> loadRandomTrackPaths() {
                ArrayList<String> paths = new ArrayList<String>();
                // "RANDOM()" shuffles the order of the albums only. Tracks within an album keep the order
                // getAlbumSongPaths returns.
                Cursor cursor = skin
                        .getContext()
                        .getContentResolver()
                        .query(
                                MusicContract.Album.CONTENT_URI,
                                new String[] { "_id" },
                                buildSelection(searchText), null,
                                "RANDOM()");
                if (cursor != null) {
                    try {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            long albumId = cursor.getLong(0);
                            paths.addAll(getAlbumSongPaths(albumId));
                            cursor.moveToNext();
                        }
                    } finally {
                        cursor.close();
                    }
                }
                return paths;
            }

            @Override
            protected void onPreExecute() {
                progressDialog.show2();
            }
        }.execute(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the cover picker started with code 104 are handled here.
        // pendingAlbumId tells which album to update.
        if (requestCode == 104
                && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            // getPathFromUri turns the picker's content URI into a file path; when that fails, the
            // user sees a toast and no cover changes.
            String imagePath = SettingsColorsActivity.getPathFromUri(getActivity(), data.getData());
            if (imagePath != null) {
                File imageFile = new File(imagePath);
                // pendingAlbumId was set in fetchCover just before the picker started, so the
                // album is known when the result arrives.
                setCoverInBackground(getActivity(), imageFile, pendingAlbumId);
            } else {
                Toast.makeText(getActivity(), R.string.cant_open, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes per-album selection counts each time the tab becomes visible, since songs may
        // have been selected or removed elsewhere.
        reloadAsync();
    }

    @Override
    protected void reloadAsync() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after awaitInitialized on the worker, then countByColumn recomputes
                // selectedAlbumSongCounts grouped by the songs' album id. The tab is refreshed on
                // the UI thread once that is done.
                awaitInitialized();
                countByColumn(selectedAlbumSongCounts, "song_album_id");
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        refreshTab();
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        // снова просим сборщик отобрать память
        System.gc();

        super.onStop();
    }

    @Override
    public void onDestroy() {

        // освобождаем обложки если этот фрагмент используется для обычной вкладки
        if (!inArtist) {
            if (listView != null) {

                AlbumListAdapter.ViewHolder holder;
                try {

                    // Only the rows currently attached to the list are visited. Each cover view is
                    // set to the skin's "empty" drawable so the loaded cover bitmaps are no longer
                    // referenced by visible views.
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        holder = (AlbumListAdapter.ViewHolder)listView.getChildAt(i).getTag();
                        if (holder != null && holder.coverView != null) {
                            holder.coverView.setImageResource(skin.getDrawableId("empty"));
                        }
                    }

                } catch (Exception e) {
                    // Catching here lets super.onDestroy run even if a row's tag is not a
                    // ViewHolder.
                    Logger.errorWithThrowable(tag, "Fail recycle covers on close album browser", e);
                }

                System.gc();
            }
        }

        super.onDestroy();
    }

    /**
     * Loads bitmap from FS
     * scaling it if necessary.
     *
     * @param imagePath   path to the image file
     * @param finalWidth  target width, the result is one pixel narrower
     * @param finalHeight target height
     * @return a bitmap or null if it can't be loaded
     */
    private Bitmap decodeScaledCover(String imagePath, int finalWidth, int finalHeight) {


        Bitmap originalBitmap = null;
        try {
            // находим размер картинки
            sampleOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeFile(imagePath, sampleOptions);
            int width_tmp = sampleOptions.outWidth >> 1, height_tmp = sampleOptions.outHeight >> 1, scale = 1;

            // находим нужный масштаб
            while (true) {
                if (width_tmp <= finalWidth - 1 || height_tmp <= finalHeight) {
                    break;
                }
                width_tmp >>= 1;
                height_tmp >>= 1;
                scale <<= 1;
            }

            // загружаем картинку в память
            sampleOptions.inSampleSize = scale;
            sampleOptions.inJustDecodeBounds = false;

            // If the file cannot be decoded, this is null and null is returned without scaling.
            originalBitmap = BitmapFactory.decodeFile(imagePath, sampleOptions);
            if (originalBitmap != null
                    && (sampleOptions.outWidth != finalWidth - 1 || sampleOptions.outHeight != finalHeight)) {
                Bitmap shrinkedBitmap = Bitmap.createScaledBitmap(originalBitmap, finalWidth - 1, finalHeight,
                        true);
                // createScaledBitmap can return the same object when no scaling is needed, so the
                // source is recycled only when a new bitmap was made.
                if (shrinkedBitmap != originalBitmap) {
                    originalBitmap.recycle();
                }
                return shrinkedBitmap;
            }
        } catch (Exception e) {
            // Any exception gives a null result; callers treat null as "no cover".
            Logger.errorWithThrowable(AlbumBrowserFragment.class.getName(), "Cover file not found ", e);
            originalBitmap = null;
        }

        return originalBitmap;
    }

    /**
     * Возвращает флаг того, что заданный альбом сейчас воспроизводится
     */
    private boolean isPlayingAlbum(String currentAlbum, String currentArtist) {
        boolean result = false;

        MusicLibraryHost listener = (MusicLibraryHost) getActivity();
        // это проигрываемый альбом --> показываем паузу
        if (listener != null && listener.isSearchActive()) {
            String[] activePlayInfo = listener.getPaths();
            if (activePlayInfo[0] != null && activePlayInfo[1] != null) {
                if (activePlayInfo[0].equals(currentAlbum)
                        && activePlayInfo[1].equals(currentArtist)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Возвращает путь к обложке заданного альбома
     *
     * @param currentArtist имя исполнителя альбома
     * @param currentTitle  название альбома
     * @return путь к обложке альбома
     */
    private String findCoverPath(String currentArtist, String currentTitle, long albumId) {
        // choose a cover for current row
        String coverPath = null;
        Activity activity = getActivity();
        if (activity != null) {
            // получаем ссылку на обложку по id
            coverPath = getStoredCover(activity, albumId);
            if (coverPath == null) {
                // looks the cover up in the media store; a cover found is stored on the album
                coverPath = CoverManager.downloadAlbumCover(activity, (int) albumId, currentArtist,
                        currentTitle);
            }
        }

        return coverPath;
    }

    /**
     * Returns the cover path stored on the album, or null if it has none.
     */
    private static String getStoredCover(Context context, long albumId) {
        String coverPath = null;
        Cursor cursor = context.getContentResolver().query(MusicContract.Album.CONTENT_URI,
                new String[]{"album_cover"}, "album._id = ?", new String[]{String.valueOf(albumId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    coverPath = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return coverPath;
    }

    /**
     * Открывает диалог смены обложки. The song menu hands any item other than its own actions
     * here, with the album id.
     *
     * @param controlId идентификатор выбранного действия
     * @param albumId   id альбома
     */
    @Override
    public void addSongToNamedPlaylist(String controlId, final long albumId) {
        // Show menu 'cover processing'
        if (albumCoverAction.equals(controlId)) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    prepareCoverPreview(albumId);
                }
            });
            Analytics.logEvent("cover menu");
        }
    }

    /**
     * Runs on the worker. The cover is decoded to 1023x1024 for the preview; with no cover, or one
     * that fails to decode, the user goes straight to the source picker instead of the preview.
     */
    private void prepareCoverPreview(final long albumId) {
        final String artist = songRepository.getArtistTitle(albumId);
        final String album = songRepository.getAlbumTitle(albumId);
        String coverPath = findCoverPath(artist, album, albumId);

        final Bitmap bigCover = decodeScaledCover(coverPath, 1024, 1024);

        // обложки нет - сразу предлагаем ее сменить
        postToUi(new Runnable() {
            @Override
            public void run() {
                if (bigCover == null)
                    fetchCover(artist, album, albumId);
                else
                    confirmReplaceCover(album, bigCover, artist, albumId);
            }
        });
    }

    /**
     * The dialog shows the current cover with only a Change button; choosing it leads to the same
     * source picker as having no cover.
     */
    private void confirmReplaceCover(String album, Bitmap bigCover, final String currentArtist, final long albumId) {
        MessageDialog albumArtDialog = new MessageDialog(getActivity(), "dialog_top_image_yes_no");
        albumArtDialog.setTitle(album);
        albumArtDialog.setYesText(skin.getAppContext().getResources().getString(R.string.change));
        albumArtDialog.hideNoButton();
        albumArtDialog.setImageBitmap(bigCover);
        albumArtDialog.setListener(createCoverDialogListener(album, currentArtist, albumId));
        albumArtDialog.show2();
    }

    @NonNull
    private DialogCallback createCoverDialogListener(final String currentTitle, final String currentArtist, final long albumId) {
        return new DialogCallback() {
            @Override
            public boolean onConfirm(String action) {
                Analytics.logEvent("replace cover");
                fetchCover(currentArtist, currentTitle, albumId);
                return false;
            }

            @Override
            public boolean onReject(String action) {
                return false;
            }
        };
    }

    /**
     * Opens change cover dialog
     *
     * @param currentArtist album artist
     * @param currentTitle  album title
     * @param albumId       album id
     */
    private void fetchCover(final String currentArtist, final String currentTitle, final long albumId) {

        // Items are matched by label position: 0 downloads from the network and 1 picks a local
        // image. When no picker app can be resolved, item 1 is removed so the user is not offered
        // it, and later items move up one place.
        String[] optionsArray = skin.getAppContext().getResources().getStringArray(R.array.dlg_change_album_cover_options);
        final ArrayList<String> options = new ArrayList<String>();
        options.addAll(Arrays.asList(optionsArray));
        if (createPickImageIntent() == null) {
            options.remove(1);
        }

        ListDialog changeAlbumCoverDialog = new ListDialog(getActivity());
        changeAlbumCoverDialog.setTitle(currentTitle);
        changeAlbumCoverDialog.setItems(options.toArray(new String[options.size()]));
        /*
         * Callback for picking a cover source. The chosen label is matched by its position in
         * options.
         */
        changeAlbumCoverDialog.setListener(new DialogCallback() {
            @Override
            public boolean onConfirm(String action) {
                Analytics.logEvent("set cover");
                // indexOf compares labels, so if two items had the same text, the first one would
                // win.
                switch (options.indexOf(action)) {
                    // from network
                    case 0:
                        new CoverDownloader(albumId, currentArtist, currentTitle)
                                .start("");
                        Analytics.logEvent("internet");
                        break;

                    // from local sdcard
                    case 1:
                        // Stored before the picker starts because onActivityResult gets no album
                        // id from the picker's result.
                        pendingAlbumId = albumId;
                        Intent intent = createPickImageIntent();
                        // The intent is built again here, so nothing is started when no picker
                        // resolves.
                        if (intent != null) {
                            startActivityForResult(intent, 104);
                            Analytics.logEvent("local");
                        }
                        break;
                }
                return false;
            }

            @Override
            public boolean onReject(String action) {
                return false;
            }
        });

        changeAlbumCoverDialog.show2();
    }

    @Nullable
    public Intent createPickImageIntent() {
        Intent pickPhoto;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            pickPhoto = new Intent();
            pickPhoto.setType("image/*");
            pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (!AndroidUtils.isIntentResolvable(getContext(), pickPhoto)) {
                pickPhoto = null;
            }
        }
        return pickPhoto;
    }

    /**
     * Показывает диалог удаления альбома текущего item'а
     *
     * @param position номер альбома в списке
     * @param id       id альбома
     */
    @Override
    public void deleteSong(int position, final long id) {
        final String albumTitle = songRepository.getAlbumTitle(id);

        MessageDialog dialog = new MessageDialog(getActivity(), R.string.delete, R.string.dlg_delete_msg);
        dialog.setListener(new DialogCallback() {
            @Override
            public boolean onReject(String actionValue) {
                return false;
            }

            @Override
            public boolean onConfirm(String actionValue) {
                DeleteAlbumTask deleteAlbumTask = new DeleteAlbumTask(id);
                // An Integer[] is passed so that doInBackground's cast of its params to Integer[]
                // holds.
                deleteAlbumTask.execute(new Integer[0]);
                return true;
            }
        });
        dialog.formatMessage(new String[]{albumTitle});
    }

    /**
     * Запускает воспроизведение заданного альбома или ставит на паузу,
     * если он уже воспроизводится
     *
     * @param id id альбома
     */
    public void playAlbum(long id) {
        MusicLibraryHost listener = (MusicLibraryHost) getActivity();
        if (listener != null) {
            // проверим, не воспроизводится ли данный альбом в данный момент
            String currentTitle = songRepository.getAlbumTitle(id);
            String currentArtist = songRepository.getArtistTitle(id);
            if (isPlayingAlbum(currentTitle, currentArtist)) {
                listener.clearSelection();
            } else {
                ArrayList<String> songs = getAlbumSongPaths(id);
                listener.startPlayback(songs, 0, 3, currentTitle);
            }
        }
    }

    /**
     * Обработчик клика по item'у списка для редактирования тегов текущего
     * альбома.
     *
     * @param id       id альбома
     */
    @Override
    public void editSongTags(final long id) {
        openEditTags(id);
    }

    /**
     * Обработчик клика по item'у списка, передающий все композиции заданного
     * альбома в список воспроизведения.
     *
     * @param position номер item'а списка
     * @param id       id альбома
     */
    @Override
    public void addSongToPlaylist(int position, final long id) {
        showAlbumSongs(id);
    }

    @Override
    public void refresh() {
        listView.invalidateViews();
        setSongCount(selectedPaths.size());
    }

    /**
     * Returns false for the shuffle header (id 0), so it gets no menu. For an album, the cover
     * item is added and the menu is titled from albumTitleColumn at the cursor's current row,
     * which is wherever the adapter's last moveToPosition left it.
     */
    @Override
    public boolean shouldShowActionMenu(SongContextMenu popupDialog) {
        // скрываем диалог выбора обложки для добавления всех альбомов
        if (popupDialog.getSongId() == 0) {
            return false;
        }

        Cursor cursor = ((AlbumBrowserFragment.AlbumListAdapter) getListAdapter()).getCursor();
        // показываем диалог выбора обложки для всех остальных пунктов
        popupDialog.addItem(albumCoverAction);
        popupDialog.setTitle(cursor.getString(albumTitleColumn));
        return true;
    }

    /**
     * Object storing column number and data specific for
     * filling the list with albums
     */
    private class AlbumListAdapter extends SimpleCursorAdapter implements QuickScrollAdapter {

        /**
         * Идентификатор изображения по умолчанию для отображения изображения альбома
         */
        private final static String COVER_IMAGE_ID = "album_art_unknown" ;

        /**
         * Row view types are 0 for selected, 1 for plain, 2 for selected and playing, 3 for
         * playing only, and 4 for the shuffle header.
         */
        private Resources resources;
        private BitmapDrawable unknownCoverDrawable;
        private String songsCountPattern;

        private int titleColumn, artistColumn, countColumn;

        private int pauseMaskRes, pauseSelectedMaskRes;


        /**
         * Конструктор списка альбомов
         *
         * @param context          контекст приложения
         * @param listItemLayoutId разметка элемента списка
         * @param cursor           курсор с альбомами
         * @param from             столбцы курсора
         * @param subViewIds       массив, задающий connections между column массивов from и
         *                         представлениями XML файла
         */
        public AlbumListAdapter(Context context, int listItemLayoutId, Cursor cursor, String[] from,
                            int[] subViewIds) {
            // Flag 0 registers no content observer, so new data reaches the adapter only through
            // the loader's swapCursor.
            super(context, listItemLayoutId, cursor, from, subViewIds, 0);

            // Must run before getCount is first called, because the count depends on showHeader.
            updateHeaderVisibility(cursor);

            resources = context.getResources();
            unknownCoverDrawable = skin.getBitmapDrawable(COVER_IMAGE_ID);
            // Filtering and dithering are turned off to draw the placeholder as plain pixels.
            unknownCoverDrawable.setFilterBitmap(false);
            unknownCoverDrawable.setDither(false);

            songsCountPattern = resources.getString(skin.getStringId("songs_count_pattern"));

            // These indexes are read once from the first cursor. They stay valid across swaps
            // because every load uses the same projection.
            titleColumn = cursor.getColumnIndex("album_title");
            artistColumn = cursor.getColumnIndex("artist_title");
            countColumn = cursor.getColumnIndex("album_number_of_songs");

            // prepare buttons
            pauseMaskRes = skin.getDrawableId("drawableleft_ml_pause_mask");
            pauseSelectedMaskRes = skin.getDrawableId("drawableleft_ml_pause_selected_mask");

        }

        @Override
        public int getItemViewType(int position) {
            int type;

            // Moves the shared cursor to this row, which changes its position for any later reader
            // such as shouldShowActionMenu.
            if (isHeaderPosition(position)) {
                type = 4;
            } else {
                Cursor cursor = getCursor();
                cursor.moveToPosition(toDataPosition(position));
                long albumId = cursor.getLong(albumIdColumn);
                String currentTitle = cursor.getString(titleColumn);
                String currentArtist = cursor.getString(artistColumn);

                boolean isPlaying = isPlayingAlbum(currentTitle, currentArtist);

                // Selection comes from the album's entry in selectedAlbumSongCounts, and play
                // state from isPlayingAlbum, giving the four album types.
                if (isPlaying) {
                    type = selectedAlbumSongCounts.containsKey(albumId) ? 2 : 3;
                } else {
                    type = selectedAlbumSongCounts.containsKey(albumId) ? 0 : 1;
                }

            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType can return (0 to 4), or the
            // list's view recycling can fail.
            return 5;
        }

        private static final int coverSizeDefault = -1;
        private static final int shuffleHeaderWidth = 5;
        private boolean showHeader = true;

        /**
         * Ten albums with the header shown give 11 rows.
         */
        @Override
        public int getCount() {
            int superCount = super.getCount();
            return superCount + (showHeader ? 1 : 0) ;
        }

        /**
         * The header appears only when shuffle is enabled and there is at least one album.
         */
        private void updateHeaderVisibility(Cursor cursor) {
            showHeader = shuffleEnabled && cursor != null && cursor.getCount() > 0;
        }

        /**
         * Recycles a view only when its holder's type matches the row's type; otherwise it
         * inflates the layout for the type, so that selected rows use the active layout and
         * playing rows get the pause button from their constructor.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder = null;
            if (convertView != null) {
                holder = (ViewHolder)convertView.getTag();
            }

            if (convertView == null || (holder != null && holder.viewType != type)) {
                String layoutId;

                switch (type) {
                    case 0:
                    case 2:
                        layoutId = "album_browser_item_active";
                        break;
                    case 4:
                        layoutId = "music_library_list_item_shuffle";
                        break;
                    case 1:
                    case 3:
                    default:
                        layoutId = "album_browser_item";
                }

                convertView = skin.inflateLayout(layoutId);

                // note - fake header item and real album has different holders
                if (type != 4){
                    // Album rows and the header need different holders because only album rows
                    // have cover, artist and count views to fill.
                    holder = new AlbumMenuHolder(convertView, type);
                } else {
                    holder = new ShuffleHolder(convertView);
                }
                convertView.setTag(holder);
            }

            if (holder != null) {
                holder.bind(position);
            }
            return convertView;
        }

        /**
         * Maps a list position to a cursor row. With the header shown, position 1 maps to 0 and 5
         * to 4; position 0 maps to 0; without the header, positions are unchanged.
         */
        private int toDataPosition(int position) {
            return position == 0 ? 0 : position - (showHeader ? 1 : 0); // need to subtract shuffle playlist item header
        }

        @Override
        public long getItemId(int position) {
            // The header's id of 0 is what onItemClick and shouldShowActionMenu test to recognise
            // it.
            return isHeaderPosition(position) ? 0 : super.getItemId(toDataPosition(position));
        }

        private boolean isHeaderPosition(int position) {
            return position == 0 && showHeader;
        }

        /**
         * Запускает фоновую загрузку обложки для элемента списка
         *
         * @param context контекст
         * @param cursor  курсор, стоящий на текущем альбоме
         * @param id      id альбома
         * @param holder  holder элемента списка
         */
        private void loadCoverAsync(Context context, Cursor cursor, long id, ViewHolder holder) {

            // проверяем что не дошли до конца списка, что бы не вылететь и что не завершена работа движка обложек
            if (!cursor.isAfterLast() &&
                    !coverExecutor.isShutdown()) {
                coverExecutor.execute(new CoverLoadTask(holder, id, context));
            }

        }

        @Override public Cursor swapCursor(Cursor cursor) {
            // The header flag is updated before super.swapCursor, which notifies the list, so the
            // list reads the new count.
            updateHeaderVisibility(cursor);
            return super.swapCursor(cursor);
        }

        /**
         * Задача по загрузке обложки для нового ViewHolder
         */
        private class CoverLoadTask implements Runnable {
            /**
             * The holder is shared with the row, and its albumId changes when the row is rebound.
             * Each step compares it with this task's albumId to drop results for a recycled row.
             */
            private ViewHolder holder;
            private long albumId;
            private Context context;

            public CoverLoadTask(ViewHolder holder, long albumId, Context context) {
                this.holder = holder;
                this.albumId = albumId;
                this.context = context;
            }

            @Override
            public void run() {
                // для ускорения пропускаем запросы устаревших итемов в списке
                if (holder.albumId == albumId) {
                    // The artist and title are taken from the row's text views, which bind filled
                    // just before this task was queued.
                    String coverArt = findCoverPath(holder.artistView.getText().toString(),
                            holder.titleView.getText().toString(), albumId);

                    // отменяем прошлую задачу загрузки изображения, если надо
                    if (holder.pendingCoverTask != null)
                    postToUi(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Cancels the Picasso request for the holder's previous target so
                                // a late bitmap from an earlier album does not land in this row.
                                Picasso.with(skin.getAppContext()).cancelRequest(holder.pendingCoverTask);
                            } catch (NullPointerException e){
                                Logger.errorWithThrowable(tag, "Fail cancel previous picasso task", e);
                            }

                        }
                    });

                    // находим обложку
                    File coverFile = null;
                    if (!TextUtils.isEmpty(coverArt)) {
                        coverFile = new File(coverArt);
                    }

                    // Falls back to the placeholder when the path is empty or does not point to an
                    // existing regular file.
                    if (coverFile != null && coverFile.isFile()) {
                        // готовим приемник загруженной обложки
                        holder.pendingCoverTask = new Target() {
                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                // The album id is checked again on delivery, since the row may
                                // have been rebound while Picasso was loading.
                                holder.coverMissing = bitmap == null;
                                // проверяем, что изменение все еще актуально
                                if (holder.albumId == albumId){
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (bitmap == null) {
                                                    showDefaultCover();
                                                } else {
                                                    try {
                                                        holder.coverView.setImageBitmap(bitmap);
                                                        // Tapping the cover plays the album the holder shows
                                                        // when tapped, not necessarily the one it showed
                                                        // when loaded.
                                                        holder.coverView.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                playAlbum(holder.albumId);
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        Logger.errorWithThrowable(tag, "Try to set album cover", e);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                showDefaultCover();
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        };

                        // Picasso's into must be called on the main thread, so the load is posted
                        // to the UI. The bitmap is resized to the placeholder's intrinsic size so
                        // covers and placeholder match.
                        postToUi(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    Picasso.with(context).
                                            load(new File(coverArt)).
                                            resize(unknownCoverDrawable.getIntrinsicWidth(), unknownCoverDrawable.getIntrinsicHeight()).
                                            into(holder.pendingCoverTask);
                                } catch (NullPointerException e) {
                                    Logger.errorWithThrowable(tag, "Fail load image in picasso task", e);
                                }
                            }
                        });
                    } else {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The check keeps a stale task from replacing a cover that a
                                    // newer bind has already set.
                                    if (holder.albumId == albumId) {
                                        showDefaultCover();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            /**
             * Resets the image and keeps the tap-to-play action, so a row with no cover still
             * plays its album when tapped.
             */
            private void showDefaultCover() {
                holder.coverView.setImageDrawable(unknownCoverDrawable);
                holder.coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAlbum(holder.albumId);
                    }
                });
            }
        }

        private class ShuffleHolder extends ViewHolder {

            /**
             * The header's title is set once here, and bind does nothing, since the row shows no
             * cursor data.
             */
            public ShuffleHolder(View convertView) {
                super(convertView);
                titleView = (TextView)convertView.findViewById(skin.getViewId("title"));
                titleView.setText(skin.getString("nrg_musicLibrary_shuffle_albums"));
            }

            @Override
            public void bind(int position) {
            }
        }

        private class AlbumMenuHolder extends ViewHolder {

            public AlbumMenuHolder(View convertView, int type) {
                super(convertView);

                titleView = (TextView)convertView.findViewById(skin.getViewId("title"));
                artistView = (TextView)convertView.findViewById(skin.getViewId("artist"));

                coverView = (ImageView)convertView.findViewById(skin.getViewId("art"));
                // spike for unloaded covers
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // A background placeholder shows the unknown cover until the foreground image
                    // is set; setBackground exists only from Jelly Bean, so older versions use
                    // setBackgroundDrawable.
                    coverView.setBackground(unknownCoverDrawable);
                } else {
                    coverView.setBackgroundDrawable(unknownCoverDrawable);
                }
                coverView.setPadding(0,0,1,0);

                songsCountView = (TextView)convertView.findViewById(skin.getViewId("count"));
                songsCountText = (TextView)convertView.findViewById(skin.getViewId("songs_count"));

                selectionTexts = new String[2];

                viewType = type;

                // prepare buttons
                if (viewType == 2) {
                    ImageView playButton = (ImageView) convertView.findViewById(skin.getViewId("ml_play"));
                    if (playButton != null) {
                        playButton.setImageResource(pauseSelectedMaskRes);
                    }
                } else if (viewType == 3) {
                    ImageView playButton = (ImageView) convertView.findViewById(skin.getViewId("ml_play"));
                    if (playButton != null) {
                        playButton.setImageResource(pauseMaskRes);
                    }
                }

            }

            @Override
            public void bind(int position) {
                Cursor cursor = getCursor();
                // The cursor must be at this row before bindView, which reads the current row to
                // fill the mapped text views.
                cursor.moveToPosition(toDataPosition(position));
                final long id = cursor.getLong(albumIdColumn);

                try {
                    AlbumListAdapter.super.bindView(itemView, itemView.getContext(), cursor);
                } catch (NullPointerException e) {
                    Logger.errorWithThrowable(tag, "Fail bind album data", e);
                    cursor.moveToPosition(toDataPosition(position));
                    titleView.setText(cursor.getString(titleColumn));
                    artistView.setText(cursor.getString(artistColumn));
                    songsCountText.setText(cursor.getString(countColumn));
                }

                // заполняем количество выбранных композиций
                if (viewType == 0 ||
                        viewType == 2) {
                    songsCountView.setText(String.format("(%1$s)", selectedAlbumSongCounts.get(id)));
                } else {
                    songsCountView.setText("");
                }
                // применяем паттерн название сколько композиций
                songsCountText.setText(String.format(songsCountPattern, songsCountText.getText().toString()));

                // tag the view so that we know it's for the current album
                albumId = id;

                // start loading the artwork
                loadCoverAsync(itemView.getContext(), cursor, id, this);

                // convert text
                if (!"default".equals(encoding)) {
                    selectionTexts[0] = titleView.getText().toString();
                    selectionTexts[1] = artistView.getText().toString();
                    EncodingUtils.decodeStrings(selectionTexts);
                    // заменяем область хранения на текст
                    titleView.setText(selectionTexts[0]);
                    artistView.setText(selectionTexts[1]);
                }

            }
        }

        private abstract class ViewHolder {

            public TextView songsCountText;
            public TextView titleView;
            public TextView artistView;
            public ImageView coverView;
            public TextView songsCountView;
            public String[] selectionTexts;
            /**
             * The album this holder currently shows; cover tasks and the cover's tap action read
             * it to find the album.
             */
            public long albumId;
            /**
             * The Picasso target of the latest load, kept so the next load can cancel it and so
             * Picasso's weak reference stays reachable.
             */
            public Target pendingCoverTask;
            public boolean coverMissing = true; // обложка не загружена
            /**
             * -1 until an album holder sets its type.
             */
            public int viewType = -1;
            public View itemView;

            public ViewHolder(View convertView) {
                itemView = convertView;
            }

            public abstract void bind(int position);
        }

        @Override
        public String getSectionName(int childposition) {
            // Returns the uppercase first letter of the album title for quick-scroll sections, or
            // an empty string for an empty or null title. With the header shown, positions 0 and 1
            // both read the first album.
            Cursor cursor = getCursor();
            cursor.moveToPosition(toDataPosition(childposition));
            String name = cursor.getString(titleColumn);
            return TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
        }

        // We have children id equals to childposition passed.
        @Override
        public int getSectionPosition(int childposition) {
            // Each position is its own section, so quick-scroll maps a section index straight to a
            // list position.
            return childposition;
        }
    }

    private class DeleteAlbumTask extends AsyncTask {

        private SpinnerDialog progressDialog;
        private long albumId;

        public DeleteAlbumTask(long albumId) {
            this.albumId = albumId;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // execute is given an Integer[], so the varargs array already has that type and the
            // cast holds.
            return deleteSongs((Integer[]) objects);
        }

        protected Integer deleteSongs(Integer... params) {

            // получаем список всех композиций данного альбома
            List<String> songPathList = getAlbumSongPaths(albumId);
            boolean allDeleted = true;
            for (String currentSongPath : songPathList) {
                // удаляем композицию по пути
                try {
                    // An exception on one path is logged and the loop goes on; it does not clear
                    // allDeleted.
                    if (DocumentFileUtils.deleteFilePath(currentSongPath)) {
                        playItem(SongDatabase.getSongByPath(skin.getAppContext(), currentSongPath));
                    } else {
                        // удалить не удалось - запрашиваем разрешение на запись
                        allDeleted = false;
                        // On the first file that cannot be deleted, the album is remembered and
                        // write permission is requested. onWritePermissionGranted then starts a new
                        // task for it, and the rest of this loop is abandoned.
                        pendingDeleteAlbumId = albumId;
                        requestWritePermission();
                        break;
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable(tag, "Fail delete song", e);
                }
            }

            // The album is deselected only when no delete returned false, so a paused run leaves
            // its selection for the retry.
            if (allDeleted) {
                // убираем удаленный альбом из списка выбранных
                deselectAlbum(albumId);
            }

            return null;
        }

        /**
         * Receives null, since deleteSongs always returns null. It redraws the tab, announces the
         * selection change and closes the spinner.
         */
        protected void onDeleteFinished(Integer result) {
            super.onPostExecute(result);
            showTabContent();
            skin.getAppContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
            progressDialog.dismissDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created in onPreExecute, on the UI thread, and dismissed in
            // onDeleteFinished.
            progressDialog = ProgressDialogs.createProgressDialog(getActivity(), "");
            progressDialog.show2();
        }

        @Override
        protected void onPostExecute(Object o) {
            onDeleteFinished((Integer)o);
        }
    }

    @Override
    protected void onWritePermissionGranted() {
        // 0 means nothing is waiting to be deleted. It is reset after starting the task so a later
        // grant does not delete the album a second time.
        if (pendingDeleteAlbumId > 0) {
            DeleteAlbumTask deleteAlbumTask = new DeleteAlbumTask(pendingDeleteAlbumId);
            deleteAlbumTask.execute(new Integer[0]);

            pendingDeleteAlbumId = 0;
        }
    }

    @Override
    protected String getTabType() {
        // This value is passed to the LibraryPlaybackKt calls in onItemClick as the tab type.
        return "album";
    }

    private class CoverDownloader {

        private String artist;
        private String album;
        private long albumId;

        /**
         * Holds the album identity for a single network download started by fetchCover.
         */
        public CoverDownloader(long albumId, String artist, String album) {
            this.artist = artist;
            this.album = album;
            this.albumId = albumId;
        }

        public void start(String actionValue) {

            AsyncTask<Object, Object, File> downloadTask = new AsyncTask<Object, Object, File>() {

                private SpinnerDialog progressDialog;

                @Override
                protected File doInBackground(Object[] params) {
                    return downloadCover();
                }

                // Asks LastFmAlbumFetcher for the cover file; any exception is logged and gives
                // null, which onPostExecute reports with a toast.
                private File downloadCover() {
                    try {
                        LastFmAlbumFetcher fetcher = new LastFmAlbumFetcher(skin.getContext());
                        return fetcher.fetchAlbumArt(artist, album);
                    } catch (Exception e) {
                        Logger.errorWithThrowable(tag, "Fail download album cover", e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final File file) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        // The spinner is closed only while an activity is attached.
                        progressDialog.dismissDialog();
                        boolean isActivityFinishing = activity.isFinishing();
                        if (file != null) {
                            if (!isActivityFinishing) {
                                // The downloaded file is shown in a preview, and the cover is
                                // stored only when the user presses Save.
                                MessageDialog dialog = new MessageDialog(activity);
                                dialog.setTitle(album);
                                dialog.setImage(new BitmapDrawable(activity.getResources(), file
                                        .getAbsolutePath()));
                                dialog.setYesTextResource(R.string.save);
                                dialog.setNoTextResource(R.string.cancel);
                                dialog.setListener(new DialogCallback() {
                                    @Override
                                    public boolean onReject(String action) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onConfirm(String action) {
                                        setCoverInBackground(activity, file, albumId);
                                        return true;
                                    }
                                });
                                dialog.show2();
                            } else {
                                // No dialog can be shown while the activity is closing, so the cover is stored directly.
                                workerHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the worker, so the database and file work stays
                                        // off the UI thread.
                                        setAlbumCover(file, albumId);
                                    }
                                });
                            }
                        } else if (!isActivityFinishing) {
                            // A failed download is reported only while the activity is not
                            // finishing.
                            Toast.makeText(activity, R.string.toast_fail_download_album_cover,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                protected void onPreExecute() {
                    progressDialog = new SpinnerDialog(getActivity(), R.string.please_wait);
                    progressDialog.show2();
                }
            };
            downloadTask.execute(actionValue);
        }

    }

    /**
     * Stores the canonical path of the file as the cover of the album and its songs. An
     * IOException from resolving the path is logged and nothing is stored.
     */
    public void setAlbumCover(File coverFile, long albumId) {
        try {
            CoverManager.saveAlbumAndSongCover(getActivity(), albumId, coverFile.getCanonicalPath());
        } catch (IOException e) {
            Logger.errorWithThrowable(tag, "Fail to set album art", e);
        }
    }

    /**
     * Album waiting for the image picker result (request 104).
     */
    private long pendingAlbumId;
    /**
     * Album whose deletion waits for write permission; 0 when none is waiting.
     */
    private long pendingDeleteAlbumId;

    /**
     * The save runs in the background behind a spinner on the given activity. Afterwards all rows
     * are invalidated so they rebind and load the new cover.
     */
    private void setCoverInBackground(final Activity activity, final File coverFile, final long albumId) {
        new AsyncTask<Void, Void, Void>() {

            SpinnerDialog progressDialog;

            @Override
            protected Void doInBackground(Void[] voids) {
                return saveCover(voids);
            }

            protected Void saveCover(Void... params) {
                setAlbumCover(coverFile, albumId);

                return null;
            }

            protected void onCoverSaved(Void aVoid) {
                listView.invalidateViews();
                progressDialog.dismissDialog();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onCoverSaved(aVoid);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new SpinnerDialog(activity, R.string.please_wait);
                progressDialog.show2();
            }

        }.execute();
    }
}
