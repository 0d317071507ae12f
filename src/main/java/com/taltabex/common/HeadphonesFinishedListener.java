/*
 * Turns the headphones dialog's finish callback into a call to one of two static actions on
 * nTrackBaseActivity$8. The owner, timestamp and value are fixed when the object is built and are
 * passed on unchanged. The mode, also fixed at construction, chooses which action runs.
 */
package com.taltabex.common;

import com.taltabex.studio.UseHeadphonesDialog;

public final class HeadphonesFinishedListener implements UseHeadphonesDialog.Listener
{
    public final int mode;
    public final nTrackBaseActivity$8 owner;
    public final int value;

    public final long timestamp;

    public HeadphonesFinishedListener(
            nTrackBaseActivity$8 owner,
            long timestamp,
            int value,
            int mode)
    {
        this.mode = mode;
        this.owner = owner;
        this.timestamp = timestamp;
        this.value = value;
    }

    public final void OnFinished()
    {
        // Only mode 0 picks the main action; every other value, negative ones included, falls
        // through to the alternative action.
        if (this.mode == 0)
            nTrackBaseActivity$8.runPermissionCallbackAction(
                    this.owner,
                    this.timestamp,
                    this.value);
        else
            nTrackBaseActivity$8.runPermissionCallbackAltAction(
                    this.owner,
                    this.timestamp,
                    this.value);
    }
}
