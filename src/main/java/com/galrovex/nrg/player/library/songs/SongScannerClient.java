/*
 * Scans a list of paths one at a time through a MediaScannerConnection and collects a SongInfo for
 * each into scannedSongs. onMediaScannerConnected starts each scan, then blocks on scanLock. It
 * resumes once onScanCompleted records the result and clears the flag. A completion with EMPTY_URI
 * takes the song from the pending map filled by SongScanner; any other non-null URI is queried in
 * the media store. After the last path it disconnects and wakes threads waiting on the "add"
 * string.
 */
package com.galrovex.nrg.player.library.songs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.galrovex.nrg.player.playback.service.engine.AudioExtensions;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.MutableFlag;

import java.util.HashMap;
import java.util.List;

public final class SongScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection connection;
    private String[] paths;
    private ContentResolver resolver;
    private List<SongInfo> scannedSongs;
    private HashMap<String, SongInfo> pendingSongs;
    private int playlistId;
    private String[] pathArgs;
    private String tag;
    private MutableFlag scanLock;

    @Override
    public final void onMediaScannerConnected() {
        if (this.connection == null) {
            Logger.error("SongScannerClient", "No media scanner connection set in song scanner");
        } else {
            String[] scanPaths = this.paths;
            int count = scanPaths.length;

            for (int index = 0; index < count; ++index) {
                String path = scanPaths[index];
                // The flag is raised before scanFile because SongScanner can call onScanCompleted
                // before scanFile returns. The wait loop then finds the flag already cleared and
                // does not block.
                this.scanLock.enabled = true;
                this.connection.scanFile(path, null);
                // Wait until onScanCompleted releases the lock
                synchronized (this.scanLock) {
                    // Checking the flag in a loop means a spurious or interrupted wake-up just
                    // waits again until the scan has really completed.
                    while (this.scanLock.enabled) {
                        try {
                            this.scanLock.wait();
                        } catch (InterruptedException e) {
                            Logger.error("SongScannerClient", "wait scan song interrupted");
                        }
                    }
                }
            }

            this.connection.disconnect();
            // Any thread waiting on the same interned "add" literal is woken once every path has
            // been handled.
            synchronized ("add") {
                "add".notifyAll();
            }

        }
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        SongInfo info = null;
        if (SongScanner.EMPTY_URI.equals(uri)) {
            // Depends on addPendingSong having stored this path beforehand; the song's
            // playbackIndex is then recomputed.
            info = this.pendingSongs.remove(path);
            info.setPlaybackIndex(AudioExtensions.formatOf(info));
        } else {
            // A failed scan adds no song but still clears the lock, so the loop moves on to the
            // next path.
            if (uri == null) {
                Logger.warn("SongScannerClient", "Fail to media scan path '%1$s'" + path);
                MutableFlag lock;
                lock = this.scanLock;
                synchronized (lock) {
                    this.scanLock.enabled = false;
                    this.scanLock.notifyAll();
                    return;
                }
            }

            this.pathArgs[0] = path;
            Cursor c = this.resolver.query(uri, SongScanner.SCAN_PROJECTION, "_data = ?", this.pathArgs, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        info = SongInfo.fromCursorWithPlaylistId(c, this.playlistId);
                    }
                } finally {
                    c.close();
                }
            }
        }

        if (info != null) {
            info.setTag(this.tag);
            this.scannedSongs.add(info);
        }

        // Every other outcome ends here, releasing the waiting loop even when the query found no
        // row.
        synchronized (this.scanLock) {
            this.scanLock.enabled = false;
            this.scanLock.notifyAll();
        }
    }

    public final void addPendingSong(String path, SongInfo song) {
        this.pendingSongs.put(path, song);
    }
}
