package com.taltabex.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents the app sends to other apps: browsing a page and sharing a song link.
 */
public class Intents {
    public static final int ShareLinkActivityResult = 9171;
    public static final String EXTRA_SONG_ID = "com.taltabex.extra.SONG_ID";

    public static void OpenInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            QuickAlert.Toast("No browser found to open " + url);
        }
    }

    /**
     * Opens the share chooser for the link; the result comes back with ShareLinkActivityResult.
     */
    public static void ShareLink(Activity activity, String subject, String link, int songId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, link);
        intent.putExtra(EXTRA_SONG_ID, songId);
        activity.startActivityForResult(Intent.createChooser(intent, subject), ShareLinkActivityResult);
    }
}
