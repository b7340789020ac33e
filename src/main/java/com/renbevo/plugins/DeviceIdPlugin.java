/*
 * Gathers device and app identifiers once in onCreate and exposes them through plain getters: the
 * Android ID, the app version name, the Wi-Fi MAC address and an emulator flag. Emulator detection
 * reports through a listener callback, so isEmulator returns false until that callback has fired.
 * The Android version, country and target SDK getters read the platform at call time instead.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.framgia.android.emulator.EmulatorDetector;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class DeviceIdPlugin extends UnityPlugin {
    private static DeviceIdPlugin instance = null;

    private String uuid;
    private String versionName         = "";
    private String macAddress          = "";
    private String google_ad_id        = "";
    private Context context;
    private boolean _isEmulator = false;

    private DeviceIdPlugin() {
        TAG        = "DeviceIdPlugin";
    }

    public static DeviceIdPlugin instance() {
        if(instance == null) {
            instance = new DeviceIdPlugin();
        }

        return instance;
    }

    public void onCreate(Activity activity, UnityPlayer unityPlayer) {
        super.onCreate(activity, unityPlayer);

        // Reads ANDROID_ID through the activity's content resolver.
        uuid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // If the package info lookup throws, the version falls back to "1.0".
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "1.0";
        }

        WifiManager wifiMan = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInf = wifiMan.getConnectionInfo();
        // A null MAC address is replaced with an empty string, so after onCreate the getter does
        // not return null.
        macAddress = wifiInf.getMacAddress();
        if(macAddress == null) {  macAddress=""; }

        this.context = getRootContext();

        // Without a context, the method returns before emulator detection starts, leaving
        // isEmulator false.
        if(this.context == null) {
            return;
        }

        // Adds these package names to what the detector checks; the listener stores whatever
        // result it reports.
        EmulatorDetector.with(this.context)
                .addPackageName("com.google.android.launcher.layouts.genymotion")
                .addPackageName("com.bluestacks")
                .addPackageName("com.bluestacks.appmart")
                .addPackageName("com.bignox.app")
                .addPackageName("com.vphone.launcher")
                .detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                    @Override
                    public void onResult(boolean isEmulator) {
                        _isEmulator = isEmulator;
                    }
                });
    }

    public String getDeviceId() {
        return uuid;
    }

    public String getAndroidVersion() {
        return "" + Build.VERSION.SDK_INT;
    }

    /**
     * Returns the stored version name, not a numeric version code.
     */
    public String getVersionCode() {
        return versionName;
    }

    public String getMacAddress() { return this.macAddress; }

    public String getCountry() { return getCountryFromLocale(); }

    public String getCountryFromLocale() { return Locale.getDefault().getCountry(); }

    public boolean isEmulator() {
        return _isEmulator;
    }

    public String getTargetSDK() {
        return "" + this.unityActivity.getApplicationContext().getApplicationInfo().targetSdkVersion;
    }
}
