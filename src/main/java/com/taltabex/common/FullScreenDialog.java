package com.taltabex.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.taltabex.common.utils.nTrackUtils;

/**
 * A dialog that keeps the activity's full-screen (hidden system bars) state: it is shown without
 * focus, takes the activity's system UI flags, then takes focus.
 */
public class FullScreenDialog extends Dialog {
    public FullScreenDialog(Context context) {
        super(context);
    }

    public FullScreenDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        Window window = getWindow();
        Activity activity = nTrackUtils.GetActivityFromContext(getContext());
        if (window == null || activity == null || activity.getWindow() == null) {
            super.show();
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
