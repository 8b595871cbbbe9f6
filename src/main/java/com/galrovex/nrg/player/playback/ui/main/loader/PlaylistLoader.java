/*
 * Loads the play queue cursor and a summary of the current playlist on a background thread,
 * returning both as a CursorPlaybackInfo. The playlist type number chooses a label prefix, which
 * is stored as the artist. The title comes from the stored playlist name through type-specific
 * splitting and decoding. The queue supplies the count, total duration and elapsed time. The
 * constructor marks the content as changed, so the first onStartLoading forces a load.
 */
package com.galrovex.nrg.player.playback.ui.main.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager;
import com.galrovex.nrg.player.playback.ui.main.playbackinfo.CursorPlaybackInfo;
import com.galrovex.nrg.player.playback.ui.main.playbackinfo.PlaybackInfo;
import com.galrovex.nrg.player.utils.EncodingUtils;

import java.io.File;
import java.util.Locale;

/**
 * Loads the playback queue and the current playlist info.
 */
public final class PlaylistLoader extends AsyncTaskLoader {

    public PlaylistLoader(Context context) {
        super(context);
        // Without this flag, onStartLoading would never call forceLoad, because nothing else in
        // this class reports a change.
        onContentChanged();
    }


    @Override
    public final Object loadInBackground() {
        // Get queue cursor.
        QueueManager queue = QueueManager.getInstance(getContext());
        Cursor queueCursor = queue.getQueueCursor(getContext());

        CursorPlaybackInfo result = new CursorPlaybackInfo();
        PlaybackInfo info = new PlaybackInfo();
        // With a null cursor, the result carries no cursor and the count keeps the PlaybackInfo
        // default.
        if (queueCursor != null) {
            result.setCursor(queueCursor);
            info.setCount(queueCursor.getCount());
        }

        // Get currently loaded playlist.
        int type = PlaylistManager.getPlaylistType(getContext());
        // Types without a case, such as 2 (custom), keep 0 and get an empty prefix. Type 4, for
        // example, gets the artist label followed by ": ".
        int resourceId = 0;
        switch (type) {
            case 3: // album
                resourceId = R.string.nrg_playlist_type_album;
                break;
            case 4: // artist
                resourceId = R.string.nrg_playlist_type_artist;
                break;
            case 1: // folder
                resourceId = R.string.nrg_playlist_type_folder;
                break;
            case 5: // genre
                resourceId = R.string.nrg_playlist_type_genre;
                break;
            case 6: // playlist
                resourceId = R.string.nrg_playlist_type_playlist;
                break;
        }


        String artist = "";
        if (resourceId != 0) {
            artist = String.format(Locale.getDefault(), "%s: ", getContext().getString(resourceId));
        }
        info.setArtist(artist);
        String playlistName = PlaylistManager.getPlaylistName(getContext());

        switch (type) {
            case 2: { // custom
                playlistName = getContext().getString(R.string.nrg_playlist_type_custom);
                break;
            }
            case 3: { // album
                // Album names are split on "--;;--". Three or more parts give the third, so
                // "a--;;--b--;;--c" becomes "c". Fewer parts give the first, so "x" stays "x".
                String[] parts = playlistName.split("--;;--");
                if (parts.length > 2) {
                    playlistName = parts[2];
                } else {
                    playlistName = parts[0];
                }
                break;
            }
            case 1: { // folder
                // A folder path is reduced to its last segment, so "/sdcard/Music/Rock" becomes
                // "Rock".
                File f = new File(playlistName);
                playlistName = f.getName();
                break;
            }
            case 6: { // playlist
                // Playlist names take the second part when there is one, so "7--;;--Road" becomes
                // "Road".
                String[] parts = playlistName.split("--;;--");
                if (parts.length > 1) {
                    playlistName = parts[1];
                } else {
                    playlistName = parts[0];
                }
            }
        }

        // Album, artist and genre names are decoded as strings, and folder names are decoded as
        // file names. Custom and playlist names are kept as they are. Artist and genre names are
        // never split.
        switch (type) {
            case 3:
            case 4:
            case 5: {
                String[] names = {playlistName};
                EncodingUtils.decodeStrings(names);
                playlistName = names[0];
                break;
            }
            case 1: {
                String[] names = {playlistName};
                EncodingUtils.decodeFileNames(names);
                playlistName = names[0];
                break;
            }
            default:

                break;
        }
        info.setTitle(playlistName);
        info.setState(type);
        info.setDuration(queue.getTotalDuration());
        // The elapsed time is the total duration of the queue entries before the saved position.
        info.setElapsedTime(queue.getDurationBeforeSavedPosition());
        result.setInfo(info);
        return result;
    }
    
    @Override
    protected final void onStartLoading() {
        // Later starts reload only if onContentChanged has been called since the last delivery.
        if (takeContentChanged())
            forceLoad();
    }
}
