package com.taltabex.common.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Context helpers.
 */
public class nTrackUtils {
    /**
     * The activity a (possibly wrapped) context belongs to, or null.
     */
    public static Activity GetActivityFromContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Context.registerReceiver with the exported flag (Context.RECEIVER_*), which the platform takes
     * from API 33 on; before that the receiver is registered without it.
     */
    public static Intent RegisterReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return context.registerReceiver(receiver, filter, flags);
        return context.registerReceiver(receiver, filter);
    }
}
