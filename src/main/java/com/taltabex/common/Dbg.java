/*
 * Writes debug messages to the Android log. Toast also shows a long toast once SetAppContext has
 * supplied a context; before that it only logs.
 */
package com.taltabex.common;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Debug logging helpers.
 */
public class Dbg {
    private static final String TAG = "Dbg";
    /**
     * Null until SetAppContext is called; only Toast uses it.
     */
    private static Context appContext;

    public static void SetAppContext(Context context) {
        appContext = context;
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void msg(String msg) {
        Log.d(TAG, msg);
    }

    public static void Toast(String msg) {
        Log.d(TAG, msg);
        // Toast.makeText needs a looper, so this is meant for the UI thread.
        if (appContext != null) Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
    }
}
