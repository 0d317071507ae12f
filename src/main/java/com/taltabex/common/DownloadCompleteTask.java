/*
 * Handles one download-manager broadcast on a pool thread. A completion intent is matched to the
 * tracked download id and its row is queried. The outcome is then posted to the main looper as a
 * DownloadSucceededRunnable or a DownloadFailedRunnable. Both runnables call back into native code
 * and then call ReleaseReceiverAndTimer, which unregisters the receiver and stops the progress
 * timer.
 */
package com.taltabex.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class DownloadCompleteTask implements Runnable
{
    final DownloadCompleteReceiver owner;
    final Intent intent;
    final Context context;
    /**
     * The receiver passes itself here as well as for owner; this typed reference is what gets
     * unregistered.
     */
    final BroadcastReceiver receiver;

    public DownloadCompleteTask(DownloadCompleteReceiver _owner, Intent _intent, Context _context, BroadcastReceiver _receiver)
    {
        owner = _owner;
        intent = _intent;
        context = _context;
        receiver = _receiver;
    }

    @Override
    public void run()
    {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
        {
            // Falls back to 0 when the extra is missing, and the comparison below then drops the
            // intent unless the tracked id matches.
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            // The filter matches completions of any download, so this id check is what ties a
            // broadcast to this request. While enqueue has not yet returned, downloadID is still
            // -1.
            if (downloadId != owner.request.downloadID)
            {
                Log.v("STOREDOWNLOAD", "Ingnoring unrelated download " + downloadId);
                return;
            }

            Cursor c = null;
            // A failing query is reported as a failure.
            try
            {
                android.app.DownloadManager manager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                c = manager.query(query);
                if (c.moveToFirst())
                {
                    int status = c.getInt(c
                            .getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (DownloadManager.STATUS_SUCCESSFUL == status)
                    {
                        String uriString = c
                                .getString(c
                                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Uri uri = Uri.parse(uriString);
                        String savedPath = uri.getPath();

                        // Posting to the main looper keeps the native callback and the
                        // unregistering off this pool thread.
                        new Handler(Looper.getMainLooper()).post(new DownloadSucceededRunnable(this, 1, savedPath, downloadId));
                    }
                    else
                    {
                        // Any status other than successful counts as a failure. The entry is
                        // removed from the download manager, and reason and status are still read
                        // from the row already fetched.
                        manager.remove(downloadId);
                        int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                        Log.w("STOREDOWNLOAD", "Download error: " + Integer.toString(reason) + " status: " + Integer.toString(status));
                        new Handler(Looper.getMainLooper()).post(new DownloadFailedRunnable(this, reason, status));

                    }
                }
                else
                {
                    // The entry is gone (e.g. the download was cancelled): reported as a failure.
                    Log.e("STOREDOWNLOAD", "Empty row");
                    new Handler(Looper.getMainLooper()).post(new DownloadFailedRunnable(this, 0, 0));
                }
            }
            catch (RuntimeException re)
            {
                // reported as a failure, the cursor is closed below
                Log.e("STOREDOWNLOAD", "Download query failed", re);
                new Handler(Looper.getMainLooper()).post(new DownloadFailedRunnable(this, 0, 0));
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action))
        {
        }
        else if (DownloadManager.ACTION_VIEW_DOWNLOADS.equals(action))
        {
        }
    }

    /**
     * Unregisters the receiver and cancels the progress timer once the result has been posted. A
     * failure of one is logged and does not skip the other.
     */
    void ReleaseReceiverAndTimer()
    {
        try
        {
            // Must use the context the receiver was registered with.
            nTrackHttpRequest.globalContext.unregisterReceiver(receiver);
        }
        catch (RuntimeException r)
        {
            Log.e("STOREDOWNLOAD", "Unregistering download receiver failed", r);
        }
        try
        {
            // The timer may already have been cancelled by its own task after it saw a final
            // status; calling cancel again on a java.util.Timer has no further effect.
            if (owner.request.progressTimer != null)
            {
                owner.request.progressTimer.cancel();
            }
        }
        catch (RuntimeException r)
        {
            Log.e("STOREDOWNLOAD", "Cancelling progress timer failed", r);
        }
    }
}
