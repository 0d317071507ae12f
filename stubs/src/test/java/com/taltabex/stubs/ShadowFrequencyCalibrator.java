package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's note names behind FrequencyCalibrator.GetNoteName and
 * GetCalibrationNote (native methods of the C++ engine, which is not part of this project). Notes
 * are MIDI numbers 0..127 named in English with sharps, octave -1 first (60 is "C4"), and the
 * calibration note is the engine's default, A4 (69).
 */
@Implements(className = "com.taltabex.tuner.FrequencyCalibrator")
public class ShadowFrequencyCalibrator {
	private static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

	@Implementation
	protected static String GetNoteName(int note, boolean bShowOctaveNumber) {
		return NAMES[note % 12] + (bShowOctaveNumber ? Integer.toString(note / 12 - 1) : "");
	}

	@Implementation
	protected static int GetCalibrationNote() {
		return 69;
	}
}
