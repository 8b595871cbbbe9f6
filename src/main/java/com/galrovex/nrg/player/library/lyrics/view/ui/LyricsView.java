/*
 * Display targets that LyricsLoaderCallbacks drives with each load's outcome.
 */
package com.galrovex.nrg.player.library.lyrics.view.ui;

public interface LyricsView {
    void showLyrics(String lyrics);

    void showError(String info);

    void showGetPro();

    void setTitle(String title);
}
