/*
 * Android USB host handling for audio and MIDI devices. Setup obtains the UsbManager and a mutable
 * permission PendingIntent, and registers a receiver for attach, detach and permission broadcasts;
 * it must run before any method that touches the manager. TryOpeningDevice either opens at once or
 * requests permission, after which the receiver opens the device. OpenUsbAudioDevice hands the
 * connection's file descriptor to native code, records the bundle in openDevices and reports the
 * outcome to every registered UsbListener as a DEVICE_* code. Dismiss unregisters the receiver,
 * then closes every device native side first and clears the listeners.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.BadParcelableException;
import android.util.Log;

import com.taltabex.common.utils.nTrackUtils;
import com.taltabex.studio.BetaUtils;
import com.taltabex.studio.nTrackAndroidMidiInput;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Android-side USB host handling
 */
public class UsbHandler {
	////////////////////////////////////////////////////////////////////////////
	// Beta stuff
	private static boolean hasUsbHostFeature;

	/** Whether the device has the USB host feature
	 */
	public static boolean IsUsbSupported() {
		// Value is only what SetHasUsbHostFeature last stored; it stays false until that is
		// called.
		return hasUsbHostFeature;
	}

	public static void SetHasUsbHostFeature(boolean hasHost) {
		hasUsbHostFeature = hasHost;
	}

	/**
	 * Error dialog with a dismiss button and a report button; the instance is the click listener
	 * for both and drops its activity reference once either is pressed.
	 */
	public static class ErrorAlert implements DialogInterface.OnClickListener {
		private Activity activity;
		private String error;

		public ErrorAlert(Activity activity) {
			this.activity = activity;
		}

