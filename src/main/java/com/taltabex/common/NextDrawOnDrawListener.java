/*
 * Handles the API 26+ draw pass: the first onDraw sets the shared flag, runs the callback, then
 * posts a TaggedViewRunnable tagged 0 with the view and this listener to the main handler.
 */
package com.taltabex.common;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

class NextDrawOnDrawListener implements ViewTreeObserver.OnDrawListener {
  /**
   * A dead ViewTreeObserver throws on calls, so removal runs only while it is alive.
   */
  public static void removeListenerIfAlive(NextDrawOnDrawListener listener, View view) {
    if(view.getViewTreeObserver().isAlive()) {
      view.getViewTreeObserver().removeOnDrawListener(listener);
    }
  }

  final  NextDrawListener listener;
  final  NextDrawListener.Callback callback;
  final  Handler handler;
 final View view;

  public NextDrawOnDrawListener(NextDrawListener listener, NextDrawListener.Callback callback, Handler handler, View view) {
    this.listener = listener;
    this.callback = callback;
    this.handler = handler;
    this.view = view;
  }



  @Override public void onDraw() {
    if (listener.invoked) {
      return;
    }
    listener.invoked = true;
    callback.callback();

    handler.post(new TaggedViewRunnable(0, view, this));
  }
}
