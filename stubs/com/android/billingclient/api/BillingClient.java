// Stand-in for Google Play Billing 3.x: a client with no store behind it. Setup answers OK,
// answers are posted to the main looper, and nothing is ever bought unless a test says so.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {}
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {}
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {}
    }

    /** The one SKU the stand-in catalogue knows. */
    static final String CATALOGUE_SKU = "jp.co.pelnevik.kingofchinese.trainingplan";
    static final String CATALOGUE_PRICE = "¥600";

    /** SKU bought, set only by a test; null means unpaid. */
    private static volatile String purchasedSku = null;

    /** Test hook: makes the store report that {@code sku} is bought (null = unpaid). */
    public static void setPurchasedForTest(String sku) {
        purchasedSku = sku;
    }

    /** Test hook: back to the default state, no purchase and no history. */
    public static void resetForTest() {
        purchasedSku = null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * build never checks its input, while the library's build throws when no listener is set
         * or enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code);
    }

    public void startConnection(final BillingClientStateListener listener) {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final ArrayList<SkuDetails> list = new ArrayList<SkuDetails>();
        // Any other SKU or type gives an empty list with OK, where the library would look up the
        // store's catalogue.
        if (params != null && SkuType.SUBS.equals(params.getSkuType()) && params.getSkusList() != null) {
            for (String sku : params.getSkusList()) {
                if (CATALOGUE_SKU.equals(sku)) {
                    list.add(new SkuDetails(CATALOGUE_SKU, CATALOGUE_PRICE));
                }
            }
        }
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), list);
            }
        });
    }

    /**
     * skuType is ignored, so the bought SKU is listed for every type; the library returns only
     * purchases of the requested type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        ArrayList<Purchase> list = new ArrayList<Purchase>();
        String sku = purchasedSku;
        if (sku != null) {
            list.add(new Purchase(sku, Purchase.PurchaseState.PURCHASED, true, "stand-in-token-" + sku));
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final ArrayList<PurchaseHistoryRecord> list = new ArrayList<PurchaseHistoryRecord>();
        String sku = purchasedSku;
        if (sku != null) {
            list.add(new PurchaseHistoryRecord(sku));
        }
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), list);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
            }
        });
    }

    /**
     * This always returns OK, whatever the feature; the library reports FEATURE_NOT_SUPPORTED
     * where the device's Play Store lacks the feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    /** Never buys: the user "cancels" at once. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final PurchasesUpdatedListener listener = purchasesUpdatedListener;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED),
                            new ArrayList<Purchase>());
                }
            });
        }
        return result(BillingResponseCode.OK);
    }
}
