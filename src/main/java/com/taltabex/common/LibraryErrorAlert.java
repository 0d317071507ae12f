package com.taltabex.common;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Tells the user that the audio engine could not be loaded, then closes the screen.
 */
public class LibraryErrorAlert {
    public static void Show(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Startup error")
                .setMessage("The audio engine could not be loaded on this device, so the app cannot start.")
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> activity.finish())
                .show();
    }
}
