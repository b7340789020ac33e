// Stand-in for Firebase Cloud Messaging's client (its servers are not here). The registration
// token is made once for this install and kept in the app's own storage.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(ActivityThread.currentApplication());
        }
        return instance;
    }

    /**
     * Already completed here; FCM's task completes once its servers issue a token.
     */
    public Task<String> getToken() {
        SharedPreferences store = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }
}
