package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the engine's keyboard input (SurfaceTouchListener.DispatchKeyEvent, a native method
 * of the C++ engine, which is not part of this project). The engine takes every key sent to its
 * windows, as its shortcuts do; the stand-in answers "taken" and keeps the last key with its
 * modifiers so that a test can see what reached the engine.
 */
@Implements(className = "com.taltabex.common.SurfaceTouchListener")
public class ShadowSurfaceTouchListener {
	public static int lastType = -1, lastKeyCode = -1;
	public static boolean lastCtrl, lastAlt, lastShift;

	@Resetter
	public static void reset() {
		lastType = lastKeyCode = -1;
		lastCtrl = lastAlt = lastShift = false;
	}

	@Implementation
	protected boolean DispatchKeyEvent(long nativeRootWindow, int eventType, int keyCode, boolean ctrl, boolean alt, boolean shift) {
		lastType = eventType;
		lastKeyCode = keyCode;
		lastCtrl = ctrl;
		lastAlt = alt;
		lastShift = shift;
		return true;
	}
}
