package com.galrovex.nrg.player.license.billing.iab;

/** Test-only switch: the store stand-in answers that these products are paid. */
public final class PaidStore {
    private PaidStore() {
    }

    public static void pay(String sku) {
        BillingHelper.paidSkus.add(sku);
    }

    public static void reset() {
        BillingHelper.paidSkus.clear();
    }
}
