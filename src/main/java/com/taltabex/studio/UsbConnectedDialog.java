package com.taltabex.studio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shown when a USB device is attached: the device can be driven by the app's own USB audio
 * driver or left to Android's. Only one is shown at a time.
 */
public class UsbConnectedDialog extends AlertDialog {
	public interface Listener {
		void onUseCustomDriverClicked();
	}

	static boolean popupShowing = false;

	public static boolean isPopupShowing() {
		return popupShowing;
	}

	public static void handleDismiss(DialogInterface dialog) {
		popupShowing = false;
	}

	public UsbConnectedDialog(Context context, final Listener listener) {
		super(context);
		setTitle("USB device connected");
		setMessage("Use the app's own USB audio driver for this device?");
		setButton(BUTTON_POSITIVE, "Use the app's driver", (dialog, which) -> listener.onUseCustomDriverClicked());
		setButton(BUTTON_NEGATIVE, "Use Android's driver", (DialogInterface.OnClickListener) null);
		setOnDismissListener(UsbConnectedDialog::handleDismiss);
	}

	@Override
	public void show() {
		popupShowing = true;
		super.show();
	}
}
