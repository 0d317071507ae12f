package com.taltabex;

import android.app.Activity;

/**
 * Small checks shared by the app's screens.
 */
public class nTrackUtility {
    /**
     * An activity that exists and is neither finishing nor destroyed.
     */
    public static boolean ActivityIsValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
