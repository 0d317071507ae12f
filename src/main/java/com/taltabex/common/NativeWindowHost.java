/*
 * Shows a native window's content as an Android dialog hosting a BottomPanelView, with size,
 * placement, shadow, flags and entry direction read through native getters from the createinfo
 * handle. Display turns the sentinel sizes into pixels, builds the view's layout params,
 * configures the dialog window and shows it. It then slides the decor view in from one edge over
 * 125 ms and tells the view when the slide ends or is cancelled. Gravity and the final window size
 * are set after show. The static overlayDialog holds the latest overlay popup until it is
 * dismissed, and an activity-destroy listener ties the popup's lifetime to an nTrackBaseActivity
 * host.
 */
package com.taltabex.common;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.taltabex.studio.BottomPanelView;
import com.taltabex.studio.R;

public class NativeWindowHost {

                    /**
                     * Bit tested against GetFlagsFromCreateInfo: 0x4 makes the dialog swallow the
                     * back key instead of cancelling.
                     */
                    final int WindowFlagsPreventBackCancel = 0x00000004;
                        final int WindowFlagsReplaceMainWindow = 0x00000008;
    /**
     * 0x100 marks an overlay, which is non-modal to touches, gets elevation 100 and is remembered
     * in overlayDialog.
     */
    final int FlagsFullscreeOverlay = 0x0100;
    
    /**
     * Shared by every instance; onDismiss clears it only when it still points at the dialog being
     * closed, so closing an older overlay leaves a newer one recorded.
     */
    private static Dialog overlayDialog = null;
    
    public enum AnimationType {
        TopToBottom,
        BottomToTop,        
        RightToLeft,
        LeftToRight
    }
    /**
     * Maps the native index onto the enum order, and anything outside 0..3 falls back to
     * TopToBottom; for example 2 gives RightToLeft, while 7 or -1 give TopToBottom.
     */
    private static AnimationType AnimationTypeFromInt(int idx)
    {
        AnimationType[] animations = AnimationType.values();
        AnimationType animation = animations[0];
        if(idx >= 0 && idx < animations.length)
            animation = animations[idx];
        return animation;
    }
    
    /**
     * A mode applies only when width and height carry the same sentinel; a mixed pair such as -1
     * with 400 just turns the negative side into the screen size.
     */
    final int PopupWindowSizeDefault = -1;
    final int PopupWindowSizeFullScreen = -2;
    final int PopupWindowSizeFullScreenIncludingNotches = -3;
    
    public static native long GetWindowHWNDFromCreateInfo(long createinfo);
    public static native int GetWantSidePanelFromCreateInfo(long createinfo);
    public native int GetWindowWidthFromCreateInfo(long createinfo);
    public native int GetWindowHeightFromCreateInfo(long createinfo);
    public native int GetWindowCenteringFromCreateInfo(long createinfo);
    public native int GetWantNoShadowFromCreateInfo(long createinfo);
    public native int GetFlagsFromCreateInfo(long createinfo);
    public native int GetShowAnimationFromCreateInfo(long createinfo);
    public native void DestroyNativePopupWindowOnDismiss(long hwnd);
    