		/**
		 * usbHandler is not read here. The message is the error text followed by a fixed request
		 * for a report.
		 */
		public static void Show(
		        Activity activity, String error, UsbHandler usbHandler) {
			ErrorAlert errorDialog = new ErrorAlert(activity);
			errorDialog.error = error;

			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(nString.get(57985));

			alert.setMessage(
			        errorDialog.error + ". Please send us a report.");

			alert.setNegativeButton(nString.get(40420), errorDialog);
			alert.setNeutralButton(nString.get(57962), errorDialog);

			alert.create().show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any button other than negative, here only the neutral one, sends an issue report
			// tagged "[USB]" that also states whether USB host mode is supported.
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				dialog.dismiss();
				activity = null;
			} else {
				String errStr = "[USB] " + error;
				String usbMore = IsUsbSupported()
				        ? "The device supports USB Host Mode\n\n"
				        : "The device DOES NOT support USB Host Mode \n\n";
				BetaUtils.ReportIssue(activity, errStr, usbMore, false);
				dialog.dismiss();
				activity = null;
			}
		}
	}
	// End of Beta stuff
	////////////////////////////////////////////////////////////////////////////

	private static final String ACTION_USB_PERMISSION = "com.taltabex.USB_PERMISSION";

	/**
	 * State for one opened device. nativeHandle 0 means no native device: CloseUsbAudioDevice
	 * resets it to 0 after the native close, and GetDeviceMaxCurrent then returns 0. midiInput is
	 * not assigned in this class, but when set it is paused on close and noted in the dump.
	 */
	public static class UsbDeviceBundle {
		public UsbDevice device = null;
		public UsbDeviceConnection connection = null;
		public long nativeHandle = 0;
		public nTrackAndroidMidiInput midiInput = null;
	}

	public interface UsbListener {
		/** Open usb audio device status.  Status is either:
		 * {@link #DEVICE_OPEN_MIDI_SUCCESS}
		 * {@link #DEVICE_OPEN_AUDIO_SUCCESS}
		 * {@link #DEVICE_UNSUPPORTED}
		 * {@link #DEVICE_DISCONNECTED}
		 * {@link #DEVICE_OPEN_COMPOSITE_SUCCESS}
		 * {@link #DEVICE_OPEN_ERROR}
		 */
		void OnUsbEvent(UsbDeviceBundle bundle, int event);
	}

	// opened successfully with just midi
	public static final int DEVICE_OPEN_MIDI_SUCCESS     = 1;
	// opened successfully with audio access
	public static final int DEVICE_OPEN_AUDIO_SUCCESS    = 0;
	/**
	 * Negative codes are failures; 0, 1 and 2 are successful opens.
	 */
	public static final int DEVICE_UNSUPPORTED           = -1;
	public static final int DEVICE_DISCONNECTED          = -2;
	public static final int STREAMING_ERROR 			 = -3;
	public static final int DEVICE_OPEN_ERROR 			 = -4;
	public static final int DEVICE_OPEN_COMPOSITE_SUCCESS= 2;
	// audiocontrol connection type
	public static final int AUDIOCONTROL     = 1;
	// audiostreaming connection type
	public static final int AUDIOSTREAMING     = 2;
	// midistreaming connection type
	public static final int MIDISTREAMING		 = 3;


	/**
	 * Interface subclass codes tested against vendor-specific interfaces in HasAudioCapabilities;
	 * they share their values with AUDIOCONTROL, AUDIOSTREAMING and MIDISTREAMING.
	 */
	public static final int ITF_SUBCLASS_AUDIOCONTROL = 1;
	public static final int ITF_SUBCLASS_AUDIOSTREAMING = 2;
	public static final int ITF_SUBCLASS_MIDISTREAMING = 3;


	public static final String TAG = "Usb Handler";

	private UsbManager manager = null;
	private PendingIntent usbIntent;
	/**
	 * Insertion order is kept, so DumpDevicesInfo lists devices in the order they were opened.
	 * Only devices whose native open returned a nonzero handle are added.
	 */
	private Map<UsbDevice, UsbDeviceBundle>  openDevices =
	        new LinkedHashMap<>();
	/**
	 * One receiver per handler; Setup registers it and Dismiss unregisters it, so Dismiss must
	 * follow a Setup.
	 */
	private final BroadcastReceiver usbReceiver = new UsbHandlerReceiver(this);
	/**
	 * A set, so adding the same listener twice keeps one entry and AddListener returns false;
	 * notification order is not defined.
	 */
	private Set<UsbListener>				 listeners =
	        new HashSet<>();

	public native boolean StopAllMidi();

	public native boolean StartAllMidi();

	/** Sets up the usb manager, the permission intent and the broadcast
	 * receiver
	 * @param activity activity to register the receiver with
	 */
	public void Setup(Activity activity) {
		manager = (UsbManager)
		        activity.getSystemService(Context.USB_SERVICE);
		// The package is set so the permission broadcast goes only to this app; FLAG_MUTABLE lets
		// the system add the device and grant extras that the receiver reads.
		Intent intent = new Intent(ACTION_USB_PERMISSION);
		intent.setPackage(activity.getPackageName());
		usbIntent = PendingIntent.getBroadcast(activity, 0, intent,
		                                       PendingIntent.FLAG_MUTABLE);

		IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		// Exported because the attach and detach broadcasts come from the system rather than from
		// this app.
		nTrackUtils.RegisterReceiver(activity, usbReceiver, intentFilter, Context.RECEIVER_EXPORTED);
	}

	public void Dismiss(Activity activity) {
		Log.d(TAG, "Dismiss Usb handler");
		activity.unregisterReceiver(usbReceiver);
		// closeAllDevicesAction is the action given to Perform and clearListenersAction receives
		// its boolean result; both wrappers exist only to fit those signatures.
		PerformActionOnThread.Perform(
		        this::closeAllDevicesAction,
		        this::clearListenersAction,
		        nString.get(58089));
	}

	private boolean closeAllDevicesAction() {
		CloseAllDevices();
		return true; // Required for PerformActionOnThread
	}

	private void clearListenersAction(boolean b /*Required for Perform*/) {
		ClearListeners();
	}

	/** Opens the device if permission to access it is already granted.
	 * Otherwise permission is requested, and the device is opened when the
	 * permission broadcast is received.
	 */
	public boolean TryOpeningDevice(UsbDevice device) {
		if (device == null) {
			Log.i(TAG, "no device to open!");
			return false;
		}

		try {
			// Returns true only on the already-permitted path. When permission is requested the
			// result is false, and the open happens later in the receiver after the grant
			// broadcast. A true result does not mean the native open succeeded, since
			// OpenUsbAudioDevice reports that only through listeners.
			boolean hasPermission = manager.hasPermission(device);

			if (!hasPermission) {
				Log.i(TAG,
				      "AUDIOSET - Try open: No permission to access device. Requesting it.");
				manager.requestPermission(device, usbIntent);
			} else {
				Log.i(TAG,
				      "AUDIOSET - Try open: Already have permission for device ");

				OpenUsbAudioDevice(device);
				return true;
			}

		} catch(SecurityException se) {
			// Both exceptions come from the UsbManager calls; each is logged and turned into
			// false.
			Log.e(TAG, "Security exception: " + se.toString());
			return false;
		} catch(IllegalArgumentException iae) {
			Log.e(TAG, "IllegalArgumentException opening USB device: " +
			      iae.toString());
			return false;
		}
		return false;
	}

	/** Opens the device of an usb attached intent if it has audio
	 * capabilities
	 */
	public boolean RecognizeAndHandleUsbAttachIntent(Intent intent) {
		try {
			// Returns true when the attached device looks like audio, whether it was opened or
			// only asked for permission; a missing extra or a non-audio device falls through to
			// false.
			UsbDevice usbDevice =
			        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (usbDevice != null && HasAudioCapabilities(usbDevice)) {
				Log.d(TAG,
				      "AUDIO SET - Handle USB intent: Received an USB attached intent");
				TryOpeningDevice(usbDevice);
				return true;
			}
		} catch(BadParcelableException bpe) {
			// Parcel errors, other runtime errors and out-of-memory while reading extras are
			// logged and give false instead of propagating.
			Log.e(TAG,
			      "AUDIO SET - Failed to unmarshall intent extras (BadParcelableException): "
			      + bpe.toString());
			return false;
		} catch(RuntimeException re) {
			Log.e(TAG, "AUDIO SET - Failed to read intent extras: " +
			      re.toString());
			return false;
		} catch(OutOfMemoryError oom) {
			Log.d(TAG,
			      "AUDIOSET - Handle USB intent: out of memory getting intent data");
			return false;
		}
		Log.d(TAG,
		      "AUDIOSET - Handle USB intent: No USB device attachment info in intent");
		return false;
	}

	/**
	 * Logging only: lists every device, then each interface's class and each endpoint's direction
	 * and type; nothing is opened or stored.
	 */
	public void EnumerateDevices() {
		HashMap<String, UsbDevice> deviceHashMap =
		        manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator =
		        deviceHashMap.values().iterator();
		UsbDevice device;

		Log.i(TAG, "ENUMERATE Devices number : " + deviceHashMap.size());

		for(String s : deviceHashMap.keySet()) {
			Log.d("TAG", "Usb device. name: " + s);
		}

		while (deviceIterator.hasNext()) {
			device = deviceIterator.next();
			if (device == null)
				continue;
			String deviceClass = ClassToString(device.getDeviceClass());
			int nInterfaces = device.getInterfaceCount();

			Log.i(TAG,
			      " * DEVICE: " + device.getVendorId() + ":" +
			      device.getProductId() + " Name: " +
			      device.getDeviceName() + " Class: " + deviceClass
			      + " nItf:" + nInterfaces);

			for(int i = 0; i < nInterfaces; i++) {
				UsbInterface itf = device.getInterface(i);

				Log.i(TAG, "    - Interface " + i + ", Class: " +
				      ClassToString(itf.getInterfaceClass()));

				for(int j = 0; j < device.getInterface(i).getEndpointCount(); j++) {
					UsbEndpoint endpt = itf.getEndpoint(j);

					Log.i(TAG, "       > Endpoint " + j + ".  Direction: " +
					      EndpointDirectionToString(
					              endpt.getDirection()) + " Type: " +
					      EndpointTypeToString(
					              endpt.getType()));
				}
			}
		}
	}

	/** Is device audio device - including usb and midi? **/
	private static native boolean IsSupported(long devicePtr);

	/** Is device a composite device - i.e. usb audio and midi **/
	public static boolean IsCompositeDevice(final long devicePtr) {
		// Composite means the native device reports both a MIDI streaming and an audio streaming
		// interface; devicePtr is the handle returned by NativeOpenDevice.
		return HasMidi(devicePtr) && HasAudioStreaming(devicePtr);
	}

	public static native void TestLogSampleRate();

	/** Does device have audiostreaming interface? **/
	private static native boolean HasAudioStreaming(long devicePtr);

	/** Does device have midistreaming interface? **/
	private static native boolean HasMidi(long devicePtr);

	/** Is the usb audio device type supported? **/
	private static native boolean IsAudioSupported(long devicePtr);

	/**
	 * Only four classes are named; every other class code reads as Other.
	 */
	public static String ClassToString(int c) {
		switch (c) {
		case UsbConstants.USB_CLASS_PER_INTERFACE:
			return "Per-Interface";
		case UsbConstants.USB_CLASS_AUDIO:
			return "Audio";
		case UsbConstants.USB_CLASS_HID:
			return "HID";
		case UsbConstants.USB_CLASS_HUB:
			return "Hub";
		default:
			return "Other";
		}
	}

	/**
	 * Transfer types outside the four standard ones give "?".
	 */
	public static String EndpointTypeToString(int t) {
		switch (t) {
		case UsbConstants.USB_ENDPOINT_XFER_BULK:
			return "Bulk";
		case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
			return "Control";
		case UsbConstants.USB_ENDPOINT_XFER_INT:
			return "Interrupt";
		case UsbConstants.USB_ENDPOINT_XFER_ISOC:
			return "Isochronous";
		default:
			return "?";
		}
	}

	public static String EndpointDirectionToString(int d) {
		switch (d) {
		case UsbConstants.USB_DIR_IN:
			return "In";
		case UsbConstants.USB_DIR_OUT:
			return "Out";
		default:
			return "?";
		}
	}

	private native String DumpDeviceInfo(long devicePtr);

	/** Open an usb device on the native side and notify the listeners of
	 * the result
	 * @param device usb device to open
	 */
	final void OpenUsbAudioDevice(UsbDevice device) {
		if (device == null) {
			Log.e(TAG, "No audio device to open");
			return;
		}

		// don't open the same device twice!
		for(UsbDevice ds : openDevices.keySet())
			if (ds.getDeviceId() == device.getDeviceId()) {
				// Matching is by device id rather than by map key, so a second UsbDevice object
				// for the same device is still refused, and no listener is notified.
				Log.w(TAG, "Device already opened!");
				return;
			}

		UsbDeviceBundle newDevice = new UsbDeviceBundle();
		newDevice.device = device;
		// Opening needs the USB permission already granted; a null connection ends the attempt
		// without notifying listeners.
		newDevice.connection = manager.openDevice(newDevice.device);
		Log.i(TAG,
		      "Usb connection after opendevice: " + newDevice.connection);

		if (newDevice.connection == null) {
			Log.e(TAG,
			      "Couldn't open connection with usb device");
			return;
		}

		/// Get file descriptor
		int fd = newDevice.connection.getFileDescriptor();
		Log.i(TAG, "Opened device. File descriptor: " + fd);

		// The native side receives the descriptor, vendor and product ids and the composite mode
		// read from AudioDevice; a returned handle of 0 means failure.
		int compositeMode = AudioDevice.GetCompositeDeviceMode();
		Log.d(TAG, "COMPOSITE DEVICE MODE: " +
		      compositeMode);

		// OPEN DEVICE/////////
		newDevice.nativeHandle = NativeOpenDevice(fd,
		                                          device.getVendorId(),
		                                          device.getProductId(),
		                                          compositeMode);

		// check return value
		if (0 == newDevice.nativeHandle) {
			// error opening device!
			Log.e(TAG, "Something went wrong in opening usb device on native side");

			// Closed here because the bundle was never put in openDevices, so CloseAllDevices
			// would not reach this connection.
			newDevice.connection.close();

			CallListeners(newDevice, DEVICE_OPEN_ERROR);
			return;
		} else { // device opened successfully
			// keep track of open usb devices
			openDevices.put(device, newDevice);

			// Check if device has audiostreaming
			boolean hasStreaming = HasAudioStreaming(newDevice.nativeHandle);
			// The device is already recorded as open here, so even the unsupported outcome leaves
			// it in openDevices until it is closed.
			boolean isSupported = IsAudioSupported(newDevice.nativeHandle);
			Log.i(TAG, "USBPROBE - device: has streaming: " + hasStreaming +
			      ". audio supported: " + isSupported);

			// device has audio capabilities but its type is not supported
			if(hasStreaming && !isSupported) {
				CallListeners(newDevice, DEVICE_UNSUPPORTED);
				return;
			}

			// For composite, i.e. audio + MIDI
			if (IsCompositeDevice(newDevice.nativeHandle)) {
				// Checked in order composite, audio only, MIDI only. For example, a device with
				// both streaming and MIDI reports only DEVICE_OPEN_COMPOSITE_SUCCESS. If neither
				// streaming nor MIDI is present, no event is sent.
				CallListeners(newDevice, DEVICE_OPEN_COMPOSITE_SUCCESS);
			} else if(hasStreaming) {
				Log.i(TAG, "AUDIOSET - open usb audio device: success");
				CallListeners(newDevice, DEVICE_OPEN_AUDIO_SUCCESS);
			} else if (HasMidi(newDevice.nativeHandle)) {
				// MIDI-ONLY
				CallListeners(newDevice, DEVICE_OPEN_MIDI_SUCCESS);
			}
		}
	}

	private native int GetDeviceMaxCurrent(long devicePtr);

	public int GetDeviceMaxCurrent(UsbDeviceBundle bundle) {
		// Returns 0 for a null bundle or for one whose native device is closed, without calling
		// native code.
		return (bundle != null && 0 != bundle.nativeHandle)
		        ? GetDeviceMaxCurrent(bundle.nativeHandle)
		        : 0;
	}

	public boolean AddListener(UsbListener listener) {
		return listeners.add(listener);
	}

	public boolean RemoveListener(UsbListener listener) {
		return listeners.remove(listener);
	}

	final void CallListeners(UsbDeviceBundle bundle, int event) {
		// Listeners run on the calling thread; bundle is null for the disconnect event sent by the
		// receiver.
		for(UsbListener r : listeners)
			r.OnUsbEvent(bundle, event);
	}

	public void ClearListeners() {
		listeners.clear();
	}

	private native void NativeCloseDevice(long devicePtr);

	/** Close a device - from native side then from java side (usb handler)
	 * @param device device to close
	 */
	private void CloseUsbAudioDevice(UsbDevice device) {
		Log.d(TAG, "Close usb device (java part)");
		// Unknown devices are ignored, so a second close of the same device returns here.
		if (!openDevices.containsKey(device))
			// device was not open
			return;
		UsbDeviceBundle deviceBundle = openDevices.get(device);

		// CLOSE NATIVE SIDE
		if (0 != deviceBundle.nativeHandle) {
			Log.d(TAG, "Close native audio streaming device");
			NativeCloseDevice(deviceBundle.nativeHandle);
			deviceBundle.nativeHandle = 0; // forget reference
		}

		// PAUSE MIDI
		if (deviceBundle.midiInput != null) {
			Log.d(TAG, "Stop MIDI input streaming");
			deviceBundle.midiInput.PauseMIDI();
		}

		// CLOSE JAVA SIDE
		deviceBundle.connection.close();
		openDevices.remove(device);
	}

	private native long NativeOpenDevice(int fd, int vid, int pid, int compositeMode);

	public void CloseAllDevices() {
		// Keys are copied because CloseUsbAudioDevice removes entries from openDevices while the
		// loop runs.
		HashSet<UsbDevice> keys =
		        new HashSet<>();
		// prevent concurrent modification exception
		keys.addAll(openDevices.keySet());

		for(UsbDevice usbDevice : keys) {
			CloseUsbAudioDevice(usbDevice);
		}
	}

	/** Number of opened devices **/
	public int NumOpenedDevices() {
		return openDevices.size();
	}

	public String DumpDevicesInfo() {
		String openDevicesDump = "";
		// Each open device contributes its native dump, a MIDI note if it has MIDI input, and
		// three newlines as a separator.
		if (openDevices.size() == 0)
			openDevicesDump = "No USB audio devices connected.";
		else {
			Collection<UsbDeviceBundle> usbDevices =
					openDevices.values();
			StringBuffer devicesDump = new StringBuffer();

			for (UsbDeviceBundle bundle : usbDevices) {
				devicesDump.append(DumpDeviceInfo(bundle.nativeHandle));
				if (bundle.midiInput != null)
					devicesDump.append("MIDI input device present.");
				devicesDump.append("\n\n\n");
			}
			openDevicesDump = devicesDump.toString();
		}

		return openDevicesDump;
	}

	/** Iterate over currently connected devices and see if any can be used
	 * for audio device streaming / i.e. as inputs / outputs
	 * @return first matching usb device
	 */
	public UsbDevice FindAudioDevice() {
		// Returns the first device passing HasAudioCapabilities in the manager's HashMap order,
		// which is not defined. Returns null when nothing is connected or nothing matches; needs
		// the manager set by Setup.
		Log.d(TAG, "USBPROBE - FIND AUDIO DEVICE");

		HashMap<String, UsbDevice> deviceHashMap =
		        manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator =
		        deviceHashMap.values().iterator();
		UsbDevice device;

		if (deviceHashMap.isEmpty()) {
			Log.e(TAG, "No device connected");
			return null;
		}

		while (deviceIterator.hasNext()) {
			device = deviceIterator.next();

			if (HasAudioCapabilities(device))
				return device;
		}

		return null;
	}

	/** Check if device has audio capabilities
	 * @param device usb device to check for audio capabilities
	 */
	public static boolean HasAudioCapabilities(UsbDevice device) {
		Log.i(TAG, "USBPROBE - device " + device.getDeviceName() +
		      " class: " + device.getDeviceClass() +
		      " subclass: " + device.getDeviceSubclass());

		// Go through interfaces, search for audio or vendor specific
		// audio/midi interfaces
		boolean audioSupported = false;
		// One matching interface is enough: class Audio, or vendor-specific class 255 with an
		// audio control, audio streaming or MIDI streaming subclass. For example, interfaces of
		// class 3 and class 1 give true from the second one.
		for(int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface itf = device.getInterface(i);
			int iclass = itf.getInterfaceClass();
			int subclass = itf.getInterfaceSubclass();
			Log.i(TAG, "  USBPROBE - interface " + i +
			       ". class: " + iclass + ". subclass: " + subclass);

			if (iclass == UsbConstants.USB_CLASS_AUDIO) {
				Log.e(TAG, "    USBPROBE - Found device with audio capabilities");
				audioSupported = true;
			} else if(iclass == 255 && (
			                  subclass == ITF_SUBCLASS_AUDIOCONTROL	||
			                  subclass == ITF_SUBCLASS_AUDIOSTREAMING ||
			                  subclass == ITF_SUBCLASS_MIDISTREAMING ))
				audioSupported = true;
		}

		return audioSupported;
	}
}
