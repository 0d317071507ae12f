package com.taltabex.common;

import android.content.Intent;

import com.taltabex.studio.UsbConnectedDialog;

/** Handles the attached device intent when the custom driver is chosen
 */
class UsbHandler$1$1 implements UsbConnectedDialog.Listener {
	/**
	 * Runs only when the user picks the custom driver in the attach dialog. The stored attach
	 * intent is then handled as a direct attach.
	 */
	final UsbHandler$1 receiver;
	final Intent intent;

	@Override
	public void onUseCustomDriverClicked() {
		receiver.usbHandler.RecognizeAndHandleUsbAttachIntent(
		        intent);
	}

	public UsbHandler$1$1(UsbHandler$1 usbhandler_1, Intent intent) {
		super();
		receiver = usbhandler_1;
		this.intent = intent;
	}
}
