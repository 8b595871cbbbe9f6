/*
 * Reads the playing song's id from the playback service, loads that song from the library and
 * opens a RatingDialog with its current rating preselected. The dialog's callback replaces the
 * stars image and asks the activity to reload the queue rows.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.playback.ui.main.view.dialogs.RatingDialog;
import com.galrovex.nrg.player.utils.Logger;

/**
 * A tap on the playing song's title opens the rating dialog for that song; the new rating shows
 * in the title's stars and in the queue.
 */
final class TitleClickListener implements View.OnClickListener {
    private final PlaybackActivity activity;
    private final View ratingView;

    TitleClickListener(PlaybackActivity activity, View ratingView, ViewGroup titleLayout) {
        this.activity = activity;
        this.ratingView = ratingView;
    }

    @Override
    public void onClick(View v) {
        // Without a bound service there is no song to rate, so the tap does nothing.
        if (activity.playbackService == null) {
            return;
        }
        SongInfo song;
        // Any exception while reading the id or loading the song is logged and ends the tap; a
        // lookup that finds no song ends it too.
        try {
            song = SongDatabase.getSongById(activity, activity.playbackService.getSongId());
        } catch (Exception e) {
            Logger.errorWithThrowable("Playback", "Fail to read the playing song", e);
            return;
        }
        if (song == null) {
            return;
        }
        RatingDialog dialog = new RatingDialog(activity, song);
        dialog.setListener(new RatingDialog.SongMenuPresenter() {
            @Override
            public void onRatingChanged(int rating) {
                if (ratingView != null) {
                    ((ImageView) ratingView).setImageResource(activity.resourceHelper.getDrawableId("rating_" + rating + "_mask"));
                }
                PlaybackActivity.requestQueueRefresh(activity);
            }
        });
        // setCurrentRating is what builds and shows the dialog, so the listener has to be set
        // before it.
        dialog.setCurrentRating(song.getRating());
    }
}
