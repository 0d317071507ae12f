/*
 * Builds USB devices with chosen interface class and subclass pairs and checks which of them
 * UsbHandler counts as audio or MIDI capable. The first test confirms that the attach intent
 * resolves to StudioActivity inside the app's own package. It then starts that activity with a
 * plugged audio device and a sticky battery broadcast in place and expects the device-open error
 * dialog.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.taltabex.studio.StudioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** USB audio and MIDI interfaces plugged into the device. */
@RunWith(RobolectricTestRunner.class)
public class UsbHandlerTest {

	/**
	 * Arguments are read in pairs, class then subclass, with one interface per pair; the integer
	 * division drops an odd trailing value. All interfaces go into a single configuration.
	 */
	static UsbDevice device(int... classAndSubclass) {
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
		UsbInterface[] itfs = new UsbInterface[classAndSubclass.length / 2];
		for (int i = 0; i < itfs.length; i++)
			itfs[i] = new UsbInterface(i, 0, "itf" + i, classAndSubclass[2 * i], classAndSubclass[2 * i + 1], 0);
		config.setInterfaces(itfs);
		// The serial reader returns the same serial for any package that asks.
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "interface", "1.0",
				new UsbConfiguration[] {config}, "1", true, true, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return "1"; }
				});
	}

	@Test
	public void aPluggedAudioInterfaceStartsTheStudioAndAFailedOpenIsReported() {
		// Marks USB host support as present before any device handling runs.
		UsbHandler.SetHasUsbHostFeature(true);
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		UsbDevice plugged = device(UsbConstants.USB_CLASS_AUDIO, 2);
		// The true argument registers the device with permission already granted to the app.
		shadowOf(usb).addOrUpdateUsbDevice(plugged, true);
		// A device always holds the sticky battery status that the app reads before opening USB.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// Android starts the activity whose filter takes the attach intent, with the device in it.
		Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged);
		// The query is limited to the app's own package, so only its manifest filters can match
		// the attach intent.
		assertEquals(StudioActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(new Intent(attach).setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0).activityInfo.name);
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class, attach).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// Both the title and the message are compared as plain text.
		assertEquals("#57985", shadowOf(d).getTitle().toString());
		assertEquals("Device open error. Please send us a report.", shadowOf(d).getMessage().toString());
	}

	@Test
	public void onlyAudioAndMidiInterfacesCount() {
		// A device counts if any of its interfaces qualifies: here the second, an audio one, does
		// although the first is HID.
		assertTrue(UsbHandler.HasAudioCapabilities(device(UsbConstants.USB_CLASS_HID, 0, UsbConstants.USB_CLASS_AUDIO, 1)));
		// Vendor-specific class 255 counts with subclass 3 but not with subclass 4.
		assertTrue(UsbHandler.HasAudioCapabilities(device(255, 3)));
		assertFalse(UsbHandler.HasAudioCapabilities(device(255, 4)));
		// A mass-storage interface does not count.
		assertFalse(UsbHandler.HasAudioCapabilities(device(UsbConstants.USB_CLASS_MASS_STORAGE, 6)));
	}
}
