/*
 * Each button gets a fixed id at construction, and onClick dispatches on that id to the activity's
 * fields and static helpers; ids outside 0 to 14 do nothing. Repeat and shuffle clicks toggle the
 * mode on the queue, then redraw the button from the mode the queue reports, so the button follows
 * the stored state.
 */
package com.galrovex.nrg.player.playback.ui.main.view;

import android.view.View;

import com.galrovex.nrg.player.utils.Logger;

/**
 * Clicks of the playback screen's buttons: 0 and 1 next and previous search match, 2 next song,
 * 3 previous song, 4 play/pause, 5 and 7 repeat, 6 and 8 shuffle, 9 playlists, 10 library (add),
 * 11 equalizer, 12 delete the playing song, 13 and 14 close the help.
 */
final class ButtonClickListener implements View.OnClickListener {
    private final PlaybackActivity activity;
    private final int id;

    ButtonClickListener(PlaybackActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void onClick(View v) {
        switch (id) {
            case 0:
                // The last argument is the step: 1 for the next match here and -1 for the previous
                // match under id 1, both starting from the field's current text.
                SearchTextWatcher.findMatch(activity, activity.searchField.getText().toString(), 1);
                break;
            case 1:
                SearchTextWatcher.findMatch(activity, activity.searchField.getText().toString(), -1);
                break;
            case 2:
                PlaybackActivity.playNext(activity);
                break;
            case 3:
                PlaybackActivity.playPrevious(activity, true);
                break;
            case 4:
                togglePlay();
                break;
            case 5:
            case 7:
                activity.playbackQueue.toggleRepeatMode(activity);
                PlaybackActivity.updateRepeatButton(activity, activity.playbackQueue.getRepeatMode());
                break;
            case 6:
            case 8:
                activity.playbackQueue.toggleShuffleMode(activity);
                PlaybackActivity.updateShuffleButton(activity, activity.playbackQueue.getShuffleMode());
                break;
            case 9:
                PlaybackActivity.openPlaylistBrowser(activity);
                break;
            case 10:
                PlaybackActivity.markHelpSeen(activity);
                PlaybackActivity.openMusicLibrary(activity);
                break;
            case 11:
                PlaybackActivity.openEqualizer(activity);
                break;
            case 12:
                // true starts the delete request for the current index;
                // DeleteSongCallback.onResult later calls the same helper with false for the same
                // index.
                PlaybackActivity.requestDeleteSong(activity.currentIndex, activity, true);
                break;
            case 13:
            case 14:
                // Both close buttons hide the overlay and save the help state, so the two behave
                // identically.
                activity.helpOverlay.setVisibility(View.GONE);
                activity.saveHelpState();
                break;
        }
    }

    /**
     * Does nothing while no service is stored; otherwise it chooses pause or play from the
     * service's current state.
     */
    private void togglePlay() {
        if (activity.playbackService == null) {
            return;
        }
        try {
            if (activity.playbackService.isPlaying()) {
                activity.playbackService.pause(false);
            } else {
                activity.playbackService.play();
            }
        } catch (Exception e) {
            // A failed call is only logged, and track info is still refreshed afterwards, so the
            // screen shows whatever state the service ended in.
            Logger.errorWithThrowable("Playback", e.getMessage(), e);
        }
        activity.updateTrackInfo();
    }
}
