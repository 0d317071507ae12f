/*
 * Registers a MidiManager device callback that tells the native engine each time a MIDI device is
 * added or removed. Instance lazily creates one shared object; SetupMidi must be called for
 * notifications to start, and it does nothing before Android M or when the device lacks the MIDI
 * feature.
 */
package com.taltabex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells the engine when Android MIDI devices come and go.
 */
public class MidiHandler {
    private static MidiHandler instance;

    public static MidiHandler Instance() {
        if (instance == null) instance = new MidiHandler();
        return instance;
    }

    private native boolean OnMidiDevicesChanged();

    public void SetupMidi(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI))
            return;
        MidiManager midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        if (midiManager == null) return;
        midiManager.registerDeviceCallback(new MidiManager.DeviceCallback() {
            @Override
            public void onDeviceAdded(MidiDeviceInfo device) {
                // The device info is not passed on; the engine only learns that the set changed,
                // and the call goes through PerformActionOnThread rather than running on the
                // callback's thread.
                PerformActionOnThread.Perform(() -> OnMidiDevicesChanged());
            }

            @Override
            public void onDeviceRemoved(MidiDeviceInfo device) {
                PerformActionOnThread.Perform(() -> OnMidiDevicesChanged());
            }
        }, new Handler(Looper.getMainLooper()));
    }
}
