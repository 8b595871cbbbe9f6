/*
 * Stand-in for the in-app billing inventory (see BillingHelper): the purchases the store knows,
 * none unless a test has set the store to paid.
 */
package com.galrovex.nrg.player.license.billing.iab;

import com.galrovex.nrg.player.utils.UnlockResponse;

import java.util.Set;

public final class BillingInventory {
  private final Set<String> paidSkus;

  BillingInventory(Set<String> paidSkus) {
    this.paidSkus = paidSkus;
  }

  public UnlockResponse getPurchase(String sku) {
    return paidSkus.contains(sku) ? new UnlockResponse(sku, 0, null) : null;
  }
}
