/*
 * The main timeline: a fragment whose entire view is a gesture-enabled surface view drawn by
 * native code.
 */
package com.taltabex.studio;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.taltabex.common.NativeView;

public class TimelineFragment extends nTrackFragment
{
    public static class TimelineView extends NativeView
    {
        TimelineView(Context context)
        {
            super(context);
        }

        /**
         * The surface callbacks run in native code, which receives the raw Surface along with its
         * format and size.
         */
        @Override
        public native long OnSurfaceChanged(Surface holder, int fmt, int width, int height, long h);
        @Override
        public native long OnSurfaceCreated(Surface holder, int fmt, int width, int height);
        @Override
        public native void OnSurfaceDestroyed(long h);
    }

    TimelineView timeline = null;

    public static final String TAG = "Timeline";

    /**
     * Each call makes a fresh TimelineView with gestures enabled and keeps it in timeline until
     * onDestroyView.
     */
    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        timeline = new TimelineView(getActivity());
        timeline.SetGesturesEnabled(true);
        return timeline;
    }

    public native void ShowQuickGrooveDialog();

    public native void SetSimpleRecorder(boolean simpleRecorder);

    public native void SetTimelineWindowForSongtree(boolean forSongtree, boolean showTracks);

    public native void ZoomAll();

    @Override
    public void onDestroyView()
    {
        // Cleared before the base teardown so the fragment holds no destroyed view; a later
        // CreateView builds a new one.
        timeline = null;
        super.onDestroyView();
    }
}
