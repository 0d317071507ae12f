package com.taltabex.studio;

/**
 * MIDI input of an open USB device; the streaming runs in the engine.
 */
public class nTrackAndroidMidiInput {
	public native void PauseMIDI();
}
