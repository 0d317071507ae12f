/*
 * Declares static native methods for MIDI learn queries and resets.
 */
package com.taltabex.common;

public class MidiSettings {
    public static native boolean AnyMidiLearnEvent();
    public static native void MidiLearnUnlearn();
    public static native void MidiLearnResetAll();
    public static native void OpenMidiControlSetupWindow();
}
