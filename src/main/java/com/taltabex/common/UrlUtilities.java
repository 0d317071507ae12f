package com.taltabex.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web pages in the browser.
 */
public class UrlUtilities {
    private static final String FORUM_URL = "https://sounddesk.example/lk/android-forum";

    public static void LaunchURL(String url, Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            QuickAlert.Toast("No browser found to open " + url);
        }
    }

    public static void LaunchForum(Activity activity) {
        LaunchURL(FORUM_URL, activity);
    }
}
