/*
 * Reads and writes lyrics rows through the ContentResolver, matching rows by exact song title and
 * artist. A null title or artist is stored and queried as an empty string, so lookups and writes
 * for the same track line up.
 */
package com.galrovex.nrg.player.library.lyrics.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrovex.nrg.player.utils.db.MusicContract;

public final class LyricsDatabase {

    private Context context;

    public LyricsDatabase(Context context) {
        this.context = context;
    }

    public String queryLyrics(String songTitle, String songArtist) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(MusicContract.Lyrics.CONTENT_URI, new String[]{"lyrics_lyrics"},
                "lyrics_song = ? AND lyrics_artist = ?",
                toSelectionArgs(songTitle, songArtist), null
        );
        try {
            // When several rows match, only the first row the cursor returns is used. The cursor
            // is closed on every path, including the early return.
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Both the query and the update use these args, so this null-to-empty mapping must stay in
     * step with the values put in upsertLyrics.
     */
    private static String[] toSelectionArgs(String songTitle, String songArtist) {
        return new String[] {
                songTitle == null ? "" : songTitle,
                songArtist == null ? "" : songArtist
        };
    }

    public void upsertLyrics(String lyricsText, String songTitle, String songArtist) {
        ContentValues values = new ContentValues();
        values.put("lyrics_lyrics", lyricsText);
        values.put("lyrics_song", songTitle == null ? "" : songTitle);
        values.put("lyrics_artist", songArtist == null ? "" : songArtist);

        int updated = context.getContentResolver().update(
                MusicContract.Lyrics.CONTENT_URI, values,
                "lyrics_song = ? AND lyrics_artist = ?",
                toSelectionArgs(songTitle, songArtist)
        );
        // Updating first keeps one row per title and artist pair, and the update rewrites every
        // matching row. Insert runs only when no row matched.
        if (updated == 0) {
            context.getContentResolver().insert(MusicContract.Lyrics.CONTENT_URI, values);
        }
    }

}
