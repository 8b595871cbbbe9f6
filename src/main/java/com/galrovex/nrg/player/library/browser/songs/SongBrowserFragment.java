/*
 * Shows the device's songs as a list from the music content provider, either all songs or the
 * tracks of one album, and optionally narrowed by genre, by search text and by the configured
 * music folders. A CursorLoader fills a SongAdapter, and the same WHERE clause from buildSelection
 * is reused by the adapter's filter and by updateSelection. Taps either play, shuffle, or toggle a
 * path in the shared selectedPaths collection, and selection changes are announced with an "UPDATE
 * SELECTED SONGS" broadcast. extraSelection is computed on the worker thread in onCreateView, and
 * buildSelection reads it without a null check, so that step must finish before any query is
 * built.
 */
package com.galrovex.nrg.player.library.browser.songs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.galrovex.nrg.player.library.browser.ui.MusicLibraryTabFragment;
import com.galrovex.nrg.player.library.browser.ui.menu.SongContextMenu;
import com.galrovex.nrg.player.library.browser.ui.menu.SongInfoDialog;
import com.galrovex.nrg.player.library.lyrics.view.ui.ViewLyricsActivity;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.library.tags.ui.EditTagsActivity;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.DocumentFileUtils;
import com.galrovex.nrg.player.utils.EncodingUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.CursorUtils;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;

import java.util.ArrayList;

/**
 * Song tab of the music library; album mode is held in the inherited pendingRefresh flag, which
 * switches the WHERE clause, the sort order, the playback mode and the subtitle.
 */
public final class SongBrowserFragment extends MusicLibraryTabFragment {
    /**
     * Columns for the list query and the adapter's filter query; it is null until the worker task
     * in onCreateView sets it.
     */
    String[] projection;
    /**
     * Folder filter from buildMusicDirsFilter, or an empty string when no folders are configured;
     * it is ANDed onto every selection.
     */
    String extraSelection;
    /**
     * Album id
     */
    private long albumId = -1;
    /**
     * Genre id
     */
    private long genreId = 0;
    /**
     * Album name taken from the first loaded row in album mode; it is loaded only once and then
     * serves as the subtitle.
     */
    private String albumTitle;

    /**
     * Song whose file could not be deleted; it is kept until write permission is granted so the
     * delete can be retried once.
     */
    private SongInfo pendingSong;

    public SongBrowserFragment() {
        tag = "SongBrowser";
    }

