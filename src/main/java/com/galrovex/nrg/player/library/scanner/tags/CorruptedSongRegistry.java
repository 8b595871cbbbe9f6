package com.galrovex.nrg.player.library.scanner.tags;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.galrovex.nrg.player.utils.db.MusicContract.CorruptedSong;

import java.io.File;

/**
 * A row left for a path means the tag read of that file never completed, as when the process died
 * during it. Such files are skipped afterwards.
 */
public final class CorruptedSongRegistry {

    private Context context;

    public CorruptedSongRegistry(Context context){
        this.context = context;
    }

    /**
     * Create instance of SongInfo filled with metadata
     * @param file file containing audio and metadata
     * @return BassTagsContainer instance or EmptySongInfo if file is registered as corrupted
     */
    public SongInfo getSongInfo(File file){
        // Try to get it from the database. If it's there and corrupted, return an empty song info.
        if (isCorrupted(file)){
            return new EmptySongInfo();
        }

        // Otherwise, try to get info from the file. Register the file before and scanFinished flag after in
        // the database, to distinguish where the song was last time - in iteration to get the song info or
        // in the registration stage.
        setScanFinished(file, true);
        ContentValues contentValues = new ContentValues();
        contentValues.put("corrupted_song_path", file.getAbsolutePath());
        contentValues.put("corrupted_song_scanFinished", false);
        // The row goes in before the read. If the read never returns, the row survives and the
        // next call returns EmptySongInfo.
        context.getContentResolver().insert(CorruptedSong.CONTENT_URI, contentValues);

        BassTagsContainer bassLib = new BassTagsContainer(file);

        // Make this file available for scanning again.
        setScanFinished(file, false);
        // Reached only when the read returns. If the constructor throws, the row stays and the
        // file counts as corrupted from then on.
        context.getContentResolver().delete(CorruptedSong.CONTENT_URI, "corrupted_song_path = ?", new String[] {
                file.getAbsolutePath()});

        return bassLib;
    }

    /**
     * Any row for the path counts, whatever its scanFinished value. A null cursor means not
     * corrupted.
     */
    private boolean isCorrupted(File file){
        Cursor cursor = context.getContentResolver().query(CorruptedSong.CONTENT_URI,
                new String[] {"_id"},
                "corrupted_song_path = ?",
                new String[] {file.getAbsolutePath()},
                null);
        int cnt = 0;
        if (cursor != null) {
            try {
                cnt = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return (cnt > 0);
    }

    /**
     * Check whether there were files that were registered but didn't finish scanning when read corrupted
     * flag from the database. If so, re-scan is necessary because the files can potentially cause a crash.
     */
    public boolean hasUnscannedSongs() throws SQLiteException {
        Cursor cursor = context.getContentResolver().query(CorruptedSong.CONTENT_URI,
                new String[] {"_id"},
                "corrupted_song_scanFinished != 1",
                null, null);

        int cnt = 0;
        if (cursor != null) {
            try {
                cnt = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return cnt > 0;
    }

    /**
     * This only flips the flag. The rows stay, so isCorrupted still skips those files.
     */
    public void markAllScanned() throws IllegalArgumentException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("corrupted_song_scanFinished", true);

        context.getContentResolver().update(CorruptedSong.CONTENT_URI, contentValues,
                "corrupted_song_scanFinished != 1",
                null);
    }

    /**
     * Updates every row with this path, and does nothing when there is none.
     */
    private void setScanFinished(File file, boolean scanFinished){
        ContentValues contentValues = new ContentValues();
        contentValues.put("corrupted_song_scanFinished", scanFinished);

        context.getContentResolver().update(CorruptedSong.CONTENT_URI, contentValues,
                "corrupted_song_path = ?", new String[] {
                        file.getAbsolutePath()});
    }
}
