/*
 * Holds the shared constants for reading the music library through a content provider: the column
 * lists for song projections, the positions of some of those columns, the SQL sort clauses, and
 * one content URI per table. Every URI uses the same provider authority and differs only in its
 * last path segment. PlaylistSong is the only nested class that builds a URI from an id.
 */
package com.galrovex.nrg.player.utils.db;

import android.content.ContentUris;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class MusicContract {

    /**
     * Full song projection. The positions of its entries are what the *_INDEX constants below
     * refer to. Both "_id" and "song._id" appear, so a query that joins tables needs the table
     * prefix to get the song id.
     */
    public static final String[] SONG_COLUMNS = new String[] {
            "path",
            "_id",
            "playlist_id",
            "song._id",
            "song_title",
            "artist_title",
            "album_title",
            "genre_title",
            "duration",
            "order_number",
            "rating",
            "online"
    };

    /**
     * Shorter projection without playlist fields. Its positions differ from SONG_COLUMNS; for
     * example, "path" is at index 1 here but at index 0 there.
     */
    public static final String[] SONG_BRIEF_COLUMNS = new String[] {
            "song._id",
            "path",
            "song_title",
            "artist_title",
            "album_title",
            "genre_title",
            "duration",
            "rating",
            "online"
    };

    // Column positions in SONG_COLUMNS
    public static int SONG_ID_INDEX = 3;
    /**
     * Traced against SONG_COLUMNS: index 3 is "song._id", 4 is "song_title", 5 is "artist_title",
     * 8 is "duration" and 10 is "rating". In SONG_BRIEF_COLUMNS, index 4 would instead be
     * "album_title", so these indexes only fit cursors built with the full projection.
     */
    public static int SONG_TITLE_INDEX = 4;
    public static int ARTIST_TITLE_INDEX = 5;
    public static int DURATION_INDEX = 8;
    public static int RATING_INDEX = 10;

    /**
     * Each entry is a complete SQL ORDER BY clause. COLLATE NOCASE makes the title comparisons
     * ignore ASCII case, and order_number breaks ties among songs with equal titles.
     */
    public static final List<String> SONG_SORT_ORDERS = new ArrayList<String>() {{
        add("order_number ASC,song_title COLLATE NOCASE ASC");
        add("artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC");
        add("song_title COLLATE NOCASE ASC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC");
    }};

    /**
     * Older clauses that compare case-sensitively and name "artist" and "album" columns rather
     * than the "_title" columns used above. The third entry puts higher ratings first.
     */
    public static final List<String> LEGACY_SORT_ORDERS = new ArrayList<String>() {{
        add("order_number ASC,song_title ASC");
        add("artist ASC, album ASC, order_number,song_title ASC");
        add("rating DESC, artist ASC, album ASC, order_number,song_title ASC");
    }};

    /**
     * The song table URI, plus a "files" sub-path under it.
     */
    public static final class Song {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/song");

        public static final Uri SONG_FILES_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/song/files");
    }

    public static final class CorruptedSong {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/corrupted_song");
    }

    public static final class Lyrics {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/lyrics");
    }

    public static final class Playlist {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/playlist");
    }

    /**
     * Playlist membership rows. buildUri narrows the base URI to one playlist.
     */
    public static final class PlaylistSong {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/playlist_song");

        /**
         * Appends the id as the last path segment; for example, id 42 gives the base URI followed
         * by "/42".
         */
        public static Uri buildUri(long playlistId) {
            return ContentUris.withAppendedId(CONTENT_URI, playlistId);
        }
    }

    public static final class Genre {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/genre");
    }

    public static final class Artist {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/artist");
    }

    public static final class Album {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/album");
    }

    public static final class Preset {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/preset");
    }

    public static final class SongInfo {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/song_info");
    }

    public static final class BackgroundThemes {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galrovex.nrg.plyaer.db.MusicLibruary/background_themes");
    }
}
