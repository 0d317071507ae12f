/*
 * Pre-API-26 counterpart: the first onPreDraw sets the shared flag, runs the callback and posts a
 * TaggedViewRunnable tagged 1 with the view and this listener.
 */
package com.taltabex.common;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

class NextDrawOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
  public static void removePreDrawListenerIfAlive(NextDrawOnPreDrawListener listener, View view) {
    if (view.getViewTreeObserver().isAlive()) {
      view.getViewTreeObserver().removeOnPreDrawListener(listener);
    }
  }
  final NextDrawListener listener;
  final NextDrawListener.Callback callback;
  final Handler handler;
  final View view;

  public NextDrawOnPreDrawListener(NextDrawListener listener, NextDrawListener.Callback callback, Handler handler, View view) {
    this.listener = listener;
    this.callback = callback;
    this.handler = handler;
    this.view = view;
  }

  /**
   * Always returns true so the pending draw goes ahead, including the one that fired the callback.
   */
  @Override public boolean onPreDraw() {
    if (listener.invoked) {
      return true;
    }
    listener.invoked = true;
    callback.callback();

    handler.post(new TaggedViewRunnable(1, view, this));

    return true;
  }
}
