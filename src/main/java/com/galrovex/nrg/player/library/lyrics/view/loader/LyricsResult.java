/*
 * Carries one load's outcome from LyricsLoader to LyricsLoaderCallbacks: a title plus either
 * lyrics or an error, which callers test first.
 */
package com.galrovex.nrg.player.library.lyrics.view.loader;

import com.galrovex.nrg.skins.utils.Message2;

public final class LyricsResult {
    private String lyrics;
    private Message2 error;
    private String title;

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public Message2 getError() {
        return error;
    }

    public void setError(Message2 error) {
        this.error = error;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
