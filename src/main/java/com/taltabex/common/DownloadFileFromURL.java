/*
 * An AsyncTask that fetches the first URL passed to execute into outputPath, using
 * HttpRequest.RetrieveFile on a background thread. It reports success to the listener on the UI
 * thread. Set outputPath and listener before execute.
 */
package com.taltabex.common;

import android.os.AsyncTask;

import java.io.File;

/**
 * Downloads the URL given to execute into outputPath, then tells the listener.
 */
public class DownloadFileFromURL extends AsyncTask<String, Integer, Boolean> {
    public String outputPath;
    public DownloadListener listener;

    @Override
    protected Boolean doInBackground(String... urls) {
        // A missing URL or path fails without making any request.
        if (urls.length < 1 || outputPath == null) return false;
        // Only the exact RESPONSE_SUCCESS value counts as success.
        return HttpRequest.RESPONSE_SUCCESS.equals(HttpRequest.RetrieveFile(urls[0], new File(outputPath)));
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) listener.OnFileDownloaded(success, outputPath);
    }
}
