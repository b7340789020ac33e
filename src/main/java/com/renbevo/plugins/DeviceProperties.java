/*
 * Reports memory figures, a locale tag and a root check for the device. onCreate gets the
 * ActivityManager and takes a first memory snapshot, storing total memory as the maximum when
 * MemoryInfo has a totalMem field. getFreeMemory refreshes the snapshot on each call, and memory
 * values come back as megabyte strings truncated to two decimals. The root check combines build
 * tags, known su paths and a which lookup, stopping at the first positive test.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class DeviceProperties extends UnityPlugin{

    private static DeviceProperties instance = null;

    private ActivityManager actManager;
    private ActivityManager.MemoryInfo memInfo;
    private DecimalFormat doubleFormatter;
    private double memoryUsed;
    private double maxSize;
    private double currentSize;
    private double memoryThreshold = 0.80d; // 80 %
    private String gameObjectName = "GAME_OBJECT_NAME";
    private int daysToReport = 1;

    private DeviceProperties( ) {
        TAG = "DeviceProperties";
        // The pattern "#.##" with RoundingMode.DOWN truncates: 1536.789 MB becomes "1536.78", and
        // 2048.0 prints as "2048".
        doubleFormatter = new DecimalFormat("#.##");
        doubleFormatter.setRoundingMode(RoundingMode.DOWN);
    }

    public static DeviceProperties instance() {
        if(instance == null) {
            instance = new DeviceProperties();
        }

        return instance;
    }

    public void onCreate(Activity activity, UnityPlayer unityPlayer) {
        super.onCreate(activity, unityPlayer);
        // actManager and memInfo are set here, so getFreeMemory must not run before onCreate.
        actManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        memInfo    = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Stores available memory, the same figure getFreeMemory reports.
        memoryUsed = memInfo.availMem;

        // totalMem is only read when MemoryInfo provides it
        if(isTotalMem()) {
            maxSize = memInfo.totalMem;
        }
    }


    public void onResume() {

    }

    /**
     * Looks up the public field by reflection. A missing field is caught and yields false, which
     * leaves maxSize at 0, so getMaxMemory returns "0".
     */
    private boolean isTotalMem() {
        boolean has = false;
        try {
            Field field = ActivityManager.MemoryInfo.class.getField("totalMem");
            has = field != null;
        }
        catch(NoSuchFieldException e) {
            // field not available on this platform
        }

        return has;
    }

    private void readUsage() {
        memoryUsed = Runtime.getRuntime().totalMemory();
    }

    /**
     * For example, English with country US gives "en-US", and English with no country gives "en".
     */
    public String getLocaleFromDevice() {
        String result = "";
        if ("".equals(Locale.getDefault().getCountry())) {
            result = Locale.getDefault().getLanguage();
        }
        else {
            result = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        }

        return result;
    }

    public String getFreeMemory() {
        actManager.getMemoryInfo(memInfo);
        memoryUsed = memInfo.availMem;
        // Converts bytes to megabytes: 3221225472 / 1048576 = 3072, formatted as "3072".
        return doubleFormatter.format(memoryUsed/(1024d*1024d));
    }

    public String getMaxMemory() {
        return doubleFormatter.format(maxSize/(1024d*1024d));
    }

    /**
     * The checks short-circuit in this order, so the process-spawning su lookup runs only when the
     * first two find nothing.
     */
    public boolean isDeviceRooted() {
        return checkForBuildTags()
                || checkForPaths()
                || checkForSU();
    }


    private boolean checkForBuildTags() {
        String buildTags = Build.TAGS;
        // A null Build.TAGS counts as not rooted.
        return (buildTags != null && buildTags.contains("test-keys"));
    }

    private boolean checkForPaths() {
        String paths[] = {"/system/app/Superuser.apk",
                          "/sbin/su",
                          "/system/bin/su",
                          "/system/xbin/su",
                          "/data/local/xbin/su",
                          "/data/local/bin/su",
                          "/system/sd/xbin/su",
                          "/system/bin/failsafe/su",
                          "/data/local/su"};

        boolean result = false;
        // Stops at the first path that exists.
        for(String _path : paths) {
            result = new File(_path).exists();
            if(result) break;
        }

        return result;
    }

    private boolean checkForSU() {
        Process process = null;
        boolean result  = false;
        try {
            // Runs which su and treats any line of output as positive. Any error, including a
            // missing which binary, leaves the result false, and the process is destroyed in
            // finally either way.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which","su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            result = in.readLine() != null;
        }
        catch(Throwable e) {

        }
        finally {
            if(process != null) {
                process.destroy();
            }
        }

        return result;
    }
}
