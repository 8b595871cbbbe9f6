/*
 * Imports playlists from an external music content provider at playlistsUri. Query failures are
 * caught and logged, and a null cursor is returned, so callers must handle null. Members are
 * resolved to local file paths through SongDatabase, and only songs marked as stored locally get a
 * path.
 */
package com.galrovex.nrg.player.library.playlist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.utils.Logger;

final class GpmPlaylistSource implements PlaylistSource {
    private static final Uri playlistsUri = Uri.parse("content://com.google.android.music.MusicContent/playlists");
    private Context context;
    private SongDatabase library;

    public GpmPlaylistSource(Context context) {
        this.context = context;
        this.library = SongDatabase.create(this.context);
    }

    @Override
    public final Cursor queryPlaylists(boolean isQueue) {
        Cursor cursor = null;

        try {
            cursor = this.context.getContentResolver().query(
                playlistsUri,
                new String[] { "_id", "playlist_name" },
                null,
                null,
                null
            );
        } catch (Exception ex) {
            Logger.errorWithThrowable(
                "NRG::GpmPlaylistImport",
                "Fail to import playlists from Google Play Music",
                ex
            );
        }

        return cursor;
    }

    @Override
    public final Cursor queryMembers(long playlistId) {
        // Builds the URI playlists/<playlistId>/members. Example: id 12 gives
        // .../playlists/12/members.
        Uri uri = playlistsUri.buildUpon().appendPath(String.valueOf(playlistId)).appendPath("members").build();
        Cursor cursor = null;

        try {
            cursor = this.context.getContentResolver().query(
                uri,
                new String[] { "SourceId", "hasLocal" },
                null,
                null,
                null
            );
        } catch (Exception ex) {
            Logger.errorWithThrowable(
                "NRG::GpmPlaylistImport",
                "Fail to import playlists from Google Play Music",
                ex
            );
        }

        return cursor;
    }

    @Override
    public final String getPlaylistPath(Cursor members) {
        // Only a hasLocal value of exactly 1 counts as local; every other member yields null,
        // which has no file path.
        boolean hasLocal = members.getLong(members.getColumnIndex("hasLocal")) == 1;
        if (!hasLocal) {
            return null;
        }
        else {
            // SourceId is used as the song id for the path lookup.
            long songId = members.getLong(members.getColumnIndex("SourceId"));
            String path = SongDatabase.getSongPath(context, songId);
            return path;
        }
    }
}
