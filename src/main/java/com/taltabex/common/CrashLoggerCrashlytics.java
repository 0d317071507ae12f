/*
 * Forwards log lines to Crashlytics' custom log and reports throwables to it as non-fatal
 * exceptions. For example, log(true, "Audio", "start") sends "I/Audio: start", and a non-info line
 * gets "D/".
 */
package com.taltabex.common;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Sends nTrackLog messages and asserts to Crashlytics.
 */
public class CrashLoggerCrashlytics implements nTrackLog.CrashLogger {
    @Override
    public void log(boolean info, String tag, String message) {
        FirebaseCrashlytics.getInstance().log((info ? "I/" : "D/") + tag + ": " + message);
    }

    @Override
    public void recordException(Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
    }
}
