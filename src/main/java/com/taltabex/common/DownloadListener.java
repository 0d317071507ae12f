package com.taltabex.common;

/**
 * Told when a DownloadFileFromURL task ends, on the UI thread.
 */
public interface DownloadListener {
    void OnFileDownloaded(boolean success, String outputPath);
}
