/*
 * Fills the queue table from a source chosen by playlistId. An id of 0 or more copies that
 * playlist. -1 copies the filtered library, newest first. -2 copies rated songs, best first. Any
 * other negative inserts nothing. Each row gets song_id and an order_number from 0, is
 * bulk-inserted into queueUri, and the queue is then refreshed and announced.
 */
package com.galrovex.nrg.player.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.galrovex.nrg.player.activity.musiclib.MusicLibSettings;
import com.galrovex.nrg.player.db.AudioStore;
import com.galrovex.nrg.player.db.MediaDbUtils;
import com.galrovex.nrg.player.queue.PlaylistStore;
import com.galrovex.nrg.player.utils.Logger;

import java.util.ArrayList;
import java.util.List;

class PlaybackService$9 implements Runnable {
    final PlaybackService service;
    final long playlistId;

    PlaybackService$9(PlaybackService service, long playlistId) {
        this.service = service;
        this.playlistId = playlistId;
    }

    @Override
    public void run() {
        Cursor cursor = null;
        try {
            int orderNumber = 0;
            int columnIndex;
            if (playlistId >= 0L) {
                // The sort keeps the playlist's own order. If the query returns null, columnIndex
                // 0 is never used, because no rows are read.
                cursor = service.getContentResolver().query(MediaDbUtils.playlistUri(playlistId), PlaylistStore.PLAYLIST_PROJECTION, null, null,
                        "playlist_id ASC,order_number ASC,song_id ASC");
                if (cursor != null) {
                    columnIndex = cursor.getColumnIndex("song_id");
                } else {
                    columnIndex = 0;
                }
            } else {
                // song._id comes first in the projection, so column 0 holds the id.
                String[] projection = {"song._id", "artist_title", "album_title"};
                switch ((int) playlistId) {
                    case -1:
                        cursor = service.getContentResolver().query(AudioStore.contentUri, projection,
                                PlaylistStore.buildSelection(service, MusicLibSettings.getLibrarySelection(service.getApplicationContext())),
                                null, "date_added DESC,artist_title ASC,album_title ASC,song_title ASC");
                        columnIndex = 0;
                        break;
                    // -2 and every other negative id leave cursor null, so only the rated-songs
                    // branch below can still insert rows.
                    default:
                        cursor = null;
                        columnIndex = 0;
                        break;
                }
            }
            ContentResolver contentResolver = service.getContentResolver();
            if (cursor != null) {
                // queueLength is the full row count even if the loop below stops early.
                service.queueLength = cursor.getCount();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    ContentValues[] rows = new ContentValues[cursor.getCount()];
                    while (!cursor.isAfterLast() && service.threadRunning) {
                        rows[orderNumber] = new ContentValues();
                        rows[orderNumber].put("song_id", Integer.valueOf(cursor.getInt(columnIndex)));
                        // order_number follows cursor order, so three songs get 0, 1 and 2.
                        rows[orderNumber].put("order_number", Integer.valueOf(orderNumber));
                        cursor.moveToNext();
                        orderNumber++;
                    }
                    contentResolver.bulkInsert(service.queueUri, rows);
                }
                cursor.close();
            } else if (playlistId == -2L) {
                // Top rated songs
                Cursor ratedCursor = contentResolver.query(AudioStore.contentUri, new String[]{"song._id"}, "rating > 0", null, "rating DESC");
                // The only column is song._id, so columnIndex 0 reads it. Unlike the loop above,
                // this one does not check threadRunning.
                if (ratedCursor != null) {
                    service.queueLength = ratedCursor.getCount();
                    if (service.queueLength > 0) {
                        ArrayList<ContentValues> rows = new ArrayList<>();
                        ratedCursor.moveToFirst();
                        int ratedOrder = 0;
                        while (!ratedCursor.isAfterLast()) {
                            ContentValues values = new ContentValues();
                            values.put("song_id", Integer.valueOf(ratedCursor.getInt(columnIndex)));
                            values.put("order_number", Integer.valueOf(ratedOrder));
                            rows.add(values);
                            ratedCursor.moveToNext();
                            ratedOrder++;
                        }
                        contentResolver.bulkInsert(service.queueUri, rows.toArray(new ContentValues[0]));
                    }
                    ratedCursor.close();
                }
            }
        } catch (Exception e) {
            // Any failure is logged and an open cursor closed. The refresh and announcement below
            // still run.
            Logger.logError("PlaybackService", "Fail open playlist", e);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Every step below is skipped once threadRunning is cleared.
        if (service.threadRunning) {
            // refreshQueue(true) runs before the oldest pending update is applied.
            service.refreshQueue(true);
            synchronized (service.pendingQueueUpdates) {
                if (service.pendingQueueUpdates.size() > 0) {
                    PlaybackService.access$4400(service, (List) service.pendingQueueUpdates.remove(0));
                }
            }
            // access$7000 is called with "queue save finished" after the refresh and any pending
            // update. A pending seek then stops the service.
            PlaybackService.access$7000(service, "queue save finished");
            if (service.pendingSeek) {
                service.stopSelf(service.startId);
            }
        }
    }
}
