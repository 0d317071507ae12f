/*
 * Fetches text or files and posts entities over HTTP, blocking the calling thread. Each public
 * call opens its connection through Open, reads the result, and disconnects in a finally block.
 * Any exception, and any status of 400 or above, is turned into the RESPONSE_ERROR string rather
 * than thrown, so callers compare the returned value with that constant. AsyncString moves
 * RetrieveString onto an AsyncTask background thread.
 */
package com.taltabex.common;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP helpers for the Songtree client, over HttpURLConnection. Failures give the
 * RESPONSE_ERROR sentinel instead of a body.
 */
public class HttpRequest {
    private static final String TAG = "HttpRequest";
    public static final String RESPONSE_ERROR = "nTrack_html_response_error";
    public static final String RESPONSE_SUCCESS = "nTrack_htm_response_success";
    /**
     * Applied to both connecting and reading, so a stalled server fails after 30 seconds in each
     * phase instead of holding the thread indefinitely.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * A background request whose parameters are URLs; by default it fetches the first one as a
     * string.
     */
    public static class AsyncString extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // With no URL given, the task yields the error sentinel instead of throwing on
            // params[0].
            if (params.length < 1) return RESPONSE_ERROR;
            return RetrieveString(params[0]);
        }
    }

    private static HttpURLConnection Open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String ReadBody(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request if needed and blocks for the status; for a 404 or 500
        // the body is never read and the caller gets RESPONSE_ERROR.
        if (connection.getResponseCode() >= 400) return RESPONSE_ERROR;
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            FileUtils.CopyStream(in, body);
            // The bytes are always decoded as UTF-8, whatever charset the response declares.
            return body.toString("UTF-8");
        }
    }

    public static String RetrieveString(String url) {
        HttpURLConnection connection = null;
        try {
            connection = Open(url);
            return ReadBody(connection);
        } catch (Exception e) {
            Log.d(TAG, "GET failed: " + e);
            return RESPONSE_ERROR;
        } finally {
            // Runs on the success path and after a caught failure alike, releasing the connection
            // either way.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Writes the body to destFile; gives RESPONSE_SUCCESS or RESPONSE_ERROR.
     */
    public static String RetrieveFile(String url, File destFile) {
        HttpURLConnection connection = null;
        try {
            connection = Open(url);
            // Checked before destFile is opened, so an error status does not create or truncate
            // the file.
            if (connection.getResponseCode() >= 400) return RESPONSE_ERROR;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destFile)) {
                FileUtils.CopyStream(in, out);
            }
            return RESPONSE_SUCCESS;
        } catch (Exception e) {
            Log.d(TAG, "File download failed: " + e);
            // Removes a partly written file so an interrupted download is not later taken for a
            // complete one.
            destFile.delete();
            return RESPONSE_ERROR;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Posts the entity (e.g. a multipart form) and returns the response body.
     */
    public static String Post(String url, HttpEntity entity) {
        HttpURLConnection connection = null;
        try {
            connection = Open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The entity's own content type, which for a multipart form carries the boundary,
            // becomes the request header; without it the server could not split the parts.
            Header contentType = entity.getContentType();
            if (contentType != null)
                connection.setRequestProperty("Content-Type", contentType.getValue());
            // Closing the output stream finishes sending the body before ReadBody asks for the
            // status.
            try (OutputStream out = connection.getOutputStream()) {
                entity.writeTo(out);
            }
            return ReadBody(connection);
        } catch (Exception e) {
            Log.d(TAG, "POST failed: " + e);
            return RESPONSE_ERROR;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
