// Stand-in for Google Play Billing. The served client only talks to the Play Store app, which no
// machine here has, so this is the client and the store together. The store sells the products of
// a catalog that the host fills, and nobody pays: a purchase flow ends as the user cancelling and
// no purchase is owned, unless a test's own call makes the store hold one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The store's side: the products on sale, by sku, and the purchases it holds, by token. */
    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    private static final Map<String, Purchase> heldPurchases = new LinkedHashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with a null listener and without pending purchases enabled. The library's build()
         * throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** The host's part: puts a product on sale, as the store's JSON describes it. */
    public static void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails product = new SkuDetails(skuDetailsJson);
        catalog.put(product.getSku(), product);
    }

    /** For a test only: the store holds this purchase, as it would after the user paid. */
    public static void holdPurchase(String originalJson, String signature) throws JSONException {
        Purchase purchase = new Purchase(originalJson, signature);
        heldPurchases.put(purchase.getPurchaseToken(), purchase);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    private static String typeOf(Purchase purchase) {
        SkuDetails product = catalog.get(purchase.getSkus().get(0));
        return product == null ? SkuType.INAPP : product.getType();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        // Setup finishes at once, on the caller's thread, and always with OK. The library binds to
        // the Play Store service and reports later.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails product = catalog.get(sku);
            if (product != null && product.getType().equals(params.type)) {
                found.add(product);
            }
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (params.skuDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        for (Purchase purchase : heldPurchases.values()) {
            if (purchase.getSkus().contains(params.skuDetails.getSku())) {
                List<Purchase> bought = new ArrayList<>();
                bought.add(purchase);
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
                return result(BillingResponseCode.OK);
            }
        }
        // With no held purchase, the flow ends as USER_CANCELED inside this call, and the activity
        // is ignored. The library shows the Play Store's purchase screen and reports later.
        purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int responseCode = ownedResponse(params.purchaseToken);
        if (responseCode == BillingResponseCode.OK) {
            heldPurchases.remove(params.purchaseToken);
        }
        listener.onConsumeResponse(result(responseCode), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(result(ownedResponse(params.purchaseToken)));
    }

    private int ownedResponse(String purchaseToken) {
        if (!ready) {
            return BillingResponseCode.SERVICE_DISCONNECTED;
        }
        return heldPurchases.containsKey(purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        if (ready) {
            for (Purchase purchase : heldPurchases.values()) {
                if (typeOf(purchase).equals(skuType)) {
                    owned.add(purchase);
                }
            }
        }
        listener.onQueryPurchasesResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), owned);
    }
}
