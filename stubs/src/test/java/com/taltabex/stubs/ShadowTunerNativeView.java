package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the engine's pitch tracker behind TunerFragment.TunerNativeView
 * .IsTunerTrackingFrequency (a native method of the C++ engine, which is not part of this
 * project). The engine answers the frequency it is tracking, or a negative value when it hears no
 * note; with no microphone signal here it hears none. A test may set trackedFrequency to play a
 * note.
 */
@Implements(className = "com.taltabex.tuner.TunerFragment$TunerNativeView")
public class ShadowTunerNativeView extends ShadowSurfaceView {
	public static float trackedFrequency = -1.0f;

	/** Back to the engine's state at start; tests call it, since Robolectric resets only its own shadows. */
	public static void reset() {
		trackedFrequency = -1.0f;
	}

	@Implementation
	protected float IsTunerTrackingFrequency() {
		return trackedFrequency;
	}
}
