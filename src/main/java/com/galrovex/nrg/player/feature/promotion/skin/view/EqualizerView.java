package com.galrovex.nrg.player.feature.promotion.skin.view;

/**
 * The screen that shows the skin promotion (RoboSkinPromo's listener).
 */
public interface EqualizerView {
    void showSkinPromotion();

    void openSkinMarketPage(String mobileUrl, String webUrl);
}
