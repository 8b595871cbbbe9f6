/*
 * Reads playlists and their members from the system MediaStore on external storage. Unlike the
 * other source, queries are not wrapped in try/catch, so provider exceptions reach the caller.
 * Each member's path comes directly from its DATA column.
 */
package com.galrovex.nrg.player.library.playlist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galrovex.nrg.player.R;

final class MediaStorePlaylistSource implements PlaylistSource {
    private Context context;

    public static final Uri playlistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    public static final String[] playlistColumns = new String[] {
        MediaStore.Audio.Playlists._ID,
        MediaStore.Audio.PlaylistsColumns.NAME
    };
    public static final String[] memberColumns = new String[] {
        MediaStore.Audio.Playlists.Members.DATA,
        MediaStore.Audio.Playlists.Members.AUDIO_ID
    };

    public MediaStorePlaylistSource(Context context) {
        this.context = context;
    }

    @Override
    public final Cursor queryPlaylists(boolean isQueue) {
        // With isQueue set, only playlists named exactly as the localised queue title are
        // returned. Otherwise the selection is null and all playlists are returned.
        String queueTitle = this.context.getResources().getString(R.string.queue_title);

        return this.context
            .getContentResolver()
            .query(playlistsUri,
                   playlistColumns,
                   isQueue ? MediaStore.Audio.PlaylistsColumns.NAME + "= ?" : null,
                   isQueue ? new String[] { queueTitle } : null,
                   null
                  );
    }

    @Override
    public final Cursor queryMembers(long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        // Members are sorted by PLAY_ORDER so imported songs keep the playlist's order.
        return this.context
            .getContentResolver()
            .query(uri,
                   memberColumns,
                   null,
                   null,
                   MediaStore.Audio.Playlists.Members.PLAY_ORDER
                  );
    }

    @Override
    public final String getPlaylistPath(Cursor members) {
        // The cursor must be positioned on a row and must include the DATA column, which
        // memberColumns requests.
        return members.getString(members.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
    }
}
