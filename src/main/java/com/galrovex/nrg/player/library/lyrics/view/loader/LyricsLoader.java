/*
 * Loads one song's lyrics and title off the main thread for both lyrics screens. loadInBackground
 * reads the lyrics through LyricsManager and the title from SongDatabase. It packs them into a
 * LyricsResult that holds either the lyrics or an error message, never both. onStartLoading starts
 * a load only when content was marked changed.
 */
package com.galrovex.nrg.player.library.lyrics.view.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.lyrics.LyricsManager;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.utils.EncodingUtils;
import com.galrovex.nrg.skins.utils.Message2;

public final class LyricsLoader extends AsyncTaskLoader<LyricsResult> {
    private final long songId;
    
    public LyricsLoader(Context context, long songId) {
        super(context);
        this.songId = songId;
        // Mark content as changed so the first start triggers a load
        onContentChanged();
    }

    @Override
    public LyricsResult loadInBackground() {
        LyricsManager manager = new LyricsManager(getContext());
        String lyrics = manager.getLyrics(songId);
        LyricsResult result = new LyricsResult();

        SongDatabase.create(getContext());
        SongInfo songInfo = SongDatabase.getSongById(getContext(), songId);
        EncodingUtils.convertTagEncoding(songInfo);

        // An unknown song gives an empty title rather than null.
        result.setTitle(songInfo == null ? "" : songInfo.getTitle());

        // Null and empty lyrics both take the error path with the no-tag-lyrics message.
        if (!TextUtils.isEmpty(lyrics)) {
            result.setLyrics(lyrics);
        } else {
            Message2 error = new Message2(1);
            error.text = getContext().getResources().getString(R.string.nrg_lyrics_error_noTagLyrics);
            result.setError(error);
        }

        return result;
    }
    
    @Override
    protected void onStartLoading() {
        // takeContentChanged clears the flag, so a later start without a new change keeps the
        // previous result instead of loading again.
        if (takeContentChanged()) {
            forceLoad();
        }
    }
}
