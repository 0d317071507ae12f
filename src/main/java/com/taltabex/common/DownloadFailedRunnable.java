/*
 * Reports a failed long download on the main thread. It shows an error alert with reason, status
 * and the token-stripped URL, and passes ret 0 and the intended destination file to native code.
 * It then releases the receiver and timer even if the alert or callback threw.
 */
package com.taltabex.common;

import android.util.Log;

class DownloadFailedRunnable implements Runnable
{
    final DownloadCompleteTask owner;
    final int reason;
    final int status;

    public DownloadFailedRunnable(DownloadCompleteTask _owner, int _reason, int _status)
    {
        owner = _owner;
        reason = _reason;
        status = _status;
    }

    @Override
    public void run()
    {
        try
        {
            QuickAlert.Error(
                    "Download",
                    "The download failed",
                    "Reason: " +
                            reason + " Status: " +
                            Integer.toString(status) + "\nURL: " +
                            owner.owner.safeUrl,
                    true
            );
            owner.owner.request.OnDownloadFinished(owner.owner.userData, 0, owner.owner.destinationFilename, 0);
        }
        catch (RuntimeException r)
        {
            Log.e("DownloadFailedRunnable", "Delivering download failure failed", r);
        }
        owner.ReleaseReceiverAndTimer();
    }
}
