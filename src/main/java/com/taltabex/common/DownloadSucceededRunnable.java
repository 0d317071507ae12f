/*
 * Delivers a successful long download on the main thread by passing ret, the saved path and the
 * download id to native code, then releases the receiver and progress timer whether or not that
 * callback threw.
 */
package com.taltabex.common;

import android.util.Log;

class DownloadSucceededRunnable implements Runnable
{
    final DownloadCompleteTask owner;
    final int ret;
    final String downloadedPath;
    final long id;

    public DownloadSucceededRunnable(DownloadCompleteTask _owner, int _ret, String _downloadedPath, long _id)
    {
        owner = _owner;
        ret = _ret;
        downloadedPath = _downloadedPath;
        id = _id;
    }

    @Override
    public void run()
    {
        try
        {
            owner.owner.request.OnDownloadFinished(owner.owner.userData, ret, downloadedPath, id);
        }
        catch (RuntimeException r)
        {
            Log.e("DownloadSucceededRunnable", "Delivering download result failed", r);
        }
        owner.ReleaseReceiverAndTimer();
    }
}
