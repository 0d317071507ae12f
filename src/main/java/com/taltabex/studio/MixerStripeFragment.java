/*
 * Provides a mixer-strip panel of fixed width drawn by a view whose surface callbacks are native
 * methods. CreateView builds the view with gestures enabled, full height and the width from Width,
 * and when an animation ends the fragment passes it on to that view if one exists.
 */
package com.taltabex.studio;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taltabex.common.NativeView;
import com.taltabex.common.RenderingUtils;

public class MixerStripeFragment extends nTrackFragment
{
    public static final String TAG = "MixerStripe";

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MixerStripeView v = new MixerStripeView(getActivity());
        v.SetGesturesEnabled(true);
        // -1 is MATCH_PARENT, so the strip takes the full height of its container.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( Width( getActivity() ), -1);
        v.setLayoutParams(lp);
        v.setZOrderOnTop(true);
        return v;
    }

    @Override
    public void OnAnimationFinished()
    {
        // The view is gone if the animation ends after it was destroyed, so nothing is forwarded.
        if( getView() == null )
            return;
        MixerStripeView v = (MixerStripeView)getView();
        v.DoOnAnimationFinished();
    }

    public static class MixerStripeView extends NativeView
    {
        MixerStripeView(Context context)
        {
            super(context);
        }
        public void DoOnAnimationFinished()
        {
            OnAnimationFinished();
        }
        public native long OnSurfaceChanged(Surface surface, int width, int height, int fixedWidth, long data);
        public native long OnSurfaceCreated(Surface surface, int width, int height, int fixedWidth);
        public native void OnSurfaceDestroyed(long data);
    }

    /**
     * For example, with GetDip returning 3 and a first corner value of 60, the width is 3 * 110 +
     * 60 / 2 = 360.
     */
    public static int Width( Context c )
    {
        // fixed size but if the device has rounded corners the width must
        // be wider to not ignore the corner radius
        return (int)( RenderingUtils.GetDip() * 110 + RenderingUtils.GetSystemRoundedCorners( c )[ 0 ] / 2.0f );
    }
}
