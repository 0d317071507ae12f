/*
 * Holds a view and a listener object so that run() can pass both to that listener type's static
 * removal helper. The helper receives the view, so it does not need to keep its own reference to
 * the view.
 */
package com.taltabex.common;

import android.view.View;

/**
 * Mode 0 uses NextDrawOnDrawListener, any other mode NextDrawOnPreDrawListener; target must be
 * of the matching type.
 */
public final class TaggedViewRunnable implements java.lang.Runnable
{
    public final int mode;
    public final View view;
    public final Object target;

    public TaggedViewRunnable(int mode, View view, Object target)
    {
        this.mode = mode;
        this.target = target;
        this.view = view;
    }

    public final void run()
    {
        if (mode == 0)
            NextDrawOnDrawListener.removeListenerIfAlive((NextDrawOnDrawListener) this.target, this.view);
        else
            NextDrawOnPreDrawListener.removePreDrawListenerIfAlive((NextDrawOnPreDrawListener) this.target, this.view);
    }
}
