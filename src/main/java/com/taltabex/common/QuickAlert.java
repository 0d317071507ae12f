/*
 * Shows toasts, message boxes, error boxes with an optional report button, and one wait spinner
 * for the whole app. Every call is passed to the main thread through RunOnUi, so it may be made
 * from any thread. Dialogs need the activity stored by SetContext; when none is set or it is
 * finishing, Info and Error fall back to a toast and ShowWait shows nothing. The wait dialog lives
 * in a static field so HideWait can dismiss it later.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.BetaUtils;

/**
 * Toasts and simple alerts, shown on the UI thread over the activity set with SetContext.
 */
public class QuickAlert {
    private static Activity context;
    private static ProgressDialog waitDialog;

    public static void SetContext(Activity activity) {
        context = activity;
    }

    /**
     * Clears the context only if it is still the given activity.
     */
    public static void ClearContext(Activity activity) {
        // The identity check stops an older activity being torn down from wiping a newer one that
        // has already called SetContext.
        if (context == activity) context = null;
    }

    public static Activity GetQuickAlertContext() {
        return context;
    }

    private static void RunOnUi(Runnable r) {
        // On the main thread the action runs at once, synchronously; from any other thread it is
        // posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    private static Context ToastContext() {
        // Falls back to the application, so toasts still appear when no activity is set.
        return context != null ? context : DiapasonApp.getCurrentApp();
    }

    private static void DoToast(final String msg, final int duration) {
        RunOnUi(() -> {
            Context c = ToastContext();
            if (c != null) android.widget.Toast.makeText(c, msg, duration).show();
        });
    }

    public static void Toast(String msg) {
        DoToast(msg, android.widget.Toast.LENGTH_LONG);
    }

    public static void ShortToast(String msg) {
        DoToast(msg, android.widget.Toast.LENGTH_SHORT);
    }

    public static void Simple(String msg) {
        Info(null, msg);
    }

    public static void Info(final String title, final String msg) {
        RunOnUi(() -> {
            // The activity is read when the runnable runs, not when Info was called, since
            // SetContext or ClearContext may have changed it in between.
            Activity a = context;
            if (a == null || a.isFinishing()) {
                Toast(msg);
                return;
            }
            new AlertDialog.Builder(a).setTitle(title).setMessage(msg).setPositiveButton("OK", null).show();
        });
    }

    /**
     * With wantReport, a "Report" button sends the details through BetaUtils.ReportIssue.
     */
    public static void Error(final String title, final String msg, final String details, final boolean wantReport) {
        RunOnUi(() -> {
            final Activity a = context;
            if (a == null || a.isFinishing()) {
                Toast(msg);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(a).setTitle(title).setMessage(msg).setPositiveButton("OK", null);
            if (wantReport)
                builder.setNeutralButton("Report", (dialog, which) -> BetaUtils.ReportIssue(a, title, details, false));
            builder.show();
        });
    }

    public static void ShowWait(final String msg) {
        RunOnUi(() -> {
            Activity a = context;
            if (a == null || a.isFinishing()) return;
            // Only one wait dialog exists at a time; a second ShowWait replaces the first.
            if (waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss();
            // Indeterminate and not cancelable, so the back key cannot close it and only HideWait
            // does.
            waitDialog = ProgressDialog.show(a, null, msg, true, false);
        });
    }

    public static void HideWait() {
        RunOnUi(() -> {
            if (waitDialog != null && waitDialog.isShowing()) {
                try {
                    waitDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // The activity that showed it is gone.
                }
            }
            // Cleared even when dismiss threw, so the next ShowWait starts fresh.
            waitDialog = null;
        });
    }
}
