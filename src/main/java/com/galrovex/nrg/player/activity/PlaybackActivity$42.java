/*
 * Asks the playback service whether it is playing, picks the play or pause image from that answer
 * and updates isPlaying. It then posts PlaybackActivity$42$1 to apply the result on the UI thread.
 */
package com.galrovex.nrg.player.activity;

import com.galrovex.nrg.player.utils.Logger;

class PlaybackActivity$42 implements Runnable {
    /**
     * Written here and read by PlaybackActivity$42$1 after this run has set it.
     */
    int buttonImage;
    final PlaybackActivity activity;

    PlaybackActivity$42(final PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // A null service counts as not playing.
            if (activity.playbackService == null || !activity.playbackService.isPlaying()) {
                this.buttonImage = activity.playImageResId;
                activity.isPlaying = false;
            }
            else {
                this.buttonImage = activity.pauseImageResId;
                activity.isPlaying = true;
            }
        }
        catch (Exception ex) {
            // If the service call throws, buttonImage keeps its previous value (0 on a first run)
            // and isPlaying is left unchanged. The UI update is still posted.
            Logger.error("Playback", "Fail set pause button image", ex);
        }
        activity.runOnUiThread(new PlaybackActivity$42$1(this));
    }
}
