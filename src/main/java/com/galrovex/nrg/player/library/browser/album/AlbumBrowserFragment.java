package com.galrovex.nrg.player.library.browser.album;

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
import com.galrovex.nrg.player.library.LibraryAnalytics;
import com.galrovex.nrg.player.library.browser.genre.GenreBrowserFragment;
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.library.browser.ui.popup.BrowserDialog;
import com.galrovex.nrg.player.library.cover.download.CoverDownloader;
import com.galrovex.nrg.player.library.cover.download.CoverManager;
import com.galrovex.nrg.player.library.media.album.MediaStoreHelper;
import com.galrovex.nrg.player.library.tags.ui.EditTagsActivity;
import com.galrovex.nrg.player.settings.theme.color.ui.SettingsColorsActivity;
import com.galrovex.nrg.player.utils.AppLog;
import com.galrovex.nrg.player.utils.CacheUtils;
import com.galrovex.nrg.player.utils.DeviceInfo;
import com.galrovex.nrg.player.utils.DeviceUtils;
import com.galrovex.nrg.player.utils.FileOperations;
import com.galrovex.nrg.player.utils.IntentUtils;
import com.galrovex.nrg.player.utils.db.CursorAdapterUtils;
import com.galrovex.nrg.player.utils.db.MediaStoreContract;
import com.galrovex.nrg.player.utils.ui.ProgressDialogFactory;
import com.galrovex.nrg.player.utils.ui.dialog.ActionListener;
import com.galrovex.nrg.player.utils.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.utils.ui.dialog.ListDialog2;
import com.galrovex.nrg.player.utils.ui.dialog.ProgressDialog;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollSection;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888. A 1023x1024 preview then
        // takes about 2 MB instead of about 4 MB, and covers lose their alpha channel.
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
    private String artistTitle;
    /**
     * Номера столбцов курсора списка
     */
    private int albumIdColumn, albumTitleColumn;

    public AlbumBrowserFragment() {
        logTag = "AlbumBrowser";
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
        Bundle args = new Bundle();

        long[] ids = new long[artistIds.size()];
        for (int i = 0; i < artistIds.size(); i++) {
            ids[i] = artistIds.get(i);
        }
        // setArguments reads back these same keys.
        args.putLongArray("artist", ids);
        args.putBoolean("parent", isParent);
        args.putLong("genre", genreId);
        args.putInt("tab position", tabPosition);

        AlbumBrowserFragment fragment = new AlbumBrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The ids are appended, not replaced, so the same arguments applied twice repeat entries.
        // Repeats are harmless inside the IN list.
        long[] ids = args.getLongArray("artist");
        if (ids != null) {
            for (long id : ids) {
                artistIds.add(id);
            }
        }
        // "parent" turns on artist mode: the artist and genre filter, the artist subtitle and the
        // "-in-artist" playback keys.
        enabledFlag = args.getBoolean("parent");
        genreId = args.getLong("genre");
    }


    @Override
    public String getSubtitle() {
        // Genre 0 means no genre, and then the artist title is shown; it stays null until the
        // first load in artist mode.
        return genreId == 0
                ? artistTitle
                : GenreBrowserFragment.getGenreName(genreId, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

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
        // the projections are all ready before tabInitialized is set on the UI thread.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                stopWorkerThread();
                loadCoverAction(getActivity().getApplicationContext());
                getLastPositionKey();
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
        // Folders are stored as one preference joined by "--;--". "a--;--b" becomes "path LIKE
        // '%a%' OR path LIKE '%b%' OR online = 1", so online rows always pass. An empty preference
        // splits to [""] and disables the folder filter.
        String[] dirs = prefs.getString(getResources().getString(R.string.music_dirs_list), "").split("--;--");

        // теперь формируем параметры отбора данных
        if (dirs.length > 0 && !dirs[0].equals("")) {
            StringBuilder selectionBuilder = new StringBuilder();
            StringBuilder selectionPart = new StringBuilder();
            for (String path : dirs) {
                selectionPart.append("path LIKE ").append(DatabaseUtils.sqlEscapeString("%" + path + "%")).append(" OR ");
            }
            // Cut the " OR " left after the last folder before the online clause is added.
            selectionPart.setLength(selectionPart.length() - " OR ".length());
            selectionBuilder.append(selectionPart).append(" OR ").append("online = 1");
            musicDirSelection = selectionBuilder.toString();
        } else {
            musicDirSelection = "";
        }
    }

    private void setupTouchWidth() {

        showSelectionMenu();

        contextMenu.setButtonListener(2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupListView();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        // With an unbounded queue, ThreadPoolExecutor never starts threads beyond the core size.
        // Covers therefore load on cpuCount / 2 threads, for example 4 threads on 8 cores. The
        // pool is rebuilt on each attach.
        coverExecutor = new ThreadPoolExecutor(cpuCount >> 1, cpuCount, 5L, TimeUnit.SECONDS, queue);
    }

    @Override
    public void onDetach() {
        if (coverExecutor != null) {
            // shutdown lets queued cover tasks finish but accepts no new ones. loadCoverAsync
            // checks isShutdown so it does not submit after detach.
            coverExecutor.shutdown();
        }

        super.onDetach();
    }

    /**
     * Обрабатывает нажатие на кнопку выбора всех альбомов
     */
    private void setupListView() {

        new AsyncTask<Object, Object, Object>() {

            private boolean cancelled;
            private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.string.please_wait);

            @Override
            protected Object doInBackground(Object... params) {

                try {

                    // добавляем все альбомы из списка
                    applyToAllAlbums(0);
                    // запостим событие в аналитику
                    LibraryAnalytics.logSelectAll(getDataSource());

                } catch (Exception e) {
                    AppLog.error(logTag, "Fail select all albums", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (!cancelled) {
                    listView.invalidateViews();
                    updateSelectionCount(selectedSongPaths.size()); // обновляем заголовок
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPreExecute() {
                progressDialog.show();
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
     */
    protected void applyToAllAlbums(int eventId) {

        // Same filter and order as the loader, so select-all affects exactly the albums the user
        // sees under the current text filter.
        Cursor cursor = skinInflater.getAppContext().getContentResolver().query(
                MediaStoreContract.AlbumColumns.CONTENT_URI,
                new String[]{"_id"},
                createSaveTagsTask(currentFilter),
                null,
                "album_title COLLATE NOCASE ASC");

        if (cursor != null) {

            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // 0 selects, 1 deselects, and any other value changes nothing but still sends
                    // the refresh broadcast.
                    switch (eventId) {
                        case 0:
                            selectAlbum(cursor.getLong(0));
                            break;

                        case 1:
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

        // запускаем событие перерисовки списка
        skinInflater.getAppContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    @Override
    protected int getMenuResId() {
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
        Resources r = ctx.getResources();
        albumCoverAction = r.getString(R.string.album_cover);
    }

    /**
     * Строит части запроса используемые для чтения метаданных из БД для
     * помещения в кеш
     */
    private String[] projection;
    private String[] songPathColumns;

    private void getLastPositionKey() {
        // _id is required by CursorAdapter. artist_title also feeds the subtitle. The remaining
        // columns are bound in each row.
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

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        return new CursorLoader(
                skinInflater.getAppContext(),
                MediaStoreContract.AlbumColumns.CONTENT_URI,
                projection,
                createSaveTagsTask(currentFilter),
                null,
                "album_title COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader arg0, Object loadedObject) {
        Cursor c = (Cursor) loadedObject;
        // Only in artist mode, and only once: the subtitle takes the artist of the first row,
        // which is the first album by title. Later loads keep that value.
        if (enabledFlag && artistTitle == null && c != null && c.getCount() > 0) {
            c.moveToFirst();
            artistTitle = c.getString(c.getColumnIndex("artist_title"));

            // alter title
            TabCallbacks listener = requireCallbacks();
            if (listener != null) {
                listener.setSubtitle(getSubtitle());
            }
        }
        updateAdapter(c);
    }

    @Override
    public void onLoaderReset(Loader arg0) {
        // Drop reference to closed cursor
        CursorAdapterUtils.changeCursor((CursorAdapter) getAdapter(), null);
    }

    /**
     * Создает адаптер по данным из курсора
     *
     * @param curCursor  курсор для создания списка
     */
    private void updateAdapter(Cursor curCursor) {
        if (curCursor != null) {
            // задаем описание колонок, из которых будем достовать значения
            albumIdColumn = curCursor.getColumnIndex("_id");
            albumTitleColumn = curCursor.getColumnIndex("album_title");

            AlbumAdapter ad = (AlbumAdapter) getAdapter();
            if (getAdapter() != null) {
                CursorAdapterUtils.changeCursor(ad, curCursor);
                listView.invalidateViews();
                updateSelectionCount(selectedSongPaths.size());
            } else {
                ad = new AlbumAdapter(
                        skinInflater.getSkinContext(),
                        skinInflater.getLayoutId("album_browser_item"),
                        curCursor, new String[]{
                        "album_title",
                        "artist_title",
                        "album_number_of_songs"
                }, new int[]{
                        skinInflater.getViewId("title"),
                        skinInflater.getViewId("artist"),
                        skinInflater.getViewId("songs_count")
                });
                ad.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        // Text filtering runs the same query as the loader, with the typed text as
                        // the search.
                        return queryFiltered(constraint.toString());
                    }
                });
                setAdapter(ad);
            }
        }
    }

    private Cursor queryFiltered(String search) {
        // выбираем список альбомов
        String select = createSaveTagsTask(search);

        return skinInflater.getAppContext().getContentResolver().query(
                MediaStoreContract.AlbumColumns.CONTENT_URI,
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
    public String createSaveTagsTask(String search) {

        // Builds the WHERE clause shared by the list, the filter, select-all and shuffle. Example:
        // artists [3, 7], genre 12 and search "ab" give "(album_title LIKE '%ab%' OR artist_title
        // LIKE '%ab%' ) AND song_artist_id IN (3, 7) AND genre._id = 12", followed by the folder
        // filter. The genre applies only in artist mode with at least one artist. A null search
        // adds no text filter.
        String select = null;

        // фильтр по исполнителям
        if (enabledFlag) {
            if (!artistIds.isEmpty()) {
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
        // The folder filter is an OR chain, so it is put in parentheses when joined with AND to
        // other conditions. Example: "song_album_id = 5 AND (path LIKE '%/Music%' OR online = 1)".
        // With no conditions at all the result is "". musicDirSelection must already be set by
        // stopWorkerThread, or this call throws.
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
        Intent i = new Intent(skinInflater.getAppContext(), EditTagsActivity.class);
        i.putExtra("edit target", 2);
        i.putExtra("album", (int) id);
        i.putExtra("encoding", CacheUtils.getEncoding());
        startActivityForResult(i, 1);
    }

    /**
     * Передает все композиции текущего альбома в адаптер песен
     *
     * @param id альбома для обработки
     */
    private void showAlbumSongs(long id) {

        List<String> list = getAlbumSongPaths(id);
        songAdapter.addSongs(list);
    }

    /**
     * Убирает все песни заданного альбома из списка выбранных песен
     *
     * @param id альбома для обработки
     */
    private boolean deselectAlbum(long id) {

        boolean wasChanges = false;
        // Reports whether any path was actually removed. The album's count entry is removed in
        // every case.
        List<String> list = getAlbumSongPaths(id);
        for (String song : list) {
            if (selectedSongPaths.contains(song)) {
                selectedSongPaths.remove(song);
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

        boolean wasChanges = false;
        // Songs already selected are not added twice. The stored count is the album's full song
        // count after the folder filter, even if some songs were already selected.
        List<String> list = getAlbumSongPaths(id);
        for (String song : list) {
            // что бы не было повторных добавлений делаем проверку
            if (!selectedSongPaths.contains(song)) {
                selectedSongPaths.add(song);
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
        ArrayList<String> songPaths = new ArrayList<String>();
        // Example selection: "song_album_id = 5" plus the folder filter. Rows are ordered by
        // track, and a null cursor yields an empty list.
        String selection = "song_album_id = " + albumId;

        //Add records to the list
        Cursor cursor = skinInflater.getAppContext().getContentResolver().query(
                MediaStoreContract.SongColumns.CONTENT_URI,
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

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // The order of checks sets priority. The header shuffles; a touch on the right edge
        // toggles selection; a touch on the left edge plays the album; any other touch opens the
        // album's songs through the activity, which must implement TabCallbacks.
        if (id == 0) {
            playShuffledAlbums();
            LibraryAnalytics.logShuffle(getDataSource());
        } else if (rightEdgeTouched) {
            toggleAlbumSelection(id);
            LibraryAnalytics.logSelect(getDataSource());
        } else {
            if (leftEdgeTouched) {
                openAlbum(id);
                LibraryAnalytics.logPlay(getDataSource());
            } else {
                AlbumBrowserFragment.TabCallbacks listener = (AlbumBrowserFragment.TabCallbacks) getActivity();
                listener.openAlbumSongs(id, genreId);
            }
        }

        onSelectionChanged(pos, id);
    }

    private void toggleAlbumSelection(long id) {
        // A key in selectedAlbumSongCounts is what marks an album as selected, both here and in
        // getItemViewType.
        if (selectedAlbumSongCounts.containsKey(id)) {
            deselectAlbum(id);
        } else {
            // Panel mode 2 is used when songs are already selected. Mode 3, with the album title,
            // is used when this album is the first selection.
            if (selectedSongPaths.size() > 0) {
                updateControlPanel(2, "");
            } else {
                updateControlPanel(3, MediaStoreHelper.getAlbumTitle(getContext(), id));
            }
            selectAlbum(id);
        }
        getActivity().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
    }

    private void playShuffledAlbums() {
        new AsyncTask() {

            private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.string.please_wait);

            @Override
            protected Object doInBackground(Object[] objects) {
                return loadSongPaths(objects);
            }

            @Override
            protected void onPostExecute(final Object result) {
                onShuffleLoaded((ArrayList<String>) result);
            }

            protected ArrayList<String> loadSongPaths(Object... params) {
                ArrayList<String> songs = new ArrayList<String>();
                // заносим в playlist все композиции выбранных альбомов
                Cursor cursor = skinInflater.getAppContext().getContentResolver().query(
                        MediaStoreContract.AlbumColumns.CONTENT_URI,
                        new String[]{"_id"},
                        createSaveTagsTask(currentFilter),
                        null,
                        "RANDOM()");

                if (cursor != null) {

                    try {
                        long albumId;
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {

                            albumId = cursor.getLong(0);
                            List<String> list = getAlbumSongPaths(albumId);
                            songs.addAll(list);

                            cursor.moveToNext();
                        }
                    } finally {
                        cursor.close();
                    }
                }
                return songs;
            }

            protected void onShuffleLoaded(ArrayList<String> playlist) {

                if (!isCancelled()) {
                    listView.invalidateViews();
                    progressDialog.dismiss();

                    Activity activity = getActivity();
                    if (activity != null) {
                        TabCallbacks listener = requireCallbacks();
                        if (listener != null) {
                            String key = "albums" + (enabledFlag ? "-in-artist" : "") + "-shuffle";
                            // Statistics event: 2 for the plain albums tab, 4 for an artist's
                            // albums, and 5 when a genre is also set. The key follows the same
                            // split.
                            int event = enabledFlag ? (genreId == 0 ? 4 : 5) : 2;
                            String stats = enabledFlag ? getSubtitle() : "";
                            listener.playSongs(playlist, 0, key, event, stats);
                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }
        }.execute(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the cover picker started with code 104 are handled here.
        // pendingCoverAlbumId tells which album to update.
        if (requestCode == 104
                && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            String imagePath = SettingsColorsActivity.getImagePath(getActivity(), data.getData());
            if (imagePath != null) {
                File imageFile = new File(imagePath);
                setCoverInBackground(getActivity(), imageFile, pendingCoverAlbumId);
            } else {
                Toast.makeText(getActivity(), R.string.cant_open, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleRefresh();
    }

    @Override
    protected void scheduleRefresh() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                waitForInit();
                // Selected counts are rebuilt per album on the worker thread, and the rows are
                // then redrawn on the UI thread.
                countSongsPerContainer(selectedAlbumSongCounts, "song_album_id");
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        refreshSelection();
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
        if (!enabledFlag) {
            if (listView != null) {

                AlbumAdapter.ViewHolder holder;
                try {

                    for (int i = 0; i < listView.getChildCount(); i++) {
                        // Only in the plain tab: visible covers are reset to the empty drawable so
                        // their bitmaps are no longer referenced. Errors are logged so
                        // super.onDestroy still runs.
                        holder = (AlbumAdapter.ViewHolder)listView.getChildAt(i).getTag();
                        if (holder != null && holder.coverView != null) {
                            holder.coverView.setImageResource(skinInflater.getDrawableId("empty"));
                        }
                    }

                } catch (Exception e) {
                    AppLog.error(logTag, "Fail recycle covers on close album browser", e);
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
            // This first pass only reads outWidth and outHeight. sampleOptions is static and this
            // method changes its fields, so two decodes must never run at the same time.
            BitmapFactory.decodeFile(imagePath, sampleOptions);
            // Pick a power-of-two sample size so the decoded bitmap is only as large as needed.
            // The loop starts from half the real size and keeps halving until either half would
            // fit the target; the scale it stops at still leaves the decoded image larger than the
            // target. Example: a 4000x3000 file with a 1024x1024 target starts at 2000x1500 with
            // scale 1, halves to 1000x750 with scale 2, and stops because 1000 <= 1023. The file
            // is then decoded at 2000x1500.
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

            originalBitmap = BitmapFactory.decodeFile(imagePath, sampleOptions);
            // The result is always stretched to exactly (finalWidth - 1) x finalHeight, and the
            // aspect ratio is not kept. The 2000x1500 example ends up as 1023x1024, and a 300x300
            // file is scaled up to the same size.
            if (originalBitmap != null
                    && (sampleOptions.outWidth != finalWidth - 1 || sampleOptions.outHeight != finalHeight)) {
                Bitmap shrinkedBitmap = Bitmap.createScaledBitmap(originalBitmap, finalWidth - 1, finalHeight,
                        true);
                // createScaledBitmap can hand back the same object when no scaling is needed. The
                // source is recycled only when it is a different bitmap, so the returned one stays
                // usable.
                if (shrinkedBitmap != originalBitmap) {
                    originalBitmap.recycle();
                }
                return shrinkedBitmap;
            }
        } catch (Exception e) {
            AppLog.error(AlbumBrowserFragment.class.getName(), "Cover file not found ", e);
            originalBitmap = null;
        }

        return originalBitmap;
    }

    /**
     * Возвращает флаг того, что заданный альбом сейчас воспроизводится
     */
    private boolean isPlayingAlbum(String currentAlbum, String currentArtist) {
        boolean result = false;

        TabCallbacks listener = requireCallbacks();
        // это проигрываемый альбом --> показываем паузу
        if (listener != null && listener.isPlaying()) {
            String[] activePlayInfo = listener.getPlayingAlbum();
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
        // The cache is checked first. A cover found on a miss is cached for next time. The result
        // is null when the fragment is detached or no cover exists.
        Activity activity = getActivity();
        if (activity != null) {
            // получаем ссылку на обложку по id
            coverPath = mediaManager.getCachedCover(activity, (int) albumId);
            if (coverPath == null) {
                coverPath = mediaManager.findCover(activity, (int) albumId, currentArtist,
                        currentTitle);
                if (coverPath != null) {
                    // если обложка найдена, то добавляем ее в кеш
                    mediaManager.cacheCover(activity, albumId, coverPath);
                }
            }
        }

        return coverPath;
    }

    /**
     * Открывает диалог смены обложки
     *
     * @param controlId идентификатор выбранного действия
     * @param position  номер альбома в списке
     * @param albumId   id альбома
     */
    @Override
    public void onItemAction(String controlId, final int position, final long albumId) {
        // Show menu 'cover processing'
        if (albumCoverAction.equals(controlId)) {
            // Finding and decoding a cover of up to 1024x1024 is kept off the UI thread.
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    prepareCoverPreview(albumId);
                }
            });
            LibraryAnalytics.logCoverMenu();
        }
    }

    private void prepareCoverPreview(final long albumId) {
        String artist = library.getAlbumArtist(albumId);
        String album = library.getAlbumTitle(albumId);
        String coverPath = findCoverPath(artist, album, albumId);

        final Bitmap bigCover = decodeScaledCover(coverPath, 1024, 1024);

        // обложки нет - сразу предлагаем ее сменить
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // A missing or unreadable cover leads straight to the change dialog instead of an
                // empty preview.
                if (bigCover == null) {
                    showChangeCoverDialog(artist, album, albumId);
                } else {
                    showCoverPreview(album, bigCover, artist, albumId);
                }
            }
        });
    }

    private void showCoverPreview(String album, Bitmap bigCover, final String currentArtist, final long albumId) {
        ConfirmDialog albumArtDialog = new ConfirmDialog(getActivity(), "dialog_top_image_yes_no");
        albumArtDialog.setTitle(album);
        albumArtDialog.setPositiveButtonText(skinInflater.getAppContext().getResources().getString(R.string.change));
        albumArtDialog.setNegativeButtonVisibility(View.GONE);
        albumArtDialog.setImage(bigCover);
        albumArtDialog.setActionListener(createCoverDialogListener(album, currentArtist, albumId));
        albumArtDialog.show();
    }

    @NonNull
    private ActionListener createCoverDialogListener(final String currentTitle, final String currentArtist, final long albumId) {
        return new ActionListener() {
            @Override
            public boolean onConfirm(String actionValue) {
                LibraryAnalytics.logCoverDialogAction("replace cover");
                showChangeCoverDialog(currentArtist, currentTitle, albumId);
                return false;
            }

            @Override
            public boolean onCancel(String actionValue) {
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
    private void showChangeCoverDialog(final String currentArtist, final String currentTitle, final long albumId) {

        String[] optionsArray = skinInflater.getAppContext().getResources().getStringArray(R.array.dlg_change_album_cover_options);
        final ArrayList<String> options = new ArrayList<String>();
        options.addAll(Arrays.asList(optionsArray));
        // Without an image picker the local option is dropped from the list.
        if (!DeviceUtils.isIntentSupported(getActivity(), createPickImageIntent())) {
            options.remove(1);
        }

        ListDialog2 changeAlbumCoverDialog = new ListDialog2(getActivity());
        changeAlbumCoverDialog.setTitle(currentTitle);
        changeAlbumCoverDialog.setItems(options.toArray(new String[options.size()]));
        changeAlbumCoverDialog.setActionListener(new ActionListener() {
            @Override
            public boolean onConfirm(String actionValue) {
                LibraryAnalytics.logCoverDialogAction("set cover");
                // The switch uses the position in the trimmed list, so the options array must keep
                // the network source first and the local picker second.
                switch (options.indexOf(actionValue)) {
                    // from network
                    case 0:
                        CoverDownloadListener downloadListener = new CoverDownloadListener(albumId,
                                currentArtist, currentTitle);
                        downloadListener.onConfirm("");
                        LibraryAnalytics.logCoverSource("internet");
                        break;

                    // from local sdcard
                    case 1:
                        // select cover from sdcard
                        pendingCoverAlbumId = albumId;
                        Intent pickPhoto = createPickImageIntent();
                        if (pickPhoto != null) {
                            // 104 is the request code onActivityResult checks. pendingCoverAlbumId
                            // is set above, before this call, so the result knows which album it
                            // belongs to.
                            startActivityForResult(pickPhoto, 104);
                            LibraryAnalytics.logCoverSource("local");
                        }
                        break;

                    default:
                        break;
                }
                return false;
            }

            @Override
            public boolean onCancel(String actionValue) {
                return false;
            }
        });

        changeAlbumCoverDialog.show();
    }

    @Nullable
    public Intent createPickImageIntent() {
        Intent pickPhoto;
        // Before KitKat a generic GET_CONTENT chooser for images is used. From KitKat on, the
        // MediaStore picker is used, and null is returned when no app handles it, so callers must
        // check for null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            pickPhoto = new Intent();
            pickPhoto.setType("image/*");
            pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (!IntentUtils.isIntentAvailable(getContext(), pickPhoto)) {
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
    public void onDeleteItem(int position, final long id) {
        Cursor cursor = ((AlbumAdapter) getAdapter()).getCursor();
        final String albumTitle = cursor.getString(albumTitleColumn);

        ConfirmDialog dialog = new ConfirmDialog(getActivity(), R.string.delete, R.string.dlg_delete_msg);
        dialog.setActionListener(new ActionListener() {
            @Override
            public boolean onCancel(String actionValue) {
                return false;
            }

            @Override
            public boolean onConfirm(String actionValue) {
                DeleteAlbumTask deleteAlbumTask = new DeleteAlbumTask(id);
                deleteAlbumTask.execute(new Integer[0]);
                return true;
            }
        });
        dialog.showWithArgs(new String[]{albumTitle});
    }

    /**
     * Запускает воспроизведение заданного альбома или ставит на паузу,
     * если он уже воспроизводится
     *
     * @param id id альбома
     */
    public void openAlbum(long id) {
        TabCallbacks listener = requireCallbacks();
        if (listener != null) {
            // проверим, не воспроизводится ли данный альбом в данный момент
            String currentTitle = library.getAlbumTitle(id);
            String currentArtist = library.getAlbumArtist(id);
            // Tapping the album that is already playing toggles pause; any other album starts from
            // its first track.
            if (isPlayingAlbum(currentTitle, currentArtist)) {
                listener.togglePause();
            } else {
                List<String> songs = getAlbumSongPaths(id);
                listener.playSongs(songs, 0, "albums" + (enabledFlag ? "-in-artist" : ""), 3, MediaStoreHelper.getAlbumTitle(getContext(), id));
            }
        }
    }

    /**
     * Обработчик клика по item'у списка для редактирования тегов текущего
     * альбома. Вызывается из SlidePanelRowItem
     *
     * @param position номер item'а списка
     * @param id       id альбома
     */
    @Override
    public void onEditItem(int position, final long id) {
        openEditTags(id);
    }

    /**
     * Обработчик клика по item'у списка, передающий все композиции заданного
     * альбома в адаптер песен. Вызывается из SlidePanelRowItem
     *
     * @param position номер item'а списка
     * @param id       id альбома
     */
    @Override
    public void onInfoItem(int position, final long id) {
        showAlbumSongs(id);
    }

    @Override
    public void onSecondaryItem(int position, long id){
    }

    @Override
    public void onSelectionChanged(int position, long id) {
        listView.invalidateViews();
        updateSelectionCount(selectedSongPaths.size());
    }

    @Override
    public boolean isSelectionAllowed(BrowserDialog popupDialog) {
        // скрываем диалог выбора обложки для добавления всех альбомов
        if (popupDialog.getItemId() == 0) {
            return false;
        }

        Cursor cursor = ((AlbumBrowserFragment.AlbumAdapter) getAdapter()).getCursor();
        // показываем диалог выбора обложки для всех остальных пунктов
        popupDialog.addAction(albumCoverAction);
        popupDialog.setTitle(cursor.getString(albumTitleColumn));
        return true;
    }

    /**
     * Object storing column number and data specific for
     * filling the list with albums
     */
    private class AlbumAdapter extends SimpleCursorAdapter implements QuickScrollSection {

        /**
         * Идентификатор изображения по умолчанию для отображения изображения альбома
         */
        private final static String COVER_IMAGE_ID = "album_art_unknown" ;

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
        public AlbumAdapter(Context context, int listItemLayoutId, Cursor cursor, String[] from,
                            int[] subViewIds) {
            super(context, listItemLayoutId, cursor, from, subViewIds, 0);

            updateHeaderVisibility(cursor);

            resources = context.getResources();
            // The placeholder is shared by every row and drawn without filtering or dithering.
            unknownCoverDrawable = skinInflater.getBitmapDrawable(COVER_IMAGE_ID);
            unknownCoverDrawable.setFilterBitmap(false);
            unknownCoverDrawable.setDither(false);

            songsCountPattern = resources.getString(skinInflater.getStringId("songs_count_pattern"));

            titleColumn = cursor.getColumnIndex("album_title");
            artistColumn = cursor.getColumnIndex("artist_title");
            countColumn = cursor.getColumnIndex("album_number_of_songs");

            // prepare buttons
            pauseMaskRes = skinInflater.getDrawableId("drawableleft_ml_pause_mask");
            pauseSelectedMaskRes = skinInflater.getDrawableId("drawableleft_ml_pause_selected_mask");

        }

        /**
         * View types: 0 is selected, 1 is plain, 2 is selected and playing, 3 is playing, and 4 is
         * the shuffle header. getViewTypeCount and the layout switch in getView depend on these
         * exact values.
         */
        @Override
        public int getItemViewType(int position) {
            int type;

            if (isHeaderPosition(position)) {
                type = 4;
            } else {
                Cursor cursor = getCursor();
                cursor.moveToPosition(toDataPosition(position));
                long albumId = cursor.getLong(albumIdColumn);
                String currentTitle = cursor.getString(titleColumn);
                String currentArtist = cursor.getString(artistColumn);

                boolean isPlaying = isPlayingAlbum(currentTitle, currentArtist);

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
            // This must stay one more than the highest type returned by getItemViewType, or
            // ListView recycling fails.
            return 5;
        }

        private static final int coverSizeDefault = -1;
        private static final int shuffleHeaderWidth = 5;
        private boolean showHeader = true;

        @Override
        public int getCount() {
            int superCount = super.getCount();
            return superCount + (showHeader ? 1 : 0) ;
        }

        private void updateHeaderVisibility(Cursor cursor) {
            // The header appears only in shuffle mode and only when at least one album exists, so
            // an empty list shows no lone shuffle row.
            showHeader = shuffle && cursor != null && cursor.getCount() > 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder = null;
            if (convertView != null) {
                holder = (ViewHolder)convertView.getTag();
            }

            // A recycled view is reused only when it was built for the same type. Selected and
            // playing rows use different layouts and play buttons.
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

                convertView = skinInflater.inflate(layoutId, (ViewGroup) null);

                // note - fake header item and real album has different holders
                if (type != 4){
                    holder = new AlbumHolder(convertView, type);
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

        private int toDataPosition(int position) {
            // Turns a list position into a cursor row while the shuffle header is shown. Example:
            // with the header, position 3 reads row 2; without it, position 3 reads row 3.
            // Position 0 always maps to row 0, which is only read when there is no header.
            return position == 0 ? 0 : position - (showHeader ? 1 : 0); // need to subtract shuffle playlist item header
        }

        @Override
        public long getItemId(int position) {
            // Id 0 marks the header row. onItemClick and isSelectionAllowed treat any item with id
            // 0 as the shuffle entry.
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
                // Skips loading when the cursor is past its end or the executor has been shut
                // down. A task submitted after shutdown would be rejected with an exception.
                coverExecutor.execute(new CoverLoadTask(holder, id, context));
            }

        }

        /**
         * Any cursor replacement that goes through swapCursor re-evaluates the header before the
         * new count is used.
         */
        @Override public Cursor swapCursor(Cursor cursor) {
            updateHeaderVisibility(cursor);
            return super.swapCursor(cursor);
        }

        /**
         * Задача по загрузке обложки для нового ViewHolder
         */
        private class CoverLoadTask implements Runnable {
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
                if (holder.boundAlbumId == albumId) {
                    String coverArt = findCoverPath(holder.artistView.getText().toString(),
                            holder.titleView.getText().toString(), albumId);

                    // отменяем прошлую задачу загрузки изображения, если надо
                    if (holder.pendingCoverTask != null)
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                Picasso.with(skinInflater.getAppContext()).cancelRequest(holder.pendingCoverTask);
                            } catch (NullPointerException e){
                                AppLog.error(logTag, "Fail cancel previous picasso task", e);
                            }

                        }
                    });

                    // находим обложку
                    File coverFile = null;
                    if (!TextUtils.isEmpty(coverArt)) {
                        coverFile = new File(coverArt);
                    }

                    if (coverFile != null && coverFile.isFile()) {
                        // готовим приемник загруженной обложки
                        holder.pendingCoverTask = new Target() {
                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                // Recorded on every load, including one that finishes after the
                                // row was rebound.
                                holder.coverMissing = bitmap == null;
                                // проверяем, что изменение все еще актуально
                                if (holder.boundAlbumId == albumId){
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
                                                        holder.coverView.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                openAlbum(albumId);
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        AppLog.error(logTag, "Try to set album cover", e);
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

                        // The cover is resized to the placeholder's intrinsic size, so loaded
                        // covers and the unknown-cover image take the same space in the row.
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    Picasso.with(context).
                                            load(new File(coverArt)).
                                            resize(unknownCoverDrawable.getIntrinsicWidth(), unknownCoverDrawable.getIntrinsicHeight()).
                                            into(holder.pendingCoverTask);
                                } catch (NullPointerException e) {
                                    AppLog.error(logTag, "Fail load image in picasso task", e);
                                }
                            }
                        });
                    } else {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (holder.boundAlbumId == albumId) {
                                        showDefaultCover();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            private void showDefaultCover() {
                holder.coverView.setImageDrawable(unknownCoverDrawable);
                holder.coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAlbum(albumId);
                    }
                });
            }
        }

        private class ShuffleHolder extends ViewHolder {

            public ShuffleHolder(View convertView) {
                super(convertView);
                titleView = (TextView)convertView.findViewById(skinInflater.getViewId("title"));
                titleView.setText(skinInflater.getText("nrg_musicLibrary_shuffle_albums"));
            }

            @Override
            public void bind(int position) {
            }
        }

        private class AlbumHolder extends ViewHolder {

            public AlbumHolder(View convertView, int type) {
                super(convertView);

                titleView = (TextView)convertView.findViewById(skinInflater.getViewId("title"));
                artistView = (TextView)convertView.findViewById(skinInflater.getViewId("artist"));

                coverView = (ImageView)convertView.findViewById(skinInflater.getViewId("art"));
                // spike for unloaded covers
                if (DeviceInfo.hasJellyBean()) {
                    // The unknown cover is set as the background, so the row shows it until a
                    // bitmap is drawn over it. setBackground exists only from Jelly Bean.
                    coverView.setBackground(unknownCoverDrawable);
                } else {
                    coverView.setBackgroundDrawable(unknownCoverDrawable);
                }
                coverView.setPadding(0,0,1,0);

                songsCountView = (TextView)convertView.findViewById(skinInflater.getViewId("count"));
                songsCountText = (TextView)convertView.findViewById(skinInflater.getViewId("songs_count"));

                selectionTexts = new String[2];

                viewType = type;

                // prepare buttons
                if (viewType == 2) {
                    // Playing rows swap the play button for a pause mask; selected rows get the
                    // selected version of it.
                    ImageView playButton = (ImageView) convertView.findViewById(skinInflater.getViewId("ml_play"));
                    if (playButton != null) {
                        playButton.setImageResource(pauseSelectedMaskRes);
                    }
                } else if (viewType == 3) {
                    ImageView playButton = (ImageView) convertView.findViewById(skinInflater.getViewId("ml_play"));
                    if (playButton != null) {
                        playButton.setImageResource(pauseMaskRes);
                    }
                }

            }

            @Override
            public void bind(int position) {
                Cursor cursor = getCursor();
                cursor.moveToPosition(toDataPosition(position));
                final long id = cursor.getLong(albumIdColumn);

                try {
                    // If binding throws, the cursor is moved back to this row and the three text
                    // views are filled by hand.
                    AlbumAdapter.super.bindView(itemView, itemView.getContext(), cursor);
                } catch (NullPointerException e) {
                    AppLog.error(logTag, "Fail bind album data", e);
                    cursor.moveToPosition(toDataPosition(position));
                    titleView.setText(cursor.getString(titleColumn));
                    artistView.setText(cursor.getString(artistColumn));
                    songsCountText.setText(cursor.getString(countColumn));
                }

                // заполняем количество выбранных композиций
                if (viewType == 0 ||
                        viewType == 2) {
                    // Only selected rows, types 0 and 2, show "(n)" with the stored number of
                    // selected songs. Then the total count bound by the adapter is passed through
                    // songsCountPattern; if the pattern were "%s songs", 12 would show as "12
                    // songs".
                    songsCountView.setText(String.format("(%1$s)", selectedAlbumSongCounts.get(id)));
                } else {
                    songsCountView.setText("");
                }
                // применяем паттерн название сколько композиций
                songsCountText.setText(String.format(songsCountPattern, songsCountText.getText().toString()));

                // tag the view so that we know it's for the current album
                boundAlbumId = id;

                // start loading the artwork
                loadCoverAsync(itemView.getContext(), cursor, id, this);

                // convert text
                if (!"default".equals(encoding)) {
                    // When the encoding is not "default", title and artist are converted together
                    // and written back to the views.
                    selectionTexts[0] = titleView.getText().toString();
                    selectionTexts[1] = artistView.getText().toString();
                    CacheUtils.convertEncoding(selectionTexts);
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
            public long boundAlbumId;
            public Target pendingCoverTask;
            public boolean coverMissing = true; // обложка не загружена
            public int viewType = -1;
            public View itemView;

            public ViewHolder(View convertView) {
                itemView = convertView;
            }

            public abstract void bind(int position);
        }

        @Override
        public String getSectionName(int childposition, int groupposition) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(toDataPosition(childposition));
            String name = cursor.getString(titleColumn);
            // The quick-scroll section is the upper-cased first letter of the album title, or ""
            // when the title is empty.
            return TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
        }

        // We have children id equals to childposition passed.
        @Override
        public int getSectionId(int childposition, int groupposition) {
            return childposition;
        }
    }

    private class DeleteAlbumTask extends AsyncTask {

        private ProgressDialog progressDialog;
        private long albumId;

        public DeleteAlbumTask(long albumId) {
            this.albumId = albumId;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Callers must pass an Integer[], as execute(new Integer[0]) does. The raw varargs
            // array arrives unchanged here, and any other array type would fail this cast.
            return deleteSongs((Integer[]) objects);
        }

        protected Integer deleteSongs(Integer... params) {

            // получаем список всех композиций данного альбома
            List<String> songPathList = getAlbumSongPaths(albumId);
            boolean allDeleted = true;
            for (String currentSongPath : songPathList) {
                // удаляем композицию по пути
                try {
                    if (FileOperations.deleteFile(currentSongPath)) {
                        createSaveTagsTask(library.findSongByPath(skinInflater.getAppContext(), currentSongPath));
                    } else {
                        // удалить не удалось - запрашиваем разрешение на запись
                        allDeleted = false;
                        // On the first file that cannot be deleted, the album is remembered and
                        // write permission is requested. onPermissionGranted then starts a new
                        // task for it, and the rest of this loop is abandoned.
                        pendingDeleteAlbumId = albumId;
                        requestWritePermission();
                        break;
                    }
                } catch (Exception e) {
                    // A failure on one song is only logged, and the loop moves on to the next
                    // song.
                    AppLog.error(logTag, "Fail delete song", e);
                }
            }

            // The album stays selected unless every file was removed.
            if (allDeleted) {
                // убираем удаленный альбом из списка выбранных
                deselectAlbum(albumId);
            }

            return null;
        }

        protected void onDeleteFinished(Integer result) {
            super.onPostExecute(result);
            showSelectionMenu();
            skinInflater.getAppContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialogFactory.create(getActivity(),
                    R.string.please_wait, "");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            onDeleteFinished((Integer)o);
        }
    }

    @Override
    protected void onPermissionGranted() {
        // Zero means no deletion is waiting. The id is cleared after the retry starts so that a
        // later grant does not run it again.
        if (pendingDeleteAlbumId > 0) {
            DeleteAlbumTask deleteAlbumTask = new DeleteAlbumTask(pendingDeleteAlbumId);
            deleteAlbumTask.execute(new Integer[0]);

            pendingDeleteAlbumId = 0;
        }
    }

    @Override
    protected String getDataSource() {
        return "album";
    }

    private class CoverDownloadListener implements ActionListener {

        private String artistName;
        private String albumName;
        private long albumId;

        public CoverDownloadListener(long albumId, String artist, String album) {
            artistName = artist;
            albumName = album;
            this.albumId = albumId;
        }

        @Override
        public boolean onCancel(String actionValue) {
            return false;
        }

        @Override
        public boolean onConfirm(String actionVlue) {

            AsyncTask<String, String, File> downloadTask = new AsyncTask<String, String, File>() {

                private ProgressDialog progressDialog;

                @Override
                protected File doInBackground(String[] strings) {
                    return downloadCover(strings);
                }

                protected File downloadCover(String... params) {
                    File result = null;
                    try {
                        CoverManager coverDownloader = new CoverDownloader(skinInflater.getAppContext());
                        result = coverDownloader.downloadCover(artistName, albumName);
                    } catch (Exception e) {
                        AppLog.error(logTag, "Fail download album cover", e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(final File coverBytes) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        progressDialog.dismiss();

                        boolean activityClosed = activity.isFinishing();
                        if (coverBytes != null) {
                            if (!activityClosed) {

                                ConfirmDialog acceptDialog = new ConfirmDialog(activity);
                                acceptDialog.setTitle(albumName);
                                // The preview is built straight from the downloaded file's path.
                                acceptDialog.setImageDrawable(new BitmapDrawable(activity.getResources(), coverBytes.getAbsolutePath()));

                                acceptDialog.setPositiveButton(R.string.save);
                                acceptDialog.setNegativeButton(R.string.cancel);
                                acceptDialog.setActionListener(new ActionListener() {
                                    @Override
                                    public boolean onCancel(String actionValue) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onConfirm(String actionValue) {

                                        setCoverInBackground(activity, coverBytes, albumId);

                                        return true;
                                    }
                                });
                                acceptDialog.show();

                            } else {
                                // Once the activity is finishing no dialog is shown, and the
                                // downloaded cover is saved without asking.
                                workerHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setAlbumCover(coverBytes, albumId);
                                    }
                                });
                            }
                        } else {
                            if (!activityClosed) {
                                // inform user about download fail
                                Toast.makeText(activity, R.string.toast_fail_download_album_cover, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                }

                @Override
                protected void onPreExecute() {
                    progressDialog = new ProgressDialog(getActivity(), R.string.please_wait);
                    progressDialog.show();
                }
            };
            downloadTask.execute("");

            return true;
        }

    }

    public void setAlbumCover(File coverFile, long albumId) {
        try {
            // The cover is stored under its canonical path. An IOException is only logged.
            mediaManager.setCover(getActivity(), albumId, coverFile.getCanonicalPath());
        } catch (IOException e) {
            AppLog.error(logTag, "Fail to set album art", e);
        }
    }

    private long pendingCoverAlbumId;
    private long pendingDeleteAlbumId;

    private void setCoverInBackground(final Activity activity, final File coverFile, final long albumId) {
        new AsyncTask<Void, Void, Void>() {

            ProgressDialog progressDialog;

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
                progressDialog.dismiss();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onCoverSaved(aVoid);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(activity, R.string.please_wait);
                progressDialog.show();
            }

        }.execute();
    }
}
