package com.galrovex.nrg.player.playback.ui.main.view;

import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;

/**
 * Download button of the skin update dialog: opens the store page (market app, else web page).
 */
final class UpdateDialogListener implements DialogCallback {
    private final PlaybackActivity activity;
    private final String mobileUrl;
    private final String webUrl;

    UpdateDialogListener(PlaybackActivity activity, String mobileUrl, String webUrl) {
        this.activity = activity;
        this.mobileUrl = mobileUrl;
        this.webUrl = webUrl;
    }

    @Override
    public boolean onConfirm(String arg) {
        AndroidUtils.openMarketUrl(activity, mobileUrl, webUrl);
        return true;
    }

    @Override
    public boolean onReject(String arg) {
        return false;
    }
}
