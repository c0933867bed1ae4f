// Stand-in for Google Play Billing 3.x: what launchBillingFlow would try to buy.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Builder() {}

        /**
         * The SKU is ignored here; the library's builder keeps it for launchBillingFlow.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
