/*
 * Drives a purchase from the UI. After a connectivity check, a BillingManager asks whether the
 * product is already owned; a found license is applied, and otherwise the in-app purchase starts,
 * with PurchaseCallback handling its result. The billingManager field is shared with
 * PurchaseCallback and is non-null while a run started here is in progress; the finishing paths
 * dispose it and set it to null. Certain billing error codes, or a call to purchaseItem while a
 * manager still exists, lead to the fallback. The fallback shows an error dialog for "pro"; for
 * any other product it passes the paid package name to rateApp and finishes the activity.
 */
package com.galrovex.nrg.player.billing.ui;

import android.app.Activity;
import android.content.Intent;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.license.FeatureLogger;
import com.galrovex.nrg.player.billing.BillingManager;
import com.galrovex.nrg.player.license.pro.ProManager;
import com.galrovex.nrg.player.license.check.trial.TrialChecker;
import com.galrovex.nrg.player.settings.about.ui.AboutActivity;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.UnlockResponse;
import com.galrovex.nrg.player.utils.activity.RestartHelper;
import com.galrovex.nrg.player.utils.ui.ProgressDialogs;
import com.galrovex.nrg.player.utils.ui.dialog.AbstractDialog;
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback;
import com.galrovex.nrg.player.utils.ui.dialog.InfoDialog;
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.network.ConnectionChecker;

public final class UiBillingController {

  private boolean enabled = true;

  /**
   * Package-private so that PurchaseCallback can dispose and clear it.
   */
  BillingManager billingManager;

  public final void purchaseItem(final Activity activity, final String sku) {
    if (enabled) {
      if (!ConnectionChecker.isConnected(activity.getApplicationContext())) {
        showNoInternetDialog(activity);
      } else if (billingManager == null) {
        // The spinner stays up until the check's onSuccess or onError dismisses it.
        final SpinnerDialog progressDialog = ProgressDialogs.createProgressDialog(activity, "");
        progressDialog.show2();
        billingManager = new BillingManager(activity.getApplicationContext());
        billingManager.checkPurchase(new BillingManager.BillingListener() {
          @Override
          public final void onSuccess(UnlockResponse result) {
            if (result != null) {
              if (sku.equals(result.sku)) {
                // An owned "unlock" is applied through the trial checker and an owned "pro"
                // through ProManager. The restart dialog appears only if that step accepts the
                // result; other product names are not applied.
                if ("unlock".equals(result.sku)) {
                  if (TrialChecker.handleResponse(activity.getApplicationContext(), result)) {
                    showRestartDialog(activity);
                  }
                } else if ("pro".equals(result.sku)) {
                  if (ProManager.verifyProLicense(activity.getApplicationContext(), result)) {
                    showRestartDialog(activity);
                  }
                }
                billingManager.dispose();
                billingManager = null;
              }
            } else {
              // A null result means nothing is owned. The manager is kept and reused to launch the
              // purchase, and PurchaseCallback disposes it afterwards.
              if (enabled) {
                billingManager.purchase(activity, sku, new PurchaseCallback(UiBillingController.this, activity, sku));
              }
            }

            progressDialog.dismissDialog();
          }

          @Override
          public final void onError(int errorCode) {
            progressDialog.dismissDialog();
            // these billing response codes lead to the alternative purchase path
            switch (errorCode) {
              case 3:
              case 5:
              case 6:
                startPurchase(activity, sku);
                break;
              // Every code other than 3, 5 and 6 shows the no-internet dialog.
              default:
                showNoInternetDialog(activity);
            }

            billingManager.dispose();
            billingManager = null;
          }
        }, sku);
      } else {
        startPurchase(activity, sku);
      }
    }
  }

  /**
   * For "pro", the user sees the error dialog, whose confirm button still opens the paid package.
   * Any other product opens the paid package at once.
   */
  private void startPurchase(final Activity activity, String sku) {
    if ("pro".equals(sku)) {
      showPurchaseErrorDialog(activity, sku);
    } else {
      openPaidPackage(activity);
    }
  }

  /**
   * Forwards the result only while a manager exists. A NullPointerException from it is logged and
   * the method returns false.
   */
  public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (enabled && billingManager != null) {
      try {
        return billingManager.onActivityResult(requestCode, resultCode, data);
      } catch (NullPointerException e) {
        Logger.errorWithThrowable("[NRG:UiBillingController]",
          "Failed handle activity result in billing", e);
      }
    }
    return false;
  }

  public static void showRestartDialog(final Activity activity) {
    showDialog(activity, R.string.restart, R.string.dlg_msg_restart_to_use, false);
  }

  /**
   * roundDialog selects a two-button MessageDialog, where confirm restarts the app and reject
   * shares it. Otherwise it selects a one-button InfoDialog that can only restart.
   */
  public static void showDialog(final Activity activity, final int titleResId,
                                final int messageResId, boolean roundDialog) {
    AbstractDialog dialog;
    if (roundDialog) {
      dialog = new MessageDialog(activity, titleResId, messageResId);
      dialog.setListener(new DialogCallback() {
        @Override
        public final boolean onReject(final String text) {
          AboutActivity.shareApp(activity);
          return false;
        }

        @Override
        public final boolean onConfirm(final String text) {
          RestartHelper.restartApp(activity);
          return false;
        }
      });

      ((MessageDialog) dialog).setYesTextResource(R.string.restart);
      ((MessageDialog) dialog).setNoTextResource(R.string.share);
    } else {
      dialog = new InfoDialog(activity, titleResId, messageResId);
      dialog.setListener(new DialogCallback() {
        @Override
        public final boolean onReject(final String text) {
          return false;
        }

        @Override
        public final boolean onConfirm(final String text) {
          RestartHelper.restartApp(activity);
          return false;
        }
      });

      ((InfoDialog) dialog).setYesTextResource(R.string.restart);
    }

    dialog.show2();
  }

  final void showNoInternetDialog(final Activity activity) {
    final InfoDialog dialog = new InfoDialog(activity,
      R.string.dlg_ttl_no_internet, R.string.dlg_msg_no_internet_to_buy);
    // Neither callback takes any action beyond returning false.
    dialog.setListener(new DialogCallback() {
      @Override
      public final boolean onReject(String text) {
        return false;
      }

      @Override
      public final boolean onConfirm(String text) {
        return false;
      }
    });
    dialog.show2();
  }

  final void showPurchaseErrorDialog(final Activity activity, final String sku) {
    int message;
    // Only "pro" gets the no-pro-available text; every other product, including "unlock", gets the
    // try-alternative text. A null sku throws NullPointerException from the string switch.
    switch (sku) {
      case "pro":
        message = R.string.dlg_msg_error_no_pro_available;
        break;
      default:
        message = R.string.dlg_msg_error_try_alternative;
    }

    MessageDialog dialog = new MessageDialog(activity, R.string.unlock, message);
    dialog.setListener(new DialogCallback() {
      @Override
      public final boolean onReject(String text) {
        return false;
      }

      @Override
      public final boolean onConfirm(String text) {
        openPaidPackage(activity);
        return false;
      }
    });
    dialog.setYesTextResource(R.string.dlg_btn_try);
    dialog.setNoTextResource(R.string.cancel);
    dialog.show2();
  }

  /**
   * Logs the request, passes the paid package name read from resources to rateApp, and then
   * finishes the calling activity.
   */
  private static void openPaidPackage(Activity activity) {
    FeatureLogger.logAdblockRequest("Unlocker");
    AndroidUtils.rateApp(activity, activity.getResources().getString(R.string.paid_package_name));
    activity.finish();
  }
}
