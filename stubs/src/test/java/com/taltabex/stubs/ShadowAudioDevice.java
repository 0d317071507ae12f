package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's lists of audio interfaces and of their sample rates and buffer sizes,
 * its sample rate and its dump of the USB devices (AudioDevice.ListAvailableInputDevices,
 * ListAvailableOutputDevices, GetAllowedSampleRates, GetAllowedBufferSizes, GetSampleRate and
 * DumpUsbDeviceInfo, native methods of the C++ engine, which is not part of this project). The
 * engine stand-in has one interface each way, the device's own, at 48000 Hz with 256-frame buffers,
 * and no USB device attached, so its USB dump is empty; everything else about the audio engine
 * keeps the plain 0/false/null answers.
 */
@Implements(className = "com.taltabex.common.AudioDevice")
public class ShadowAudioDevice {
	public static final String DEVICE = "Built-in";

	@Implementation
	public static String[] ListAvailableInputDevices() {
		return new String[] {DEVICE};
	}

	@Implementation
	public static String[] ListAvailableOutputDevices() {
		return new String[] {DEVICE};
	}

	@Implementation
	public static long[] GetAllowedSampleRates(boolean current) {
		return new long[] {48000};
	}

	@Implementation
	public static int[] GetAllowedBufferSizes(boolean current) {
		return new int[] {256};
	}

	@Implementation
	public static int GetSampleRate(boolean current) {
		return 48000;
	}

	@Implementation
	public static String DumpUsbDeviceInfo() {
		return "";
	}
}
