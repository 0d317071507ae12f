/*
 * Opens a given web page, or the fixed forum page, through Intents.OpenInBrowser, which shows a
 * toast when no browser responds.
 */
package com.taltabex.common;

import android.app.Activity;

/**
 * Opens web pages in the browser.
 */
public class UrlUtilities {
    private static final String FORUM_URL = "https://sounddesk.example/lk/android-forum";

    public static void LaunchURL(String url, Activity activity) {
        Intents.OpenInBrowser(activity, url);
    }

    public static void LaunchForum(Activity activity) {
        LaunchURL(FORUM_URL, activity);
    }
}
