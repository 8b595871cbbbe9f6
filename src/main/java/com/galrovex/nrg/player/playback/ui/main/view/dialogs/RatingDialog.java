/*
 * Wraps a radio-list dialog whose items are the rating labels from resources, and uses each
 * label's index as the rating value. On confirm the index is written to the library and into the
 * SongInfo before the listener is told.
 */
package com.galrovex.nrg.player.playback.ui.main.view.dialogs;

import android.app.Activity;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.songs.SongDatabase;
import com.galrovex.nrg.player.library.songs.SongInfo;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.RadioListDialog;

/**
 * Lets the user rate a song from 0 to 5 stars. It opens when the current rating is set; the chosen
 * rating is stored in the library and passed to the listener.
 */
public final class RatingDialog {

    /**
     * Adds no members to the presenter interface it extends, so any implementation of either can
     * be passed to setListener.
     */
    public interface SongMenuPresenter extends com.galrovex.nrg.player.playback.ui.main.view.menu.presenter.SongMenuPresenter {
    }

    private final Activity activity;
    private final SongInfo song;
    private final String[] labels;
    private com.galrovex.nrg.player.playback.ui.main.view.menu.presenter.SongMenuPresenter listener;

    public RatingDialog(Activity activity, SongInfo song) {
        this.activity = activity;
        this.song = song;
        labels = activity.getResources().getStringArray(R.array.rating_labels);
    }

    public void setListener(com.galrovex.nrg.player.playback.ui.main.view.menu.presenter.SongMenuPresenter listener) {
        this.listener = listener;
    }

    public void setCurrentRating(int rating) {
        RadioListDialog dialog = new RadioListDialog(activity);
        dialog.setTitle(song.getTitle());
        dialog.setItems(labels);
        // A rating outside the label array preselects nothing instead of failing on the index.
        if (rating >= 0 && rating < labels.length) {
            dialog.selectItem(labels[rating]);
        }
        dialog.setListener(new DialogCallback() {
            @Override
            public boolean onConfirm(String selection) {
                // The chosen label's index is the new rating, so the order of the label array is
                // the rating scale. A selection that matches no label returns false and stores
                // nothing.
                int newRating = java.util.Arrays.asList(labels).indexOf(selection);
                if (newRating < 0) {
                    return false;
                }
                SongDatabase.setRating(activity, song.getId(), newRating);
                song.setRating(newRating);
                if (listener != null) {
                    listener.onRatingChanged(newRating);
                }
                return true;
            }

            @Override
            public boolean onReject(String selection) {
                return false;
            }
        });
        dialog.show2();
    }
}
