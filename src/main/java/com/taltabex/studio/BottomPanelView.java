/*
 * Hosts a natively rendered panel inside an Android view and passes the surface lifecycle from
 * NativeView to native code, keyed by a window type and a window handle. When a surface appears,
 * OnSurfaceCreated may run a one-shot NativeWindowCreator. It then passes the create info, screen
 * position and maximized flag to native code, clears the consumed create info and notifies
 * OnWindowCreated. OnDestroyRequested marks the view as destroyed, moves the type and handle into
 * the Back fields, closes the parent fragment and dismisses the hosting dialog. After that,
 * surface destruction reports a zero pointer and recreation is refused.
 */
package com.taltabex.studio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.taltabex.common.NativeView;
import com.taltabex.common.NativeWindowHost;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nTrackLog;

public class BottomPanelView extends NativeView {
    /**
     * Window types passed to native code through whichWindow; Invalid marks a view whose window
     * was released by ResetNativeRootWindowPtr.
     */
    public static final int AndroidJavaWindowTypeInvalid = -1;
    public static final int AndroidJavaWindowTypePopup = 998;
    public static final int AndroidJavaWindowTypeFragment = 999;
    public static final int AndroidJavaWindowTypeRootOnly = 997;
    public boolean isMaximized = false;
    public NativeWindowCreator creator;
    public Dialog parentPopup;
    OnWindowCreated onWindowCreated = null;
    public boolean requestedDestroy = false;
    long cwCreateInfo;
    int whichWindow;
    long windowHandle;
    /**
     * Hold the last live whichWindow and windowHandle after ResetNativeRootWindowPtr clears them.
     */
    int whichWindowBack = AndroidJavaWindowTypeInvalid;
    long windowHandleBack = 0;
    private ParentFragment fragment;

    /**
     * The int parameter, despite its name, is stored as this view's window type.
     */
    public BottomPanelView(Context context, int AndroidJavaWindowTypeFragment, ParentFragment pf, long createWindowInfo, long windowHandle) {
        super(context);
        this.whichWindow = AndroidJavaWindowTypeFragment;
        this.windowHandle = windowHandle;
        this.cwCreateInfo = createWindowInfo;
        this.fragment = pf;
    }

    public native void NativeDetachedFromWindow(long wnd);

    public static native boolean CheckHandleBackGesture(int whichWindow, long windowHandle);

    public static native boolean GetWantFullscreenOnCreate(long createWindowInfo);

    public static native boolean GetWantFullscreen(int AndroidJavaWindowType, long windowHandle);

    private native long NativeOnSurfaceCreated(Surface surface, int format, int width, int height, int whichWindow, long createWindowInfo, long rootWindowPtr, int x, int y, boolean maximized);

    public native void NativeOnSurfaceDestroyed(long nativeWindowPtr, int whichWindow, long windowHandle);

    /**
     * Detaches the native root window only when no destroy was requested and a pointer is still
     * set; zeroing it makes repeated calls do nothing.
     */
    public void DestroyNativeView() {
        if (!requestedDestroy) {
            if (0 != nativeRootWindowPtr) {
                NativeDetachedFromWindow(nativeRootWindowPtr);
                nativeRootWindowPtr = 0;
            }
        }
    }

    @Override
    public void OnDestroyRequested(boolean animated) {
        nTrackLog.i("BottomPanelView", "OnDestroyRequested");
        // Set first; from here on, OnSurfaceCreated refuses to build a window and
        // OnSurfaceDestroyed passes a zero pointer to native code.
        requestedDestroy = true;
        ResetNativeRootWindowPtr();
        if (fragment != null) {
            // The fragment reference is dropped after closing, so a second destroy request does
            // not close the panel again.
            fragment.ClosePanel();
            fragment = null;
        }
        if (parentPopup != null) {
            // On the animated path, animateOut dismisses the dialog when its exit animation ends
            // or is cancelled.
            if (animated)
                animateOut(parentPopup);
            else
                parentPopup.dismiss();
        }
    }

