/*
 * Holds the uptime in milliseconds that start-up durations are measured from; it is taken when the
 * class loads and can be replaced or reset to the current uptime.
 */
package com.taltabex.common;

import android.os.SystemClock;

/**
 * The uptime the app's start is measured from.
 */
public class AppStartTime {
    private static long startTime = SystemClock.uptimeMillis();

    public static long Get() {
        return startTime;
    }

    public static void SetStartTime(long time) {
        startTime = time;
    }

    public static void ResetTime() {
        startTime = SystemClock.uptimeMillis();
    }
}
