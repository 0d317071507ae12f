package com.taltabex.common;

import android.content.Intent;

import com.taltabex.studio.UsbConnectedDialog;

/** Handles the attached device intent when the custom driver is chosen
 */
class UsbAttachDialogListener implements UsbConnectedDialog.Listener {
	/**
	 * Runs only when the user picks the custom driver in the attach dialog. The stored attach
	 * intent is then handled as a direct attach.
	 */
	final UsbHandlerReceiver receiver;
	final Intent intent;

	@Override
	public void onUseCustomDriverClicked() {
		receiver.usbHandler.RecognizeAndHandleUsbAttachIntent(
		        intent);
	}

	public UsbAttachDialogListener(UsbHandlerReceiver receiver, Intent intent) {
		super();
		this.receiver = receiver;
		this.intent = intent;
	}
}
