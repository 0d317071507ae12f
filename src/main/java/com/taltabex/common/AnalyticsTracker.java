/*
 * Logs screen views and events under the "Analytics" tag, and reads the app's version code. Setup
 * stores the context that getVersion needs, so getVersion returns 0 until Setup has been called.
 */
package com.taltabex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Usage analytics: screens and events are written to the log.
 */
public class AnalyticsTracker {
    private static final String TAG = "Analytics";
    /**
     * Set only by Setup and used only by getVersion.
     */
    private static Context context;

    public static void Setup(Context appContext) {
        context = appContext;
    }

    public static void SendScreenView(String screenName) {
        Log.i(TAG, "Screen: " + screenName);
    }

    public static void SendEvent(String category, String action) {
        Log.i(TAG, "Event: " + category + "/" + action);
    }

    public static void SendEvent(String category, String action, String label) {
        Log.i(TAG, "Event: " + category + "/" + action + "/" + label);
    }

    public static void SendEvent(String category, String action, String label, long value) {
        // SendEvent("menu", "open", "save", 3) logs "Event: menu/open/save = 3".
        Log.i(TAG, "Event: " + category + "/" + action + "/" + label + " = " + value);
    }

    /**
     * The app's version code, or 0 when it can't be read.
     */
    public static int getVersion() {
        // Before Setup there is no package manager to ask, so 0 is returned.
        if (context == null) return 0;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
