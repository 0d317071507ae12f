/*
 * Handles USB broadcasts. On attach it may ask the user, through a dialog, whether to handle the
 * device. On detach it closes all devices and then notifies listeners. On the permission result it
 * either opens the granted device or logs and toasts the denial. All device work goes through the
 * single UsbHandler supplied at construction.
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

class UsbReceiver extends BroadcastReceiver{

    final UsbHandler usbHandler;

    UsbReceiver(UsbHandler h)
    {
        usbHandler = h;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            QuickAlert.Toast("USB device attached");
            // No prompt is shown while the receiving context is a StudioActivity whose tutorial is
            // running.
            boolean skipTutorial = context != null && context instanceof StudioActivity && ((StudioActivity)context).IsTutorialRunning();

            // The dialog needs a live Activity window, and the isPopupShowing check keeps repeated
            // attach broadcasts from stacking dialogs.
            if (context != null && !skipTutorial && context instanceof Activity && !((Activity)context).isFinishing() && !UsbConnectedDialog.isPopupShowing()) {
                new UsbConnectedDialog(context, new UsbConnectedDialog.UsbConnectedDialogCallback() {

                    @Override
                    public void yes() {
                        // The original attach intent is captured and handed over only when the
                        // user answers yes; answering no does nothing.
                        usbHandler.RecognizeAndHandleUsbAttachIntent(intent);
                    }

                    @Override
                    public void no() {

                    }

                }).show();
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // Notify the usb handler
            UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (device != null) {
                // TODO: Close only the device disconnected
                PerformActionOnThread.Perform(() -> {
                    // Every open device is closed, not only the detached one, so listeners then
                    // get a null device with DEVICE_DISCONNECTED.
                    usbHandler.CloseAllDevices();
                    return true;
                }, (t) -> {
                    usbHandler.CallListeners(null, UsbHandler.DEVICE_DISCONNECTED);
                }, nString.get(58089));
            }
        }
        else if ("com.taltabex.USB_PERMISSION".equals(action)) {
            Log.i(UsbHandler.TAG, "onReceive: ACTION_USB_PERMISSION");
            // Locking on the receiver instance serializes permission handling in this receiver.
            synchronized (this) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A missing EXTRA_PERMISSION_GRANTED defaults to false, so it is handled as a
                // denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        Log.i(UsbHandler.TAG, "AUDIOSET - Permission granted for device " + device.getVendorId());
                        UsbDevice finalDevice = device;
                        PerformActionOnThread.Perform(() -> {
                            usbHandler.OpenUsbAudioDevice(finalDevice);
                            return true;
                        }, (t) -> {
                        }, nString.get(58089));
                    }
                } else // Permission denied
                {
                    // The denial log falls back to "null device" when the intent carries no device
                    // extra.
                    String vendorId;
                    if (device != null) {
                        vendorId = String.valueOf(device.getVendorId());
                    } else {
                        vendorId = "null device";
                    }
                    Log.e(UsbHandler.TAG, " Permission denied for device " + vendorId);
                    QuickAlert.Toast("Error opening USB device. Try restarting the app");
                }
            }
        }
    }
}