    /**
     * Packs the album mode flag, album id, genre id and tab position into the arguments;
     * setArguments reads the first three back into fields.
     */
    public static SongBrowserFragment newInstance(boolean parent, long album, long genre, int tabPosition) {
        Bundle args = new Bundle();
        args.putBoolean("parent", parent);
        args.putLong("album", album);
        args.putLong("genre", genre);
        args.putInt("tab position", tabPosition);
        SongBrowserFragment fragment = new SongBrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fields are filled here instead of in onCreate, so they are already set for any call that
     * follows setArguments; an albumId of -1 is ignored unless album mode is on.
     */
    @Override
    public void setArguments(final Bundle args) {
        super.setArguments(args);
        /* parent is true when browsing the songs of one album */
        pendingRefresh = args.getBoolean("parent");
        albumId = args.getLong("album");
        genreId = args.getLong("genre");
    }

    @Override
    public String getSubtitle() {
        return albumTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // The preference read and the projection setup run on the worker handler, and the UI work
        // waits until they are done.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                extraSelection = buildMusicDirsFilter(skin.getContext());
                projection = new String[]{"song._id", "song_title", "path", "album_title", "artist_title", "duration"};

                // Showing the tab and setting initialized happen back on the UI thread, only after
                // extraSelection and projection exist.
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        showTabContent();
                        // Context menu item 2 adds every song matching the current query to a copy
                        // of the selection, using action 0, title or track order, with no
                        // playback.
                        contextMenu.setItemClickListener(2, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectSongs(new ArrayList<String>(selectedPaths), 0);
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
    protected int getTitleRes() {
        return hashCode();
    }

    /**
     * Turns the music folder preference, a list joined by "--;--", into an OR of substring matches
     * on path. Online songs are still included. For example, "Music--;--Downloads" becomes (path
     * LIKE '%Music%' OR path LIKE '%Downloads%') OR online = 1. An unset preference gives an empty
     * string.
     */
    public static String buildMusicDirsFilter(Context context) {
        String wholeSelection;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String musicDirs[] = prefs.getString(context.getResources().getString(R.string.music_dirs_list), "").split("--;--");

        // Splitting an empty string yields one empty element, so the first element is checked to
        // detect "no folders" rather than the array length.
        if (musicDirs.length > 0 && !musicDirs[0].equals("")) {
            StringBuilder selection = new StringBuilder("(");
            for (String dir : musicDirs) {
                // sqlEscapeString quotes the pattern and doubles any quotes in a folder name, so a
                // folder name cannot break the clause.
                selection.append("path LIKE ").append(DatabaseUtils.sqlEscapeString("%" + dir + "%")).append(" OR ");
            }

            // drop the trailing " OR "
            selection.setLength(selection.length() - 4);
            wholeSelection = selection.append(")").toString();

            // This OR sits outside the parentheses, so callers must wrap the whole string before
            // ANDing it, as buildSelection does.
            wholeSelection += " OR online = 1";

        } else {
            wholeSelection = "";
        }
        return wholeSelection;
    }

    /**
     * Retries the delete that failed in removeSong. pendingSong is cleared after the call, but a
     * second failure inside removeSong will have stored it again first.
     */
    @Override
    protected void onWritePermissionGranted() {
        if (pendingSong != null) {
            removeSong(pendingSong);
            pendingSong = null;
        }
    }

    @Override
    protected String getTabType() {
        return "song";
    }

    /**
     * Action 3, shuffle, starts playback at list position 0. Every other action passes -1, so
     * selectSongsAsync only merges the result into the selection.
     */
    private void selectSongs(ArrayList<String> songPaths, int action) {
        int playFrom;
        switch (action) {
            case 3:
                playFrom = 0;
                break;
            default:
                playFrom = -1;
                break;
        }
        selectSongsAsync(songPaths, action, playFrom);
        Analytics.logEvent("song");
    }

    /**
     * Starts selecting songs in another thread.
     *
     * @param songPaths    The song paths to select.
     * @param action       The selection action.
     * @param songPosition The list position to start playback from, or a negative value to only select.
     */
    private void selectSongsAsync(final ArrayList<String> songPaths, final int action, final int songPosition) {

        // The query runs in doInBackground. The spinner, playback and selection changes are
        // handled in onPreExecute and onPostExecute on the UI thread.
        new AsyncTask<Object, Object, Object>() {

            // Created when the task object is built, on the calling thread, and shown in
            // onPreExecute.
            private SpinnerDialog spinner = new SpinnerDialog(getActivity(), R.string.please_wait);

            @Override
            protected Object doInBackground(Object... args) {
                // This fills songPaths in place, so the list passed in is also the result that
                // onPostExecute uses.
                updateSelection(songPaths, action);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (!isCancelled()) {
                    listView.invalidateViews();
                    spinner.dismissDialog();

                    // A non-negative songPosition means play. The index is a list position from
                    // the view, so it includes the shuffle header offset.
                    if (songPosition >= 0) {
                        if (getActivity() == null) return;
                        final MusicLibraryHost activity = (MusicLibraryHost) getActivity();
                        if (activity == null)
                            return;
                        int cursorPosition;
                        // For shuffle, songPaths is already in RANDOM() order, so playback starts
                        // at its first entry. Otherwise the tapped row's path is looked up in the
                        // ordered list; indexOf returns -1 if the path is missing.
                        if (action == 3) {
                            cursorPosition = 0;
                        } else {
                            String songPath = getSongPath(songPosition);
                            cursorPosition = songPaths.indexOf(songPath);
                        }
                        String analyticsPlay = "songs";
                        analyticsPlay += pendingRefresh ? "-in-album" : "";
                        analyticsPlay += action == 3 ? "-shuffle" : "";
                        // The mode and summary depend on album mode: 3 with the album's song
                        // summary, otherwise 2 with an empty summary.
                        activity.startPlayback(songPaths, cursorPosition, pendingRefresh ? 3 : 2, pendingRefresh ? PlaylistManager.getSongSummary(getContext(), albumId) : "");
                    } else {
                        // Merges without duplicates, so paths that were already selected keep
                        // their place in selectedPaths.
                        for (String path : songPaths) {
                            if (!selectedPaths.contains(path)) {
                                selectedPaths.add(path);
                            }
                        }
                        // The count and broadcast are updated only after the merge, so listeners
                        // see the final selection.
                        setSongCount(selectedPaths.size());
                        skin.getContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                spinner.show2();
            }
        }.execute(1);
    }

    /**
     * Runs the current search query again, returning only paths, and edits songPaths by action.
     * Actions 0, 2 and 3 append missing paths in the query's order, and action 1 removes them. It
     * runs on the background thread, so it touches only the list passed in and not the adapter.
     */
    protected void updateSelection(ArrayList<String> songPaths, int action) {
        String sortOrder;
        // The sort order decides the play order later: 2 sorts by artist, album and track, 3 sorts
        // randomly, and any other action uses the list's own order from releaseWorker.
        switch (action) {
            case 2:
                sortOrder = "artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,track COLLATE NOCASE ASC";
                break;
            case 3:
                sortOrder = "RANDOM()";
                break;
            default:
                sortOrder = releaseWorker();
                break;
        }

        String[] projection = new String[]{"path"};
        Context context = skin.getContext();

        // It uses the same selection as the visible list, so an active search limits what is
        // selected or played.
        Cursor cursor = context.getContentResolver().query(MusicContract.Song.CONTENT_URI, projection, buildSelection(searchText), null, sortOrder);
        if (cursor != null) {
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    switch (action) {

                        // Cases 0, 2 and 3 fall through to one branch; they differ only in the
                        // sort order chosen above.
                        case 0:

                        case 2:

                        case 3:
                            if (!songPaths.contains(path)) {
                                songPaths.add(path);
                            }
                            break;

                        // Removes every matching path, which reverses a select-all done with the
                        // same query.
                        case 1:
                            songPaths.remove(path);
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(tag, "Fail select song in selectAll method", e);
            } finally {
                cursor.close();
            }
        }
        // Sent even when the query returns no cursor, so listeners always refresh after this call.
        context.sendBroadcast(new Intent("UPDATE SELECTED SONGS"));

    }

    /**
     * In album mode, the first result also supplies the album title. A null cursor closes the host
     * activity. Later results swap into the existing adapter, and the first result creates the
     * adapter.
     */
    @Override
    public void onLoadFinished(Loader loader, Object objData) {
        Cursor data = (Cursor) objData;
        // Reads the title only until one is found, so an album that loads empty can supply it on a
        // later load.
        if (pendingRefresh && albumTitle == null) {
            if (data != null && data.getCount() > 0) {
                data.moveToFirst();
                albumTitle = data.getString(data.getColumnIndex("album_title"));
                MusicLibraryHost activity = (MusicLibraryHost) getActivity();
                if (activity != null) {
                    activity.setEmptyMessage(albumTitle);
                }
            }
        }

        // A null cursor from the loader ends the screen, rather than leaving an empty list.
        if (data == null) {
            Activity activity = getActivity();
            if (activity != null)
                activity.finish();
        } else {


            SongAdapter adapter = (SongAdapter) getListAdapter();
            if (adapter != null) {
                // Swapping also updates the shuffle header through SongAdapter.swapCursor, so
                // getCount matches the new rows.
                CursorUtils.swapOrChangeCursor(adapter, data);

                listView.invalidateViews();

                setSongCount(selectedPaths.size());
            } else {
                // Maps three text columns to skin view ids. Duration and encoding handling happen
                // later in SongViewHolder.bind.
                adapter = new SongAdapter(skin.getActivity(),
                        skin.getLayoutId("song_browser_item"),
                        data, new String[]{
                        "song_title",
                        "album_title",
                        "artist_title"
                },
                        new int[]{
                                skin.getIdByName("title"),
                                skin.getIdByName("album"),
                                skin.getIdByName("artist")
                        });
                // Filter queries reuse buildSelection with the filter text and the current sort,
                // so filtering gives the same WHERE shape as the loader.
                adapter.setFilterQueryProvider(new FilterQueryProvider() {

                    @Override
                    public Cursor runQuery(CharSequence constraint) {

                        String sortOrder = releaseWorker();

                        String selection = buildSelection(constraint.toString());

                        return skin.getContext().getContentResolver()
                                .query(MusicContract.Song.CONTENT_URI, projection, selection,
                                        null, sortOrder);
                    }
                });
                // The adapter is set only once; after that, results reach it through
                // swapOrChangeCursor.
                setListAdapter(adapter);
            }
        }
    }

    /**
     * Builds each load from the current fields, so album mode, genre, search text and sort take
     * effect when the loader restarts.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sortOrder = releaseWorker();
        // The folder filter is rebuilt for every new loader, so preference changes apply on
        // reload. Doing it here on the loader's calling thread also sets extraSelection before
        // buildSelection runs.
        extraSelection = buildMusicDirsFilter(skin.getContext());

        String selection = buildSelection(searchText);

        return new CursorLoader(skin.getContext(), MusicContract.Song.CONTENT_URI, projection, selection, null, sortOrder);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        CursorUtils.swapOrChangeCursor((CursorAdapter) getListAdapter(), null);
    }

    /**
     * Album mode sorts by track number, and the full list sorts by title ignoring case.
     */
    final String releaseWorker() {
        return pendingRefresh ? "track" : "song_title COLLATE NOCASE ASC";
    }

    /**
     * Joins the clauses with AND in this order: search, album, genre, folders. For example, album
     * 12, genre 0, search "ab" and no folders give "(song_title LIKE '%ab%' OR album_title LIKE
     * '%ab%' OR artist_title LIKE '%ab%' ) AND song_album_id = 12". It returns null, meaning no
     * WHERE, when no clause applies.
     */
    private String buildSelection(String constraint) {
        String selection = null;
        if (pendingRefresh) {
            selection = "song_album_id = " + albumId;
        }
        // A genreId of 0 means no genre filter, and no album-mode check is needed for it.
        if (genreId != 0) {
            selection = (selection != null ? selection + " AND " : "") + "genre._id = " + genreId;
        }
        // Even an empty constraint adds the clause. LIKE '%%' then matches any non-null value in
        // the three columns.
        if (constraint != null) {
            constraint = DatabaseUtils.sqlEscapeString("%" + constraint + "%");
            String searchSelection = String.format("(song_title LIKE %1$s OR album_title LIKE %2$s OR artist_title LIKE %3$s )", constraint, constraint, constraint);
            // The search clause goes first, so its parentheses keep the ORs separate from the
            // ANDs.
            selection = selection != null ? searchSelection + " AND " + selection : searchSelection;
        }

        // extraSelection is set by the worker task started in onCreateView and again for each new
        // loader, so this method must not run before that task has. An empty string adds no
        // folder filter.
        if (extraSelection.length() > 0) {
            selection = selection != null ? selection + " AND " : "";
            selection += "(" + extraSelection + ")";
        }
        return selection;
    }

    /**
     * Returns whether the file was deleted. That value becomes the dialog's onConfirm result in
     * deleteSong.
     */
    private boolean removeSong(final SongInfo songInfo) {

        // The file is deleted first; the selection and list change only if the delete succeeds.
        final boolean result = DocumentFileUtils.deleteFilePath(songInfo.getPath());

        if (result) {
            selectedPaths.remove(songInfo.getPath());
            playItem(songInfo);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadAsync();
                }
            });
        } else {
            // On failure, the song is kept and permission is requested; onWritePermissionGranted
            // calls this method again.
            pendingSong = songInfo;
            requestWritePermission();
        }
        return result;
    }

    /**
     * Takes a list position, not a cursor row; getPathAt shifts it past the shuffle header.
     */
    private String getSongPath(int position) {
        SongAdapter adapter = (SongAdapter) getListAdapter();
        return adapter.getPathAt(position);
    }

    /**
     * There are three kinds of tap. The header with id 0 shuffles everything. A tap while
     * touchingLeftEdge is set plays. Any other tap toggles the song in the selection.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int songPosition, long id) {
        // SongAdapter.getItemId returns 0 only for the shuffle header, so id 0 marks that row.
        if (id == 0) {
            selectSongs(new ArrayList<String>(), 3);
            LibraryPlaybackKt.shuffleAll("song");
        } else if (touchingLeftEdge) {
            SongInfo song = SongDatabase.getSongById(skin.getContext(), id);
            if (song != null) {
                // If isCurrentSong matches, the host's selection is cleared instead of starting
                // playback.
                if (isCurrentSong(song.getPath())) {
                    MusicLibraryHost activity = (MusicLibraryHost) getActivity();
                    if (activity != null)
                        activity.clearSelection();
                } else {
                    // Action 0 with a position collects every listed path in list order, then
                    // starts at the tapped song's index in that list.
                    selectSongsAsync(new ArrayList<String>(), 0, songPosition);
                    LibraryPlaybackKt.playOnTap("song");
                }
            }
        } else {
            // toggled stops the removal branch from undoing an add made in the same tap.
            boolean toggled = false;
            String songPath = getSongPath(songPosition);
            // if not selected yet
            if (!selectedPaths.contains(songPath)) {
                selectedPaths.add(songPath);

                listView.invalidateViews();

                setSongCount(selectedPaths.size());

                skin.getContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
                toggled = true;
            }

            if (!toggled) {
                songPath = getSongPath(songPosition);

                if (selectedPaths.contains(songPath)) {
                    selectedPaths.remove(songPath);
                    listView.invalidateViews();
                    setSongCount(selectedPaths.size());
                    skin.getContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
                }
            }
        }
        Analytics.logEvent("song");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("", "Songs: resume");
        reloadAsync();
    }

    /**
     * Closes the adapter's last cursor, which the fragment otherwise leaves open.
     */
    @Override
    public void onDestroy() {
        SongAdapter adapter = (SongAdapter) listView.getAdapter();
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
        }
        super.onDestroy();
    }

    /**
     * True only while the host's search is active and the host's search text equals the path. With
     * no host, or with search off, it is false.
     */
    private boolean isCurrentSong(String path) {
        MusicLibraryHost activity = (MusicLibraryHost) getActivity();
        return activity != null && activity.isSearchActive() ? path.equals(activity.getSearchText()) : false;
    }

    /**
     * Asks for confirmation with the song title filled into the message. An unknown id shows
     * nothing.
     */
    @Override
    public void deleteSong(int position, long id) {
        final SongInfo song = SongDatabase.getSongById(skin.getContext(), id);
        if (song != null) {
            MessageDialog dialog = new MessageDialog(getActivity(),
                    R.string.delete,
                    R.string.dlg_delete_msg);
            dialog.setListener(new DialogCallback() {
                @Override
                public boolean onConfirm(String tag) {
                    // Whether the dialog closes depends on removeSong's result. When the delete
                    // fails, a permission request is made instead.
                    return removeSong(song);
                }

                @Override
                public boolean onReject(String tag) {
                    return false;
                }
            });

            dialog.formatMessage(new String[]{song.getTitle()});
        }

    }

    /**
     * Request code 1; edit target 1 and the id, cast to int, tell the editor to edit one song. The
     * current encoding is passed along.
     */
    @Override
    public void editSongTags(long id) {
        final Intent intent = new Intent(getActivity(), EditTagsActivity.class);
        intent.putExtra("edit target", 1);
        intent.putExtra("song", (int) id);
        intent.putExtra("encoding", EncodingUtils.getEncoding());
        startActivityForResult(intent, 1);
    }

    /**
     * Builds a one-item list from the row's path, which is looked up by list position.
     */
    @Override
    public void addSongToPlaylist(int position, long id) {
        String songPath = getSongPath(position);

        final ArrayList<String> songs = new ArrayList<String>();
        songs.add(songPath);
        songAdapter.addPathsToPlaylist(songs);
    }

    /**
     * Matches the chosen menu text against two localized strings: one opens the info dialog, the
     * other opens lyrics. Any other text does nothing.
     */
    @Override
    public void addSongToNamedPlaylist(String item, long id) {
        String itemInfo = getResources().getString(R.string.nrg_songContext_getInfo);
        String lyrics = getResources().getString(R.string.nrg_songContext_lyrics);

        if (itemInfo.equals(item)) {
            SongInfo song = SongDatabase.getSongById(getActivity(), id);
            (new SongInfoDialog(getActivity(), song)).show();
            Analytics.logEvent("song");

        } else if (lyrics.equals(item)) {
            final Intent intent = new Intent(getActivity(), ViewLyricsActivity.class);
            intent.putExtra("song id", id);
            startActivity(intent);
            Analytics.logEvent("song");
        }
    }

    @Override
    public boolean shouldShowActionMenu(SongContextMenu menu) {
        boolean show = true;
        // Id 0 is the shuffle header, which has no song and so gets no menu.
        if (menu.getSongId() == 0) {
            show = false;
        } else {
            menu.addItem(getResources().getString(R.string.nrg_songContext_getInfo));
            menu.addItem(getResources().getString(R.string.nrg_songContext_lyrics));
            SongAdapter adapter = (SongAdapter) getListAdapter();
            // Removes the menu entry whose text equals this row's song title.
            menu.removeItem(adapter.getTitleAt(menu.getPosition()));
        }

        return show;
    }

    /**
     * Adds an optional shuffle row at list position 0 above the cursor rows. It maps list
     * positions to cursor rows and picks one of five row layouts from selection and playing state.
     */
    private final class SongAdapter extends SimpleCursorAdapter implements QuickScrollAdapter {

        /**
         * Must stay above the largest type value returned by getItemViewType, types 0 to 4,
         * because ListView keeps a recycle pool for each type.
         */
        private final int typeCount = 5;
        private final int typeActive = 0;
        private final int typeNormal = 1;
        private final int typeActivePlaying = 2;
        private final int typeNormalPlaying = 3;
        private final int typeShuffle = 4;
        /**
         * Initial value for a holder that never sets a type. ShuffleViewHolder keeps it, so it
         * never matches typeShuffle.
         */
        private final int typeNone = -1;

        /**
         * Shown only while shuffleEnabled is on and the cursor has rows. getCount, getItemId and
         * toCursorPosition all depend on it.
         */
        private boolean hasShuffleHeader = true;

        /**
         * Column indexes are read once from the first cursor, so every later cursor must use the
         * same projection.
         */
        private int durationColumn;
        private int pathColumn;
        private int titleColumn;
        private int albumColumn;
        private int artistColumn;

        private int pauseMaskRes;
        private int selectedPauseMaskRes;


        /**
         * Takes a non-null cursor; onLoadFinished handles the null case before building the
         * adapter.
         */
        public SongAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
            updateShuffleHeader(c);
            durationColumn = c.getColumnIndex("duration");
            pathColumn = c.getColumnIndex("path");

            titleColumn = c.getColumnIndex("song_title");
            albumColumn = c.getColumnIndex("album_title");
            artistColumn = c.getColumnIndex("artist_title");

            pauseMaskRes = skin.getDrawableId("drawableleft_ml_pause_mask");
            selectedPauseMaskRes = skin.getDrawableId("drawableleft_ml_pause_selected_mask");
        }

        private void updateShuffleHeader(Cursor data) {
            hasShuffleHeader = shuffleEnabled && data != null && data.getCount() > 0;
        }

        /**
         * A recycled view is reused only when its holder was made for the same type. Otherwise a
         * layout is inflated for that type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            int viewType = getItemViewType(position);
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A shuffle holder's viewType is always typeNone, so the header row is inflated again
            // on each getView.
            if (convertView == null || (viewHolder != null && viewHolder.viewType != viewType)) {
                String layoutAlias = "song_browser_item";
                switch (viewType) {
                    case typeActive:
                    case typeActivePlaying:
                        layoutAlias = "song_browser_item_active";
                        break;
                    case typeShuffle:
                        layoutAlias = "music_library_list_item_shuffle";
                        break;
                }
                convertView = skin.inflateLayout(layoutAlias);
                // set view holder
                if (viewType != typeShuffle) {
                    viewHolder = new SongViewHolder(convertView, viewType);
                } else {
                    viewHolder = new ShuffleViewHolder(convertView);
                }
                convertView.setTag(viewHolder);
            }
            // A convertView without a holder tag is returned unbound.
            if (viewHolder != null)
                viewHolder.bind(position);
            return convertView;
        }

        // list positions are shifted by one when the shuffle header is shown
        private int toCursorPosition(int position) {
            // With the header shown, list position 5 reads cursor row 4. Position 0 is left as is,
            // because isShuffleItem handles it first.
            return position != 0 && hasShuffleHeader ? position - 1 : position;
        }

        /**
         * The header reports id 0, which onItemClick and shouldShowActionMenu treat as the shuffle
         * row.
         */
        @Override
        public long getItemId(int position) {
            return isShuffleItem(position) ? 0 : super.getItemId(toCursorPosition(position));
        }

        /**
         * Rows that are selected use the active layouts. Rows that match isCurrentSong also get a
         * pause mask from SongViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType;
            if (isShuffleItem(position)) {
                viewType = typeShuffle;
            } else {
                Cursor cursor = getCursor();
                // Moves the shared cursor. bind and the getters move it again before reading, so
                // none of them trust its position.
                cursor.moveToPosition(toCursorPosition(position));
                String path = cursor.getString(pathColumn);
                if (isCurrentSong(path)) {
                    viewType = selectedPaths.contains(path) ? typeActivePlaying : typeNormalPlaying;
                } else {
                    viewType = selectedPaths.contains(path) ? typeActive : typeNormal;
                }
            }
            return viewType;
        }

        @Override
        public int getViewTypeCount() {
            return typeCount;
        }

        /**
         * One extra row for the header, so list positions run to one past the last cursor row.
         */
        @Override
        public int getCount() {
            return super.getCount() + (hasShuffleHeader ? 1 : 0);
        }

        /**
         * The first letter of the title, uppercased, or an empty string for a null or empty title.
         * With the header shown, position 0 reads row 0.
         */
        @Override
        public String getSectionTitle(int position) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(toCursorPosition(position));
            String title = cursor.getString(titleColumn);
            return TextUtils.isEmpty(title) ? "" : title.substring(0, 1).toUpperCase();
        }

