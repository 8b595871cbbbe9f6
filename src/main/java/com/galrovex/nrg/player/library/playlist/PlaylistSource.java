/*
 * Abstracts a playlist provider: query its playlists, query one playlist's members, and resolve a
 * member row to a path.
 */
package com.galrovex.nrg.player.library.playlist;

import android.database.Cursor;

interface PlaylistSource {
    public Cursor queryMembers(long playlistId);
    public Cursor queryPlaylists(boolean queue);
    public String getPlaylistPath(Cursor members);
}
