package com.galrovex.nrg.player.utils;

/**
 * A purchase as the store reports it: the product bought, its state (0 = purchased) and the
 * developer payload the purchase was made with.
 */
public final class UnlockResponse {
  public final String sku;
  public final int code;
  public final String payload;

  public UnlockResponse(String sku, int code, String payload) {
    this.sku = sku;
    this.code = code;
    this.payload = payload;
  }
}
