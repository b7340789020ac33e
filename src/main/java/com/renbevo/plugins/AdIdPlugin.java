/*
 * Fetches the advertising identifier on a background task started from onCreate and stores it in a
 * volatile field that getGoogleAdId returns. Until the task finishes, or if the lookup fails, the
 * getter returns an empty string.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

public class AdIdPlugin extends UnityPlugin {
    private static AdIdPlugin instance = null;
    private volatile String google_ad_id = "";

    private AdIdPlugin() {
        TAG = "AdIdPlugin";
    }

    public static AdIdPlugin instance() {
        if(instance == null) {
            instance = new AdIdPlugin();
        }

        return instance;
    }

    public void onCreate(Activity activity, UnityPlayer unityPlayer) {
        super.onCreate(activity, unityPlayer);
        // The lookup runs off the main thread through AsyncTask; failures are only logged and
        // leave the field unchanged.
        AsyncTask<Void, Void, String> adIdTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getRootContext());
                    // Written on the background thread; volatile, so getGoogleAdId sees it.
                    google_ad_id = adInfo.getId();
                } catch (Exception e) {
                    Log.i(TAG, "There was an error retrieving the google ad id.");
                }
                return "done";
            }

            @Override
            protected void onPostExecute(String param) {
                Log.i(TAG,  "Done getting the Id");
            }
        };

        // Started on every onCreate call, and each successful run overwrites the stored id.
        adIdTask.execute(null, null, null);
    }


    public String getGoogleAdId() {
        return google_ad_id;
    }
}
