/*
 * Stand-in for the in-app billing result (see BillingHelper): the store's response code.
 */
package com.galrovex.nrg.player.license.billing.iab;

public final class BillingResult {
  private final int response;

  BillingResult(int response) {
    this.response = response;
  }

  public boolean isSuccess() {
    return response == BillingHelper.RESULT_OK;
  }

  public int getResponse() {
    return response;
  }
}
