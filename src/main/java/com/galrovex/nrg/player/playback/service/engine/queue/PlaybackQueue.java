/*
 * Keeps one playback queue stored as playlist rows in the content provider. The queue is
 * identified by queueId and addressed by queueUri, and static helpers read and write the sort,
 * shuffle, repeat and queue-id preferences. loadQueue must run before the row operations, because
 * clearQueue, removeById, removeBySongId, moveSong, getQueueCursor and the duration queries all
 * work on queueUri, and only loadQueue sets it. fillQueue and fillFromRatings build rows holding
 * song_id and a zero-based order_number, then bulk-insert them into the URI obtained from
 * QueueManager. Negative ids select virtual sources: -1 for recently added songs and -2 for rated
 * songs.
 */
package com.galrovex.nrg.player.playback.service.engine.queue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.browser.songs.SongBrowserFragment;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.scanner.ScanMediaService;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.player.utils.db.MusicContract.PlaylistSong;
import com.galrovex.nrg.player.utils.db.MusicContract.Song;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class PlaybackQueue {

    /**
     * The lock and the volatile field give double-checked creation: callers that find instance
     * already set skip locking, and the second check inside the lock stops two racing threads from
     * each building an instance.
     */
    private static Lock lock = new ReentrantLock();
    private static volatile PlaybackQueue instance;

    /**
     * Content URI of the queue's playlist rows; null until loadQueue finds an id above zero.
     */
    private Uri queueUri;
    /**
     * Id of the playlist that holds the queue; hasQueue treats zero or below as no queue.
     */
    private int queueId;

    private PlaybackQueue() {
    }

    public static PlaybackQueue getInstance() {
        if (instance == null) {
            lock.lock();
            try {
                if (instance == null) {
                    instance = new PlaybackQueue();
                }
            } finally {
                lock.unlock();
            }
        }
        return instance;
    }

    /**
     * Returns the stored sort clause, or the default when none is stored. A stored value that
     * mentions play_order is replaced by the default both in the result and in preferences, so
     * later reads skip the rewrite.
     */
    public static String getSortOrder(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String sortOrder = preferences.getString("sort", "order_number ASC,song_title COLLATE NOCASE ASC");

        // check for deprecated sort use
        if (sortOrder.contains("play_order")) {
            sortOrder = "order_number ASC,song_title COLLATE NOCASE ASC";
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString("sort", "order_number ASC,song_title COLLATE NOCASE ASC");
            editor.apply();
        }
        return sortOrder;
    }

    public static void setSortOrder(Context context, String sortOrder) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sort", sortOrder).apply();
    }

    /**
     * Shuffle and repeat are plain ints in the default preferences, both defaulting to 0;
     * QueueManager cycles shuffle over 0–1 and repeat over 0–2.
     */
    public static int getShuffleMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("shuffle mode", 0);
    }

    public static void setShuffleMode(Context context, int mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("shuffle mode", mode).apply();
    }

    public static int getRepeatMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("repeat mode", 0);
    }

    public static void setRepeatMode(Context context, int mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("repeat mode", mode).apply();
    }

    /**
     * An id of zero or more counts the rows under that playlist's URI, -1 delegates to
     * PlaylistManager.countSongs and -2 to the rated-song count. Any other negative id, or a null
     * cursor, yields 0.
     */
    public static int countSongs(Context context, int queueId) {
        int numSongs = 0;
        if (queueId >= 0) {
            Cursor cursor = context.getContentResolver().query(
                    PlaylistSong.buildUri(queueId),
                    new String[]{"_id"}, null, null,
                    "playlist_id ASC,order_number ASC,song_id ASC");
            if (cursor != null) {
                try {
                    numSongs = cursor.getCount();
                } finally {
                    cursor.close();
                }
            }
        } else {
            switch (queueId) {
                case -1:
                    numSongs = PlaylistManager.countSongs(context);
                    break;
                case -2:
                    // rated songs
                    numSongs = PlaylistManager.countRatedSongs(context.getContentResolver());
                    break;
            }
        }
        return numSongs;
    }

    /**
     * Deletes every row under queueUri and does nothing before loadQueue has set it; a failure is
     * logged rather than thrown.
     */
    public void clearQueue(Context context) {
        if (queueUri != null) {
            try {
                context.getContentResolver().delete(queueUri, null, null);
            } catch (Exception ex) {
                Logger.errorWithThrowable("NRG::QueueController", "Fail clear queue", ex);
            }
        }
    }

    /**
     * Matches the queue row's _id, not the song id, and returns the number of rows deleted.
     */
    public int removeById(Context context, int id) {
        return context.getContentResolver().delete(queueUri, "_id = " + id, null);
    }

    /**
     * Removes every queue entry of the song, so a song queued twice returns 2; returns 0 when no
     * queue URI is set.
     */
    public int removeBySongId(Context context, int songId) {
        if (queueUri == null) return 0;
        return context.getContentResolver().delete(queueUri, "song_id = " + songId, null);
    }

    /**
     * -1 means no id was ever saved, which loadQueue takes as the cue to look up the queue
     * playlist.
     */
    public static int getSavedQueueId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("queue id", -1);
    }

    public int getQueueId() {
        return queueId;
    }

    @Deprecated
    public Uri getQueueUri() {
        // Built from queueId on each call, so it follows setQueueId even before loadQueue runs
        // again.
        return PlaylistSong.buildUri(queueId);
    }

    /**
     * With storage available and no saved id, PlaylistManager.create runs, the queue playlist is
     * looked up by its localized title, a first media scan starts when it is found, and the id is
     * read from the URI. The id is saved only when it is zero or more and differs from the stored
     * one. Without storage the saved id is used as is. Returns true only for ids above zero.
     */
    public boolean loadQueue(Context context) {

        if (AndroidUtils.isExternalStorageAvailable()) {
            int queueId = getSavedQueueId(context);
            if (queueId < 0) {
                String queues_title = context.getResources().getString(R.string.queue_title);
                PlaylistManager.create(context);
                Uri queueUri = PlaylistManager.getPlaylistUri(context, queues_title);
                if (queueUri != null) {
                    Bundle params = new Bundle();
                    params.putBoolean("first scan", true);
                    ScanMediaService.start(context, params);
                }
                // A URI ending in 42 gives queue id 42; no URI leaves -1, so nothing is saved and
                // loading reports false.
                queueId = (queueUri == null) ? -1 : Integer.parseInt(queueUri.getLastPathSegment());
            }
            // save the queue ID
            if (queueId >= 0) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (preferences.getInt("queue id", -1) != queueId && queueId != -1) {
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putInt("queue id", queueId);
                    ed.commit();
                }
            }
            this.queueId = queueId;
        } else {
            // The local queueId exists only inside the branch above, so this assigns the field
            // directly.
            queueId = getSavedQueueId(context);
        }

        boolean loaded;
        if (queueId > 0) {
            queueUri = getQueueUri();
            loaded = true;
        } else {
            loaded = false;
        }

        return loaded;
    }

    @Deprecated
    public void setQueueId(Context context, int queueId) {
        this.queueId = queueId;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("queue id", queueId).apply();
    }

    /**
     * Moves the entry at sorted position from to position to by rewriting order_number values read
     * from one query. With positions 0–4 holding order numbers 0–4, moving 1 to 3 gives the moved
     * row 3, and rows at positions 2 and 3 drop to 1 and 2. Moving 3 to 1 gives the moved row 1
     * and raises rows at positions 1 and 2 to 2 and 3.
     */
    public void moveSong(Context context, String sortOrder, int from, int to) {
        Cursor cursor = context.getContentResolver().query(queueUri,
                new String[]{"_id", "order_number"}, null, null,
                sortOrder);
        if (cursor == null) return;
        try {
            // A position past the end leaves the queue untouched.
            if (cursor.getCount() < to + 1 || cursor.getCount() < from + 1) {
                return;
            }

            // Change position for the first song
            cursor.moveToPosition(to);
            ContentValues values = new ContentValues();
            values.put("order_number", cursor.getInt(1));

            cursor.moveToPosition(from);
            context.getContentResolver().update(queueUri, values, "_id = " + cursor.getInt(0), null);

            // Change rest
            ContentValues valuesForOther = new ContentValues();
            String[] whereArg = new String[1];

            ContentResolver contentResolver = context.getContentResolver();

            // Rows between the two positions, the target included, shift one step toward the
            // vacated slot; equal positions change nothing beyond the first update.
            if (from < to) {
                cursor.moveToPosition(from + 1);

                for (int i = from + 1; i <= to && !cursor.isAfterLast(); ++i) {
                    whereArg[0] = String.valueOf(cursor.getInt(0));

                    valuesForOther.put("order_number", cursor.getInt(1) - 1);
                    contentResolver.update(queueUri, valuesForOther, "_id = ?", whereArg);

                    cursor.moveToNext();
                }
            } else if (from > to) {
                cursor.moveToPosition(from - 1);

                for (int i = from - 1; i >= to && !cursor.isBeforeFirst(); --i) {
                    whereArg[0] = String.valueOf(cursor.getInt(0));

                    valuesForOther.put("order_number", cursor.getInt(1) + 1);
                    contentResolver.update(queueUri, valuesForOther, "_id = ?", whereArg);

                    cursor.moveToPrevious();
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Appends songs to the queue with order numbers 0, 1, 2 and so on, in source order. An id of
     * zero or more copies that playlist in its stored order, and -1 takes recently added songs
     * from the music folders, newest first. -2 leaves the cursor null and falls through to
     * fillFromRatings; other negative ids add nothing.
     */
    public static void fillQueue(Context context, long playlistId) {
        Cursor cursor = null;
        if (playlistId >= 0) {
            cursor = context.getContentResolver().query(
                    PlaylistSong.buildUri(playlistId), SongDatabase.SONG_COLUMNS,
                    null, null, "playlist_id ASC,order_number ASC,song_id ASC");
        } else {
            String[] whatColumns = {"song._id", "artist_title", "album_title"};

            switch ((int) playlistId) {
                case -1:
                    cursor = context.getContentResolver()
                            .query(Song.CONTENT_URI, whatColumns,
                                    SongDatabase.withRecentFilter(context, SongBrowserFragment.buildMusicDirsFilter(context)),
                                    null, "date_added DESC,artist_title ASC,album_title ASC,song_title ASC");
                    break;
            }
        }

        if (cursor != null) {
            try {
                // The column index is looked up once, outside the row loop. Recent songs have
                // only song._id, in column 0.
                final int songIdIndex = (playlistId >= 0) ? cursor.getColumnIndex("song_id") : 0;
                if (cursor.moveToFirst()) {
                    // moveToFirst succeeded, so the array sized by the row count holds at least
                    // one entry.
                    final ContentValues[] values = new ContentValues[cursor.getCount()];
                    for (int i = 0; !cursor.isAfterLast(); ++i) {
                        values[i] = new ContentValues();
                        values[i].put("song_id", cursor.getInt(songIdIndex));
                        values[i].put("order_number", i);
                        cursor.moveToNext();
                    }
                    // QueueManager.getInstance reloads the queue before its URI is read.
                    context.getContentResolver().bulkInsert(QueueManager.getInstance(context).getQueueUri(context), values);
                }
            } finally {
                cursor.close();
            }
        } else if (playlistId == -2) {
            fillFromRatings(context);
        }
    }

    /**
     * Queues every song rated above zero, highest rating first, with order numbers from 0; when no
     * song is rated, nothing is inserted.
     */
    private static void fillFromRatings(Context context) {
        Cursor cursor = context.getContentResolver()
                .query(Song.CONTENT_URI, new String[]{"song._id"}, "rating > 0", null,
                        "rating DESC");

        if (cursor != null) {
            try {
                // The projection is only song._id, in column 0.
                final int songIdIndex = 0;
                int num = cursor.getCount();
                if (num > 0) {
                    final ArrayList<ContentValues> values = new ArrayList<>();
                    cursor.moveToFirst();
                    for (int i = 0; !cursor.isAfterLast(); ++i) {
                        ContentValues v = new ContentValues();
                        v.put("song_id", cursor.getInt(songIdIndex));
                        v.put("order_number", i);
                        values.add(v);
                        cursor.moveToNext();
                    }
                    context.getContentResolver().bulkInsert(QueueManager.getInstance(context).getQueueUri(context), values.toArray(new ContentValues[values.size()]));
                }
            } finally {
                cursor.close();
            }
        }
    }

    public int getSize(Context context) {
        return countSongs(context, queueId);
    }

    /**
     * Sums durations of rows whose order_number is below pos, so pos 3 adds the rows numbered 0, 1
     * and 2; this follows order_number, not the display sort.
     */
    public long getDurationBefore(Context context, int pos) {
        return getDuration(context, "order_number < " + pos);
    }

    /**
     * Rows come back in the sort order read from preferences at each call.
     */
    public Cursor getQueueCursor(Context context) {
        String sortOrder = getSortOrder(context);
        return context.getContentResolver().query(queueUri, MusicContract.SONG_COLUMNS, null, null, sortOrder);
    }

    public long getTotalDuration(Context context) {
        return getDuration(context, null);
    }

    /**
     * Runs a SUM(duration) query over queueUri with an optional where clause; a null cursor or no
     * result row gives 0.
     */
    private long getDuration(Context context, String where) {
        long totalDuration = 0;
        Cursor cursor = context.getContentResolver().query(queueUri, new String[]{"SUM(duration)"}, where, null, null);
        if (cursor != null) {
            try {
                totalDuration = (cursor.moveToFirst()) ? cursor.getLong(0) : 0;
            } finally {
                cursor.close();
            }
        }
        return totalDuration;
    }

    /**
     * Only ids above zero count, matching what loadQueue returns.
     */
    public boolean hasQueue() {
        return queueId > 0;
    }
}
