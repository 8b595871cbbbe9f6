/*
 * Reads and changes the app's song table through the content resolver, with a few lookups in the
 * system media store. Single-song lookups share querySong, which turns the first matching row into
 * a SongInfo read through SongScanner.SONG_PROJECTION. Every cursor opened here is closed in a
 * finally block. Path-based batch methods split large inputs into chunks of at most 300 bound
 * arguments built with SelectionBuilder. The two async methods run their lookup on a new thread
 * and report through a Callback on that thread.
 */
package com.galrovex.nrg.player.library.songs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galrovex.nrg.player.library.browser.file.FileBrowserManager;
import com.galrovex.nrg.player.library.browser.songs.SongBrowserFragment;
import com.galrovex.nrg.player.library.scanner.MediaFileScanner;
import com.galrovex.nrg.player.library.system.SystemMediaManager;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.db.SelectionBuilder;
import com.galrovex.nrg.skins.utils.Callback;
import com.galrovex.nrg.skins.utils.Message2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SongDatabase {
    public static final String[] SONG_COLUMNS = new String[]{"_id", "song_title", "path", "album_title", "artist_title", "duration", "order_number", "song_id"};

    private Context context;
    private SystemMediaManager systemLibrary;

    private SongDatabase(Context context) {
        this.context = context;
        this.systemLibrary = new SystemMediaManager();
    }

    public static SongDatabase create(Context context) {
        return new SongDatabase(context);
    }

    /**
     * Removes the song from the system media store, matched by file path, and from the app's song
     * table, matched by id. The two deletes are separate calls and do not depend on each other's
     * result.
     */
    public static void deleteSong(Context context, String path, int songId) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
        context.getContentResolver().delete(MusicContract.Song.CONTENT_URI, "song._id = " + songId, null);
    }

    public static String withRecentFilter(Context context, String where) {
        // Finds the newest date_added among songs that pass the music-folder filter. The DESC
        // order puts it in the first row.
        Cursor c = context.getContentResolver().query(MusicContract.Song.CONTENT_URI, new String[]{"date_added"}, SongBrowserFragment.buildMusicDirsFilter(context.getApplicationContext()), (String[]) null, "date_added DESC");
        long recentTimestamp = 0L;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    recentTimestamp = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }

        // Songs added within an hour of the newest one count as recent
        if (recentTimestamp > 0L) {
            // With a newest value of 1700000 this gives "date_added > 1696400". If no row was
            // found, the timestamp stays 0 and where is returned unchanged.
            String recentAdditionFilter = "date_added > " + (recentTimestamp - 3600L);
            // An existing where is wrapped in parentheses so an OR inside it stays within the AND
            // with the recent filter.
            if (!TextUtils.isEmpty(where)) {
                where = String.format("(%1$s) AND %2$s", where, recentAdditionFilter);
            } else {
                where = recentAdditionFilter;
            }
        }

        return where;
    }

    /**
     * The callback runs on the new background thread, not on the caller's. It receives the song's
     * mediaId, or onError when no row has that path.
     */
    public final void findSongIdAsync(final Context context, final String path, final Callback<Long> callback) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                SongInfo song = SongDatabase.getSongByPath(context, path);
                if (song != null) {
                    callback.onResult(Long.valueOf(song.getMediaId()));
                } else {
                    Callback failedCallback = callback;
                    new Message2(0);
                    failedCallback.onError();
                }

            }
        })).start();
    }

    public static SongInfo getSongById(Context context, long songId) {
        // The numeric id is concatenated into the condition, while path lookups bind the path as
        // an argument.
        return querySong(context, "song._id = " + songId, null);
    }

    public static SongInfo getSongByPath(Context context, String path) {
        return querySong(context, "path=?", new String[]{path});
    }

    /**
     * Unlike findSongIdAsync, this always calls onResult, passing null when no song has the path.
     */
    public final void getSongByPathAsync(final Context context, final String path, final Callback<SongInfo> callback) {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                SongInfo song = SongDatabase.querySong(context, "path=?", new String[]{path});
                callback.onResult(song);
            }
        })).start();
    }

    /**
     * Returns only the first matching row, or null when the cursor is null or empty. SongInfo
     * reads the SONG_PROJECTION column names, so the two must stay in step.
     */
    private static SongInfo querySong(Context context, String where, String[] selectionArgs) {
        SongInfo result = null;
        Cursor c = context.getContentResolver().query(MusicContract.Song.CONTENT_URI, SongScanner.SONG_PROJECTION, where, selectionArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    result = SongInfo.fromCursor(c);
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    public static boolean isSongAvailable(Context context, long songId) {
        SongInfo song = getSongById(context, songId);
        // True only when a song row exists and its file is still present on disk.
        return song != null && new File(song.getPath()).exists();
    }

    public static void setRating(Context context, int songId, int rating) {
        ContentValues values = new ContentValues();
        values.put("rating", rating);
        // The id is bound as a string argument, and the count of updated rows is ignored.
        context.getContentResolver().update(MusicContract.Song.CONTENT_URI, values, "song._id = ?", new String[]{String.valueOf(songId)});
    }

    public static ArrayList<Long> findSongIdsByArtist(Context context, String artist) {
        ArrayList<Long> ids = new ArrayList();
        String query;
        // Each space-separated word becomes its own LIKE '%word%' condition, joined with AND. So
        // "Black Keys" matches any artist title containing both words, in any order. A null artist
        // leaves the selection null, which returns every song's id.
        String[] names = artist == null ? new String[0] : artist.split(" ");
        String select;
        if (names.length > 0) {
            query = String.format("%1$s LIKE %2$s", "artist_title", escapeLike(names[0]));
            StringBuilder whereBuilder = new StringBuilder(query);

            for (int i = 1; i < names.length; ++i) {
                names[i] = names[i].trim();
                select = String.format("%1$s LIKE %2$s", "artist_title", escapeLike(names[i]));
                whereBuilder.append(" and ").append(select);
            }

            select = whereBuilder.toString();
        } else {
            select = null;
        }

        query = select;
        Cursor c = context.getContentResolver().query(MusicContract.Song.CONTENT_URI, new String[]{"song._id", "artist_title"}, query, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        ids.add(c.getLong(0));
                        c.moveToNext();
                    }
                }
            } finally {
                c.close();
            }
        }

        return ids;
    }

    private static String escapeLike(String subString) {
        // Wraps the text in % wildcards and quotes it as an SQL string literal, so a quote inside
        // a name is escaped instead of ending the literal.
        return DatabaseUtils.sqlEscapeString("%" + subString + "%");
    }

    public static int getAlbumIdOfSong(Context context, int songId) {
        Cursor c = context.getContentResolver().query(MusicContract.Song.CONTENT_URI, new String[]{"song_album_id"}, "song._id = " + songId, null, null);
        // Stays -1 when the song has no row.
        int id = -1;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getInt(0);
                }
            } finally {
                c.close();
            }
        }

        return id;
    }

    public static SongInfo getSongByAlbumId(Context context, long albumId) {
        SongInfo song = null;
        // Returns whichever album song comes first, since no sort order is given, or null when the
        // album has none.
        Cursor c = context.getContentResolver().query(MusicContract.Song.CONTENT_URI, SongScanner.SONG_PROJECTION, "song_album_id = " + albumId, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    song = SongInfo.fromCursor(c);
                }
            } finally {
                c.close();
            }
        }

        return song;
    }

    public static String getSongPath(Context context, long songId) {
        String path = null;
        // Reads the system media store, not the app's song table, so songId must be a media store
        // _id.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, "_id = " + songId, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    path = c.getString(0);
                }
            } finally {
                c.close();
            }
        }

        return path;
    }

    /**
     * Keeps every non-directory entry. A directory is kept only if its canonical path appears
     * inside some stored parent_dir that starts with dir, so folders without songs below them are
     * dropped. Input order is preserved.
     */
    public final ArrayList<File> filterFiles(String dir, List<File> files) {
        List<String> parentDirs = this.getParentDirs(dir);
        ArrayList<File> foundDirs = new ArrayList();
        Iterator fileIterator = files.iterator();

        while (true) {
            while (fileIterator.hasNext()) {
                File file = (File) fileIterator.next();
                String filePath;
                if (file.isDirectory()) {
                    filePath = FileBrowserManager.canonicalPath(file);
                    Iterator dirIterator = parentDirs.iterator();

                    while (dirIterator.hasNext()) {
                        String parentDir = (String) dirIterator.next();
                        if (parentDir.contains(filePath)) {
                            foundDirs.add(file);
                            break;
                        }
                    }
                } else {
                    foundDirs.add(file);
                }
            }

            return foundDirs;
        }
    }

    private List<String> getParentDirs(String dir) {
        // The trailing % makes this a prefix match on parent_dir. sqlEscapeString then quotes the
        // whole pattern.
        String dirLike = dir + "%";
        dirLike = DatabaseUtils.sqlEscapeString(dirLike);
        // DISTINCT in the projection returns each folder once, however many songs it holds.
        Cursor c = this.context.getContentResolver().query(MusicContract.Song.CONTENT_URI, new String[]{"DISTINCT parent_dir"}, "parent_dir LIKE " + dirLike, null, null);
        List<String> result = new ArrayList();
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    while (true) {
                        result.add(c.getString(0));
                        if (!c.moveToNext()) {
                            break;
                        }
                    }
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    /**
     * Directories go straight into the result. Regular files are looked up by canonical path and
     * kept only if a song row matches them and the optional where. Within each batch, directories
     * come before the matched files.
     */
    public final ArrayList<File> findSongsForFiles(File[] files, String where) {
        ArrayList<File> result = new ArrayList();

        // Query in batches of at most 300 paths
        int i;
        // i is the last offset inside the current batch, so the next batch starts at start + i +
        // 1. With 650 files the batches start at 0, 300 and 600, with i of 299, 299 and 49.
        for (int start = 0; start < files.length; start = start + i + 1) {
            i = Math.min(300, files.length - start) - 1;
            if (i >= 0) {
                SelectionBuilder query = new SelectionBuilder();
                addFileToQuery(files[start], result, query);

                for (int j = 1; j <= i; ++j) {
                    addFileToQuery(files[start + j], result, query);
                }

                // A batch made only of directories adds no condition, so no query is run for it.
                if (!query.isEmpty()) {
                    if (!TextUtils.isEmpty(where)) {
                        query.addCondition(where);
                    }

                    result.addAll(this.querySongFiles(query));
                }
            }
        }

        return result;
    }

    private static void addFileToQuery(File file, ArrayList<File> result, SelectionBuilder query) {
        if (file.isFile()) {
            // Only the first condition lacks the leading OR, giving "path=? OR path=? ...".
            String condition = query.isEmpty() ? "path=?" : " OR path=?";
            query.append2(condition, MediaFileScanner.canonicalPathOf(file));
        } else {
            result.add(file);
        }
    }

    private List<File> querySongFiles(SelectionBuilder query) {
        List<File> result = new ArrayList();
        // Queries SONG_FILES_URI and turns only the path column, index 1, into a File.
        Cursor c = this.context.getContentResolver().query(MusicContract.Song.SONG_FILES_URI, new String[]{"song._id", "path"}, query.toString(), query.getSelectionArgs(), null);
        if (c != null) {
            try {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    result.add(new File(c.getString(1)));
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    /**
     * Changes the list in place so it ends up holding only paths that have no row in the song
     * table.
     */
    public static void removeSongsByPath(Context context, ArrayList<String> paths) {
        int i = 0;

        int batchLength;
        while (i < paths.size()) {
            batchLength = Math.min(300, paths.size() - i);
            if (batchLength > 0) {
                SelectionBuilder query = new SelectionBuilder();
                query.append2("path=?", paths.get(i));

                for (int j = 1; j < batchLength; ++j) {
                    query.append2(" OR path=?", paths.get(i + j));
                }

                int removed = removeMatchingPaths(context, paths, query);
                // Found paths are removed from the list itself, which shifts later entries
                // forward, so i moves back by the number removed. With 500 distinct paths and 120
                // found among the first 300, i becomes 0 - 120 + 300 = 180, the first entry not
                // yet checked.
                i -= removed;
            }

            i += batchLength;
        }

    }

    private static int removeMatchingPaths(Context context, ArrayList<String> storedPaths, SelectionBuilder query) {
        // Returns how many entries left the list. ArrayList.remove(Object) drops only the first
        // equal entry for each returned row.
        int prevCount = storedPaths.size();
        Cursor c = context.getContentResolver().query(MusicContract.Song.CONTENT_URI, new String[]{"path"}, query.toString(), query.getSelectionArgs(), null);
        if (c != null) {
            try {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    storedPaths.remove(c.getString(0));
                }
            } finally {
                c.close();
            }
        }

        return prevCount - storedPaths.size();
    }

    public static List<String> getPathsByAlbumId(Context context, long albumId) {
        List<String> result = new ArrayList();
        Cursor c = context.getContentResolver().query(MusicContract.Song.CONTENT_URI, new String[]{"path"}, "song_album_id = " + albumId, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    while (true) {
                        result.add(c.getString(0));
                        if (!c.moveToNext()) {
                            break;
                        }
                    }
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    public static String getPathBySongId(Context context, int songId) {
        String path = null;
        Cursor c = context.getContentResolver().query(MusicContract.Song.CONTENT_URI, new String[]{"path"}, "song._id = " + songId, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    path = c.getString(0);
                }
            } finally {
                c.close();
            }
        }

        return path;
    }

    public static SongInfo findSongByDetails(Context context, String fileName, String title, String album, String artist, long duration) {
        // The pattern "%/" + fileName requires the file name to be the last path segment. Title,
        // album, artist and duration must match exactly, with duration bound as its decimal
        // string.
        String fileLike = "path LIKE " + DatabaseUtils.sqlEscapeString("%/" + fileName);
        String[] selectionArgs = new String[]{title, album, artist, String.valueOf(duration)};
        return querySong(context, fileLike + " AND song_title = ? AND album_title = ? AND artist_title = ? AND duration = ?", selectionArgs);
    }

    public final ArrayList<String> getPathsByArtistId(long artistId, String selection) {
        String query = "song_artist_id = " + artistId;
        if (!TextUtils.isEmpty(selection)) {
            // The extra selection is parenthesized so any OR in it stays inside the AND with the
            // artist id.
            query = String.format("%1$s AND (%2$s)", query, selection);
        }

        // Ordered by album title, then track, so an artist's paths come back album by album in
        // track order.
        Cursor c = this.context.getContentResolver().query(MusicContract.Song.CONTENT_URI, new String[]{"path", "album_title", "song_artist_id"}, query, null, "album_title ASC, track ASC");
        ArrayList<String> result = new ArrayList();
        if (c != null) {
            try {
                int pathIdx = c.getColumnIndex("path");

                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    result.add(c.getString(pathIdx));
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    public final String getAlbumTitle(long albumId) {
        String albumTitle = null;
        // Both title getters read the album table. getArtistTitle takes an album id and returns
        // that album's artist.
        Cursor c = this.context.getContentResolver().query(MusicContract.Album.CONTENT_URI, new String[]{"album_title"}, "album._id = " + albumId, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    albumTitle = c.getString(0);
                }
            } finally {
                c.close();
            }
        }

        return albumTitle;
    }

    public final String getArtistTitle(long albumId) {
        String artistTitle = null;
        Cursor c = this.context.getContentResolver().query(MusicContract.Album.CONTENT_URI, new String[]{"artist_title"}, "album._id = " + albumId, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    artistTitle = c.getString(0);
                }
            } finally {
                c.close();
            }
        }

        return artistTitle;
    }
}
