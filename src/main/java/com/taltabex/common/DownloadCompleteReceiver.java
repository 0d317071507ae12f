/*
 * Listens for download-manager broadcasts for one long download and hands each received intent to
 * a thread pool, so the cursor query in DownloadCompleteTask runs off the main thread. Its fields
 * carry the request state that the task and its result runnables read.
 */
package com.taltabex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ThreadPoolExecutor;

class DownloadCompleteReceiver extends BroadcastReceiver
{
    final ThreadPoolExecutor threadPoolExecutor;
    final nTrackHttpRequest request;
    final String safeUrl;
    final long userData;
    final String destinationFilename;

    public DownloadCompleteReceiver(ThreadPoolExecutor _instance, nTrackHttpRequest _pthis, String _safeUrl, long _userData, String _destinationFilename)
    {
        threadPoolExecutor = _instance;
        request = _pthis;
        safeUrl = _safeUrl;
        userData = _userData;
        destinationFilename = _destinationFilename;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        threadPoolExecutor.execute(new DownloadCompleteTask(this, intent, context, this));
    }

}
