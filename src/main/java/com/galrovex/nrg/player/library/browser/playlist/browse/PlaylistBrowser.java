/*
 * Lists, searches and loads user playlists from the music content provider, and runs bulk playlist
 * maintenance off the UI thread. Every playlist query excludes the row titled with the localized
 * queue title, bound to the single "?" that each selection carries. listPlaylists walks the
 * playlist cursor and calls getPlaylistSongs for each row, which picks the rated-songs query, the
 * recent-songs query or the per-playlist query by id. Delete and restore work run on a new
 * low-priority thread and report through the callback on that thread.
 */
package com.galrovex.nrg.player.library.browser.playlist.browse;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.browser.playlist.browse.model.PlaylistItem;
import com.galrovex.nrg.player.library.browser.songs.SongBrowserFragment;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.skins.utils.Callback;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistBrowser {

    private static final String[] projection = new String[] {
        "_id",
        "playlist_title"
    };

    private Context          context;
    private ContentResolver  resolver;
    /**
     * Localized queue title, bound as the selection argument so the queue never shows up as a
     * browsable or deletable playlist.
     */
    private String           queueTitle;

    public PlaylistBrowser(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.queueTitle = context.getResources().getString(R.string.queue_title);
    }

    public final List<PlaylistItem> listPlaylists() {
        List<PlaylistItem> playlists = new ArrayList<PlaylistItem>();
        // skip the top rated (-2) and last download (-1) playlists
        String selection = this.buildSelection("") + " AND _id != -2 AND _id != -1";
        // With an empty query buildSelection still appends LIKE '%%', which matches every non-null
        // title, so this keeps the queue exclusion, drops null titles, and then removes the two
        // sentinel ids.
        Cursor cursor = this.queryPlaylists(selection);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        PlaylistItem playlist = new PlaylistItem();
                        // A missing column yields a null name or an id of 0 rather than an
                        // exception.
                        int idx = cursor.getColumnIndex("playlist_title");
                        playlist.setName(idx >= 0 ? cursor.getString(idx) : null);
                        idx = cursor.getColumnIndex("_id");
                        long id = idx >= 0 ? cursor.getLong(idx) : 0;
                        // One extra provider query per playlist, so the cost grows with the
                        // playlist count.
                        List<SongInfo> songs = getPlaylistSongs(id);
                        playlist.setSongs(songs);
                        playlists.add(playlist);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return playlists;
    }

    /**
     * Returns an open cursor that the caller must close; a null query lists every playlist except
     * the queue.
     */
    public final Cursor searchPlaylists(String query) {
        return this.queryPlaylists(this.buildSelection(query));
    }

    @SuppressWarnings("deprecation")
    private Cursor queryPlaylists(String selection) {
        // Sorted case-insensitively by title; the one-element argument array matches the single
        // placeholder in every selection from buildSelection.
        return this.resolver.query(MusicContract.Playlist.CONTENT_URI, projection,
                selection,
                new String[] { queueTitle },
                "playlist_title COLLATE NOCASE ASC");
    }

    public final ArrayList<SongInfo> getPlaylistSongs(long playlistId) {
        ArrayList<SongInfo> result = new ArrayList<SongInfo>();

        Cursor cursor = null;
        // Ids -2 and -1 select computed lists from the song table; any other id reads that
        // playlist's rows by order_number, with song_id breaking ties.
        if (playlistId == -2L) {
            // top rated
            cursor = this.resolver.query(MusicContract.Song.CONTENT_URI,
                    MusicContract.SONG_BRIEF_COLUMNS, "rating > 0", null, "rating DESC");
        }
        else if (playlistId == -1L) {
            // last download
            Context context = this.context;
            // Recent songs are first limited to the configured music directories, then filtered by
            // SongDatabase.withRecentFilter, newest first.
            String path = SongBrowserFragment.buildMusicDirsFilter(context);
            cursor = this.resolver.query(MusicContract.Song.CONTENT_URI,
                    MusicContract.SONG_BRIEF_COLUMNS,
                    SongDatabase.withRecentFilter(context, path), null,
                    "date_added DESC,artist_title ASC,album_title ASC,song_title ASC");
        }
        else {
            cursor = this.resolver.query(MusicContract.PlaylistSong.buildUri(playlistId),
                    MusicContract.SONG_COLUMNS, null, null,
                    "playlist_id ASC,order_number ASC,song_id ASC");
        }

        if (cursor != null) {
            try {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop never
                // runs and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // The row reader is chosen by PlaylistManager.isSentinelId rather than by
                    // which query ran above, so it must agree with the -2 and -1 branches for rows
                    // to be parsed with the matching column set.
                    SongInfo song = PlaylistManager.isSentinelId(playlistId) ? SongInfo.fromCursor(cursor) : SongInfo.fromPlaylistCursor(cursor);
                    result.add(song);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * A non-null query is wrapped in % wildcards and quoted by DatabaseUtils.sqlEscapeString, so
     * "rock" gives "playlist_title != ? AND playlist_title LIKE '%rock%' "; % and _ typed by the
     * user keep their LIKE meaning.
     */
    private static String buildSelection(String query) {
        String selection = "playlist_title != ?";
        if (query != null) {
            selection = String.format("%1$s AND %2$s ", selection,
                    "playlist_title LIKE " +
                            DatabaseUtils.sqlEscapeString("%" + query + "%"));
        }
        return selection;
    }

    @SuppressWarnings("deprecation")
    public final Loader<Cursor> createCursorLoader() {
        // Same queue filter as queryPlaylists, but ordered without NOCASE, so letter case can
        // order rows differently from listPlaylists.
        return new CursorLoader(this.context, MusicContract.Playlist.CONTENT_URI,
                projection, "playlist_title != ?",
                new String[] { this.queueTitle }, "playlist_title");
    }

    /**
     * The callback receives true on the worker thread even when the query returned null, so
     * callers that need the UI thread must post the result themselves.
     */
    public final void deleteAllPlaylists(final Callback<Boolean> callback) {
        runInBackground(new Runnable() {

            @Override
            public final void run() {
                // String[]...specifies the columns we want for each row
                @SuppressWarnings("deprecation")
                Cursor cursor = resolver.query(MusicContract.Playlist.CONTENT_URI, new String[] { "_id" }, "playlist_title!=?",
                        new String[] { queueTitle }, null);
                if (cursor != null) {
                    try {
                        PlaylistManager.create(context);
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            // Column 0 is _id, the only projected column.
                            PlaylistManager.deletePlaylist(context, cursor.getInt(0));
                            cursor.moveToNext();
                        }
                    } finally {
                        cursor.close();
                    }
                }
                callback.onResult(true);
            }
        });
    }

    public final void restoreDefaults(final Callback<Boolean> callback) {
        runInBackground(new Runnable() {

            @Override
            public final void run() {
                // Sync runs before the rebuild, and the callback fires only after both return.
                PlaylistManager.syncPlaylists(context, false);
                PlaylistManager.rebuildAllPlaylists(context);
                callback.onResult(true);
            }
        });
    }

    /**
     * Each call starts a fresh thread, so two overlapping calls run concurrently with no ordering
     * between them.
     */
    private static void runInBackground(Runnable agent) {
        Thread th = new Thread(agent);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }
}
