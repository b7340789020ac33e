/*
 * Bridges Unity script calls to a BillingManager and reports each billing outcome back to Unity
 * through UnitySendMessage with a JSON string. Unity names a receiving object in init, and each
 * purchase, consume, acknowledge or subscribe call replaces that name, so replies go to the object
 * named most recently. BillingManager answers through the IBillingHandler callbacks, which turn
 * Purchase, SkuDetails and result codes into JSON. One shared object is handed out by instance().
 */
package com.renbevo.plugins.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.renbevo.plugins.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingPlugin extends UnityPlugin implements BillingManager.IBillingHandler
{
	protected static String TAG = "Billing: " + BillingPlugin.class.getSimpleName();

	private BillingManager mBillingManager;
	private Context context;
	private String gameObjectName;
	private boolean isReady = false;

	@Override
	public void onCreate(Activity unityActivity, UnityPlayer unityPlayer) {
		super.onCreate(unityActivity, unityPlayer);
		context = getRootContext();
		// Every Unity-facing method below dereferences this field, so onCreate must run before any
		// of them.
		mBillingManager = BillingManager.getInstance(unityActivity);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() 
	{
		// Skipped until the manager reports it is initialized, so a resume before init sends no
		// query.
		if(mBillingManager!=null && mBillingManager.isInitialized()){
			mBillingManager.queryPurchases();
		}
	}

	@Override
	public void onDestroy() 
	{
		// Release is only attempted for an initialized manager; an uninitialized one is left as
		// is.
		if (mBillingManager != null && mBillingManager.isInitialized())
			mBillingManager.release();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void init(String publicKey, String gameObject)
	{
		Log.d(TAG, "Init(String publicKey)");
		// The name is stored before Init so that onBillingInitialized already has a target to send
		// BillingSupported to.
		this.gameObjectName = gameObject;
		mBillingManager.Init(publicKey, this);
	}

	public void purchaseProduct(String gameObject, String productID){
		Log.d(TAG, "purchaseProduct: "+productID + " gameobject:"+ gameObject);
		this.gameObjectName = gameObject;
		// Purchases and subscriptions both go through launchBillingFlow with only the id; no
		// product type is passed.
		mBillingManager.launchBillingFlow(productID);
	}

	public void consumeProduct(String gameObject, String productID){
		Log.d(TAG, "consumeProduct: "+productID);
		this.gameObjectName = gameObject;
		mBillingManager.consumePurchase(productID);
	}

	public void acknowledgeProduct(String gameObject, String productID){
		Log.d(TAG, "acknowledgeProduct: "+productID);
		this.gameObjectName = gameObject;
		mBillingManager.acknowledgePurchase(productID);
	}

	public void subscribe(String gameObject, String subscriptionID){
		Log.d(TAG, "subscribe: "+subscriptionID);
		this.gameObjectName = gameObject;
		mBillingManager.launchBillingFlow(subscriptionID);
	}

	/**
	 * Sends two separate queries, in-app ids first and subscription ids second, each tagged with
	 * its SkuType. Neither array may be null, since Arrays.asList throws on a null array. This
	 * method does not update gameObjectName, so its replies go to the last object named.
	 */
	public void queryInventory(String[] inAppSkusArray, String[] subsSkusArray){
		Log.d(TAG, "queryInventory");
		List<String> skuListItem = Arrays.asList(inAppSkusArray);
		List<String> skuListSubs = Arrays.asList(subsSkusArray);

		mBillingManager.querySkuDetails(skuListItem, BillingClient.SkuType.INAPP);
		mBillingManager.querySkuDetails(skuListSubs, BillingClient.SkuType.SUBS);

	}

	public void queryHistory(){
		Log.d(TAG, "queryHistory");
		mBillingManager.queryPurchases();
	}

	//Listener callbacks
	@Override
	public void onBillingInitialized() {
		Log.d(TAG, "onBillingInitialized");
		UnityPlayer.UnitySendMessage(gameObjectName, "BillingSupported","");
		isReady = true;
	}

	@Override
	public void onPurchaseUpdate(List<Purchase> purchases) {
		// A null or empty list still sends PurchaseSucceeded, with the payload "[]".
		JSONArray listArray = new JSONArray();
		if (purchases != null) {
			Log.d(TAG, "onPurchaseUpdate PurchasesSize: " + purchases.size());
			for (Purchase purchase : purchases) {
				JSONObject json = PurchaseDetailsToJson(purchase);
				listArray.put(json);
			}
		}
		UnityPlayer.UnitySendMessage(gameObjectName, "PurchaseSucceeded", listArray.toString());
	}

	@Override
	public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {
		// As in onPurchaseUpdate, a null list still sends QueryInventorySucceeded with "[]".
		JSONArray listArray = new JSONArray();
		if (skuDetailsList != null) {
			Log.d(TAG, "onSkuDetailsResponse SkuDetailsSize: " + skuDetailsList.size());
			for (SkuDetails skuDetails : skuDetailsList) {
				JSONObject json = SkuDetailsToJson(skuDetails);
				listArray.put(json);
			}
		}
		UnityPlayer.UnitySendMessage(gameObjectName, "QueryInventorySucceeded", listArray.toString());
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("errorCode", errorCode);
			// The message key is left out when no Throwable is given, so Unity then gets only
			// errorCode.
			if (error != null) json.put("message", error.getMessage());

			Log.d(TAG, " onBillingError: "+ json.toString());
			UnityPlayer.UnitySendMessage(gameObjectName, "PurchaseFailed", json.toString());

		} catch (JSONException e) {
			Log.e(TAG, "Failed to parse response data", e);
		}

	}

	@Override
	public void onConsumeResponse(int responseCode, String purchaseToken, String debugMessage) {
		Log.d(TAG, "onConsumeSuccess responseCode: "+responseCode);
		// Only BillingResponseCode.OK counts as success; any other code sends
		// ConsumePurchaseFailed with the errorCode and message keys that onBillingError also uses.
		if(responseCode==BillingClient.BillingResponseCode.OK)
			UnityPlayer.UnitySendMessage(gameObjectName, "ConsumePurchaseSucceeded", ConsumeResponse(responseCode, purchaseToken));
		else
			UnityPlayer.UnitySendMessage(gameObjectName, "ConsumePurchaseFailed", ErrorToJson(responseCode, debugMessage ));
	}

	@Override
	public void onAcknowledgeResponse(int responseCode, String purchaseToken, String debugMessage) {
		Log.d(TAG, "onAcknowledgeSuccess responseCode: "+responseCode);
		// Shares ConsumeResponse with the consume path, so a successful acknowledge sends the same
		// responseCode and purchaseToken object.
		if(responseCode==BillingClient.BillingResponseCode.OK)
			UnityPlayer.UnitySendMessage(gameObjectName, "AcknowledgePurchaseSucceeded", ConsumeResponse(responseCode, purchaseToken));
		else
			UnityPlayer.UnitySendMessage(gameObjectName, "AcknowledgePurchaseFailed", ErrorToJson(responseCode, debugMessage ));
	}
	//Json parsers
	private String ConsumeResponse(int responseCode, String token) {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("responseCode", responseCode);
			json.put("purchaseToken", token);

			return json.toString();
		} catch (JSONException e) {
			Log.e(TAG, "Failed to convert ConsumeDetails", e);
			// The null is passed on to UnitySendMessage by the callers as the payload.
			return null;
		}
	}

	private String ErrorToJson(int errorCode, String message) {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("errorCode", errorCode);
			json.put("message", message);

			return json.toString();
		} catch (JSONException e) {
			Log.e(TAG, "Failed to convert ErrorDetails", e);
			return null;
		}
	}

	private JSONObject PurchaseDetailsToJson(Purchase purchase) {
		try {
			JSONObject json = new JSONObject();
			json.put("packageName", purchase.getPackageName());
			json.put("orderId", purchase.getOrderId());
			// Only the first sku of the purchase is kept.
			json.put("sku", purchase.getSkus().get(0));
			json.put("purchaseState", purchase.getPurchaseState());
			json.put("purchaseToken", purchase.getPurchaseToken());
			json.put("isAcknowledged", purchase.isAcknowledged());
			// The long timestamp is sent as a string, not as a JSON number.
			json.put("purchaseTime", String.valueOf(purchase.getPurchaseTime()));
			json.put("signature", purchase.getSignature());
			json.put("originalJson", purchase.getOriginalJson());
			return json;
		} catch (JSONException e) {
			Log.e(TAG, "Failed to convert TransactionDetails", e);
			return null;
		}
	}

	private JSONObject SkuDetailsToJson(SkuDetails skuDetails) {

		try {
			JSONObject json = new JSONObject();
			json.put("title", skuDetails.getTitle());
			json.put("price", skuDetails.getPrice());
			json.put("type", skuDetails.getType());
			json.put("description", skuDetails.getDescription());
			json.put("sku", skuDetails.getSku());
			json.put("price_currency_code", skuDetails.getPriceCurrencyCode());
			// The amount is the price in millionths of the currency unit, sent as a string; a
			// price of 0.99 arrives as "990000".
			json.put("price_amount_micros", String.valueOf(skuDetails.getPriceAmountMicros()));

			return json;
		} catch (JSONException e) {
			Log.e(TAG, "Failed to convert SkuDetails", e);
			return null;
		}
	}

	//Singleton creation
	private static BillingPlugin instance;
	public static BillingPlugin instance() {
		// Created on the first call; later calls return the same object.
		if (instance == null) {
			instance = new BillingPlugin();
		}
		return instance;
	}
}
