/*
 * Opens a track with BASS as a decode-only stream just long enough to read its lyrics tag, and
 * frees the stream before the text is cleaned.
 */
package com.galrovex.nrg.player.library.lyrics.storage;

import android.content.Context;
import android.text.TextUtils;

import com.galrovex.nrg.player.playback.service.bass.BassUtils;
import com.un4seen.bass.BASS;

public final class LyricsTagReader {

    private Context context;

    public LyricsTagReader(Context context) {
        this.context = context;
    }

    /**
     * Reads the Lyrics3 tag of the file and strips its field markers.
     */
    public String readEmbeddedLyrics(String trackPath) {
        int chan = BASS.BASS_StreamCreateFile(trackPath, 0, 0, BASS.BASS_STREAM_DECODE);
        // A return of 0 means the open failed. Output settings are then applied once through
        // BassUtils and the open is retried.
        if (chan == 0) {
            BassUtils.applyOutputSetting(context, -1);
            chan = BASS.BASS_StreamCreateFile(trackPath, 0, 0, BASS.BASS_STREAM_DECODE);
        }
        String lyricsText = (String) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_LYRICS3);
        BASS.BASS_StreamFree(chan);
        if (!TextUtils.isEmpty(lyricsText)) {
            int pos = lyricsText.indexOf("LYR0");
            // Cleaning runs only when "LYR0" is found after index 0. Example:
            // "...LYR0[01:23]Hi[CR][LF]" becomes "Hi" followed by a newline.
            if (pos > 0) {
                lyricsText = lyricsText.substring(pos)
                        .replaceAll("LYR\\d+", "")
                        .replaceAll("\\d+LYRICS200", "")
                        .replaceAll("\\[CR\\]\\[LF\\]", "\n")
                        .replaceAll("\\[\\d+:\\d+\\]", "");
            }
        }
        return lyricsText;
    }

}
