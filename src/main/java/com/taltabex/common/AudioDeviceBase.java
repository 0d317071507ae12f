package com.taltabex.common;

/**
 * Defaults shared by the audio device code.
 */
public class AudioDeviceBase {
    /**
     * Recording preset used while none is saved: 1, the first entry of the recording preset list
     * (AudioSettingsDialog.GetRecordingPresets).
     */
    public static int DEFAULT_RECPRES() {
        return 1;
    }
}
