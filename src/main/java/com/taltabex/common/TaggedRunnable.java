/*
 * Dispatches a stored target to one of six static handlers, keyed by the opcode. Each branch casts
 * the target to the type its handler takes.
 */
package com.taltabex.common;

public final class TaggedRunnable implements java.lang.Runnable
{
    public final int opcode;
    public final Object target;

    public TaggedRunnable(int opcode, Object target)
    {
        this.opcode = opcode;
        this.target = target;
    }

    public final void run()
    {
        switch (this.opcode)
        {
            case 0: AdsInterfaceImpl$AdsBannerImpl$2$1.runDismissed((AdsInterfaceImpl$AdsBannerImpl$2$1) this.target); return;
            case 1: FilebrowserFragment$SwipeToDeleteCallback$1.runSwipeAction((FilebrowserFragment$SwipeToDeleteCallback$1) this.target); return;
            case 2: nTrackBaseActivity$4.runComputeInsetsAction((nTrackBaseActivity$4) this.target); return;
            case 3: nTrackBaseActivity$7.runCheckAdsConsentAction((nTrackBaseActivity$7) this.target); return;
            // For opcode 4 and the default branch, the target is itself the exception to report,
            // not a callback holder.
            case 4: nTrackHttpRequest$5.showIllegalArgumentError((IllegalArgumentException) this.target); return;
            // Any opcode outside 0 to 4 lands here, so the target must then be a
            // SecurityException.
            default: nTrackHttpRequest$5.showSecurityError((SecurityException) this.target); return;
        }
    }
}
