/*
 * Wraps one untyped target so a single object can serve as a login continuation, a threaded action
 * and its result. Each method casts the target to the type its static callee expects. If the
 * target is the wrong type for the method called, a ClassCastException follows. Only Run reads
 * mode: mode 1 selects the first MIDI action, and any other value selects the second.
 */
package com.taltabex.common;

import android.app.Activity;

import com.taltabex.songtree.SongtreeLoginDialog;

public final class TaggedLoginAction
        implements SongtreeLoginDialog.SongActionContinuation,
        PerformActionOnThread.Action,
        PerformActionOnThread.Result
{
    public final int mode;
    public final Object target;

    public TaggedLoginAction(int mode, Object target)
    {
        this.mode = mode;
        this.target = target;
    }

    public final void Continue(boolean flag)
    {
        // The target must be an nTrackBaseActivity$6 here, whatever the mode.
        nTrackBaseActivity$6.runResumeAsyncFinishedAction(
                (nTrackBaseActivity$6) this.target,
                flag);
    }

    public final void OnLoginResult(boolean flag)
    {
        // Here the same field must hold an Activity, so one instance suits only the entry points
        // whose casts its target satisfies.
        AudioSettingsDialog$7.onLoginResult(
                (Activity) this.target,
                flag);
    }

    public final boolean Run()
    {
        if (this.mode == 1)
            return MidiHandler$1$1.runAction(
                    (MidiHandler$1$1) this.target);
        else
            return MidiHandler$1$2.runAction(
                    (MidiHandler$1$2) this.target);
    }
}
