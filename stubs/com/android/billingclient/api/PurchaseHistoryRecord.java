// Stand-in for Google Play Billing 3.x: one entry of the purchase history.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String sku;

    /**
     * This holds only the SKU; the library's record is parsed from the store's JSON.
     */
    PurchaseHistoryRecord(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
