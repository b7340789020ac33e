// Replacement for SafeDK's logger (no registry serves it): d writes the line to the log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