    public void Display(Context context, final int whichWindow, final long createinfo)
    {
        final long hwnd = GetWindowHWNDFromCreateInfo(createinfo);
        final BottomPanelView view = new BottomPanelView(context, whichWindow, null, createinfo, hwnd);
        
        int width = GetWindowWidthFromCreateInfo(createinfo);
        int height = GetWindowHeightFromCreateInfo(createinfo);
        int centering = GetWindowCenteringFromCreateInfo(createinfo);
        int nowwantnoshadow = GetWantNoShadowFromCreateInfo(createinfo);
        int flags = GetFlagsFromCreateInfo(createinfo);
        final long windowHwnd = hwnd;
        final  boolean isOverlay = (flags & FlagsFullscreeOverlay)!=0;
        
        AnimationType animationType = AnimationTypeFromInt(GetShowAnimationFromCreateInfo(createinfo));
        
        final Dialog popup;

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        // Example for -1 x -1 on a 1080x1920 display: both sides become 1080x1920 at the negative
        // check, then 0.9 gives 972x1728, and 50 dp margins are added on every side.
        boolean isMarginFullSize = width == PopupWindowSizeDefault && 
                height == PopupWindowSizeDefault;

        boolean isFullScreen = width == PopupWindowSizeFullScreen && 
                height == PopupWindowSizeFullScreen;
        
        boolean isFullScreenIncludingNotches = width == PopupWindowSizeFullScreenIncludingNotches && 
                height == PopupWindowSizeFullScreenIncludingNotches;
        // Notch mode counts as full screen for every later check and differs only in using
        // explicit pixel sizes for the view params and the final setLayout.
        isFullScreen |= isFullScreenIncludingNotches;
        
        boolean preventBackCancel = (flags & WindowFlagsPreventBackCancel) != 0;
        
        if(width < 0)
            width = screenWidth;
        if(height < 0)
            height = screenHeight;
        
        if(isMarginFullSize) {
            width = (int)(width * 0.9);
            height = (int)(height * 0.9);
        } else if(isFullScreen) {
            // Full-screen modes cast the context to Activity and take the display's real size,
            // which includes the system bar areas; a null display keeps the metrics size.
            Display screen = ((Activity)context).getWindow().getWindowManager().getDefaultDisplay();   
            if (screen != null) {
                Point size = new Point(0, 0);
                screen.getRealSize(size);
                width = size.x;
                height = size.y;
            }
        }

        ViewGroup.MarginLayoutParams tablelayoutparams;
        
        if(isFullScreen && !isFullScreenIncludingNotches)
            tablelayoutparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        else
            tablelayoutparams = new RelativeLayout.LayoutParams(width, height);
        if(!isFullScreen) {
            view.setMinimumHeight(height);
            view.setMinimumWidth(width);
        }

        if(isMarginFullSize) {
            tablelayoutparams.setMargins(RenderingUtils.DipToPix(50), RenderingUtils.DipToPix(50), RenderingUtils.DipToPix(50), RenderingUtils.DipToPix(50));
        }
        else {
            tablelayoutparams.setMargins(0, 0, 0, 0);
        }

        view.setLayoutParams(tablelayoutparams);

        FullScreenDialog dlg;  
        if(isFullScreen) {
            dlg = new FullScreenDialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        } else {
            dlg = new FullScreenDialog(context);
        }

        popup = dlg;

        view.parentPopup = popup;
        // Window features must be requested before setContentView, or Android throws.
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);

        popup.setContentView(view);

