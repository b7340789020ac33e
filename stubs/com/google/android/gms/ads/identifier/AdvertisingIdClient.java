// Stand-in for Google Play services' advertising id client (Play services is not here). The id is
// made once for this device and kept.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Runs on any thread; Play services throws on the main thread.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences store = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
        String id = store.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("adid", id).commit();
        }
        return new Info(id);
    }
}
