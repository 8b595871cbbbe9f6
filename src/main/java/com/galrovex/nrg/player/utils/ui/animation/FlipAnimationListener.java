/*
 * Swaps the visibility of the art and track panels once the animation it is attached to ends;
 * start and repeat do nothing.
 */
package com.galrovex.nrg.player.utils.ui.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Ends the first half of a flip: the turned-away panel is hidden and the other one is shown.
 */
public final class FlipAnimationListener implements Animation.AnimationListener {
    /**
     * True hides the art and shows the tracks; false does the reverse.
     */
    private final boolean artTurnsAway;
    private final View artLayout;
    private final View tracksLayout;

    public FlipAnimationListener(boolean artTurnsAway, View artLayout, View tracksLayout) {
        this.artTurnsAway = artTurnsAway;
        this.artLayout = artLayout;
        this.tracksLayout = tracksLayout;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the hidden panel takes no room in the layout.
        artLayout.setVisibility(artTurnsAway ? View.GONE : View.VISIBLE);
        tracksLayout.setVisibility(artTurnsAway ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
