/*
 * Stand-in for the Google Play in-app billing helper (the store can't be had here). It answers
 * "not purchased" to every query and every purchase: the inventory holds no purchase and the
 * purchase flow ends with the store's "user cancelled" code. Like the store, it answers later,
 * on the main thread. paidSkus starts empty and nothing
 * in the program fills it; only test code may add a SKU to show the paid path.
 */
package com.galrovex.nrg.player.license.billing.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galrovex.nrg.player.utils.UnlockResponse;

import java.util.HashSet;
import java.util.Set;

public final class BillingHelper {
  static final int RESULT_OK = 0;
  static final int RESULT_USER_CANCELED = 1;

  static final Set<String> paidSkus = new HashSet<>();

  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean setupDone;
  private boolean disposed;

  public BillingHelper(Context context, String publicKey) {
  }

  public boolean isSetupDone() {
    return setupDone;
  }

  public void startSetup(OnSetupFinishedListener listener) {
    if (disposed) throw new IllegalStateException("billing helper was disposed");
    setupDone = true;
    handler.post(() -> listener.onSetupFinished(new BillingResult(RESULT_OK)));
  }

  public void queryInventory(OnQueryFinishedListener listener) {
    if (!setupDone) throw new IllegalStateException("billing helper is not set up");
    BillingInventory inventory = new BillingInventory(new HashSet<>(paidSkus));
    handler.post(() -> listener.onQueryInventoryFinished(new BillingResult(RESULT_OK), inventory));
  }

  public void launchPurchaseFlow(Activity activity, String sku, String itemType,
                                 OnPurchaseFinishedListener listener, String developerPayload) {
    if (!setupDone) throw new IllegalStateException("billing helper is not set up");
    if (paidSkus.contains(sku)) {
      handler.post(() -> listener.onPurchaseFinished(new BillingResult(RESULT_OK),
          new UnlockResponse(sku, 0, developerPayload)));
    } else {
      handler.post(() -> listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELED), null));
    }
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  public void dispose() {
    setupDone = false;
    disposed = true;
  }

  public interface OnSetupFinishedListener {
    void onSetupFinished(BillingResult result);
  }

  public interface OnQueryFinishedListener {
    void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
  }

  public interface OnPurchaseFinishedListener {
    void onPurchaseFinished(BillingResult result, UnlockResponse purchase);
  }
}