        // Starts the window at full parent size; the non-full-screen and notch cases narrow it to
        // width x height after show.
        popup.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Without a shadow, both the dim and the default background are removed, so only the panel
        // shows.
        if(nowwantnoshadow > 0) {
            popup.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Horizontal directions get their own fast styles and the vertical ones keep the default
        // fast style, but any popup not in full screen is then switched to NativePopupAnimation.
        int animationID = R.style.NativePopupAnimationFast;

        switch (animationType)
        {
        case RightToLeft:
            animationID = R.style.NativePopupAnimationFastRtoL;
            break;
        case LeftToRight:
            animationID = R.style.NativePopupAnimationFastLtoR;
            break;
        }


        if(!isFullScreen)
            animationID = R.style.NativePopupAnimation;
        
        popup.getWindow().setWindowAnimations(animationID);

        // Full-screen popups may draw under the navigation bar and past the screen limits.
        if(isFullScreen) {
            RenderingUtils.CheckFullscreen(popup.getWindow());
            
            popup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            popup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        
        popup.getWindow().setDimAmount(0);
        if(nowwantnoshadow > 0) {
            popup.getWindow().setElevation(10);
        }
        // For an overlay, the elevation of 100 replaces the no-shadow value of 10 because it is
        // set later.
        if(isOverlay) {
            popup.getWindow().setElevation(100);
        }
        if(isOverlay) {
            // Touches outside an overlay reach the windows behind it, and outside taps are
            // reported to it.
            popup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            popup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            overlayDialog = popup;
        } else {
            if (Build.VERSION.SDK_INT >= 26)
            popup.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        }

        

        final NativeWindowHost instance = this;
        final Context finalContext = context;

        // Dismisses the popup when its activity is destroyed; it is registered only at the end of
        // Display and only for an nTrackBaseActivity host.
        final nTrackBaseActivity.ActivityDestroyListener listener = new nTrackBaseActivity.ActivityDestroyListener() {
            @Override
            public void OnActivityDestroyed(Activity activity) {
                if(popup != null && popup.isShowing())
                    popup.dismiss();
            }
        };
        final boolean finalIsOverlay = isOverlay;
        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Unregistering on every dismissal keeps the listener alive only as long as the
                // dialog.
                if(finalContext instanceof nTrackBaseActivity)
                    ((nTrackBaseActivity) finalContext).RemoveActivityDestroyListener(listener);

                // 998 identifies the alternate native popup window
                if(whichWindow == 998 && !view.requestedDestroy)
                    instance.DestroyNativePopupWindowOnDismiss(windowHwnd);
                
                if(finalIsOverlay && NativeWindowHost.overlayDialog == popup)
                    NativeWindowHost.overlayDialog = null;
            }
        });
        
        final boolean finalPreventBackCancel = preventBackCancel;
        
        popup.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Returning true consumes the back key so the dialog is not cancelled; otherwise
                // every key event is logged and false is returned, leaving default handling, where
                // back cancels the dialog.
                if(finalPreventBackCancel && keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                
                AnalyticsTracker.SendEvent("NativeWindowHost", "OnBackPressed");                

                return false;
            }
        });        

        popup.show();    
        
        // Any exception while setting up the slide is swallowed, leaving the popup shown but
        // possibly without an OnAnimationFinished call.
        try {

            View v = null; 
            
            if(popup.getWindow() != null)
                v = popup.getWindow().getDecorView();

            if(v != null) {
                
                // Starting offset, animated back to 0 in 125 ms: RightToLeft starts one screen
                // width to the right (+X), LeftToRight one width to the left, BottomToTop one
                // screen height below and TopToBottom one height above.
                float toY = 0.f;
                float toX = 0.f;
                
                switch (animationType)
                {
                case RightToLeft:
                    toX = RenderingUtils.GetScreenWidth();
                    break;
                case LeftToRight:
                    toX = -RenderingUtils.GetScreenWidth();
                    break;
                case BottomToTop:
                    toY = RenderingUtils.GetScreenHeight();
                    break;
                case TopToBottom:
                    toY = -RenderingUtils.GetScreenHeight();
                    break;
                }

                v.setTranslationX(toX);
                v.setTranslationY(toY);
                v.animate().translationX(0).translationY(0).setDuration(125).setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // End and cancel both notify the view, so it hears of the finish either
                        // way.
                        view.OnAnimationFinished();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {                              
                        view.OnAnimationFinished();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        }
        catch(Exception ex) {

        }
        // Centering 0 keeps the default gravity, -1 pins the window left, and any other nonzero
        // value pins it right.
        if(centering != 0) {
            int gravity = Gravity.RIGHT;
            if(centering == PopupWindowSizeDefault)
                gravity = Gravity.LEFT;
            popup.getWindow().setGravity(gravity);
        }
        // Plain full screen keeps MATCH_PARENT from earlier; all other cases take the resolved
        // pixel size.
        if(!isFullScreen || isFullScreenIncludingNotches)
            popup.getWindow().setLayout(width, height);     

        if(context instanceof nTrackBaseActivity)
            ((nTrackBaseActivity) context).AddActivityDestroyListener(listener);
    }
}
