/*
 * Runs the purchase response lambda for mode 0, and the error lambda for any other mode.
 */
package com.taltabex.common;

public final class TaggedPurchaseRunnable implements java.lang.Runnable
{
    public final int mode;

    public TaggedPurchaseRunnable(int mode)
    {
        this.mode = mode;
    }

    public final void run()
    {
        if (this.mode == 0)
            PurchaseManagerBase$3.invokeOnResponseLambda();
        else
            PurchaseManagerBase$4.invokeOnErrorLambda();
    }
}
