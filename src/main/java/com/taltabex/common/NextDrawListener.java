/*
 * Runs a callback once on a view's next draw, through a draw listener on API 26 and up and a
 * pre-draw listener before that.
 */
package com.taltabex.common;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NextDrawListener 
{
    /**
     * Shared with the listener objects; once it is set, later draws return early, so one instance
     * calls back at most once.
     */
    boolean invoked = false;
    
    public interface Callback {
        void callback();
    }
    public void addNextDrawListener(final View view, final Callback callback) {
      final Handler handler = new Handler(Looper.getMainLooper());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        view.getViewTreeObserver().addOnDrawListener(new NextDrawOnDrawListener(this, callback, handler, view));
      } else {
        view.getViewTreeObserver().addOnPreDrawListener(new NextDrawOnPreDrawListener(this, callback, handler, view));
      }
    }
}
