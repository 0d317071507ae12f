package com.taltabex.common;

/**
 * The recording latency compensation in samples, kept in the preferences and applied by the
 * engine. It is dirty until a value has been set (measured or entered).
 */
public class LatencyCompensation {
    private static final String PREF_LATENCY = "latencycompensation";
    private static int value = 0;

    private static native void SetNativeLatencyCompensation(int samples);

    public static void Load() {
        value = PrefManager.LoadInt(PREF_LATENCY, 0);
        SetNativeLatencyCompensation(value);
    }

    /**
     * The engine applies no compensation; the saved value stays.
     */
    public static void Ignore() {
        SetNativeLatencyCompensation(0);
    }

    public static void Set(int samples) {
        value = samples;
        PrefManager.SaveInt(PREF_LATENCY, samples);
        SetNativeLatencyCompensation(samples);
    }

    public static int Get() {
        return value;
    }

    public static boolean IsDirty() {
        return !PrefManager.KeyExists(PREF_LATENCY);
    }

    public static String GetText() {
        return nString.get(57751) + ": " + Integer.toString(-value) + " " + nString.get(321).toLowerCase();
    }
}
