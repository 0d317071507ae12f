package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the engine's tuner reference behind DiapasonApp.GetBaseFreq, CalibrateBaseFreq,
 * IsBaseFreqNonStandard and ResetBaseFreq (native methods of the C++ engine, which is not part of
 * this project). Like the engine, it keeps one base frequency, 440 Hz until calibrated; any other
 * value is non-standard, and a reset brings back 440 Hz. (DiapasonApp is the Application, so this
 * extends Robolectric's application shadow and keeps all it does.)
 */
@Implements(className = "com.taltabex.diapason.DiapasonApp")
public class ShadowTunerBaseFrequency extends ShadowApplication {
	static final float STANDARD = 440.0f;
	static float base = STANDARD;

	/** Back to the engine's state at start; tests call it, since Robolectric resets only its own shadows. */
	public static void reset() {
		base = STANDARD;
	}

	@Implementation
	protected float GetBaseFreq() {
		return base;
	}

	@Implementation
	protected void CalibrateBaseFreq(float baseFreq) {
		base = baseFreq;
	}

	@Implementation
	protected boolean IsBaseFreqNonStandard() {
		return base != STANDARD;
	}

	@Implementation
	protected void ResetBaseFreq() {
		base = STANDARD;
	}
}
