/*
 * Converts an audio file to wave through native code on a background thread, while a progress
 * dialog on the main thread shows how far it has got. DecodeAsync builds the decoder and starts
 * run on a new thread. run drives the native context and reports each stage by posting message
 * codes to a handler bound to the main looper, and that handler makes every dialog and listener
 * call. The messages run posts itself arrive in posting order: show, dismiss, result, then context
 * destruction, with timer-driven progress ticks interleaved while decoding runs. The decoder also
 * listens for its activity's destruction so it stops touching the dialog afterward.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.nTrackBaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Mp3Decoder implements Runnable, nTrackBaseActivity.ActivityDestroyListener
{
    /**
     * Message codes posted by run and its progress timer and dispatched in
     * DecoderHandler.handleMessage.
     */
    private final static int DECODE_FAILED = 0;
    private final static int DECODE_COMPLETED = 1;
    private final static int SHOW_PDIALOG = 2;
    private final static int DISMISS_PDIALOG = 3;
    private final static int UPDATE_PROGRESS = 4;
    private final static int DESTROY_NATIVE_CTX = 5;

    private ProgressDialog pdial = null;
    private String filename = null;
    private String decodedFilename = null;
    private OnDecodeFinishedListener listener;
    /**
     * Passed back unchanged to OnDecodeCompleted; DecodeAsync sets it before the decode thread
     * starts.
     */
    public FilebrowserFragment.SeparateStemsMode separateStemsMode = FilebrowserFragment.SeparateStemsMode.None;

    private DecoderHandler decoderHandler = null;
    /**
     * Set once the owning activity is destroyed; after that the handler neither dismisses nor
     * updates the dialog.
     */
    private boolean dismissed = false;
    /**
     * Native decoder context: 0 until run creates it, and replaced by DestroyNativeContext's
     * return value at the end; UPDATE_PROGRESS skips the native call while it is 0.
     */
    private long nativeCtx = 0;

    Context dialogActivity;

    static public abstract class OnDecodeFinishedListener
    {
        public abstract void OnDecodeCompleted(String filename, FilebrowserFragment.SeparateStemsMode mode);
        public abstract void OnDecodeFailed();
    }

    @Override
    public void OnActivityDestroyed(Activity activity)
    {
        dismissed = true;
        if (pdial != null)
        {
            pdial.dismiss();
        }
    }

    private void CallCompletedListener(String filename)
    {
        if (listener != null)
            listener.OnDecodeCompleted(filename, separateStemsMode);
    }

    private void CallFailListener()
    {
        if (listener != null)
            listener.OnDecodeFailed();
    }

    public static void DecodeAsync(String filename,
            OnDecodeFinishedListener listener, Context dialogActivity,
            FilebrowserFragment.SeparateStemsMode mode)
    {
        Mp3Decoder decoder = new Mp3Decoder(dialogActivity, listener);
        decoder.SetFilenameToConvert(filename);
        decoder.separateStemsMode = mode;
        // run executes on this new thread and blocks it for the whole native decode; results come
        // back only through the main-looper handler.
        new Thread(decoder).start();
    }

    /**
     * The context must be an nTrackBaseActivity, because both the destroy-listener registration
     * and the dismiss listener cast it to that type.
     */
    public Mp3Decoder(final Context dialogActivity,
                        OnDecodeFinishedListener listener)
    {
        this.listener         = listener;
        this.dialogActivity   = dialogActivity;
        this.pdial            = new ProgressDialog(dialogActivity);
        this.pdial.setMessage("Converting to wave");
        this.pdial.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        final Mp3Decoder self = this;
        // Unregistering on dismiss pairs with the registration at the end of the constructor, so
        // once its dialog is dismissed the decoder is no longer told about the activity's
        // destruction.
        this.pdial.setOnDismissListener(    new DialogInterface.OnDismissListener()
                                            {
                                                @Override
                                                public void onDismiss(DialogInterface dialog)
                                                {
                                                    nTrackBaseActivity act = (nTrackBaseActivity)dialogActivity;
                                                    act.RemoveActivityDestroyListener(self);
                                                }
                                            });
        // Bound to the main looper so every dialog and listener call runs on the UI thread,
        // whichever thread posts the message.
        this.decoderHandler   = new DecoderHandler(Looper.getMainLooper());

        ((nTrackBaseActivity)dialogActivity).AddActivityDestroyListener(this);
    }

    public void SetFilenameToConvert(String filename)
    {
        this.filename = filename;
    }

    @Override
    public void run()
    {
        // Without a filename, no native context or dialog is created; only DECODE_FAILED is
        // posted.
        if (filename != null)
        {
            // Assigned before the progress timer starts, so ticks find a nonzero context while
            // decoding runs.
            nativeCtx = CreateNativeContext();

            decoderHandler.sendEmptyMessage(SHOW_PDIALOG);

            Timer progressUpdateTimer = new Timer();
            // The first tick comes after 100 ms, then one every 250 ms, each posting
            // UPDATE_PROGRESS until the timer is cancelled after decoding returns.
            progressUpdateTimer.scheduleAtFixedRate(new TimerTask()
            {
                    @Override
                    public void run()
                    {
                        decoderHandler.sendEmptyMessage(UPDATE_PROGRESS);
                    }
                }, 100, 250);

            // Blocks this thread until decoding ends; the result is either the string
            // decode_failure or a filename that OnDecodeCompleted receives.
            decodedFilename = NativeMp3Decode(filename, nativeCtx);

            progressUpdateTimer.cancel();
            decoderHandler.sendEmptyMessage(DISMISS_PDIALOG);

            // Only the exact string decode_failure counts as failure. Destruction is posted last
            // so it follows the dismiss and result handling on the main thread.
            decoderHandler.sendEmptyMessage(decodedFilename.equals ("decode_failure") ? DECODE_FAILED : DECODE_COMPLETED);
            decoderHandler.sendEmptyMessage(DESTROY_NATIVE_CTX);
        }
        else
        {
            decoderHandler.sendEmptyMessage(DECODE_FAILED);
        }
    }

    private native String NativeMp3Decode(String filename, long contextPtr);
    private native float GetProgress(long contextPtr);
    private native long CreateNativeContext();
    private native long DestroyNativeContext(long contextPtr);

    public class DecoderHandler extends Handler
    {
        public DecoderHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case DECODE_FAILED:
                CallFailListener();
                break;
            case DECODE_COMPLETED:
                CallCompletedListener(decodedFilename);
                break;
            case SHOW_PDIALOG:
            {
                // The dialog is shown only for an Activity context that is not finishing;
                // otherwise decoding goes on unseen and progress updates are skipped because
                // isShowing stays false.
                Activity activity = null;
                if (dialogActivity != null && dialogActivity instanceof Activity)
                {
                    activity = (Activity)dialogActivity;
                }
                if (activity != null && !activity.isFinishing())
                {
                    pdial.show();
                }
                break;
            }
            case DISMISS_PDIALOG:
                if (!dismissed)
                {
                    // Prefers the owner activity and falls back to the dialog's own context; it
                    // dismisses when neither is an Activity or when the activity is not yet
                    // destroyed.
                    Activity activity = pdial.getOwnerActivity();
                    if (activity == null && pdial.getContext() instanceof Activity)
                    {
                        activity = (Activity)pdial.getContext();
                    }

                    if (activity == null || !activity.isDestroyed())
                    {
                        pdial.dismiss();
                    }
                }
                break;

            case UPDATE_PROGRESS:
                if (!dismissed && pdial.isShowing() && nativeCtx != 0)
                {
                    // The progress value is scaled by 100 and truncated: a GetProgress of 0.425
                    // sets 42.
                    pdial.setProgress((int)(100 * GetProgress(nativeCtx)));
                }
                break;
            case DESTROY_NATIVE_CTX:
                nativeCtx = DestroyNativeContext(nativeCtx);
                break;
            }
        }
    }
}
