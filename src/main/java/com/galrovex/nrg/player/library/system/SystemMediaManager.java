/*
 * Static helpers over the platform media store and decoders. setAsRingtone finds the MediaStore
 * row whose DATA column equals the given string, flags it as a ringtone and stores its content URI
 * as the system ringtone. getFileInfo fills a MediaFileInfo from the file plus bitrate and sample
 * rate read through MediaMetadataRetriever and MediaExtractor, which give 0 on failure or on older
 * API levels.
 */
package com.galrovex.nrg.player.library.system;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Audio;
import android.provider.Settings;

import com.galrovex.nrg.player.utils.Logger;

import java.io.File;
import java.util.Date;

public final class SystemMediaManager {
    public static boolean setAsRingtone(Context context, String songId) {
        final ContentResolver resolver = context.getContentResolver();
        // songId is matched against the DATA column, so it must be the file path, not a media id.
        final Cursor cursor = resolver.query(
                Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { Audio.Media._ID },
                Audio.Media.DATA + "=?", new String[] {songId}, null);

        boolean result = false;
        try {
            // Only the first matching row is used; no match returns false.
            if (cursor != null && cursor.moveToFirst()) {
                final int songMediaId = cursor.getInt(0);
                final Uri uri = ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI,
                        songMediaId);
                try {
                    final ContentValues values = new ContentValues(2);
                    values.put(Audio.Media.IS_RINGTONE, "1");
                    resolver.update(uri, values, null, null);
                    Settings.System.putString(resolver, Settings.System.RINGTONE, uri.toString());
                    result = true;
                } catch (final UnsupportedOperationException ignored) {
                    Logger.error("NRG::SystemMediaManager", "couldn't set ringtone flag for id " + songId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static MediaFileInfo getFileInfo(String patch){

        MediaFileInfo fileInfo = new MediaFileInfo();
        fileInfo.path = patch;

        File file_song = new File(patch);
        // For a missing file only path is set.
        if (file_song.exists()){
            fileInfo.name = file_song.getName();
            fileInfo.size = file_song.length();
            // Lowercased text after the last dot, e.g. "/a/Song.FLAC" gives "flac"; with no dot
            // the whole lowercased path is stored.
            fileInfo.extension = patch.substring(patch.lastIndexOf(".")+1).toLowerCase();
            fileInfo.lastModified = new Date(file_song.lastModified());

            fileInfo.bitrate = readBitrate(patch);
            fileInfo.sampleRate = readSampleRate(patch);
        }

        return fileInfo;
    }

    private static int readSampleRate(String path) {
        int rate = 0;
        // MediaExtractor requires API 16; below it the rate stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaExtractor mex = new MediaExtractor();
            try{
                mex.setDataSource(path);
                // Only the first track is examined; a missing key or bad source is logged and
                // leaves 0.
                MediaFormat mf = mex.getTrackFormat(0);
                rate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) {
                Logger.errorWithThrowable("NRG::SystemMediaManager", "Fail get song sample rate"+path, e);
            } finally {
                mex.release();
            }
        }
        
        return rate;
    }

    private static long readBitrate(String patch){
        long bitrate = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                mmr.setDataSource(patch);
                // The metadata is in bits per second, so 320000 becomes 320 kbit/s; a null value
                // throws in Long.valueOf and is caught, leaving 0.
                bitrate = Long.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
                } finally {
                    mmr.release();
                }
            } catch (Exception e) {
                Logger.errorWithThrowable("NRG::SystemMediaManager", "Fail get song bitrate", e);
            }
        }
        return bitrate;

    }
}
