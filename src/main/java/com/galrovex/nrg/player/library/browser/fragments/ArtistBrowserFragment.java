/*
 * Shows the music library's artists as a tab list, read from the artist content provider, limited
 * to the configured music folders (online entries always pass) and to any search text, and sorted
 * by title without regard to case. Shared state is the folder filter `selectionFilter`, the
 * inherited `selectedPaths` list and the `selectedArtists` map (artist id to path count). Taps go
 * by where the row was touched. The shuffle row (id 0) plays every visible artist's songs in
 * random artist order, the right edge toggles an artist's songs in or out of the selection, and
 * the left edge plays or clears that artist. Slow work runs off the UI thread (worker handler,
 * AsyncTasks), and the results are applied back on the UI thread.
 */
package com.galrovex.nrg.player.library.browser.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import com.galrovex.nrg.player.utils.db.MusicContract.Artist;
import com.galrovex.nrg.player.utils.ui.ProgressDialogs;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.ui.quickscroll.QuickScrollAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class ArtistBrowserFragment extends MusicLibraryTabFragment {
    /**
     * Set in onLoadFinished from the loaded cursor; the adapter reads idColumn when it picks a
     * row's view type and when it binds a row.
     */
    private int idColumn;
    private int artistTitleColumn;
    /**
     * Built on the worker thread in onCreateView and again for each new loader. buildSelection
     * and getArtistSongPaths expect it to be set before they run.
     */
    String selectionFilter;
    /**
     * Set on the worker thread together with selectionFilter: the id plus the three columns the
     * adapter shows (title, album count, song count).
     */
    String[] projection;

    /**
     * Key is an artist id; value is how many song paths that artist had when it was selected.
     * Whether a key is present decides the selected row types, and the value is shown as "(n)" on
     * the row.
     */
    private HashMap<Long, Integer> selectedArtists = new HashMap<Long, Integer>();
    /**
     * Artist whose file deletion failed and is waiting for write permission; 0 means nothing is
     * pending, and onWritePermissionGranted resets it to 0 after retrying.
     */
    private long pendingArtistId;

    public ArtistBrowserFragment() {
        super();
        // Used as the log tag for the errors logged in this class.
        this.tag = "ArtistBrowser";
    }

    /**
     * The page number is only stored in the arguments bundle under "tab position" for the base
     * class to read.
     */
    public static ArtistBrowserFragment newInstance(int pageNumber) {
        ArtistBrowserFragment f = new ArtistBrowserFragment();
        Bundle args = new Bundle();
        args.putInt("tab position", pageNumber);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // Filter and projection are built on the worker thread, then the UI work is posted.
        // `initialized` is set last, after the context menu is wired, and reloadAsync waits on
        // awaitInitialized before counting.
        workerHandler.post(new Runnable() {

            @Override
            public void run() {
                String folders = prefs.getString(getResources().getString(R.string.music_dirs_list), "");
                // The folder preference is one string joined by "--;--", e.g.
                // "/music--;--/sd/audio" gives two folders. An empty preference splits to [""], so
                // the first-element check leaves the filter empty.
                String[] list = folders.split("--;--");
                if (list.length > 0 && !list[0].equals("")) {
                    StringBuilder sb = new StringBuilder();
                    StringBuilder data = new StringBuilder();
                    for (String folder : list) {
                        // Each folder becomes an escaped substring match, e.g. "path LIKE
                        // '%/music%' OR ". sqlEscapeString quotes the whole pattern, so quotes
                        // inside a folder name cannot end the literal.
                        data.append("path LIKE " + DatabaseUtils.sqlEscapeString("%" + folder + "%") + " OR ");
                    }
                    // Cuts the trailing " OR " (four characters) left by the loop.
                    data.setLength(data.length() - 4);
                    sb.append(data);
                    // Online entries pass the folder filter whatever their path, e.g. "path LIKE
                    // '%/music%' OR online = 1".
                    sb.append(" OR online = 1");
                    selectionFilter = sb.toString();
                } else {
                    selectionFilter = "";
                }

                projection = new String[]{BaseColumns._ID, "artist_title", "artist_number_of_albums",
                        "artist_number_of_songs"};
                postToUi(new Runnable() {

                    @Override
                    public void run() {
                        showTabContent();
                        // Context menu item 2 selects every artist the list currently shows,
                        // through SelectAllTask.
                        contextMenu.setItemClickListener(2, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                new SelectAllTask().execute();
                                Analytics.logEvent("artist");
                            }
                        });
                        initialized = true;
                    }

                });
            }
        });

        return rootView;
    }

    /**
     * Runs on a background thread from SelectAllTask and only collects each artist's paths; the
     * task adds them. Uses the same selection and order as the list, so only visible artists are
     * selected.
     */
    protected void selectAllArtists(HashMap<Long, List<String>> found) {
        // Only ids are needed here; each artist's paths come from getArtistSongPaths, so a path
        // outside the folder filter is never collected.
        Cursor cursor = skin.getAppContext().getContentResolver().query(Artist.CONTENT_URI,
                new String[]{BaseColumns._ID}, buildSelection(searchText), null, "artist_title COLLATE NOCASE ASC");
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                // Any exception stops the loop but keeps what was already put in `found`, so a
                // partial result is still applied by the task.
                while (!cursor.isAfterLast() && !cursor.isClosed()) {
                    long id = cursor.getLong(0);
                    found.put(id, getArtistSongPaths(id));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(tag, "Fail select all artists", e);
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rebuilt for every loader, so a new load picks up the current folder setting and replaces
        // the value set in onCreateView.
        selectionFilter = SongBrowserFragment.buildMusicDirsFilter(skin.getAppContext());
        // Uses the same selection and title order as the select-all and filter queries, so cursor
        // positions line up between them.
        return new CursorLoader(skin.getAppContext(), Artist.CONTENT_URI, projection, buildSelection(searchText),
                null, "artist_title COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (cursor != null) {
            // Indexes are cached once per load because the adapter reads them for every row.
            idColumn = cursor.getColumnIndex(BaseColumns._ID);
            artistTitleColumn = cursor.getColumnIndex("artist_title");
            ArtistCursorAdapter adapter = (ArtistCursorAdapter) getListAdapter();

            // On a reload the existing adapter keeps its state and only gets the new cursor; the
            // rows and the selected song count are redrawn because the selection may have changed
            // while loading.
            if (getListAdapter() != null) {
                CursorUtils.swapOrChangeCursor(adapter, cursor);
                listView.invalidateViews();
                setSongCount(selectedPaths.size());
            } else {
                adapter = new ArtistCursorAdapter(skin.getContext(), cursor,
                        skin.getLayoutId("artist_browser_item"), new String[]{"artist_title", "artist_number_of_albums",
                        "artist_number_of_songs"}, new int[]{skin.getId("title"), skin.getId("count_albums"),
                        skin.getId("songs_count")});
                // Adapter filtering reruns the provider query with the constraint as the search
                // text, in the same order as the loader.
                adapter.setFilterQueryProvider(new FilterQueryProvider() {

                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        String selection = buildSelection(constraint.toString());
                        return skin.getAppContext().getContentResolver()
                                .query(Artist.CONTENT_URI, projection, selection, null, "artist_title COLLATE NOCASE ASC");
                    }
                });
                setListAdapter(adapter);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so no view keeps reading a cursor the loader is about to
        // release.
        CursorUtils.swapOrChangeCursor((CursorAdapter) getListAdapter(), null);
    }

    /**
     * Joins the title search and the folder filter. With text "ab" and filter "path LIKE '%/m%' OR
     * online = 1" the result is "artist_title LIKE '%ab%' AND (path LIKE '%/m%' OR online = 1)";
     * the parentheses stop the OR from escaping the AND. Null text gives the filter alone, and
     * empty text gives "LIKE '%%'", which matches any non-null title.
     */
    public String buildSelection(String text) {
        String textSelection = null;
        if (text != null) {
            textSelection = String.format("artist_title LIKE %1$s", DatabaseUtils.sqlEscapeString("%" + text + "%"));
        }
        StringBuilder selection = new StringBuilder(textSelection == null ? "" : textSelection);
        if (selectionFilter.length() > 0) {
            if (textSelection != null) {
                selection.append(" AND (").append(selectionFilter).append(")");
            } else {
                selection.append(selectionFilter);
            }
        }
        return selection.toString();
    }

    /**
     * removeAll drops every listed path from the selection, including paths that another
     * still-selected artist also added.
     */
    private void deselectArtist(long artistId) {
        ArrayList<String> artistSongPaths = getArtistSongPaths(artistId);
        selectedPaths.removeAll(artistSongPaths);
        selectedArtists.remove(artistId);
    }

    private void selectArtist(long artistId) {
        selectArtist(artistId, getArtistSongPaths(artistId));
    }

    /**
     * Adds only paths not already selected, so shared paths are never doubled, but the stored
     * count is the full list size. E.g. artist 7 with paths [a, b] and selection [b] gives
     * selection [b, a] and count 7→2.
     */
    private void selectArtist(long artistId, List<String> artistSongPaths) {
        for (String path : artistSongPaths) {
            if (!selectedPaths.contains(path)) {
                selectedPaths.add(path);
            }
        }
        selectedArtists.put(artistId, artistSongPaths.size());
    }

    /**
     * Paths come from the song repository limited by the same folder filter as the list, so hidden
     * songs are never selected or played.
     */
    final ArrayList<String> getArtistSongPaths(long artistId) {
        return songRepository.getPathsByArtistId(artistId, selectionFilter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Id 0 is the shuffle row (getItemId returns 0 for it). The list is built on a background
        // thread behind a spinner, artists in RANDOM() order, with each artist's songs kept
        // together in the order the repository returns them.
        if (id == 0) {
            new AsyncTask<Integer, Void, ArrayList<String>>() {
                private SpinnerDialog dialog = new SpinnerDialog(getActivity(), R.string.please_wait);

                @Override
                protected ArrayList<String> doInBackground(Integer... params) {
                    return buildShuffleList();
                }

                @Override
                protected void onPostExecute(ArrayList<String> list) {
                    // A cancelled task starts nothing. The activity check skips playback once the
                    // fragment is detached.
                    if (!isCancelled()) {
                        listView.invalidateViews();
                        dialog.dismissDialog();
                        if (getActivity() != null) {
                            MusicLibraryHost host = (MusicLibraryHost) getActivity();
                            if (host != null) {
                                host.startPlayback(list, 0, 2, "");
                            }
                        }
                    }
                }

                private ArrayList<String> buildShuffleList() {
                    ArrayList<String> list = new ArrayList<String>();
                    Cursor cursor = skin.getAppContext().getContentResolver()
                            .query(Artist.CONTENT_URI, new String[]{BaseColumns._ID}, buildSelection(searchText), null, "RANDOM()");
                    if (cursor != null) {
                        try {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                long id = cursor.getLong(0);
                                list.addAll(getArtistSongPaths(id));
                                cursor.moveToNext();
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    return list;
                }

                @Override
                protected void onPreExecute() {
                    dialog.show2();
                }
            }.execute(1);
            // Called right after the task starts, so it runs before the shuffle list has been
            // built.
            LibraryPlaybackKt.shuffleAll(getTabType());
        } else if (touchingRightEdge) {
            if (selectedArtists.containsKey(id)) {
                deselectArtist(id);
            } else {
                if (selectedPaths.size() > 0) {
                    setTabStatus(2, "");
                } else {
                    setTabStatus(4, getArtistName(id));
                }
                selectArtist(id);
            }
            // Tells other screens that the selected songs changed.
            getActivity().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
            Analytics.logEvent("artist");
        } else if (touchingLeftEdge) {
            MusicLibraryHost host = (MusicLibraryHost) getActivity();
            if (host != null) {
                if (isCurrentArtist(getArtistName(id))) {
                    host.clearSelection();
                } else {
                    host.startPlayback(getArtistSongPaths(id), 0, 4, getArtistName(id));
                }
            }
            LibraryPlaybackKt.playOnTap(getTabType());
        } else {
            ((MusicLibraryHost) getActivity()).setPlayingId(id);
        }
        // Runs for every tap branch; for the shuffle row it redraws before the background list is
        // ready.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts are rebuilt on each resume, since songs may have changed while the fragment was
        // stopped.
        reloadAsync();
    }

    @Override
    protected void reloadAsync() {
        // Waits for the setup in onCreateView, counts by "song_artist_id" on the worker, then
        // refreshes the tab on the UI thread only while an activity is attached.
        workerHandler.post(new Runnable() {

            @Override
            public void run() {
                awaitInitialized();
                countByColumn(selectedArtists, "song_artist_id");
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshTab();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected int getTitleRes() {
        return hashCode();
    }

    @Override
    public void onStop() {
        System.gc();
        super.onStop();
    }

    // True when the host's current list belongs to the given artist.
    private boolean isCurrentArtist(String artist) {
        // Gives false when the host reports no active search or when element 1 of getPaths() is
        // null; otherwise it compares the artist names exactly, case included.
        MusicLibraryHost host = (MusicLibraryHost) getActivity();
        if (host != null && host.isSearchActive()) {
            String[] listInfo = host.getPaths();
            if (listInfo[1] != null) {
                return listInfo[1].equals(artist);
            }
        }
        return false;
    }

    /**
     * Puts an optional shuffle row at list position 0 and shifts the cursor rows down by one
     * behind it. Rows use five view types: 0 selected, 1 plain, 2 selected and current, 3 current,
     * 4 shuffle. It also supplies section letters for quick scrolling.
     */
    private final class ArtistCursorAdapter extends SimpleCursorAdapter implements QuickScrollAdapter {
        /**
         * Recomputed in the constructor and in swapCursor; the row appears only when shuffle is
         * enabled and the cursor has at least one artist.
         */
        private boolean showShuffle = true;

        private int artistColumn;
        private int albumsColumn;
        private int songsColumn;
        private Resources resources;
        private String albumsFormat;
        private String songsFormat;
        private int maskResId;
        private int selectedMaskResId;

        public ArtistCursorAdapter(Context context, Cursor c, int layout, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
            updateShuffleVisible(c);
            resources = context.getResources();
            // Format strings wrap the raw counts in bind, e.g. a pattern with %1$s turns "3" into
            // a labelled album count.
            albumsFormat = resources.getString(skin.getStringId("albums_count"));
            songsFormat = resources.getString(skin.getStringId("songs_count_pattern"));

            artistColumn = c.getColumnIndex("artist_title");
            albumsColumn = c.getColumnIndex("artist_number_of_albums");
            songsColumn = c.getColumnIndex("artist_number_of_songs");
            // Play-mask images for rows of the artist in the host's current list; type 2 gets the
            // selected one and type 3 the plain one.
            maskResId = skin.getDrawableId("drawableleft_ml_pause_mask");
            selectedMaskResId = skin.getDrawableId("drawableleft_ml_pause_selected_mask");
        }

        private void updateShuffleVisible(Cursor cursor) {
            showShuffle = shuffleEnabled && cursor != null && cursor.getCount() > 0;
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            // The type combines two tests: current artist (2 or 3) or not (0 or 1), and selected
            // (even) or not (odd).
            if (isShuffleRow(position)) {
                type = 4;
            } else {
                Cursor cursor = getCursor();
                cursor.moveToPosition(toCursorPosition(position));
                long id = cursor.getLong(idColumn);
                String artist = cursor.getString(artistColumn);
                if (isCurrentArtist(artist)) {
                    type = selectedArtists.containsKey(id) ? 2 : 3;
                } else {
                    type = selectedArtists.containsKey(id) ? 0 : 1;
                }
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // Types 0 to 4 as chosen in getItemViewType.
            return 5;
        }

        @Override
        public int getCount() {
            // E.g. 10 artists with the shuffle row shown give 11 list rows.
            return super.getCount() + (showShuffle ? 1 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled view is reused only when its holder was built for the same type, since
            // the types use different layouts and images. Types 0 and 2 use the active layout, 1
            // and 3 the plain one, and 4 the shuffle layout.
            if (convertView == null || holder != null && holder.viewType != type) {
                String localInflatedResource;
                switch (type) {
                    case 2:
                    case 0:
                        localInflatedResource = "artist_browser_item_active";
                        break;
                    case 1:
                    case 3:
                    default:
                        localInflatedResource = "artist_browser_item";
                        break;
                    case 4:
                        localInflatedResource = "music_library_list_item_shuffle";
                }
                convertView = skin.inflateLayout(localInflatedResource);
                if (type != 4) {
                    holder = new ArtistViewHolder(convertView, type);
                } else {
                    holder = new ShuffleViewHolder(convertView, type);
                }
                convertView.setTag(holder);
            }
            if (holder != null) {
                holder.bind(position, type);
            }
            return convertView;
        }

        private int toCursorPosition(int position) {
            // With the shuffle row shown, list position 3 maps to cursor row 2. Position 0 always
            // maps to row 0, which getSectionName uses for the shuffle row.
            return position == 0 ? 0 : position - (showShuffle ? 1 : 0);
        }

        @Override
        public long getItemId(int position) {
            // Gives the shuffle row id 0, which onItemClick and shouldShowActionMenu treat as the
            // shuffle row and not an artist.
            return isShuffleRow(position) ? 0 : super.getItemId(toCursorPosition(position));
        }

        private boolean isShuffleRow(int position) {
            return position == 0 && showShuffle;
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            updateShuffleVisible(cursor);
            return super.swapCursor(cursor);
        }

        @Override
        public String getSectionName(int position) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(toCursorPosition(position));
            String artist = cursor.getString(artistColumn);
            // First letter of the title in upper case, e.g. "beatles" gives "B"; an empty or null
            // title gives "".
            return TextUtils.isEmpty(artist) ? "" : artist.substring(0, 1).toUpperCase();
        }

        @Override
        public int getSectionPosition(int position) {
            return position;
        }

        /**
         * Holds the view type the row was inflated for, so getView can tell whether a recycled row
         * fits.
         */
        private abstract class ViewHolder {
            public int viewType = -1;

            public TextView title;
            public TextView albumsCount;
            public TextView songsCount;
            public TextView count;
            public String[] texts;
            protected View itemView;

            public ViewHolder(View itemView, int viewType) {
                this.itemView = itemView;
                this.viewType = viewType;
            }

            public abstract void bind(int position, int viewType);
        }

        private final class ShuffleViewHolder extends ViewHolder {
            public ShuffleViewHolder(View itemView, int viewType) {
                super(itemView, viewType);
                title = (TextView) itemView.findViewById(skin.getId("title"));
                // The label is set once here; bind has nothing left to update.
                title.setText(skin.getString("nrg_musicLibrary_shuffle_artists"));
            }

            @Override
            public void bind(int position, int viewType) {

            }
        }

        private final class ArtistViewHolder extends ViewHolder {
            public ArtistViewHolder(View itemView, int viewType) {
                super(itemView, viewType);
                title = (TextView) itemView.findViewById(skin.getId("title"));
                albumsCount = (TextView) itemView.findViewById(skin.getId("count_albums"));
                songsCount = (TextView) itemView.findViewById(skin.getId("songs_count"));
                count = (TextView) itemView.findViewById(skin.getId("count"));
                texts = new String[1];
                this.viewType = viewType;
                // Only types 2 and 3 replace the play image; types 0 and 1 keep the one from their
                // layout.
                if (viewType == 2) {
                    ImageView artistPlayImageView = (ImageView) itemView.findViewById(skin.getId("ml_play"));
                    if (artistPlayImageView != null) {
                        artistPlayImageView.setImageResource(selectedMaskResId);
                    }
                } else if (viewType == 3) {
                    ImageView artistPlayImageView = (ImageView) itemView.findViewById(skin.getId("ml_play"));
                    if (artistPlayImageView != null) {
                        artistPlayImageView.setImageResource(maskResId);
                    }
                }
            }

            @Override
            public void bind(int position, int viewType) {
                Cursor cursor = getCursor();
                cursor.moveToPosition(toCursorPosition(position));

                long artistId = cursor.getLong(idColumn);
                try {
                    // bindView fills title and both counts through the from/to mapping. If it
                    // throws a NullPointerException, the same three fields are set straight from
                    // the cursor, after re-positioning it in case bindView moved it.
                    ArtistCursorAdapter.super.bindView(itemView, itemView.getContext(), cursor);
                } catch (NullPointerException e) {
                    Logger.errorWithThrowable(tag, "Fail bind artist data", e);
                    cursor.moveToPosition(toCursorPosition(position));
                    title.setText(cursor.getString(artistColumn));
                    albumsCount.setText(cursor.getString(albumsColumn));
                    songsCount.setText(cursor.getString(songsColumn));
                }
                // Selected rows show the count stored at selection time, e.g. "(12)"; other rows
                // clear the text that a recycled view may still hold.
                if (viewType == 0 || viewType == 2) {
                    count.setText(String.format("(%1$s)", selectedArtists.get(artistId)));
                } else {
                    count.setText("");
                }
                // Formatting reads back the plain number bindView just wrote, so each bind formats
                // once and never wraps an already formatted text.
                String albums = albumsCount.getText().toString();
                albumsCount.setText(String.format(albumsFormat, albums));
                String songs = songsCount.getText().toString();
                songsCount.setText(String.format(songsFormat, songs));
                // For a non-default encoding the title is re-decoded through EncodingUtils, which
                // works on an array, hence the one-element `texts`.
                if (!"default".equals(encoding)) {
                    texts[0] = title.getText().toString();
                    EncodingUtils.decodeStrings(texts);
                    title.setText(texts[0]);
                }
            }
        }
    }

    @Override
    public void refresh() {
        // Redraws the visible rows for selection changes and shows the new selected song count.
        listView.invalidateViews();
        setSongCount(selectedPaths.size());
    }

    @Override
    public void deleteSong(int position, final long id) {
        // Uses the name of the artist with the given id in the confirmation text.
        String artist = getArtistName(id);
        // Confirming runs ToggleArtistTask for this artist id; rejecting does nothing and returns
        // false.
        MessageDialog dlg = new MessageDialog(getActivity(), R.string.delete, R.string.dlg_delete_msg);
        dlg.setListener(new DialogCallback() {

            @Override
            public boolean onReject(String input) {
                return false;
            }

            @Override
            public boolean onConfirm(String input) {
                new ToggleArtistTask(id).execute();
                return true;
            }
        });
        dlg.formatMessage(new String[]{artist});
    }

    private String getArtistName(long artistId) {
        String name = null;
        // Looks up a single title by id on the calling thread. It returns null when no row matches
        // or the query returns no cursor.
        Cursor cursor = getActivity().getContentResolver().query(Artist.CONTENT_URI, new String[]{"artist_title"},
                "artist._id = " + artistId, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return name;
    }

    @Override
    public void editSongTags(long id) {
        Intent intent = new Intent(getActivity(), EditTagsActivity.class);
        // Edit target 3 with the artist id (narrowed to int) and the current encoding; started
        // with request code 1.
        intent.putExtra("edit target", 3);
        intent.putExtra("artist", (int) id);
        intent.putExtra("encoding", EncodingUtils.getEncoding());
        startActivityForResult(intent, 1);
    }

    @Override
    public void addSongToPlaylist(int position, long id) {
        // Every song path of the artist in the folder filter is added to the playlist.
        ArrayList<String> paths = getArtistSongPaths(id);
        songAdapter.addPathsToPlaylist(paths);
    }

    @Override
    public boolean shouldShowActionMenu(SongContextMenu contextMenu) {
        // Id 0 is the shuffle row, which has no action menu; for an artist, the menu item keyed by
        // the artist's name is removed.
        long songId = contextMenu.getSongId();
        if (songId == 0) {
            return false;
        }
        String artist = getArtistName(songId);
        contextMenu.removeItem(artist);
        return true;
    }

    @Override
    protected void onWritePermissionGranted() {
        // Retries the deletion that failed for lack of write permission, then clears the pending
        // id so it runs only once.
        if (pendingArtistId != 0) {
            new ToggleArtistTask(pendingArtistId).execute();
            pendingArtistId = 0;
        }
    }

    @Override
    protected String getTabType() {
        return "artist";
    }

    final class SelectAllTask extends AsyncTask<Object, Object, Object> {
        /**
         * Insertion-ordered so onPostExecute selects artists in the list's title order.
         */
        private SpinnerDialog dialog = new SpinnerDialog(getActivity(), R.string.please_wait);
        private final HashMap<Long, List<String>> found = new LinkedHashMap<Long, List<String>>();

        @Override
        protected Object doInBackground(Object... params) {
            selectAllArtists(found);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The found paths are added here, on the UI thread that reads the selection.
            for (Long id : found.keySet()) {
                // Selection is changed only on the UI thread; selectArtist skips paths that are
                // already selected.
                selectArtist(id, found.get(id));
            }
            skin.getAppContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
            listView.invalidateViews();
            setSongCount(selectedPaths.size());
            dialog.dismissDialog();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            dialog.show2();
            super.onPreExecute();
        }

    }

    final class ToggleArtistTask extends AsyncTask<Object, Object, Integer> {
        private SpinnerDialog dialog;
        private long artistId;

        public ToggleArtistTask(long id) {
            artistId = id;
        }

        @Override
        protected Integer doInBackground(Object[] params) {
            // Deletes the artist's files one by one and stops at the first failure; files deleted
            // before it stay deleted. After each successful delete the song for that path is
            // passed to playItem. Full success deselects the artist; a failure stores the id and
            // asks for write permission so onWritePermissionGranted can retry.
            ArrayList<String> paths = getArtistSongPaths(artistId);

            boolean isSuccess = true;

            for (String path : paths) {
                if (!DocumentFileUtils.deleteFilePath(path)) {
                    isSuccess = false;
                    break;
                }
                playItem(SongDatabase.getSongByPath(skin.getAppContext(), path));
            }

            if (isSuccess) {
                deselectArtist(artistId);
                skin.getAppContext().sendBroadcast(new Intent("UPDATE SELECTED SONGS"));
            } else {
                pendingArtistId = artistId;
                requestWritePermission();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Shows the tab again and closes the progress dialog created in onPreExecute.
            showTabContent();
            dialog.dismissDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialogs.createProgressDialog(getActivity(), "");
            dialog.show2();
        }
    }
}
