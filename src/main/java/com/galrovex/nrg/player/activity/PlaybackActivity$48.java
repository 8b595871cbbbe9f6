/*
 * Sends the activity's repeat mode to the playback service off the UI thread. When repeat 2 meets
 * shuffle 1, it turns shuffle off first, then refreshes the shuffle button afterwards.
 */
package com.galrovex.nrg.player.activity;

import android.os.AsyncTask;

import com.galrovex.nrg.player.utils.Logger;

class PlaybackActivity$48 extends AsyncTask<Integer, Void, Integer> {
    final PlaybackActivity activity;

    PlaybackActivity$48(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(final Integer... values) {
        try {
            // For example, repeat 2 with shuffle 1 becomes shuffle 0, and the service receives
            // shuffle 0 before repeat 2.
            if (2 == activity.repeatMode && 1 == activity.shuffleMode) {
                activity.shuffleMode = 0;
                activity.playbackService.setShuffleMode(activity.shuffleMode);
            }
            activity.playbackService.setRepeatMode(activity.repeatMode);
        }
        catch (Exception ex) {
            // A failure, including a null service, is logged. If setShuffleMode throws, the repeat
            // mode is never sent.
            Logger.error("Playback", "Set repeat mode failed", ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Integer result) {
        // The shuffle button is refreshed whenever shuffle is 0, including when it was already 0.
        if (activity.shuffleMode == 0) {
            activity.updateShuffleButton();
        }
    }
}
