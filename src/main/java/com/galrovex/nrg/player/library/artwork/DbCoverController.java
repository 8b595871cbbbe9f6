/*
 * Static read helpers that fetch one cover path from the music provider: by album id, or by song
 * id for the song's own cover or its album's cover. Each returns the first row's single column, or
 * null when the cursor is null or empty, and closes any cursor it gets.
 */
package com.galrovex.nrg.player.library.artwork;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.MusicContract;

public final class DbCoverController {

	public static DbCoverController create() {
		return new DbCoverController();
	}
	
	private DbCoverController() {}
	
	/**
	 * The id is concatenated into the selection, and an unknown id gives null.
	 */
	public static String getAlbumCoverPath(Context context, int albumId) {
		String path = null;
		Cursor cursor = context.getContentResolver().query(MusicContract.Album.CONTENT_URI, 
				new String[] {"album_cover"}, "album._id = " + albumId, null, null);
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
 			} finally {
 				cursor.close();
 			}
		}
		
		return path;
	}

    /**
     * Get album cover path of song.
     * */
    public static String getSongAlbumCoverPath(Context context, int songId) {
        String path = null;
        // Queries the album URI but filters on song._id, with the id bound as an argument.
        Cursor cursor = context.getContentResolver().query(MusicContract.Album.CONTENT_URI,
                new String[]{"album_cover"}, "song._id=?", new String[]{String.valueOf(songId)}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        return path;
    }

	public static String getSongCoverPath(Context context, int songId) {
		String path = null;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        // Only this lookup catches query exceptions, logging them and returning null.
        try {
            cursor = resolver.query(MusicContract.Album.CONTENT_URI, new String[]{"song_cover"},
                    "song._id=?", new String[]{String.valueOf(songId)}, null);
        } catch (Exception e) {
            Logger.errorWithThrowable("NRG::DbCoverController", "Failed to opem album cover cursor", e);
        }

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
 			} finally {
 				cursor.close();
 			}
		}
		
		return path;
	}
}
