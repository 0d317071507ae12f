/*
 * Counts launches in PrefManager and shows at most one rating dialog, held in a static field. Once
 * PREF_DONE is true, appLaunched returns without counting.
 */
package com.taltabex.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.taltabex.common.PrefManager;

/**
 * Asks for a store rating once the app has been launched often enough over enough days. "Later"
 * starts the count again; "No, thanks" and rating stop asking.
 */
public class RateApp {
    public interface rateAppDelegate {
        void onShowingRatePage();
    }

    private static final String PREF_LAUNCHES = "rateapp_launches";
    private static final String PREF_FIRST_LAUNCH = "rateapp_first_launch";
    private static final String PREF_DONE = "rateapp_done";
    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final long DAYS_UNTIL_PROMPT = 7;

    private static AlertDialog dialog;

    public static void appLaunched(final Activity activity, final rateAppDelegate delegate) {
        if (PrefManager.LoadBool(PREF_DONE, false)) return;
        // Counted before any check, so every call after the first adds one, even before the days
        // have passed.
        int launches = PrefManager.LoadInt(PREF_LAUNCHES, 0) + 1;
        PrefManager.SaveInt(PREF_LAUNCHES, launches);
        long now = System.currentTimeMillis();
        // Kept as a string; the "0" default means no first launch has been recorded yet.
        long firstLaunch = Long.parseLong(PrefManager.LoadString(PREF_FIRST_LAUNCH, "0"));
        if (firstLaunch == 0) {
            firstLaunch = now;
            PrefManager.SaveString(PREF_FIRST_LAUNCH, Long.toString(now));
        }
        // Both thresholds must be met: a 10th launch on day 3 returns here, while a 12th launch on
        // day 8 shows the dialog. Seven days is 604,800,000 ms, computed in long because
        // DAYS_UNTIL_PROMPT is long.
        if (launches < LAUNCHES_UNTIL_PROMPT || now - firstLaunch < DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) return;
        if (activity.isFinishing()) return;

        // Closes any earlier dialog first, so the static field never loses track of one that is
        // still showing.
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate it now", (d, which) -> {
                    PrefManager.SaveBool(PREF_DONE, true);
                    if (delegate != null) delegate.onShowingRatePage();
                    try {
                        // The market URI opens the store app; the web page is used when no
                        // activity handles it.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton("Remind me later", (d, which) -> {
                    // Resets both counters, so another 10 launches and 7 days must pass.
                    PrefManager.SaveInt(PREF_LAUNCHES, 0);
                    PrefManager.SaveString(PREF_FIRST_LAUNCH, Long.toString(System.currentTimeMillis()));
                })
                .setNegativeButton("No, thanks", (d, which) -> PrefManager.SaveBool(PREF_DONE, true))
                .setOnDismissListener(d -> dialog = null)
                .show();
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }
}
