/*
 * Sends the activity's shuffle mode to the playback service off the UI thread. It also resolves
 * the clash between shuffle mode 1 and repeat mode 2, refreshing the repeat button afterwards.
 */
package com.galrovex.nrg.player.activity;

import android.os.AsyncTask;

import com.galrovex.nrg.player.utils.Logger;

class PlaybackActivity$47 extends AsyncTask<Integer, Void, Integer> {
    final PlaybackActivity activity;

    PlaybackActivity$47(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(final Integer... values) {
        try {
            activity.playbackService.setShuffleMode(activity.shuffleMode);
            // Repeat 2 is not kept together with shuffle 1. For example, repeat 2 with shuffle 1
            // becomes repeat 1, and the service is told.
            if (2 == activity.repeatMode && 1 == activity.shuffleMode) {
                activity.repeatMode = 1;
                activity.playbackService.setRepeatMode(activity.repeatMode);
            }
        }
        catch (Exception ex) {
            // A failure, including a null service, is only logged. If setShuffleMode throws,
            // repeat mode is left as it was.
            Logger.warn("Playback", "Set shuffle mode failed");
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Integer result) {
        // The repeat button is refreshed whenever repeat mode is 1, including when it was already
        // 1.
        if (activity.repeatMode == 1) {
            activity.updateRepeatButton();
        }
    }
}
