/*
 * Lists the device's artists in a music library tab and lets the user select their songs by file
 * path. In onCreate, whereClause is built to leave out artists whose tracks all lie outside the
 * music folders set in preferences; loadArtists then queries with it and binds the cursor to the
 * list. The selection is held in two places: selectedPaths (inherited) stores the file paths, and
 * selectedCounts maps an artist id to how many of its paths were counted. Each select or deselect
 * step turns an artist into paths through getArtistSongPaths. When paused is false, a tap moves
 * the artist's selected paths into an album browser started for result, and onActivityResult
 * merges what comes back.
 */
package com.galrovex.nrg.player.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.playlist.PlaylistManager;
import com.galrovex.nrg.player.utils.Analytics;
import com.galrovex.nrg.player.ui.DialogFactory;
import com.galrovex.nrg.player.ui.dialog.ActionBarView;
import com.galrovex.nrg.player.ui.dialog.ConfirmDialog;
import com.galrovex.nrg.player.ui.dialog.ContextMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ArtistBrowserActivity extends MusicLibraryTab {

    // What this Cursor is selecting
    private String[] artistProjection;

    /**
     * Only the _data column, which getArtistSongPaths reads as each song's file path.
     */
    private String[] trackProjection;

    /**
     * Index of the artist name in the adapter cursor, refreshed by loadArtists and read for dialog
     * and menu titles.
     */
    private int artistColumn;

    /**
     * Extra selection built in onCreate: empty when no music folders are set, otherwise "_id!="
     * terms joined by AND, which can still be empty if no artist is hidden.
     */
    private String whereClause;

    /**
     * Read from default preferences in onCreate, 0 when absent.
     */
    private int queueId;

    /**
     * Action bar created in onCreate with an empty title.
     */
    ActionBarView selectionPanel;

    // Where Cursor columns are here
    int idColumn;

    // First visible list position saved on the last visit
    private int lastArtistPosition;

    /**
     * Raw map of Long artist id to Integer path count; having a key marks the artist as selected
     * when onListItemClick toggles in selection mode.
     */
    HashMap selectedCounts = new HashMap();

    /**
     * Static bridge to the private queryArtists for code that holds only an activity reference.
     */
    static Cursor runArtistQuery(ArtistBrowserActivity activity, String filter) {
        return activity.queryArtists(filter);
    }

    /**
     * Queries artists matching the filter, skipping artists found only
     * outside the chosen music folders
     */
    private Cursor queryArtists(String filter) {
        // Example: filter "ab" gives "artist LIKE '%ab%'", and with whereClause "_id!=5" the final
        // selection is "artist LIKE '%ab%' AND _id!=5"; escaping keeps quotes in the filter from
        // breaking the SQL.
        String selection;
        if (filter != null) {
            selection = String.format("artist LIKE %1$s",
                    DatabaseUtils.sqlEscapeString("%" + filter + "%"));
        } else {
            selection = null;
        }
        // Requires onCreate to have set whereClause first.
        if (whereClause.length() > 0) {
            String prefix = selection != null ? selection + " AND " : "";
            selection = prefix + whereClause;
        }
        // managedQuery ties the cursor to the activity lifecycle; rows sort by artist_key.
        return managedQuery(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                artistProjection, selection, null, "artist_key");
    }

    /**
     * Removes every path of the artist from the shared selection, including paths selected through
     * the album browser, and drops its count entry.
     */
    final void deselectArtist(long id) {
        List<String> songs = getArtistSongPaths(id);

        selectedPaths.removeAll(songs);
        selectedCounts.remove(id);
    }

    /**
     * Adds only the paths not yet present, so no path is listed twice, but records the artist's
     * full path count.
     */
    private void selectArtist(long id) {
        List<String> paths = getArtistSongPaths(id);
        for (String path : paths) {
            if (!selectedPaths.contains(path)) {
                selectedPaths.add(path);
            }
        }
        selectedCounts.put(id, paths.size());
    }

    /**
     * Queries the media table afresh for the artist's tracks, ordered by album then track number,
     * and returns their file paths; the result is empty if the artist has no tracks, and the
     * cursor is closed before returning.
     */
    final List getArtistSongPaths(long artistId) {
        Cursor trackCursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                trackProjection, "artist_id = " + artistId, null,
                "album ASC, track ASC");

        int pathColumn = trackCursor.getColumnIndex("_data");
        List<String> result = new ArrayList<String>();

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        trackCursor.moveToFirst();
        while (!trackCursor.isAfterLast()) {
            result.add(trackCursor.getString(pathColumn));
            trackCursor.moveToNext();
        }
        trackCursor.close();

        return result;
    }

    /**
     * The first call creates the adapter, mapping the artist, album count and track count columns
     * to the row views; later calls swap the new cursor into the existing adapter.
     */
    final void loadArtists() {
        Cursor cursor = queryArtists(null);
        // Column indices come from each new cursor and are used by every method that reads the
        // adapter cursor.
        idColumn = cursor.getColumnIndex("_id");
        artistColumn = cursor.getColumnIndex("artist");

        ArtistListAdapter adapter = (ArtistListAdapter) getListAdapter();
        if (getListAdapter() != null) {
            ((ArtistListAdapter) adapter).changeCursor(cursor);
            listView.invalidateViews();
            updateSelectedCount(selectedPaths.size());
        } else {
            adapter = new ArtistListAdapter(this, this, cursor, new String[] {
                    "artist", "number_of_albums",
                    "number_of_tracks" }, new int[] { R.id.title,
                    R.id.count_albums, R.id.songs_count });

            // Text typed to filter the list goes through ArtistFilterQueryProvider.
            adapter.setFilterQueryProvider(new ArtistFilterQueryProvider(this));

            setListAdapter(adapter);
        }
    }

    /**
     * Selects every artist in the adapter's current cursor, leaving the cursor after its last row.
     */
    protected final void selectAll() {
        Cursor c = ((ArtistListAdapter) getListAdapter()).getCursor();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            selectArtist(c.getLong(idColumn));
            c.moveToNext();
        }
    }

    /**
     * Replaces the selection with the songs of the artist and finishes with result 3
     */
    @Override
    protected final void onItemAction(int position, long itemId) {
        List songs = getArtistSongPaths(itemId);
        selectedPaths.clear();
        selectedPaths.addAll(songs);
        // The value 3 is stored in sortOrder and returned as the result code; currentTab 3 matches
        // what onActivityResult sets for result 3.
        sortOrder = 3;
        MusicLibraryActivity.currentTab = 3;
        setResult(sortOrder);
        finish();
    }

    /**
     * Asks for confirmation before deleting the artist's songs
     */
    @Override
    protected final void confirmDelete(long itemId) {
        ArtistListAdapter adapter = (ArtistListAdapter) getListAdapter();
        Cursor cursor = adapter.getCursor();
        // Moves the adapter cursor to the item's row before reading the name.
        cursor.moveToFirst();
        // Scans by id, because only the item id and not a list position is given here.
        while (!cursor.isAfterLast() && cursor.getLong(idColumn) != itemId) {
            cursor.moveToNext();
        }
        String artistName = cursor.getString(artistColumn);

        ConfirmDialog dlg = new ConfirmDialog(this,
                R.string.dlg_ttl_delete_artist_from_sd,
                R.string.dlg_msg_delete_artist_from_sd);
        // The listener gets the id and name so it can act once the user confirms.
        dlg.setPositiveListener(new DeleteArtistListener(this, itemId, artistName));
        // The artist name fills the dialog text.
        dlg.show(new String[] { artistName });
    }

    /*
     * Sets menu labels and takes the artist name from adapter
     */
    @Override
    protected final boolean prepareContextMenu(ContextMenu menu, int position) {
        menu.setLabels(selectLabel, deselectLabel, playLabel, addToPlaylistLabel,
                editTagsLabel, deleteLabel);

        ArtistListAdapter adapter = (ArtistListAdapter) getListAdapter();
        Cursor cursor = adapter.getCursor();
        // Here the list position is known, so the cursor moves straight to that row for the title.
        cursor.moveToPosition(position);

        menu.setTitle(cursor.getString(artistColumn));
        return true;
    }

    /**
     * Deselects all artists
     */
    protected final void clearSelection() {
        // Both are cleared together so that no count outlives its paths.
        selectedCounts.clear();
        selectedPaths.clear();
    }

    /**
     * Adds artist to playlist
     */
    @Override
    protected final void addToPlaylist(int position, long itemId) {
        // Sends every song of the artist, in album and track order, to the playlist manager.
        PlaylistManager.addToPlaylist(this, getArtistSongPaths(itemId));
    }

    @Override
    protected final void editTags(long itemId) {
        Intent intent = new Intent(this, EditTagsActivity.class);
        // Extras passed to EditTagsActivity: edit target 3, the artist id and the chosen
        // encodingPref.
        intent.putExtra("edit target", 3);
        intent.putExtra("artist", itemId);
        intent.putExtra("encoding", encodingPref);
        startActivity(intent);
    }

    @Override
    protected final void refreshView() {
        // Redraws the rows so their selection marks update, then reports how many paths are
        // selected.
        listView.invalidateViews();
        updateSelectedCount(selectedPaths.size());
    }

    /**
     * Deselects all songs of the artist
     */
    @Override
    protected final void deselectItem(int position, long itemId) {
        deselectArtist(itemId);
    }

    /**
     * Selects all songs of the artist
     */
    @Override
    protected final void selectItem(int position, long itemId) {
        selectArtist(itemId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 2 drops the whole selection and closes this screen without reading data.
        if (resultCode == 2) {
            selectedPaths.clear();
            selectedCounts.clear();
            finish();
            return;
        }
        if (data == null) {
            return;
        }
        // The album browser returns its selected paths and the artist id; these start as the paths
        // that onListItemClick moved out before opening it.
        ArrayList songPaths = (ArrayList) data.getExtras().getSerializable("songs");
        long artistId = data.getExtras().getLong("artist");

        // Result 3 replaces the selection with the returned paths instead of adding to it.
        if (3 == resultCode) {
            selectedPaths.clear();
            MusicLibraryActivity.currentTab = 3;
        }
        selectedPaths.addAll(songPaths);
        int count = 0;
        // Adds to any existing count. Example: a stored 2 plus 3 returned paths gives 5.
        if (selectedCounts.get(artistId) != null) {
            count = (Integer) selectedCounts.get(artistId);
        }
        selectedCounts.put(artistId, count + songPaths.size());

        // Results 1 and 3 also close this screen; other codes keep the artist list open.
        if (1 == resultCode || 3 == resultCode) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Analytics.init(this, getResources().getString(R.string.trace_url),
                getResources().getString(R.string.trace_verification_code));
        long time = System.currentTimeMillis();
        String musicDirsString = preferences.getString(getResources()
                .getString(R.string.music_dirs_list), "");

        // Folders are stored as one string joined by "--;--"; an empty string splits to [""],
        // which counts as no folders.
        String[] musicDirs = musicDirsString.split("--;--");
        if (musicDirs.length > 0 && !musicDirs[0].equals("")) {
            // conditions matches tracks outside every folder (NOT LIKE joined by AND);
            // insideConditions matches tracks inside any folder (LIKE joined by OR).
            StringBuilder conditions = new StringBuilder();
            StringBuilder insideConditions = new StringBuilder();
            for (String dir : musicDirs) {
                conditions.append("_data NOT LIKE ").append(
                        DatabaseUtils.sqlEscapeString("%" + dir + "%")).append(" AND ");
                insideConditions.append("_data LIKE ").append(
                        DatabaseUtils.sqlEscapeString("%" + dir + "%")).append(" OR ");
            }
            // Removes the trailing " OR " separator.
            insideConditions.setLength(insideConditions.length() - " OR ".length());
            Cursor insideCursor = getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Media.ARTIST_ID }, insideConditions.toString(), null, null);
            // Artists with at least one track inside a music folder; these are never hidden.
            HashSet<Long> visibleIds = new HashSet<Long>();
            insideCursor.moveToFirst();
            while (!insideCursor.isAfterLast()) {
                visibleIds.add(insideCursor.getLong(0));
                insideCursor.moveToNext();
            }
            insideCursor.close();
            conditions.setLength(conditions.length() - " AND ".length());

            // Sorted by artist_id so that consecutive rows for the same artist collapse into one
            // check.
            Cursor cursor = getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Media.ARTIST_ID }, conditions.toString(), null, "artist_id");

            // Starts at -2, so the first row counts as a new artist unless its own id is -2.
            long id = -2;
            StringBuilder invisibleArtists = new StringBuilder();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long lastId = cursor.getLong(0);
                if (id != lastId) {
                    id = lastId;
                    if (!visibleIds.contains(id)) {
                        // Example: with folder "/music", artist 7 with tracks only in "/downloads"
                        // gets "_id!=7", while artist 8 with tracks in both places is in
                        // visibleIds and stays listed.
                        invisibleArtists.append("_id!=").append(id).append(" AND ");
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
            if (invisibleArtists.length() > 0) {
                invisibleArtists.setLength(invisibleArtists.length() - " AND ".length());
            }
            whereClause = invisibleArtists.toString();
        } else {
            whereClause = "";
        }
        // Logs how long the folder filtering took.
        Log.d(logTag, "Get invisible albums " + (System.currentTimeMillis() - time) + " ms");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        queueId = pref.getInt(
                getResources().getString(R.string.queue_id), 0);
        lastArtistPosition = pref.getInt(
                getResources().getString(R.string.last_artist_in_lib), 0);

        artistProjection = new String[] {
                "_id",
                "artist",
                "number_of_albums",
                "number_of_tracks"
        };
        trackProjection = new String[] { "_data" };

        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // The caller passes its current selection under "selected", so this tab extends that
            // list rather than starting empty.
            selectedPaths = (ArrayList) incomingIntent.getExtras().getSerializable(
                    "selected");

        } else {
            selectedPaths = new ArrayList();
        }

        // Needs whereClause and artistProjection set above; afterwards the list scrolls to the
        // position that onDestroy saved.
        loadArtists();
        listView.setSelection(lastArtistPosition);

        ((ViewGroup) findViewById(R.id.title_layout)).setVisibility(View.GONE);
        selectionPanel = DialogFactory.createActionBar(this, "");

        // The action menu's select all and deselect all items are wired to their listeners.
        actionMenu.setItemListener(R.id.select_all, new SelectAllListener(
                this));
        actionMenu.setItemListener(R.id.deselect_all, new DeselectAllListener(
                this));

        // Set last; onListItemClick uses it as the analytics label.
        logTag = "ArtistBrowser";
    }

    /**
     * Called on closing of activity. Saves the first visible position in the
     * artist list
     */
    @Override
    protected void onDestroy() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(getResources().getString(R.string.last_artist_in_lib), listView
                .getFirstVisiblePosition());
        edit.commit();

        ArtistListAdapter adapter = (ArtistListAdapter) listView.getAdapter();
        Cursor cursor = adapter.getCursor();
        // Closes the adapter's cursor before the base class tears down.
        if (cursor != null) {
            cursor.close();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back sets initialTab and empties the selection before the default handling
                // closes the screen.
                initialTab = true;
                selectedPaths.clear();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handler for onclick action
     */
    @Override
    protected void onListItemClick(ListView listView, View v, int position,
                                   long id) {
        super.onListItemClick(listView, v, position, id);

        //we come out here when click is not from selection mode.
        if (!paused) {
            // Moves this artist's selected paths out of selectedPaths into the list sent to the
            // album browser and drops the artist's count; onActivityResult adds back whatever is
            // returned. Example: an artist with 4 songs, 2 of them selected, sends those 2 and
            // shrinks selectedPaths by 2.
            List<String> paths = getArtistSongPaths(id);
            List alreadySelPaths = new ArrayList<String>();
            for (String path : paths) {
                if (selectedPaths.contains(path)) {
                    alreadySelPaths.add(path);
                    selectedPaths.remove(path);
                }
            }
            selectedCounts.remove(id);

            Intent intent = new Intent(this, AlbumBrowserActivity.class);
            // tells the album browser that it was opened from the artist list
            intent.putExtra("parent", true);
            intent.putExtra("selected", (ArrayList) alreadySelPaths);
            intent.putExtra("artist", id);
            // This count leaves out the paths moved above.
            intent.putExtra("selected songs count", selectedPaths.size());
            startActivityForResult(intent, 0);
            Analytics.trackEvent("MediaLibrary", "Open in context", "album from artist");
        } else {
            // In selection mode a tap toggles the artist, based on whether it has a count entry.
            if (selectedCounts.containsKey(id)) {
                deselectArtist(id);
            } else {
                selectArtist(id);
            }
            Analytics.trackEvent("MediaLibrary", "Select - tap", logTag);
        }
        refreshView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, including after the album browser, so the rows and
        // count show the latest selection.
        restoreSelectedCounts(selectedCounts, MediaStore.Audio.Media.ARTIST_ID);
        if (listView != null) {
            listView.invalidateViews();
            updateSelectedCount(selectedPaths.size());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start opens an analytics session and sends queued events; onStop ends the session.
        Analytics.startSession(this);
        Analytics.dispatch();
    }

    @Override
    protected void onStop() {
        Analytics.stopSession(this);
        super.onStop();
    }
}
