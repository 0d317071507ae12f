package com.taltabex.common;

/**
 * Run closes all devices and Continue notifies the listeners with its result; both act on the same
 * handler.
 */
public final class UsbHandlerAction
        implements PerformActionOnThread.Action,
                   PerformActionOnThread.Result
{
    public final UsbHandler$1 handler;

    public UsbHandlerAction(UsbHandler$1 handler)
    {
        this.handler = handler;
    }

    public final boolean Run()
    {
        return UsbHandler$1.invokeCloseAllDevices(this.handler);
    }

    public final void Continue(boolean result)
    {
        UsbHandler$1.invokeCallListeners(this.handler, result);
    }
}
