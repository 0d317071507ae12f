package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's tuning fork behind DiapasonFragment.NativeSetFrequencyWithKey (a native
 * method of the C++ engine, which is not part of this project). The engine tunes the fork to the
 * key's frequency in equal temperament from the tuner's base frequency (ShadowTunerBaseFrequency):
 * A of the fork's middle octave is the base frequency, and each semitone of the key's offset and
 * each octave of the octave offset above it multiply it by 2^(1/12) and by 2.
 */
@Implements(className = "com.taltabex.diapason.DiapasonFragment")
public class ShadowTuningFork {
	@Implementation
	protected double NativeSetFrequencyWithKey(int keyOffset, int octave) {
		return ShadowTunerBaseFrequency.base * Math.pow(2.0, keyOffset / 12.0 + octave);
	}
}
