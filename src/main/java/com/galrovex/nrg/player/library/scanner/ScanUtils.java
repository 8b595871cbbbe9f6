package com.galrovex.nrg.player.library.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.MediaStore;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.scanner.tags.CorruptedSongRegistry;
import com.galrovex.nrg.player.utils.Logger;

/**
 * Utils collection for files scanning
 *
 */
public final class ScanUtils {
  
    /**
     * Check the library update at start time and start scan service if there are new media
     * or last update was interrupted
     * 
     * @param context parent context
     * @param prefs shared preferences instance
     */
    public static void checkForNewMedia(Context context, SharedPreferences prefs) {
        String rescanPref = context.getResources().getString(R.string.rescan_media_pref);
        // When the flag is set, the media query is skipped, and so is isScanInterrupted through
        // the short-circuit of ||, which leaves its marks untouched.
        boolean hasNewMedia = prefs.getBoolean(rescanPref, false);

        // check for new media files
        if (!hasNewMedia) {
            try {
                // Newest DATE_ADDED among music and podcasts. "LIMIT 1" rides on the sort clause.
                // A missing "last scan" value defaults to 0, so any media counts as new.
                Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Media.DATE_ADDED },
                        "is_music = 1 OR is_podcast = 1", null, MediaStore.Audio.Media.DATE_ADDED + " DESC LIMIT 1");
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            long maxFileTime = c.getLong(0);
                            hasNewMedia = maxFileTime > prefs.getLong("last scan", 0);
                        }
                    } finally {
                        c.close();
                    }
                }
            } catch (Exception e) {
                Logger.errorWithThrowable("NRG::ScanUtils", "Fail to check new media files update", e);
            }

        }

        // if there are new media oc last scan was interrupted
        if (hasNewMedia || isScanInterrupted(context)) {
            // save state
            prefs.edit().putBoolean(rescanPref, false).apply();
            // rescan files
            ScanMediaService.start(context.getApplicationContext(), null);
        }

    }

    /**
     * check flag of scan in songs table to detect interruption of scan process
     * if scan is interrupted rescan is needed i.e. scan
     */
    private static boolean isScanInterrupted(Context context) {
        // Has a side effect: markAllScanned clears the marks, so a second call returns false.
        // Database or argument errors report no interruption.
        boolean hasUnscannedSongs = false;
        CorruptedSongRegistry songFactory = new CorruptedSongRegistry(context);
        try {

            // check scan state
            hasUnscannedSongs = songFactory.hasUnscannedSongs();

            songFactory.markAllScanned();

        } catch (SQLiteException e) {
            Logger.errorWithThrowable("NRG::ScanUtils", "Failed to check scan interrupted falgs", e);
            hasUnscannedSongs = false;
        } catch (IllegalArgumentException e) {
            Logger.errorWithThrowable("NRG::ScanUtils", "Failed to check scan interrupted falgs", e);
            hasUnscannedSongs = false;
        }
        return hasUnscannedSongs;
    }
    
}