        @Override
        public int getSectionIndex(int position) {
            return position;
        }

        /**
         * The header flag is updated before the super call, so getCount is correct as soon as the
         * list sees the new cursor.
         */
        @Override
        public Cursor swapCursor(Cursor c) {
            updateShuffleHeader(c);
            return super.swapCursor(c);
        }


        public String getTitleAt(int position) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(toCursorPosition(position));
            return cursor.getString(titleColumn);
        }

        /**
         * Takes a list position; getSongPath and the play and toggle handlers use it with list
         * positions.
         */
        public String getPathAt(int position) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(toCursorPosition(position));
            return cursor.getString(pathColumn);
        }

        private boolean isShuffleItem(int position) {
            return position == 0 && hasShuffleHeader;
        }

        /**
         * Holds one row's views and the viewType it was built for, which getView compares when
         * recycling.
         */
        private abstract class ViewHolder {
            protected String[] textParts;
            protected TextView titleView;
            protected TextView albumView;
            protected TextView artistView;
            protected TextView durationView;
            public int viewType = typeNone;
            protected View itemView;

            public ViewHolder(View itemView) {
                this.itemView = itemView;
            }

            public abstract void bind(int position);
        }

        /**
         * The header's text is set once at creation; bind has nothing to do for it.
         */
        private final class ShuffleViewHolder extends ViewHolder {

            public ShuffleViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(skin.getIdByName("title"));

                titleView.setText(skin.getStringByName("nrg_musicLibrary_shuffle_songs"));
            }

            @Override
            public void bind(int position) {

            }
        }

        /**
         * The pause mask depends only on viewType, and a holder's type never changes, so it is set
         * once here.
         */
        private final class SongViewHolder extends ViewHolder {

            public SongViewHolder(View itemView, int viewType) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(skin.getIdByName("title"));
                albumView = (TextView) itemView.findViewById(skin.getIdByName("album"));
                artistView = (TextView) itemView.findViewById(skin.getIdByName("artist"));
                durationView = (TextView) itemView.findViewById(skin.getIdByName("duration"));
                textParts = new String[3];
                this.viewType = viewType;
                if (viewType == typeActivePlaying) {
                    ImageView playMask = (ImageView) itemView.findViewById(skin.getIdByName("ml_play"));
                    if (playMask != null) {
                        playMask.setImageResource(selectedPauseMaskRes);
                    }
                } else if (viewType == typeNormalPlaying) {
                    ImageView playMask = (ImageView) itemView.findViewById(skin.getIdByName("ml_play"));
                    if (playMask != null) {
                        playMask.setImageResource(pauseMaskRes);
                    }
                }
            }

            /**
             * Moves the cursor for this row, binds the text columns, then formats the duration and
             * decodes the text if needed.
             */
            @Override
            public void bind(int position) {
                Cursor c = getCursor();
                c.moveToPosition(toCursorPosition(position));
                try {
                    // The outer class's bindView fills the from/to text views for this row.
                    SongAdapter.super.bindView(itemView, itemView.getContext(), c);
                } catch (NullPointerException e) {
                    // If bindView throws, the cursor is moved again and the three texts are set by
                    // hand from their columns.
                    Logger.errorWithThrowable(tag, "Fail bind song data", e);
                    c.moveToPosition(toCursorPosition(position));
                    // bind params

                    titleView.setText(c.getString(titleColumn));
                    albumView.setText(c.getString(albumColumn));
                    artistView.setText(c.getString(artistColumn));

                }

                // The duration column is read in milliseconds and passed to formatDuration in
                // whole seconds; for example, 215000 ms becomes 215.
                durationView.setText(
                        AndroidUtils.formatDuration(
                                c.getInt(durationColumn) / 1000, 0L, false));

                // With a non-default encoding, the three displayed strings are decoded in place in
                // textParts and written back in the order title, artist, album.
                if (!"default".equals(encoding)) {

                    textParts[0] = titleView.getText().toString();
                    textParts[1] = artistView.getText().toString();
                    textParts[2] = albumView.getText().toString();
                    EncodingUtils.decodeStrings(textParts);
                    titleView.setText(textParts[0]);
                    artistView.setText(textParts[1]);
                    albumView.setText(textParts[2]);
                }
            }

        }
    }

}
