/*
 * Wraps the Play Billing client for one activity and forwards its results to a single
 * IBillingHandler. Init must run first: it stores the handler and signature key, builds the client
 * with this object as listener, and connects, and a successful connection fires
 * onBillingInitialized. querySkuDetails fills a per-SKU cache that launchBillingFlow reads, so a
 * SKU's details must be fetched before it is bought. Purchases from the purchase flow and from
 * queryPurchases both pass through processPurchases, which drops repeats of the last list, checks
 * signatures and sends verified purchases on.
 */
package com.renbevo.plugins.billing;

import static android.util.Log.d;
import static android.util.Log.e;
import static android.util.Log.i;
import static android.util.Log.wtf;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    private static final String TAG = "BillingManager";
    /**
     * Double-checked singleton; volatile ensures other threads see the fully built object. The
     * activity from the first call is kept, and later calls with another activity still get that
     * first instance.
     */
    private static volatile BillingManager INSTANCE;
    private BillingClient billingClient;
    private Activity activity;
    /**
     * Last list processPurchases accepted as changed, possibly null; isUnchangedPurchaseList
     * compares new lists against it by position.
     */
    private List<Purchase> lastPurchasesSent;
    private IBillingHandler eventHandler;
    /**
     * Key passed to Security.verifyPurchase; when TextUtils.isEmpty is true for it,
     * verifyPurchaseSignature accepts every purchase without checking.
     */
    private String signatureBase64;
    /**
     * Details per SKU id, filled by onSkuDetailsResponse and read by launchBillingFlow; a new
     * response for a SKU replaces its entry, and entries are never removed.
     */
    private Map<String, SkuDetails> skusWithSkuDetails = new HashMap<String, SkuDetails>();

    private BillingManager(Activity activity){
        this.activity = activity;
    }

    public static BillingManager getInstance(Activity activity) {
        if (INSTANCE == null) {
            synchronized (BillingManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingManager(activity);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Needs Init to have run, since billingClient is null until then.
     */
    public void release(){
        if(billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * Result of a purchase flow. OK hands the list, possibly null, to processPurchases. Every
     * other code goes to onBillingError with no throwable; the three named cases only add their
     * own log line first.
     */
    @Override // PurchasesUpdatedListener
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult == null) {
            wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        d(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);
        switch (responseCode) {
            case BillingResponseCode.OK:
                // Both branches pass the same value; the split only adds a log line for null.
                if (list == null) {
                    d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(list);
                }
                break;
            case BillingResponseCode.USER_CANCELED:
                i(TAG, "onPurchasesUpdated: User canceled the purchase");
                this.eventHandler.onBillingError(responseCode, null);
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                i(TAG, "onPurchasesUpdated: The user already owns this item");
                this.eventHandler.onBillingError(responseCode, null);
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                e(
                        TAG,
                        "onPurchasesUpdated: Developer error means that Google Play " +
                                "does not recognize the configuration. If you are just getting started, " +
                                "make sure you have configured the application correctly in the " +
                                "Google Play Console. The SKU product ID must match and the APK you " +
                                "are using must be signed with release keys."
                );
                this.eventHandler.onBillingError(responseCode, null);
                break;
            default:
                this.eventHandler.onBillingError(responseCode, null);
                break;
        }
    }

    @Override // BillingClientStateListener
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        if (responseCode == BillingResponseCode.OK) {
            this.eventHandler.onBillingInitialized();
        }
    }

    @Override // BillingClientStateListener
    public void onBillingServiceDisconnected() {
        d(TAG, "onBillingServiceDisconnected");
    }

    @Override // SkuDetailsResponseListener
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        if (billingResult == null) {
            wtf(TAG, "onSkuDetailsResponse: null BillingResult");
        } else {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            switch (responseCode) {
                case BillingResponseCode.OK:
                    if (list == null) {
                        e(TAG, "onSkuDetailsResponse: Found null SkuDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console.");
                    } else {
                        Iterator<SkuDetails> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            SkuDetails skuDetails = iterator.next();
                            // Keyed by getSku, so a later launchBillingFlow with that SKU finds
                            // these details.
                            this.skusWithSkuDetails.put(skuDetails.getSku(), skuDetails);
                        }

                        this.eventHandler.onSkuDetailsResponse(list);
                    }
                    break;
                case BillingResponseCode.USER_CANCELED:
                    i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
                case BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingResponseCode.SERVICE_UNAVAILABLE:
                // Billing API version is not supported for the type requested
                case BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingResponseCode.DEVELOPER_ERROR:
                case BillingResponseCode.ERROR:
                    e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
                case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                case BillingResponseCode.ITEM_ALREADY_OWNED:
                case BillingResponseCode.ITEM_NOT_OWNED:
                default:
                    wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
            }
        }
    }

    /**
     * Must be the first call, because every other method reads billingClient or eventHandler.
     * enablePendingPurchases turns on the library's support for pending purchases, and
     * startConnection reports back through onBillingSetupFinished.
     */
    public void Init(String signatureBase64, IBillingHandler eventHandler) {
        Log.d(TAG, "Init");
        this.eventHandler = eventHandler;
        this.signatureBase64 = signatureBase64;

        this.billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        if (!this.billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            this.billingClient.startConnection(this);
        }
    }

    /**
     * Results arrive later in onSkuDetailsResponse. itemType selects in-app or subscription SKUs,
     * so SKUs of both kinds need two calls.
     */
    public void querySkuDetails(List<String> skuList, @BillingClient.SkuType String itemType) {
        if(!this.billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }

        Log.d(TAG, "querySkuDetails");
            SkuDetailsParams skuParams = SkuDetailsParams.newBuilder().setType(itemType).setSkusList(skuList).build();
            Log.i(TAG, "querySkuDetailsAsync");
            this.billingClient.querySkuDetailsAsync(skuParams, this);
    }

    /**
     * Returns the launch response code, not the purchase outcome, which arrives later through
     * onPurchasesUpdated. When the client is not ready it reports SERVICE_DISCONNECTED to the
     * handler but returns SERVICE_UNAVAILABLE.
     */
    public int launchBillingFlow(String skuKey) {
        if(!this.billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
            this.eventHandler.onBillingError(BillingResponseCode.SERVICE_DISCONNECTED, null);
            return BillingResponseCode.SERVICE_UNAVAILABLE;
        }

        // Reads the details cached by querySkuDetails, so that SKU must have been fetched first.
        SkuDetails skuDetails = this.skusWithSkuDetails.get(skuKey);
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult billingResult = this.billingClient.launchBillingFlow(this.activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * The result goes to onConsumeResponse with the token this call was given. When the client is
     * not ready it returns after logging, with no handler callback.
     */
    public void consumePurchase(String purchaseToken) {
            if(!this.billingClient.isReady()) {
                Log.e(TAG, "queryPurchases: BillingClient is not ready");
                return;
            }
            d(TAG, "consumePurchase");
            ConsumeParams consumeParams =
            ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchase_token) {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            eventHandler.onConsumeResponse(responseCode, purchaseToken, debugMessage);
            d(TAG, "consumePurchase: " + responseCode + " " + debugMessage);
            }
        };

        this.billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acknowledges without consuming, so the item stays owned. The result goes to
     * onAcknowledgeResponse with this call's token, and when not ready there is no callback.
     */
    public void acknowledgePurchase(String purchaseToken) {
        if(!this.billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
            return;
        }
        d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
        AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchaseToken)
        .build();

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        eventHandler.onAcknowledgeResponse(responseCode, purchaseToken, debugMessage);
        d(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);
        }
        };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Starts two separate queries, subscriptions then in-app, whose replies may come back in
     * either order. Each non-empty list goes to processPurchases on its own. With both kinds
     * owned, lastPurchasesSent swaps between them and neither is seen as unchanged. Empty results
     * are skipped, so they never reach the handler.
     */
    public void queryPurchases() {
        if(!this.billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
            return;
        }
        d(TAG, "queryPurchases: SUBS / INAPP");
        PurchasesResponseListener subPurchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if(!purchases.isEmpty()) {
                    processPurchases(purchases);
                }
            }
        };
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, subPurchasesResponseListener);

        PurchasesResponseListener inappPurchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if(!purchases.isEmpty()) {
                    processPurchases(purchases);
                }
            }
        };

        this.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, inappPurchasesResponseListener);
    }

    /**
     * True once Init has built a client, whether or not the connection succeeded.
     */
    public boolean isInitialized() {
        return this.billingClient != null;
    }

    /**
     * Callbacks the game supplies through Init. responseCode values are BillingResponseCode
     * constants, except 100, which processPurchases sends when a signature check fails.
     */
    public interface IBillingHandler {
        void onPurchaseUpdate(List<Purchase> purchases);

        void onSkuDetailsResponse(List<SkuDetails> skuDetails);

        void onConsumeResponse(int responseCode, String purchaseToken, String debugMessage);

        void onAcknowledgeResponse(int responseCode, String purchaseToken, String debugMessage);

        void onBillingInitialized();

        void onBillingError(int responseCode, Throwable error);
    }

    /**
     * Lists that match the previous one position by position are skipped, so the same purchases
     * reported twice reach the handler once. A null list is stored and ends processing. For a
     * changed list, each purchase that fails its signature check triggers onBillingError(100), and
     * the rest go to onPurchaseUpdate in one list, possibly empty.
     */
    private void processPurchases(List<Purchase> list) {
        if (list != null) {
            d(TAG, "processPurchases: " + list.size() + " purchase(s)");
        } else {
            d(TAG, "processPurchases: with no purchases");
        }

        boolean unchanged = this.isUnchangedPurchaseList(list);
        if (unchanged) {
            d(TAG, "processPurchases: Purchase list has not changed");
        } else {
            // Stored before the null check, so after a null list the next non-null list always
            // counts as changed.
            this.lastPurchasesSent = list;
            if (list == null) {
                return;
            }

            if (this.eventHandler != null) {
                List<Purchase> verifiedPurchases = new ArrayList<Purchase>();
                Iterator<Purchase> iterator = list.iterator();

                while (iterator.hasNext()) {
                    Purchase purchase = iterator.next();
                    // Only the first SKU of each purchase is passed to the signature check.
                    String skuId = purchase.getSkus().get(0);
                    String originalJson = purchase.getOriginalJson();
                    String signature = purchase.getSignature();
                    boolean isSignatureValid = this.verifyPurchaseSignature(skuId, originalJson, signature);
                    if (!isSignatureValid) {
                        d(TAG, "processPurchases: Public key signature doesn't match!");
                        this.eventHandler.onBillingError(100, null);
                    } else {
                        verifiedPurchases.add(purchase);
                    }
                }
                this.eventHandler.onPurchaseUpdate(verifiedPurchases);
            }

            this.logAcknowledgementStatus(list);
        }
    }

    private boolean verifyPurchaseSignature(String skuId, String originalJson, String signature) {
        try {
            // Any exception thrown by the check counts as an invalid signature.
            return TextUtils.isEmpty(this.signatureBase64) || Security.verifyPurchase(
                    skuId,
                    this.signatureBase64,
                    originalJson,
                    signature);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Example: previous [A,B] and new [A,B] with the same tokens, order ids and states gives true.
     * [B,A] or [A] gives false, since size and position both matter.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> list) {
        boolean sameSize = list != null && this.lastPurchasesSent != null && list.size() == this.lastPurchasesSent.size();

        if (sameSize) {
            for (int i = 0; i < list.size(); ++i) {
                boolean isEqual = this.EqualPurchase(this.lastPurchasesSent.get(i), list.get(i));
                if (!isEqual) {
                    return false;
                }
            }

            return sameSize;
        } else {
            return false;
        }
    }

    /**
     * Only token, order id and purchase state are compared, so a purchase that has only become
     * acknowledged still matches and its list counts as unchanged.
     */
    private boolean EqualPurchase(Purchase purchase1, Purchase purchase2) {
        return purchase1.getPurchaseToken().equals(purchase2.getPurchaseToken()) &&
                purchase1.getOrderId().equals(purchase2.getOrderId()) &&
                purchase1.getPurchaseState() == purchase2.getPurchaseState();
    }

    /**
     * Diagnostics only; it runs after the handler and counts every purchase in the list, including
     * those that failed verification.
     */
    private void logAcknowledgementStatus(List<Purchase> list) {
        int ackCount = 0;
        int nonAckCount = 0;
        Iterator<Purchase> iterator = list.iterator();

        while (iterator.hasNext()) {
            Purchase purchase = iterator.next();
            if (purchase.isAcknowledged()) {
                ++ackCount;
            } else {
                ++nonAckCount;
            }
        }

        d(TAG, "logAcknowledgementStatus: acknowledged=" + ackCount + " unacknowledged=" + nonAckCount);
    }
}
