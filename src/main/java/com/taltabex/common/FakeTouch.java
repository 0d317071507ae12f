package com.taltabex.common;

/**
 * The engine's touch boost: while started, the engine keeps the CPU as responsive as after a
 * touch. Stopped in desktop mode, where there is no touch screen.
 */
public class FakeTouch {
    public native void Start();
    public native void Stop();
}
