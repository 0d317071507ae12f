/*
 * Full-screen onboarding dialog whose content is a natively rendered surface. CreateDialog is the
 * entry point: it refuses when the activity is finishing or a dialog is already open, then marks
 * onboarding as ongoing, locks portrait, sets the native start page and shows the dialog. The
 * static instance field tracks the single open dialog. Dismissal clears it, reports completion to
 * native code and releases the orientation lock. isOgoning is set on creation and cleared only by
 * SetFinished.
 */
package com.taltabex.tuner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Surface;

import com.taltabex.common.NativeView;
import com.taltabex.studio.R;

public class TunerOnboarding extends Dialog {

    /**
     * Page indices accepted as startPage by CreateDialog.
     */
    public final static int START_PAGE = 0;
    public final static int FEATURES_PAGE = 1;
    public final static int DISCOUNT_PAGE = 2;
    public final static int MIC_PAGE = 3;

    public static boolean isOgoning = false;
    public TunerOnboarding(final Context context) {
        super(context, android.R.style.ThemeOverlay);
        // Set during construction, before show, so IsOpened is already true from here.
        instance = this;

        // Runs on every dismissal, including Close; the cast requires the context to be an
        // Activity.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                instance = null;
                TunerOnboarding.SetTunerOnboardingCheckDone();

                ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });

    }

    private static TunerOnboarding instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.tuner_onboarding);
        // The layout must declare the surface as the nested TunerOnboardingNativeView class for
        // this cast to succeed.
        nativeView = (TunerOnboardingNativeView)findViewById(R.id.tunerSurfaceView);
    }

    public static boolean IsOpened()
    {
        return instance != null;
    }
    static public void Close() {
        if (instance != null)
            instance.dismiss();
    }

    static public void SetOrientation(Context context) {
        ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    }
    static public void CreateDialog(Context context, int startPage) {
        // A finishing activity or an already open dialog makes this a no-op, which keeps at most
        // one dialog through instance.
        if (((Activity)context).isFinishing() || IsOpened())
            return;

        isOgoning = true;
        SetOrientation(context);
        SetTunerOnboardingStartingPage(startPage);
        new TunerOnboarding(context).show();
    }

    TunerOnboardingNativeView nativeView;

    public static void SetFinished() {
        isOgoning = false;
    }

    static public native void SetTunerOnboardingCheckDone();
    static private native void SetTunerOnboardingStartingPage(int where);

    /**
     * Bridges NativeView surface events to native code: creation returns a new window handle from
     * Initialize, a change passes the old handle to Resized and returns the new one, and
     * destruction releases the given handle.
     */
    public static class TunerOnboardingNativeView extends NativeView
    {
        public TunerOnboardingNativeView(Context context) {
            super(context);
        }

        public TunerOnboardingNativeView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TunerOnboardingNativeView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        private native long Initialize(Surface surface,
                                       int width, int height,
                                       int guiScalePercentage);

        private native long Resized(Surface surface,
                                    int width, int height, int guiScalePercentage,
                                    long oldNativeWindow);

        private native void Destroyed(long nativeWindow);
        /**
         * Stays 0 until the first surface change, because the handle from Initialize is returned
         * but not stored here.
         */
        protected long nativeRootWindowPtr = 0;

        @Override
        public long OnSurfaceCreated(Surface surface,
                                        int width, int height,
                                        int guiScalePercentage) {
            return Initialize(surface, width, height, guiScalePercentage);
        }

        @Override
        public long OnSurfaceChanged(Surface surface,
                                           int width, int height, int guiScalePercentage,
                                           long nativeRootWindow) {
            // Keeps a copy of the resized handle while returning it to NativeView.
            return nativeRootWindowPtr = Resized(surface, width, height, guiScalePercentage, nativeRootWindow);
        }

        @Override
        public void OnSurfaceDestroyed(long nativeWindow) {
            Destroyed(nativeWindow);
        }

    }
}
