package com.galrovex.nrg.player.playback.ui.main.view;

import android.content.DialogInterface;

import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;

/**
 * Buttons of the playback screen's dialogs: 0 the skin licence check (try again), 1 the sort
 * dialog, 2 the no-internet dialog (try again), 3 the failed licence check (buy, or go back to the
 * default skin), 4 the skin promotion (open the skin's store page, or ask again in two days; so
 * does cancelling it).
 */
final class DialogClickListener implements DialogCallback, DialogInterface.OnCancelListener {
    private final PlaybackActivity activity;
    private final int type;

    DialogClickListener(PlaybackActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public boolean onConfirm(String selection) {
        switch (type) {
            case 0:
            case 2:
                activity.presenter.checkSkinState();
                break;
            case 1:
                activity.presenter.setSortOrderByTitle(selection);
                break;
            case 3:
                activity.presenter.onSkinChanged();
                break;
            case 4:
                activity.presenter.onPause();
                break;
        }
        return true;
    }

    @Override
    public boolean onReject(String selection) {
        if (type == 3) {
            activity.presenter.resetSkin();
        } else if (type == 4) {
            activity.presenter.onResume();
        }
        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onReject(null);
    }
}
