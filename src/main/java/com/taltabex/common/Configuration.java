/*
 * Declares native entry points for loading, saving, reading and writing the engine's named
 * application parameters. The native library must be loaded before any of them is called.
 */
package com.taltabex.common;

/**
 * The engine's application parameters ("audioenginethreads", "CPUARCHITECTURE", ...).
 */
public class Configuration {
    public static native void Load();
    public static native void Save();
    public static native void SetAppParameterInt(String name, int value);
    public static native int GetAppParameterInt(String name);
    public static native String GetAppParameter(String name);
}
