/*
 * Wraps a billing helper so callers can ask whether a product is already owned and can start a
 * purchase, with each outcome reported through a two-method listener. The helper is built once in
 * the constructor and shared by every later call. checkPurchase runs setup, then an inventory
 * query, and passes the purchase found for the given product to onSuccess. purchase launches the
 * purchase flow, and onActivityResult hands the host activity's result to the helper. Failures
 * reach onError as the helper's response code, or as 6 when a call throws.
 */
package com.galrovex.nrg.player.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.license.billing.iab.BillingHelper;
import com.galrovex.nrg.player.license.billing.iab.BillingInventory;
import com.galrovex.nrg.player.license.billing.iab.BillingResult;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.NativeBridge;
import com.galrovex.nrg.player.utils.UnlockResponse;

public final class BillingManager {

  private BillingHelper billingHelper;
  private Context context;

  public BillingManager(Context context) {
    this.context = context;
    Resources resources;
    // The string passed to the helper is the nine appkey resources joined in order from 1 to 9, so
    // reordering or dropping one changes the value.
    billingHelper = new BillingHelper(context, (resources = context.getResources()).getString(R.string.nrg_appkey_1) +
      resources.getString(R.string.nrg_appkey_2) +
      resources.getString(R.string.nrg_appkey_3) +
      resources.getString(R.string.nrg_appkey_4) +
      resources.getString(R.string.nrg_appkey_5) +
      resources.getString(R.string.nrg_appkey_6) +
      resources.getString(R.string.nrg_appkey_7) +
      resources.getString(R.string.nrg_appkey_8) +
      resources.getString(R.string.nrg_appkey_9));
  }

  public final void checkPurchase(final BillingListener listener, final String sku) {
    if (!(billingHelper != null && billingHelper.isSetupDone())) {
      try {
        billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
          @Override
          public final void onSetupFinished(BillingResult requestResult) {
            if (requestResult.isSuccess()) {
              try {
                billingHelper.queryInventory(new BillingHelper.OnQueryFinishedListener() {
                  @Override
                  public final void onQueryInventoryFinished(BillingResult queryResult, BillingInventory inventory) {
                    if (queryResult.isSuccess()) {
                      // The lookup result goes to onSuccess as it is, so the listener must handle
                      // a missing purchase. UiBillingController treats null as not owned and
                      // starts a purchase.
                      UnlockResponse unlockResponse = inventory.getPurchase(sku);
                      listener.onSuccess(unlockResponse);
                    } else {
                      listener.onError(queryResult.getResponse());
                    }
                  }
                });
              } catch (Exception e) {
                // A throw from the query call is reported as code 6, the same value used when
                // setup itself throws.
                listener.onError(6);
              }
            } else {
              listener.onError(requestResult.getResponse());
            }
          }
        });
      } catch (Exception e) {
        listener.onError(6);
      }
    }
  }

  /**
   * Returns true once launchPurchaseFlow returns, and false if it throws IllegalStateException.
   * Any other exception from the bridge or the helper propagates to the caller.
   */
  public final boolean purchase(Activity activity, String sku, final BillingListener listener) {
    try {
      // The developer payload sent with the purchase comes from a bridge built on the calling
      // activity.
      NativeBridge nativeBridge = new NativeBridge(activity);

      billingHelper.launchPurchaseFlow(activity, sku, "inapp", new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public final void onPurchaseFinished(BillingResult requestResult, UnlockResponse response) {
          if (requestResult.isSuccess()) {
            listener.onSuccess(response);
          } else {
            listener.onError(requestResult.getResponse());
          }
        }
      }, nativeBridge.getDeveloperPayload());

      return true;
    } catch (IllegalStateException ignored) {
    }
    return false;
  }

  public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    return billingHelper.handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * Exceptions from the helper's dispose are logged, not thrown, so callers can dispose and then
   * clear their reference unconditionally.
   */
  public final void dispose() {
    try {
      billingHelper.dispose();
    } catch (Exception e) {
      Logger.errorWithThrowable("", "Error: ", e);
    }
  }

  /**
   * Serves both checkPurchase and purchase. onError receives either the helper's response code or
   * 6 when a helper call threw.
   */
  public interface BillingListener {
    void onSuccess(UnlockResponse result);

    void onError(int errorCode);
  }
}