    @Override
    public void OnMaximizeRequested() {
        // Full parent height; OnRestoreRequested later sets a computed height again.
        ViewGroup.LayoutParams p = getLayoutParams();
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(p);
        requestLayout();
    }

    @Override
    public void OnMinimizeForDrag(boolean restore, boolean went_left) {
        // Restore returns to offset 0 and full opacity. Otherwise the view moves right by its own
        // width when went_left is set, or moves left until only a 210 dip strip remains: with a
        // width of 1000 pixels and a 400 pixel strip, finalX is -600.
        float finalX = 0;
        float finalAlpha = 1;
        int dragMaxCorner = RenderingUtils.DipToPix(210);
        if (restore) {
            //going back to original position
            finalAlpha = 1;
            finalX = 0;
        } else {
            //go offscreen
            finalAlpha = 0.2f;
            if (went_left) {
                finalX = getWidth();
            } else
                finalX = -getWidth() + dragMaxCorner;
        }

        Log.d("ViewAnim", "Animating to translation: " + Float.toString(finalX));

        final float translationXFinal = finalX;
        final float alphaFinal = finalAlpha;
        // Only translation is animated, over 125 ms; the alpha change is applied when the
        // animation ends, where the final translation is also set again.
        animate()
                .translationX(finalX)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(125)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setTranslationX(translationXFinal);
                        setAlpha(alphaFinal);
                        requestLayout();
                        Log.d("ViewAnim", "onAnimationEnd");
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        Log.d("ViewAnim", "onAnimationStart");
                    }
                });

        requestLayout();
    }

    @Override
    public void OnRestoreRequested() {
        ViewGroup.LayoutParams p = getLayoutParams();
        // The restored height comes from BottomPanelFragment for the current window type and
        // handle.
        p.height = BottomPanelFragment.PanelHeight(whichWindow, windowHandle);
        setLayoutParams(p);
        requestLayout();
    }

    @Override
    public long OnSurfaceCreated(Surface surface, int format, int width, int height) {
        // A destroyed view returns 0 instead of a native window pointer.
        nTrackLog.ASSERT(!requestedDestroy, "Shouldn't try to recreate destroyed view");
        if (requestedDestroy)
            return 0;
        int pos[] = new int[2];
        getLocationOnScreen(pos); //location on screen to obtain screen rect
        // Lazy creation runs only on the first surface, and the window handle is read from the new
        // create info. Clearing the creator keeps later surfaces from creating a second window.
        if (creator != null) {
            cwCreateInfo = creator.Create();
            windowHandle = NativeWindowHost.GetWindowHWNDFromCreateInfo(cwCreateInfo);
            creator = null;
        }
        long nativeWindowPtr = NativeOnSurfaceCreated(surface, format, width, height, whichWindow, cwCreateInfo, nativeRootWindowPtr, pos[0], pos[1], isMaximized);
        // The create info is consumed by this call, so later surfaces pass 0. Popup windows also
        // drop their handle here, so later callbacks for a popup pass handle 0.
        cwCreateInfo = 0;
        if (whichWindow == AndroidJavaWindowTypePopup)
            windowHandle = 0;
        if (onWindowCreated != null)
            onWindowCreated.OnNativeWindowCreated(nativeWindowPtr);
        return nativeWindowPtr;
    }

    @Override
    public void OnSurfaceDestroyed(long nativeWindowPtr) {
        // After a destroy request, native code gets 0 instead of the window pointer, along with
        // the current type and handle.
        NativeOnSurfaceDestroyed(requestedDestroy ? 0 : nativeWindowPtr, whichWindow, windowHandle);
    }

    @Override
    public void ResetNativeRootWindowPtr() {
        // The type and handle are copied before the superclass reset and cleared after it, so the
        // Back fields hold the last live values.
        windowHandleBack = windowHandle;
        whichWindowBack = whichWindow;
        super.ResetNativeRootWindowPtr();
        windowHandle = 0;
        whichWindow = AndroidJavaWindowTypeInvalid;
    }

    public native void OnAnimationCloseFinished(int AndroidJavaWindowType, long wnd);

    @Override
    public native long OnSurfaceChanged(Surface surface, int format, int width, int height, long nativeWindowPtr);

    /**
     * Plays the dialog's own exit animation as a property animation on its decor view, then
     * dismisses the dialog. The windowAnimations style is resolved to its windowExitAnimation
     * resource. That animation supplies only the duration, or 100 ms when it has none. The first
     * of right, left, top or bottom found in the resource name picks a full-screen move; a name
     * with none of these still runs a timed animation before dismissing. Any exception, or a
     * missing style or resource, leaves animated false and falls through to the fallback slide.
     */
    public void animateOut(final Dialog d) {
        boolean animated = false;
        try {
            int anim = 0;
            if (d != null && d.getWindow() != null) {
                anim = d.getWindow().getAttributes().windowAnimations;
                if (anim != 0) {
                    int[] attrs = new int[]{android.R.attr.windowExitAnimation};
                    TypedArray a = getContext().obtainStyledAttributes(anim, attrs);
                    int resId = a.getResourceId(0, 0);
                    a.recycle();
                    if (resId != 0) {
                        Animation animExit = AnimationUtils.loadAnimation(getContext(), resId);
                        if (animExit != null) {
                            View view = d.getWindow().getDecorView();
                            long duration = 100;
                            if(animExit.getDuration() > 0) duration = animExit.getDuration();
                            if(view == null) view = this;
                            String resourceName = null;
                            try { resourceName = getContext().getResources().getResourceEntryName(resId); } catch (Exception e) {}
                            float x = 0;
                            float y = 0;
                            if (resourceName != null) {
                                // Use screen size as translation amount
                                if (resourceName.contains("right")){
                                    x = RenderingUtils.GetScreenWidth();
                                }
                                else if (resourceName.contains("left")){
                                    x = - RenderingUtils.GetScreenWidth();
                                }
                                else if (resourceName.contains("top")){
                                    y = - RenderingUtils.GetScreenHeight();
                                }
                                else if (resourceName.contains("bottom")){
                                    y = RenderingUtils.GetScreenHeight();
                                }
                            }
                            ViewPropertyAnimator viewAnim = view.animate()
                                    .setDuration(duration);
                            if(x != 0)
                                viewAnim = viewAnim.translationXBy(x);
                            if(y != 0)
                                viewAnim = viewAnim.translationYBy(y);
                            viewAnim.setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) { }
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The dialog is dismissed on cancel as well as on end, so it
                                    // closes even when the animation is interrupted.
                                    d.dismiss();
                                }
                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    d.dismiss();
                                }
                                @Override
                                public void onAnimationRepeat(Animator animation) { }
                            }).start();
                            animated = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Slides the decor view up by one screen height over 100ms. Here the dialog is dismissed
        // on end or on cancel.
        if (!animated) {
            ViewPropertyAnimator anim = d.getWindow().getDecorView().animate()
                    .translationYBy(-RenderingUtils.GetScreenHeight())
                    .setDuration(100);
            anim.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }
                @Override
                public void onAnimationEnd(Animator animation) {
                    d.dismiss();
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    d.dismiss();
                }
                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
            anim.start();
        }
    }

    public static interface OnWindowCreated {
        void OnNativeWindowCreated(long nativeRootWindowPtr);
    }

    /**
     * ClosePanel is called once by OnDestroyRequested, which then drops the reference.
     */
    public static interface ParentFragment {
        void ClosePanel();
    }

    /**
     * Returns native create info, from which OnSurfaceCreated also reads the window handle through
     * NativeWindowHost.
     */
    public static interface NativeWindowCreator {
        long Create();
    }
}
