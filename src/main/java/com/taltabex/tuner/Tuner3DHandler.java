/*
 * Builds the 3D tuner view into a given container and connects an OpenGL ES 2 surface to a
 * renderer wrapper and to a touch listener that forwards gestures to the renderer's native window.
 * It mirrors fragment callbacks without being a Fragment. myContext must be set before
 * onCreateView, since getActivity returns it. The host then forwards onResume and onPause, which
 * reach the GL surface only once rendererSet is true. deleteView removes the inflated root again.
 */
package com.taltabex.tuner;

import android.app.Activity;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.SurfaceTouchListener;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;

public class Tuner3DHandler {

    /**
     * Must be set before onCreateView; used as the context and, in static tuner mode, cast to
     * TunerPagerActivity.
     */
    public Activity myContext;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    boolean rendererSet = false;

    private String mParam1;
    private String mParam2;
    View theView;

    private OnFragmentInteractionListener mListener;

    SurfaceTouchListener touchListener;

    GLSurfaceView glSurfaceView;

    // removes the inflated 3D tuner view from the given root
    public void deleteView(ViewGroup root) {
        root.removeView(root.findViewById(R.id.tuner3dRoot));
    }

    Activity getActivity() {
        return myContext;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout and attach it to the container
        View view = inflater.inflate(R.layout.fragment_tuner3_d, container, true);
        // With attachToRoot true, inflate adds the layout to container and returns container
        // itself, so view, theView and the return value are the container. The lookups below
        // search the whole container.
        theView = view;
        glSurfaceView = (GLSurfaceView)(view.findViewById(R.id.tuner3dview));

        // The ES 2 client version has to be set before setRenderer.
        glSurfaceView.setEGLContextClientVersion(2);

        Tuner3DRendererWrapper renderer = new Tuner3DRendererWrapper(glSurfaceView, getActivity());
        glSurfaceView.setRenderer(renderer);

        touchListener = new SurfaceTouchListener(getActivity(), glSurfaceView);
        touchListener.SetGestureDetection(true);
        // Touch events are routed to the renderer's native window handle.
        touchListener.SetNativeRootWindow(renderer.getNativeHwndForMessages());

        glSurfaceView.setOnTouchListener(touchListener);
        // Marks the surface ready, enabling the onResume and onPause forwarding.
        rendererSet = true;

        // In static tuner mode the radial menu shows only in portrait or on a large screen;
        // otherwise it is always hidden.
        if (DiapasonApp.IsTunerStatic()) {

            ((TunerPagerActivity)getActivity()).SetupRadialButton(view.findViewById(R.id.button_menu_layout), R.id.btn_menu_3d);

            // hidden in landscape unless the screen is large
            view.findViewById(R.id.button_menu_layout).
                    setVisibility(
                            (RenderingUtils.IsPortrait(getActivity()) || RenderingUtils.IsScreenLarge())
                                    ? View.VISIBLE : View.GONE);
        }
        else
            view.findViewById(R.id.button_menu_layout).setVisibility(View.GONE);

        if (!DiapasonApp.IsTunerStatic()) {
            // In non-static mode the GL surface is drawn on top of the window.
            glSurfaceView.setZOrderOnTop(true);
        }

        theView.setVisibility(View.VISIBLE);

        return view;
    }

    public void onResume()
    {
        // Calls made before onCreateView are ignored.
        if (rendererSet) {
            glSurfaceView.onResume();
        }
    }

    public void onPause()
    {
        if (rendererSet) {
            glSurfaceView.onPause();
        }
    }

}
