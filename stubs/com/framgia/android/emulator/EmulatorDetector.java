// Replacement for an emulator detection library (no registry serves it). A device is an emulator
// when its build properties are an emulator's or one of the listed packages is installed.
package com.framgia.android.emulator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Here detection rests only on build properties and the listed packages, and detect calls the
 * listener at once on the caller's own thread. The library also looks for emulator files and
 * drivers, and it reports its result from a background thread.
 */
public class EmulatorDetector {
    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private final Context context;
    private final List<String> packageNames = new ArrayList<>();

    private EmulatorDetector(Context context) {
        this.context = context;
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector(context);
    }

    public EmulatorDetector addPackageName(String packageName) {
        packageNames.add(packageName);
        return this;
    }

    public void detect(OnEmulatorDetectorListener listener) {
        listener.onResult(hasEmulatorBuild() || hasListedPackage());
    }

    private static boolean hasEmulatorBuild() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.equals("google_sdk");
    }

    private boolean hasListedPackage() {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : packageNames) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // next one
            }
        }
        return false;
    }
}
