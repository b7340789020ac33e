/*
 * Keeps one shared helper that owns a fixed list of plugin singletons and passes each activity
 * lifecycle callback on to them. The private constructor registers the plugins in a set order, and
 * every forwarding method walks the list in that same order. As a result, a plugin registered
 * earlier always receives a callback before a later one. init must run before the other callbacks:
 * it stores the activity, saves the device language tag to preferences, then calls each plugin's
 * onCreate. The helper also returns two fixed strings: a change log and a JSON text of SDK
 * versions.
 */
package com.renbevo.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.renbevo.plugins.AdIdPlugin;
import com.renbevo.plugins.DeeplinkPlugin;
import com.renbevo.plugins.DeviceIdPlugin;
import com.renbevo.plugins.DeviceProperties;
import com.renbevo.plugins.InstalledAppsPlugin;
import com.renbevo.plugins.IntentPlugin;
import com.renbevo.plugins.LoadingDialogPlugin;
import com.renbevo.plugins.LocalNotificationsPlugin;
import com.renbevo.plugins.SharePlugin;
import com.renbevo.plugins.UnityPlugin;
import com.renbevo.plugins.billing.BillingPlugin;
import com.renbevo.plugins.gcm.RemoteNotificationPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityHelper {

    /**
     * Fixed multi-line text with one entry per line; getGitHubLog returns it unchanged and nothing
     * here modifies it.
     */
    private String githubLog = "102dba30e Thu May 30 20:33:34 2024 QX Replace throw error in WordGamesManagerWindow\n" +
            "b0b93bb4b Thu May 30 00:17:18 2024 QX FPH-1.4-Dev_Unity_2022 Fix MAX Update\n" +
            "52217c4b4 Tue Apr 23 01:01:05 2024 QX [FFR-501] Update MAX v12.4.1\n" +
            "0d613f5d0 Wed May 29 20:03:11 2024 QX FPH-1.4-Dev Update Firebase v12.0.0\n" +
            "6c2735aea Wed May 22 23:15:02 2024 QX FPH-1.4-Dev Fix build process issue in Jenkins\n" +
            "5fd6a9146 Thu May 16 23:46:21 2024 QX FFT-1.1-Unity_2022 Added support for Jenkins\n" +
            "2c786f986 Thu May 2 18:13:22 2024 QX [ENGTASK-266] Added support for google drive\n" +
            "408bc3031 Fri Apr 5 00:10:38 2024 QX [ENGTASK-263] Added SDK info tracker\n" +
            "e34f7bafb Sat Feb 24 02:16:51 2024 QX [FFR-493] Fix dependency for Amazon APS\n" +
            "69dbebe03 Mon Feb 19 18:25:56 2024 QY - FPH-1.4-Dev_Unity_2022 - [FPH-837]\n" +
            "70a827110 Fri Feb 16 18:41:16 2024 QX [FPH-834] Update IronSource and BidMachine\n" +
            "dfab31f58 Wed Feb 14 20:52:33 2024 QX [FPH-834] Update new Sdks releases\n" +
            "d983e0194 Tue Feb 13 23:26:55 2024 QZ - FPH-1.4-Dev_Unity_2022 - Updated Company_Devices.asset to add Keywords (Android) devices for SDK testing\n" +
            "b07e4aedf Tue Feb 13 19:14:08 2024 QX [FPH-834] Enable UMP and disable our consent popup\n" +
            "fdaf146f3 Tue Feb 13 02:39:21 2024 QX FPH-1.4-Dev_Unity_2022 Fix issue with deprecated method\n" +
            "a63114cce Tue Feb 13 02:32:14 2024 QX FPH-1.4-Dev_Unity_2022 [FPH-834] Mass update ads sdks\n" +
            "57abdb110 Tue Feb 13 02:24:25 2024 QX FPH-1.4-Dev_Unity_2022 Update Max 6.1.2\n" +
            "39c5f7a42 Tue Jan 9 22:08:57 2024 QX [FFR-482] Disable Update RPN token for helpshift\n" +
            "71bd2b16c Mon Jan 8 20:24:45 2024 QX [FPH-832] Add Notification Permission for Android\n" +
            "c4c169c41 Fri Dec 15 19:54:52 2023 QX FPH-1.4-Dev_Unity_2022 Some fixes\n";

    /**
     * JSON object text that maps SDK keys to version strings, with null where no version is given;
     * getSDKVersions returns it verbatim, so it has to stay valid JSON.
     */
    private String sdkVersions = "{" +
            "\"helpshift\":null," +
            "\"amplitude\":\"1.6.0\"," +
            "\"adjust\":\"4.28.0\",\"firebaseAnalytics\":\"12.0.0\"" +
            "}";

    private String gameObjectName = "GAME_OBJECT_NAME";
    /**
     * Registration order matters, because every forwarding method below iterates this list from
     * front to back.
     */
    private ArrayList<UnityPlugin> plugins;

    private Activity unityActivity;
    private UnityPlayer unityPlayer;


    public static String TAG = "ActivityHelper";
    /**
     * Created on the first instance() call and reused on every later call.
     */
    private static ActivityHelper instance = null;
    /**
     * Constructing the helper also fetches every plugin singleton, so the first instance() call
     * runs every plugin constructor.
     */
    private ActivityHelper() {
        plugins = new ArrayList<UnityPlugin>();

        // Billing comes first and the deep link plugin last; this fixes the order in which they
        // receive onCreate, onResume and the other forwarded callbacks.
        addPlugin(BillingPlugin.instance());
        addPlugin(LocalNotificationsPlugin.instance());
        addPlugin(LoadingDialogPlugin.instance());
        addPlugin(SharePlugin.instance());
        addPlugin(IntentPlugin.instance());
        addPlugin(InstalledAppsPlugin.instance());
        addPlugin(RemoteNotificationPlugin.instance());
        addPlugin(DeviceProperties.instance());
        addPlugin(AdIdPlugin.instance());
        addPlugin(DeviceIdPlugin.instance());
        addPlugin(DeeplinkPlugin.instance());

    }

    public static ActivityHelper instance() {
        if (instance == null) {
            instance = new ActivityHelper();
        }
        return instance;
    }

    /**
     * Must be called before the other forwarders. The activity is kept on this helper, but
     * unityPlayer is handed straight to the plugins and not stored.
     */
    public void init(Activity activity, UnityPlayer unityPlayer) {
        this.unityActivity = activity;

        // Builds a tag such as "en-US" from the language, a hyphen and the country; when the
        // default locale has no country, only the language is used, so "fr" stays "fr".
        String theLang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (!country.equals("")) {
            theLang += "-" + country;
        }
        // The preferences file is named after the package. The tag is written under "i18n" only
        // when it differs from the stored value, which defaults to a single space; commit() writes
        // synchronously before any plugin starts.
        SharedPreferences localPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        if (!theLang.equals(localPrefs.getString("i18n", " "))) {
            SharedPreferences.Editor editor = localPrefs.edit();
            editor.putString("i18n", theLang);
            editor.commit();
        }

        // Plugins are created only after the language tag is saved, so any plugin that reads
        // "i18n" in onCreate sees the current value.
        for( UnityPlugin plugin : this.plugins) {
            plugin.onCreate(this.unityActivity, unityPlayer);
        }
    }

    /**
     * Each forwarder passes its arguments unchanged to every plugin in list order. An exception
     * thrown by one plugin ends the loop, so the later plugins miss that callback.
     */
    public void onClick(View v) {
        for( UnityPlugin plugin : this.plugins) {
            plugin.onClick(v);
        }
    }

    public void onDestroy() {
        for( UnityPlugin plugin : this.plugins) {
            plugin.onDestroy();
        }
    }

    public void onPause() {
        for( UnityPlugin plugin : this.plugins) {
            plugin.onPause();
        }
    }

    public void onResume() {
        for( UnityPlugin plugin : this.plugins) {
            plugin.onResume();
        }
    }

    public void onStart() {
        for( UnityPlugin plugin : this.plugins) {
            plugin.onStart();
        }
    }

    public void onStop() {
        for( UnityPlugin plugin : this.plugins) {
            plugin.onStop();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for( UnityPlugin plugin : this.plugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for( UnityPlugin plugin : plugins) {
            plugin.onNewIntent(intent);
        }
    }

    /**
     * Logs once per callback, then passes the same arrays to each plugin.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult");
        for( UnityPlugin plugin : plugins) {
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A plugin added after init misses onCreate but still receives every later forwarded callback.
     */
    public void addPlugin(UnityPlugin plugin) {
        this.plugins.add(plugin);
    }

    public String getGitHubLog() {
        return this.githubLog;
    }

    public String getSDKVersions() {
        return this.sdkVersions;
    }

}
