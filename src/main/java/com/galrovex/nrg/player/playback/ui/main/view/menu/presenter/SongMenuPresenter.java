package com.galrovex.nrg.player.playback.ui.main.view.menu.presenter;

/**
 * Told when the user gave the song of a menu a new rating.
 */
public interface SongMenuPresenter {
    void onRatingChanged(int rating);
}
