/*
 * Applies, on the UI thread, the play state that PlaybackActivity$42 worked out.
 */
package com.galrovex.nrg.player.activity;

class PlaybackActivity$42$1 implements Runnable {
    final PlaybackActivity$42 outer;

    PlaybackActivity$42$1(final PlaybackActivity$42 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (!outer.activity.isPlaying) {
            // When nothing is playing, the rotation animation's start time is set to this fixed
            // value.
            outer.activity.rotateAnimation.setStartTime(-2147483648L);
        }
        // The image resource is set only when it differs from the last one shown, which is tracked
        // in currentButtonImage.
        if (outer.activity.currentButtonImage != outer.buttonImage) {
            outer.activity.currentButtonImage = outer.buttonImage;
            outer.activity.playButton.setImageResource(outer.buttonImage);
        }
        // The first flag is true only when there is at least one song and a playback service is
        // bound.
        PlaybackActivity.access$4500(outer.activity, outer.activity.songCount > 0 && outer.activity.playbackService != null, false);
    }
}
