package com.galrovex.nrg.player.playback.ui.main.view.rating;

import com.galrovex.nrg.skins.SkinController;

/**
 * Picks the skin's star icon for a rating of 0 to 5; other values show no stars.
 */
public final class RatingIconResolver {
    private SkinController skin;

    public void setSkinController(SkinController skin) {
        this.skin = skin;
    }

    public int getRatingIcon(int rating) {
        int stars = rating < 0 || rating > 5 ? 0 : rating;
        return skin.getDrawableResource("rating_" + stars + "_mask");
    }
}
