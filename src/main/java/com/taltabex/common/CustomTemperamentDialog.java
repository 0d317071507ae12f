package com.taltabex.common;

import android.app.Activity;

/**
 * The custom temperament editor. The engine draws it as a popover; when the engine reports it
 * closed (NativeBridge.OnTemperamentsPopoverClosed), the listener given to CreateDialog is told.
 */
public class CustomTemperamentDialog {

    public interface DismissListener {
        void OnDismissed();
    }

    private static DismissListener dismissListener;

    private static native void OpenTemperamentsPopover(boolean fullScreen);

    public static void CreateDialog(Activity activity, boolean fullScreen, DismissListener listener) {
        dismissListener = listener;
        OpenTemperamentsPopover(fullScreen);
    }

    public static void OnTemperamentDismissed() {
        DismissListener listener = dismissListener;
        dismissListener = null;
        if (listener != null) listener.OnDismissed();
    }
}
