/*
 * Collects pending launch actions from the activity's intent, the install referrer and deferred
 * links, and holds them until the game reads and acknowledges them. On onCreate and on every
 * onResume it reads the current intent for a view URI, notification extras and the referrer. It
 * then marks the intent with a "processed" extra so that later resumes skip the same intent.
 * Actions are kept in a map keyed by identifier: getAction hands out one unprocessed action as
 * JSON, and notifyConsumed marks it done, saving the referrer case so it is not fetched again.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.renbevo.plugins.deeplink.DeeplinkAction;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class DeeplinkPlugin extends UnityPlugin implements InstallReferrerStateListener {
    /**
     * Name of the preferences file that holds the referrer_processed flag.
     */
    public static final String DEEPLINK_PREF = "DEEPLINK_PREF";
    private String notificationData = "";
    private String swipedNotification = "";
    private String referal = "";
    /**
     * Static, so setUriData can store a URI before the plugin instance exists;
     * sendDeferredLinkToAdjust reads it from here.
     */
    private static Uri uriData;
    /**
     * Static fallback that getReferal returns; it is filled by setInstallReferrer.
     */
    private static String installReferrer;
    private Context context;
    private InstallReferrerClient referrerClient;
    /**
     * Keyed by identifiers such as "native" or "referrer", so a new action with the same
     * identifier replaces the old one. HashMap iteration order is unspecified, and that order
     * decides which pending action getAction returns first.
     */
    private HashMap<String, DeeplinkAction> actions = new HashMap<>();

    private static DeeplinkPlugin instance = null;

    private DeeplinkPlugin() {
        TAG = "AndroidDeeplinkPlugin";
    }
    public static DeeplinkPlugin instance() {
        if (instance == null) {
            instance = new DeeplinkPlugin();
        }

        return instance;
    }

    @Override
    public void onCreate(Activity activity, UnityPlayer unityPlayer) {
        super.onCreate(activity, unityPlayer);
        // context must be set before executeDeeplinkFetching runs, because fetchReferal reads
        // preferences through it.
        this.context = getRootContext();

        executeDeeplinkFetching();
    }

    /**
     * Replaces the activity's intent so the next onResume fetch reads the new one; unless it
     * already carries a "processed" extra, it is read in full.
     */
    public void onNewIntent(Intent intent) {
        this.unityActivity.setIntent(intent);
    }


    /**
     * Runs the whole fetch again on each resume; the "processed" marker stops one intent from
     * being read twice.
     */
    public void onResume() {
        executeDeeplinkFetching();
    }

    /**
     * Stores a link under the caller's identifier, replacing any earlier action with that
     * identifier, whether or not it was processed.
     */
    public void setDeferredLink(Uri uri, String identifier) {
        DeeplinkAction action = new DeeplinkAction(
                uri,
                identifier
        );
        Log.i(TAG, "Deferred NATIVE ACTION: " + action.toString());
        this.actions.put(identifier, action);
    }

    /**
     * Every fetch step checks the "processed" extra first, so the intent must be marked only after
     * all four steps have run.
     */
    private void executeDeeplinkFetching() {
        Log.i(TAG, "DeeplinkPlugin executeDeeplinkFetching");
        fetchAction();
        fetchNotificationData();
        fetchSwipedNotification();
        fetchReferal();

        invalidCurrentIntent();
    }

    /**
     * An intent counts as valid as long as it lacks the "processed" extra.
     */
    private boolean isIntentValid() {
        boolean result = !this.unityActivity.getIntent().hasExtra("processed");
        Log.i(TAG, "DeeplinkPlugin isIntentValid? " + result);
        return result;
    }

    /**
     * Marks the current intent so that repeated resumes with the same intent skip every fetch
     * step.
     */
    private void invalidCurrentIntent() {
        if (!isIntentValid()) {
            return;
        }

        this.unityActivity.getIntent().putExtra("processed", "processed");
    }

    private void fetchAction() {
        Log.i(TAG, "DeeplinkPlugin fetchAction");
        // Only ACTION_VIEW intents produce a native action; a null action returns here, before the
        // equals call.
        if (this.unityActivity.getIntent().getAction() == null) {
            return;
        }

        Log.i(TAG, "DeeplinkPlugin fetchAction is " + this.unityActivity.getIntent().getAction());
        if (!this.unityActivity.getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            return;
        }

        if (!isIntentValid()) {
            return;
        }

        // An unprocessed native action is kept rather than overwritten, so a second link that
        // arrives before the game consumes the first is not stored.
        if (this.actions.containsKey("native")) {
            DeeplinkAction action = this.actions.get("native");
            if (action != null && !action.isProcessed()) {
                Log.i(TAG, "DeeplinkPlugin already has a native action haven't been processed");
                return;
            }
        }

        DeeplinkAction action = new DeeplinkAction(this.unityActivity.getIntent().getData(), "native");
        this.actions.put("native", action);
        Log.i(TAG, "DeeplinkPlugin fetchAction result: " + action.toString());
    }

    private void fetchNotificationData() {
        if (!isIntentValid()) {
            return;
        }
        
        // The extra is removed after reading, so this intent supplies the value only once.
        if (!this.unityActivity.getIntent().hasExtra("gameData")) {
            return;
        }

        this.notificationData = this.unityActivity.getIntent().getStringExtra("gameData");
        Log.i(TAG, "NOTIFICATION ACTION: " + this.notificationData);
        this.unityActivity.getIntent().removeExtra("gameData");
    }

    private void fetchSwipedNotification() {
        if (!isIntentValid()) {
            return;
        }

        if (!this.unityActivity.getIntent().hasExtra("notification_type")) {
            return;
        }

        this.swipedNotification = this.unityActivity.getIntent().getStringExtra("notification_type");
        this.unityActivity.getIntent().removeExtra("notification_type");
    }

    private void fetchReferal() {
        Log.i(TAG, "DeeplinkPlugin fetchReferal");
        if (!isIntentValid()) {
            return;
        }
        // The flag is set only by notifyConsumed("referrer"), so the referrer is fetched again on
        // each new intent until the game acknowledges it.
        try {
            //check do we already processed referrer from SharedPreference
            SharedPreferences sp = context.getSharedPreferences(DEEPLINK_PREF, Context.MODE_PRIVATE);
            boolean referrerProcessed = sp.getBoolean("referrer_processed", false);
            if (referrerProcessed) {
                return;
            }

            // startConnection returns at once, and the result arrives later in
            // onInstallReferrerSetupFinished on this object; any throwable here is only logged.
            referrerClient = InstallReferrerClient.newBuilder(this.unityActivity.getApplicationContext()).build();
            referrerClient.startConnection(this);
        } catch (Throwable e) {
            Log.e(TAG, "InstallReferrerClient thrown exception" + e.getMessage());
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    referal = response.getInstallReferrer();
                    Uri uri = Uri.parse("http://referrer/?" + referal);
                    DeeplinkAction action = new DeeplinkAction(uri, "referrer");
                    this.actions.put("referrer", action);

                    Log.w(TAG, "InstallReferrer supported referrer: " + referal);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing the connection in finally ends it even when reading the details
                    // throws.
                    referrerClient.endConnection();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                Log.w(TAG, "InstallReferrer not supported");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Log.w(TAG, "Unable to connect to the service");
                break;
            default:
                Log.w(TAG, "responseCode not found.");
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }

    /**
     * Passes the stored static URI, which stays null until setUriData is called.
     */
    public void sendDeferredLinkToAdjust() {
        Adjust.appWillOpenUrl(uriData);
    }

    public static void setUriData(Uri uriData) {
        DeeplinkPlugin.uriData = uriData;
    }

    /**
     * Returns the first unprocessed action in map iteration order as JSON, or an empty string when
     * none remain. Nothing is marked here, so the same action keeps being returned until
     * notifyConsumed runs.
     */
    public String getAction() {
        for (Map.Entry<String, DeeplinkAction> entry : this.actions.entrySet()) {
            if (!entry.getValue().isProcessed()) {
                Log.i(TAG, "DeeplinkPlugin getAction: " + entry.getValue().getAsJson());
                return entry.getValue().getAsJson();
            }
        }
        Log.i(TAG, "DeeplinkPlugin getAction: None");
        return "";
    }

    /**
     * An unknown identifier is logged and ignored. For "referrer", the flag is saved with apply(),
     * which writes in the background, before the in-memory action is marked.
     */
    public void notifyConsumed(String identifier) {
        Log.i(TAG, "DeeplinkPlugin notifyConsumed for identifier " + identifier);
        DeeplinkAction action = this.actions.get(identifier);
        if (action == null) {
            Log.i(TAG, "DeeplinkPlugin notifyConsumed: Action was null");
            return;
        }

        if (identifier.equals("referrer")) {
            context.getSharedPreferences(DEEPLINK_PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("referrer_processed", true)
                    .apply();
        }

        action.setProcessed(true);
        Log.i(TAG, "DeeplinkPlugin notifyConsumed finished");
    }

    public String getActionParameters() {
        return "";
    }

    /**
     * Hands the value out once: the field is set to null after reading, so a second call returns
     * null until another intent supplies gameData.
     */
    public String getNotificationData() {
        String data = this.notificationData;
        this.notificationData = null;
        Log.i(TAG, "DeeplinkPlugin getNotificationData " + data);
        return data;
    }

    /**
     * Same read-once behaviour for the notification type.
     */
    public String getSwipedNotification() {
        String data = this.swipedNotification;
        this.swipedNotification = null;
        return data;
    }

    /**
     * Falls back to the value stored by setInstallReferrer while the referrer client has given
     * none.
     */
    public String getReferal() {
        if (this.referal != null && !this.referal.isEmpty()) {
            return this.referal;
        }
        else {
            return installReferrer;
        }
    }
    /**
     * Static, so it can be called before the plugin instance exists.
     */
    public static void setInstallReferrer(String referal) {
        installReferrer = referal;
    }
}
