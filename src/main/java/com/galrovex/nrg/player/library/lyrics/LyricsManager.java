/*
 * Gives callers a track's lyrics text, lets them store lyrics, and builds a lyrics link, with
 * every lookup going to one LyricsProvider made from the same Context. Reads run on the caller's
 * thread. Saving and link lookup each start a new minimum-priority thread and report back through
 * a Callback on that thread.
 */
package com.galrovex.nrg.player.library.lyrics;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galrovex.nrg.player.library.lyrics.source.LyricsProvider;
import com.galrovex.nrg.skins.utils.Callback;

public final class LyricsManager {

    private Context context;

    private LyricsProvider provider;

    public LyricsManager(Context context) {
        this.context = context;
        provider = new LyricsProvider(context);
    }

    /**
     * Blocks the calling thread. The store is tried first, and only a null or empty result falls
     * through to reading the track file's tags.
     */
    public String getLyrics(long trackId) {
        String lyricsText = provider.findLocalLyrics(trackId);
        if (TextUtils.isEmpty(lyricsText)) {
            lyricsText = provider.fetchRemoteLyrics(trackId);
        }
        return lyricsText;
    }

    public void saveLyrics(final long trackId, final String lyricsText, final Callback<Boolean> callback) {
        runInBackground(
            new Runnable() {
                @Override
                public void run() {
                    provider.storeLyrics(trackId, lyricsText);
                    // The callback may be null. Otherwise it gets true whenever storeLyrics
                    // returns, even when no track matched the id.
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }
            }
        );
    }

    public void fetchLyricsUri(final long trackId, final Callback<Uri> callback) {
        runInBackground(
            new Runnable() {
                @Override
                public void run() {
                    Uri uri = provider.getLyricsUri(trackId);
                    // Unlike in saveLyrics, callback is used here without a null check, so it must
                    // be given.
                    if (uri != null) {
                        callback.onResult(uri);
                    } else {
                        callback.onFailure();
                    }
                }
            }
        );
    }

    private static void runInBackground(Runnable task) {
        Thread thread = new Thread(task);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

}
