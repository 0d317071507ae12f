/*
 * Pairs a USB handler with PerformActionOnThread. The action closes all devices through the
 * handler, and the result side passes the boolean it receives to the handler's listeners.
 */
package com.taltabex.common;

public final class UsbHandlerAction
        implements PerformActionOnThread.Action,
                   PerformActionOnThread.Result
{
    public final UsbHandlerReceiver handler;

    public UsbHandlerAction(UsbHandlerReceiver handler)
    {
        this.handler = handler;
    }

    public final boolean Run()
    {
        return UsbHandlerReceiver.invokeCloseAllDevices(this.handler);
    }

    public final void Continue(boolean result)
    {
        UsbHandlerReceiver.invokeCallListeners(this.handler, result);
    }
}
