/*
 * A MediaScannerConnection whose scanFile first looks the path up in the system media store. A
 * known path becomes a SongInfo straight from its row, is handed to the client as pending, and is
 * reported at once through onScanCompleted with EMPTY_URI. An unknown path goes to a real scan
 * with no mime type.
 */
package com.galrovex.nrg.player.library.songs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

public final class SongScanner extends MediaScannerConnection {
    /**
     * Marker URI telling SongScannerClient to take the song from its pending map instead of
     * querying a scan result.
     */
    public static final Uri EMPTY_URI = Uri.EMPTY;
    public static final String[] SCAN_PROJECTION = new String[]{"_data", "_id", "title", "artist", "album", "duration"};
    public static final String[] SONG_PROJECTION = new String[]{"path", "song._id", "song_title", "artist_title", "album_title", "genre_title", "duration", "rating", "online"};
    private ContentResolver resolver;
    private String[] pathArgs;
    private int playlistId;
    private SongScannerClient client;

    @Override
    public final void scanFile(String path, String mimeType) {
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
        // pathArgs is a shared one-element array, so it must exist before scanFile is called, and
        // calls must not run at the same time.
        this.pathArgs[0] = path;
        Cursor c = this.resolver.query(uri, SCAN_PROJECTION, "_data = ?", this.pathArgs, null);
        if (c != null) {
            try {
                if (!c.moveToFirst()) {
                    super.scanFile(path, null);
                    return;
                }

                // Already known to the media store: report it without a real scan
                SongInfo info = SongInfo.fromCursorWithPlaylistId(c, this.playlistId);
                // The song must be stored before onScanCompleted runs, because the client removes
                // it from the map there.
                this.client.addPendingSong(path, info);
                this.client.onScanCompleted(path, EMPTY_URI);
            } finally {
                c.close();
            }
        }

    }

    protected SongScanner() {
        super(null, null);
    }
}
