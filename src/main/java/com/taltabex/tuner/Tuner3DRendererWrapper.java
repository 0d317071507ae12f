/*
 * Renderer of the 3D tuner view. The engine draws it: the native window is made when the wrapper is
 * built, so its handle can go to the touch listener before the GL thread starts, and the GL surface
 * events are passed on to it.
 */
package com.taltabex.tuner;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Tuner3DRendererWrapper implements GLSurfaceView.Renderer {

    private final long nativeHwnd;

    public Tuner3DRendererWrapper(GLSurfaceView view, Activity activity) {
        nativeHwnd = CreateNativeWindow();
    }

    // Handle of the native 3D window that touch messages are sent to
    public long getNativeHwndForMessages() {
        return nativeHwnd;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        SurfaceCreated(nativeHwnd);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        SurfaceChanged(nativeHwnd, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        DrawFrame(nativeHwnd);
    }

    private native long CreateNativeWindow();
    private native void SurfaceCreated(long hwnd);
    private native void SurfaceChanged(long hwnd, int width, int height);
    private native void DrawFrame(long hwnd);
}
