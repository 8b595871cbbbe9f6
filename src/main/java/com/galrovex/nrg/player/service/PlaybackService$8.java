/*
 * Builds a queue from a search text. Every space-separated word must occur in artist_title. The
 * matching song ids go to access$4400, then at most one pending queue update is applied and
 * position restore is reset to 0.
 */
package com.galrovex.nrg.player.service;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.galrovex.nrg.player.db.AudioStore;

import java.util.ArrayList;
import java.util.List;

class PlaybackService$8 implements Runnable {
    final PlaybackService service;
    final String query;

    PlaybackService$8(PlaybackService service, String query) {
        this.service = service;
        this.query = query;
    }

    @Override
    public void run() {
        // Words are ANDed; "foo bar" becomes artist_title like '%foo%' and artist_title like
        // '%bar%'. sqlEscapeString quotes each pattern.
        String[] words = query.split(" ");
        StringBuilder selection = new StringBuilder("artist_title like "
                + DatabaseUtils.sqlEscapeString("%" + words[0] + "%"));
        for (int i = 1; i < words.length; i++) {
            words[i] = words[i].trim();
            selection.append(" and artist_title like " + DatabaseUtils.sqlEscapeString("%" + words[i] + "%"));
        }
        Cursor cursor = service.getContentResolver().query(AudioStore.contentUri, new String[]{"_id", "artist_title"}, selection.toString(), null, null);
        if (cursor != null) {
            service.queueLength = cursor.getCount();
            ArrayList<Long> songIds = new ArrayList<>();
            if (service.queueLength > 0) {
                cursor.moveToFirst();
                // queueLength holds the full match count, but clearing threadRunning ends the loop
                // early with a partial id list.
                while (!cursor.isAfterLast() && service.threadRunning) {
                    songIds.add(Long.valueOf(cursor.getLong(0)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // The collected ids are handed over even if the loop was cut short. The follow-up
            // steps run only while threadRunning stays set.
            PlaybackService.access$4400(service, songIds);
            if (service.threadRunning) {
                // Only the oldest queued update is applied, under the list's own lock.
                synchronized (service.pendingQueueUpdates) {
                    if (service.pendingQueueUpdates.size() > 0) {
                        PlaybackService.access$4400(service, (List) service.pendingQueueUpdates.remove(0));
                    }
                }
                service.restorePosition = 0;
                service.positionRestorePending = true;
                if (service.pendingSeek) {
                    service.stopSelf(service.startId);
                }
            }
        }
    }
}
