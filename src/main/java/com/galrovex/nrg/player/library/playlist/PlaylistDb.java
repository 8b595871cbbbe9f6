/*
 * Static helpers over the app's own playlist provider, MusicContract. They check whether a
 * playlist title exists, look up its id, create it, and delete it together with its songs. The id
 * from findPlaylistId or createPlaylist feeds clearPlaylist. Some helpers catch and log provider
 * errors, while hasPlaylist and findPlaylistId let query exceptions through.
 */
package com.galrovex.nrg.player.library.playlist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.MusicContract;

final class PlaylistDb {
    /**
     * All other methods are static, so this instance holds no state.
     */
    public static PlaylistDb create() {
        return new PlaylistDb();
    }

    private PlaylistDb() { }

    public static boolean hasPlaylist(Context context, String title) {

        Cursor cursor = context.getContentResolver()
            .query(MusicContract.Playlist.CONTENT_URI,
                   new String[] { "_id" },
                   "playlist_title = ?",
                   new String[] { title },
                   null
                  );

        // Assumes the query returns a cursor; a null cursor throws here.
        boolean has = cursor.getCount() > 0;
        cursor.close();

        return has;
    }

    public static void clearPlaylist(Context context, int nrgPlaylistId) {

        Uri playlistSongsUri = MusicContract.PlaylistSong.buildUri(nrgPlaylistId);

        // Nothing is deleted when no songs URI can be built for the id.
        if (playlistSongsUri == null) {
            return;
        }

        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The playlist row goes first and its song rows second; if the first delete throws,
            // the songs are left in place.
            contentResolver.delete(MusicContract.Playlist.CONTENT_URI,
                                   "_id=" + nrgPlaylistId,
                                   null
                                  );
            contentResolver.delete(playlistSongsUri, null, null);
        } catch (Exception ex) {
            Logger.errorWithThrowable(
                "NRG::PlaylistController",
                "Fail clear playlist",
                ex
            );
        }
    }

    public static int findPlaylistId(Context context, String title) {
        // -1 signals "not found", both when no row matches and when the provider returns no
        // cursor.
        int nrgPlaylistId = -1;
        Cursor playlistCursor = context
            .getContentResolver()
            .query(MusicContract.Playlist.CONTENT_URI,
                   new String[] { "_id" },
                   "playlist_title = ?",
                   new String[] { title },
                   null
                  );

        if (playlistCursor != null) {
            try {
                // With duplicate titles, only the first row's id is returned.
                if (playlistCursor.moveToFirst()) {
                    nrgPlaylistId = playlistCursor.getInt(0);
                }
            }
            finally {
                playlistCursor.close();
            }
        }

        return nrgPlaylistId;
    }

    public static Uri createPlaylist(Context context, String title) {
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put("playlist_title", title);
            // The new playlist's id is the last segment of the insert result, appended to the
            // playlist-songs URI. Example: an insert returning .../playlist/7 gives
            // PlaylistSong.CONTENT_URI + "/7". A null insert result throws inside the try, so the
            // method returns null.
            uri = Uri.parse(
                MusicContract.PlaylistSong.CONTENT_URI + "/" +
                context
                    .getContentResolver()
                    .insert(MusicContract.Playlist.CONTENT_URI, values)
                    .getLastPathSegment()
            );
        } catch (Exception ex) {
            Logger.errorWithThrowable(
                "NRG::PlaylistController",
                "Fail create playlist in db",
                ex
            );
        }

        return uri;
    }
}
