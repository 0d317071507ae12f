/*
 * Serves as both the action and the result of PerformActionOnThread, with one integer mode
 * choosing a static target in each role. The two methods test different mode sets: Run checks 0
 * and 5, and Continue checks 1, 2 and 3. So a mode that names a branch in one method falls to the
 * other method's catch-all branch.
 */
package com.taltabex.common;

public final class TaggedActionResult
        implements PerformActionOnThread.Action,
        PerformActionOnThread.Result
{
    public final int mode;

    public TaggedActionResult(int mode)
    {
        this.mode = mode;
    }

    public final boolean Run()
    {
        // Any mode other than 0 or 5 runs the start-after-sleep action, including the modes that
        // Continue uses.
        if (this.mode == 0)
            return AudioSettingsDialog$5.restartAudioEngine();
        else if (this.mode == 5)
            return nTrackBaseActivity$6.runStartAudioAction();
        else
            return nTrackBaseActivity$8.runStartAudioAfterSleepAction();
    }

    public final void Continue(boolean result)
    {
        // Modes 0, 5 and any unlisted value all reach the catch-all branch, which hands the result
        // to UsbHandlerReceiver.ignoreFlag.
        if (this.mode == 1)
            AudioSettingsDialog$5.onRestartEngineDone(result);
        else if (this.mode == 2)
            MidiHandler$1$1.onActionDone(result);
        else if (this.mode == 3)
            MidiHandler$1$2.onActionDone(result);
        else
            UsbHandlerReceiver.ignoreFlag(result);
    }
}
