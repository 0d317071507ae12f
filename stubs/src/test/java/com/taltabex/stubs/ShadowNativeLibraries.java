package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's CPU check (NativeLibraries.IsArmNeonSupported, a native method of the
 * C++ engine, which is not part of this project). The engine stand-in runs on any processor, so it
 * reports the SIMD support that the engine asks for and the app goes on to start.
 */
@Implements(className = "com.taltabex.common.NativeLibraries")
public class ShadowNativeLibraries {
	@Implementation
	public int IsArmNeonSupported() {
		return 1;
	}
}
