/*
 * Broadcast receiver that drives a UsbHandler from three actions: device attached, device detached
 * and the app's USB permission result. Attachment only shows a dialog, whose custom-driver choice
 * feeds the intent back to the handler. Detachment closes every open device and then sends
 * DEVICE_DISCONNECTED, and a granted permission opens the device. Device work goes through
 * PerformActionOnThread, whose action returns a boolean and whose second argument receives it.
 */
package com.taltabex.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.taltabex.studio.StudioActivity;
import com.taltabex.studio.UsbConnectedDialog;

/** Receives usb attach, detach and permission broadcasts for a
 * {@link UsbHandler}
 */
class UsbHandlerReceiver extends BroadcastReceiver {
	private boolean closeAllDevicesAction() {
		usbHandler.CloseAllDevices();
		return true; // Required for PerformActionOnThread
	}

	/**
	 * Sends DEVICE_DISCONNECTED with a null bundle, since all devices were closed rather than only
	 * the detached one.
	 */
	private void callDisconnectListeners(boolean result) {
		usbHandler.CallListeners(null, UsbHandler.DEVICE_DISCONNECTED);
	}

    final UsbHandler usbHandler;

    private boolean openPermittedDevice(UsbDevice usbDevice) {
        usbHandler.OpenUsbAudioDevice(usbDevice);
        return true; // Required for PerformActionOnThread
    }

    private static void ignoreFlagAction(boolean flag) {}

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            QuickAlert.Toast("USB device attached");

            boolean showingTutorial = false;
            // The tutorial check applies only to StudioActivity; other contexts count as not
            // showing it.
            if (context != null && context instanceof StudioActivity) {
                StudioActivity activity =
                        (StudioActivity)context;
                showingTutorial = activity.IsTutorialRunning();
            }

            // Show dialog for ACTION_USB_DEVICE_ATTACHED
            if (context != null &&
                    !showingTutorial &&
                    context instanceof Activity &&
                    !((Activity)context).isFinishing() &&
                    !UsbConnectedDialog.isPopupShowing()) {
                // Reached only when the context is an Activity that is not finishing, no tutorial
                // runs and no such popup is already up; otherwise the attach is only toasted and
                // nothing is opened.
                UsbConnectedDialog.Listener listener =
                        new UsbAttachDialogListener(this, intent);
                new UsbConnectedDialog(context, listener).show();
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(
                action)) {
            UsbDevice usbDevice =
                    intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE);
            // Any detach with a device extra closes all open devices, not just the detached one.
            if (usbDevice != null) {
                PerformActionOnThread.Perform(
                        this::closeAllDevicesAction,
                        this::callDisconnectListeners,
                        nString.get(58089));
            }
        } else if ("com.taltabex.USB_PERMISSION".equals(action)) {
            // This literal must match UsbHandler's private ACTION_USB_PERMISSION, which the filter
            // and the pending intent use.
            Log.i(UsbHandler.TAG, "onReceive: ACTION_USB_PERMISSION");
            synchronized(this) {
                UsbDevice usbDevice =
                        intent.getParcelableExtra(
                                UsbManager.EXTRA_DEVICE);
                // A missing grant extra counts as denied. A grant with no device extra does
                // nothing.
                if (intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED,
                        false)) {
                    if (usbDevice != null) {
                        Log.i(UsbHandler.TAG,
                                "AUDIOSET - Permission granted for device "
                                        + usbDevice.getVendorId());

                        // The open result is discarded; outcomes reach listeners through
                        // OpenUsbAudioDevice.
                        PerformActionOnThread.Perform(
                                () -> openPermittedDevice(
                                        usbDevice),
                                UsbHandlerReceiver::ignoreFlagAction,
                                nString.get(58089));
                    }
                } else {
                    Log.e(UsbHandler.TAG, " Permission denied for device " +
                            ((usbDevice != null)
                                    ? usbDevice.getVendorId()
                                    : "null device"));
                    QuickAlert.Toast(
                            "Error opening USB device. Try restarting the app");
                }
            }
        }
    }

    public UsbHandlerReceiver(UsbHandler usbHandler) {
        super();
        this.usbHandler = usbHandler;
    }
}
