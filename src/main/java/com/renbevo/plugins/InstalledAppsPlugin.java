/*
 * Answers questions from the Unity side about other apps on the device and opens them.
 * checkInstalledApps compares a list of package names with the installed applications and returns
 * a digit string. openApp and openAppKindle start an app when it has a launch intent and otherwise
 * open its store page, and both go through safedkStartActivity. All device access goes through
 * unityActivity, so onCreate must have run before any of these calls.
 */
package com.renbevo.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class InstalledAppsPlugin extends UnityPlugin {
    @SuppressLint("StaticFieldLeak")
    private static InstalledAppsPlugin instance;
    /**
     * Creates the plugin on the first call; every later call returns the same object.
     */
    public static InstalledAppsPlugin instance() {
        if(instance == null) {
            instance = new InstalledAppsPlugin();
        }
        return instance;
    }

    private InstalledAppsPlugin() {
        TAG = "InstalledAppsPlugin";
    }

    @Override
    public void onCreate(Activity activity, UnityPlayer unityPlayer) {
        Log.i(TAG, "InstalledAppsPlugin::onCreate");
        super.onCreate(activity, unityPlayer);
    }

    /**
     * Returns one character per input name, in input order: '1' if an installed application has
     * exactly that package name, '0' otherwise. For example, names {"a.b", "c.d", "e.f"} with only
     * a.b and e.f installed give "101", and an empty array gives an empty string.
     */
    public String checkInstalledApps(String[] packageNames) {
        Log.i(TAG, "InstalledAppsPlugin::getInstalledApps");
        List<String> packageNamesList = Arrays.asList(packageNames);

        final PackageManager pm = unityActivity.getApplicationContext().getPackageManager();
        // Flags 0 asks for the plain list of installed applications with no extra metadata.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        boolean[] appInstalled = new boolean[packageNames.length];
        for (ApplicationInfo packageInfo : packages) {
            String currentPackageName = packageInfo.packageName;

            if (packageNamesList.contains(currentPackageName)) {
                // Every position of the name is set, so a name passed twice is '1' at both.
                for (int index = 0; index < packageNames.length; index++) {
                    appInstalled[index] |= currentPackageName.equals(packageNames[index]);
                }
                Log.i(TAG, "-----> Game: " + currentPackageName + " - installed");
            }
        }

        StringBuilder sb = new StringBuilder();
        for(boolean installed : appInstalled) {
            if(installed) {
                sb.append("1");
            } else {
                sb.append("0");
            }
        }

        return sb.toString();
    }

    @SuppressLint("QueryPermissionsNeeded")
    public void openApp(String packageName, String referrer) {
        // Trims the name because it is matched exactly against installed packages and also goes
        // into the store URI.
        packageName = packageName.trim();

        final PackageManager pm = unityActivity.getApplicationContext().getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        // A launch intent exists only for an installed app with a launcher entry, so a null here
        // selects the store fallback below.
        boolean appInstalled = launchIntent != null;
        if(appInstalled) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("referrer", referrer);
        } else {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String marketUri = ("market://details?id=" + packageName);

            if (referrer != null && referrer.length() > 0) {
                try {
                    marketUri += "&referrer=" + URLEncoder.encode(referrer, "UTF-8");
                } catch (UnsupportedEncodingException ignore) {}
            }

            Log.i(TAG, "OpenApp market uri:" + Uri.parse(marketUri));
            launchIntent.setData(Uri.parse(marketUri));
        }
        safedkStartActivity(unityActivity, launchIntent);
    }

    public void openAppKindle(String packageName) {
        packageName = packageName.trim();

        final PackageManager pm = unityActivity.getApplicationContext().getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        boolean appInstalled = launchIntent != null;
        if(appInstalled) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setData(Uri.parse("amzn://apps/android?p=" + packageName));
        }
        safedkStartActivity(unityActivity, launchIntent);
    }

    /**
     * Logs the call, then starts the activity; a null intent is ignored instead of being passed to
     * startActivity.
     */
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
