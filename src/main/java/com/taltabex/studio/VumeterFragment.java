/*
 * Shows a fragment whose entire view is a gesture-enabled surface view drawn by native code.
 * Surface lifecycle events go straight to native methods, and the fragment drops its reference to
 * the view when the view is torn down.
 */
package com.taltabex.studio;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.taltabex.common.NativeView;

public class VumeterFragment extends nTrackFragment
{
    public static interface OnDestroyedListener
    {
        void OnDestroyed();
    }

    /**
     * The surface callbacks are implemented natively. Creation and change each return a long, and
     * change and destruction each take a long as h.
     */
    public static class VumeterView extends NativeView
    {
        VumeterView(Context context)
        {
            super(context);
        }

        @Override
        public native long OnSurfaceChanged(Surface holder, int fmt, int width, int height, long h);
        @Override
        public native long OnSurfaceCreated(Surface holder, int fmt, int width, int height);
        @Override
        public native void OnSurfaceDestroyed(long h);
    }

    VumeterView timeline = null;

    public static final String TAG = "Vumeter";

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        timeline = new VumeterView(getActivity());
        timeline.SetGesturesEnabled(true);
        return timeline;
    }

    public void ShowQuickGrooveDialog(){}

    @Override
    public void onDestroyView()
    {
        // Cleared before the base teardown, so the fragment no longer holds the view by the time
        // the base class notifies its view-destroyed listeners.
        timeline = null;
        super.onDestroyView();
    }
}
