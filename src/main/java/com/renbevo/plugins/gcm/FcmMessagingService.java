/*
 * Receives Firebase pushes and stores refreshed registration tokens. A message is dropped when the
 * notifications-enabled preference is false; otherwise its data map is copied into WorkManager
 * input and a one-time FcmWorker job is queued to handle it. New tokens are written to the
 * TOKEN_PREF preferences under the key "token", the place RemoteNotificationPlugin reads from.
 */
package com.renbevo.plugins.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renbevo.plugins.LocalNotificationsPlugin;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FcmMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Skip when the player has turned notifications off.
        Context context = getApplicationContext();
        // The preference file is named after the package, and a flag that was never set counts as
        // enabled.
        SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean enabled =
                prefs.getBoolean(LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF, true);
        if (!enabled) {
            return;
        }

        // Any failure while building or queuing the work is logged and the message is dropped.
        try {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Data data = createInputData(remoteMessage.getData());
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FcmWorker.class)
            .setInputData(data)
            .build();

            WorkManager.getInstance().beginWith(request).enqueue();
        } catch (Exception e) {
            Log.w(TAG, "exception while posting notification", e);
        }
    }

    @Override
    public void onNewToken(String newToken) {
        Log.d(TAG, "Refreshed token: " + newToken);

        Context context = getApplicationContext();
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                            "TOKEN_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("token", newToken);
            editor.apply();
        }
    }
    private Data createInputData(Map<String, String> dataMap) {
        Data.Builder builder = new Data.Builder();
        // Each entry becomes a string value in Data under the same key it had in the push.
        for(Map.Entry<String, String> entry : dataMap.entrySet()) {
            builder.putString(entry.getKey(),entry.getValue());
        }
        return builder.build();
    }
}
