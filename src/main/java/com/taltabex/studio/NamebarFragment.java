/*
 * Hosts the namebar panel: an inflated layout holding a surface view whose width switches between
 * a full size and a shrunk size. The shrink state lives in a native setting read back as a yes/no
 * string. Every change to it goes through UpdateNamebarSize, which sets the layout width.
 * NamebarView hands its surface lifecycle to native methods and hides itself while it has no area.
 */
package com.taltabex.studio;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.taltabex.common.NativeView;
import com.taltabex.common.PrefManager;
import com.taltabex.common.RenderingUtils;
import com.taltabex.diapason.DiapasonApp;

public class NamebarFragment extends nTrackFragment implements View.OnClickListener
{
    /**
     * Full width in dip, converted to pixels in UpdateNamebarSize.
     */
    public static final int NamebarWidth = 210;
    public static final String TAG = "Namebar";

    NamebarView namebarView;
    LinearLayout mainLayout = null;

    /**
     * Only the value yes counts as shrunk; any other value, including none, means full width.
     */
    private static final String NAMEBAR_SHRINK_PREF = "namebar_panel_shrink_state";

    @Override
    public View CreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainLayout = (LinearLayout) inflater.inflate(R.layout.namebar, container, false);
        namebarView = (NamebarView) mainLayout.findViewById(R.id.surface_namebar);

        namebarView.SetGesturesEnabled(true);

        // Applies the saved shrink state as soon as the layout exists; if the inflated layout has
        // no layout params yet, this does nothing.
        UpdateNamebarSize();

        return mainLayout;
    }

    @Override
    public void DummyTest()
    {
    }

    public boolean IsShrunk()
    {
        return "yes".equals(PrefManager.GetNativeSetting(NAMEBAR_SHRINK_PREF));
    }

    public void MaximizeNamebar()
    {
        DiapasonApp.SetNativeSetting(NAMEBAR_SHRINK_PREF, "no");
        UpdateNamebarSize();
    }

    public int NamebarWidthShrunk()
    {
        // The shrunk width is the larger of a 40 dip button and the first system corner radius
        // plus 5 dip. For example, if 40 dip is 120 px, 5 dip is 15 px and the radius is 120, the
        // result is max(120, 135) = 135 px.
        int min_btn_size = RenderingUtils.DipToPix(40);
        float r[] = RenderingUtils.GetSystemRoundedCorners (getContext());
        int min_size_to_keep_corners = (int)r[0] + RenderingUtils.DipToPix(5);
        int shrunk_width = Math.max(min_btn_size, min_size_to_keep_corners);
        return shrunk_width;
    }

    public void ShrinkNamebar (boolean shrink)
    {
        DiapasonApp.SetNativeSetting (NAMEBAR_SHRINK_PREF, shrink ? "yes" : "no");
        UpdateNamebarSize();
    }

    public void UpdateNamebarSize()
    {
        boolean shrunk = IsShrunk();
        int new_width = shrunk ? NamebarWidthShrunk() : RenderingUtils.DipToPix(NamebarWidth);
        ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
        // With no layout params, the width is left as it is until a later call finds params.
        if (params == null)
            return;
        params.width = new_width;
        mainLayout.setLayoutParams(params);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {

            default:
                Log.e("Namebar", "Button not handled");
                break;
        }
    }

    /**
     * Animates a view's layout width from its current width to the given size over 100 ms; the
     * field targetHeight holds that target width.
     */
    public class ShrinkAnim extends Animation
    {
        View view;
        int startWidth;
        int targetHeight;

        public ShrinkAnim (View v, int size)
        {
            view = v;
            startWidth = v.getWidth();
            targetHeight = size;
            setDuration(100);
        }

        @Override
        public boolean willChangeBounds()
        {
            return true;
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t)
        {
            // Linear interpolation: going from 200 to 80, time 0.5 gives 200 + (-120 * 0.5) = 140.
            // requestLayout is what makes the new width take effect.
            view.getLayoutParams().width = (int) (startWidth + (targetHeight - startWidth) * interpolatedTime);
            view.requestLayout();
        }
    }

    public static class NamebarView extends NativeView
    {
        public NamebarView(Context context)
        {
            super(context);
        }

        public NamebarView(Context context, AttributeSet attr)
        {
            super(context, attr);
        }

        public NamebarView(Context context, AttributeSet attr, int defStyleAttr)
        {
            super(context, attr, defStyleAttr);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            // A surface with zero width or height is hidden, and it is shown again once both are
            // nonzero.
            if (w == 0 || h == 0) {
                setVisibility (View.INVISIBLE);
            }
            else
            {
                setVisibility (View.VISIBLE);
            }
        }

        @Override
        public native long OnSurfaceCreated(Surface surface, int format, int w, int h);

        @Override
        public native long OnSurfaceChanged(Surface surface, int format, int w, int h, long oldCtx);

        @Override
        public native void OnSurfaceDestroyed(final long ctx);
        private static native void SetGridInterval(int order);
        private static native void ShowGrid(boolean visible);
        private static native boolean IsGridVisible();
        private native int       GetTimeAxisHeight();
    }
}
