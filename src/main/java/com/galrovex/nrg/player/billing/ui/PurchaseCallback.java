/*
 * Handles the outcome of a purchase launched by UiBillingController. On success it records the
 * unlock and shows a thank-you dialog; on error it picks a dialog from the connection state and
 * the code. Both paths end by disposing the controller's billing manager and setting the field to
 * null, which lets a later purchaseItem call build a fresh one.
 */
package com.galrovex.nrg.player.billing.ui;

import android.app.Activity;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.license.FeatureLogger;
import com.galrovex.nrg.player.billing.BillingManager;
import com.galrovex.nrg.player.license.check.trial.TrialChecker;
import com.galrovex.nrg.player.utils.UnlockResponse;
import com.galrovex.nrg.skins.network.ConnectionChecker;

final class PurchaseCallback implements BillingManager.BillingListener {
    final UiBillingController controller;
    final Activity activity;
    final String sku;

    PurchaseCallback(UiBillingController controller, Activity activity, String sku) {
        this.controller = controller;
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public void onSuccess(UnlockResponse response) {
        // The log entry and the thank-you dialog appear only when the trial checker accepts the
        // response. The round variant of the dialog offers restart and share buttons.
        if (TrialChecker.handleResponse(activity.getApplicationContext(), response)) {
            FeatureLogger.logAdblockRequest("In app");
            UiBillingController.showDialog(activity, R.string.dlg_ttl_thanks_for_buying,
                    R.string.dlg_msg_thanks_for_buying, true);
        }

        controller.billingManager.dispose();
        controller.billingManager = null;
    }

    @Override
    public void onError(int errorCode) {
        // Without a connection the code is ignored and the no-internet dialog is shown.
        if (ConnectionChecker.isConnected(activity.getApplicationContext())) {
            // billing response codes that offer the alternative purchase path
            switch (errorCode) {
                case -1005:
                case -1002:
                case 1:
                case 4:
                case 5:
                case 6:
                    controller.showPurchaseErrorDialog(activity, sku);
                    break;
                // Code 7 shows the restart dialog. Any code not listed falls back to the
                // no-internet dialog, even while connected.
                case 7:
                    UiBillingController.showRestartDialog(activity);
                    break;
                default:
                    controller.showNoInternetDialog(activity);
            }
        } else {
            controller.showNoInternetDialog(activity);
        }
        controller.billingManager.dispose();
        controller.billingManager = null;
    }
}
