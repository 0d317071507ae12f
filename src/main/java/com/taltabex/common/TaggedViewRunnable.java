package com.taltabex.common;

import android.view.View;

/**
 * Mode 0 uses NextDrawListener$1, any other mode NextDrawListener$2; target must be of the
 * matching type.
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
            NextDrawListener$1.removeListenerIfAlive((NextDrawListener$1) this.target, this.view);
        else
            NextDrawListener$2.removePreDrawListenerIfAlive((NextDrawListener$2) this.target, this.view);
    }
}
