/*
 * Robolectric test that key events on a NativeView reach the engine with their modifier state.
 * Each forwarded event is read back from ShadowSurfaceTouchListener's static fields for the last
 * event. A BottomPanelView popup created on a plain Activity is the view under test. reset() runs
 * before the checks where a key must not be forwarded, so a key code of -1 afterwards means
 * nothing reached the engine.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.taltabex.stubs.ShadowSurfaceTouchListener;
import com.taltabex.studio.BottomPanelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Keyboard input on the engine's windows. */
@RunWith(RobolectricTestRunner.class)
public class NativeViewTest {
	static KeyEvent key(int action, int code, int meta) {
		// Down and event times are 0 and the repeat count is 0; only the action, the code and the
		// meta state matter to the checks.
		return new KeyEvent(0, 0, action, code, 0, meta);
	}

	@Test
	public void keysGoToTheEngineWithTheirModifiers() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		NativeView view = new BottomPanelView(a, BottomPanelView.AndroidJavaWindowTypePopup, null, 1, 2);

		// Ctrl+Z down is consumed and forwarded with ctrl set and with shift and alt clear.
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_Z, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON)));
		assertEquals(KeyEvent.ACTION_DOWN, ShadowSurfaceTouchListener.lastType);
		assertEquals(KeyEvent.KEYCODE_Z, ShadowSurfaceTouchListener.lastKeyCode);
		assertTrue(ShadowSurfaceTouchListener.lastCtrl);
		assertFalse(ShadowSurfaceTouchListener.lastShift || ShadowSurfaceTouchListener.lastAlt);

		// The up event carries its own meta state, so ctrl from the earlier down is not carried
		// over and only shift is set.
		assertTrue(view.onKeyUp(KeyEvent.KEYCODE_Z, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z, KeyEvent.META_SHIFT_ON)));
		assertEquals(KeyEvent.ACTION_UP, ShadowSurfaceTouchListener.lastType);
		assertTrue(ShadowSurfaceTouchListener.lastShift);
		assertFalse(ShadowSurfaceTouchListener.lastCtrl || ShadowSurfaceTouchListener.lastAlt);

		view.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.META_ALT_ON));
		assertTrue(ShadowSurfaceTouchListener.lastAlt);
		assertFalse(ShadowSurfaceTouchListener.lastCtrl || ShadowSurfaceTouchListener.lastShift);

		// Volume keys and plain arrows stay with the system.
		ShadowSurfaceTouchListener.reset();
		// A volume key is not forwarded. A plain left arrow returns false and is not forwarded
		// either, while shift+left is consumed and forwarded.
		view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
		assertEquals(-1, ShadowSurfaceTouchListener.lastKeyCode);
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0)));
		assertEquals(-1, ShadowSurfaceTouchListener.lastKeyCode);
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_SHIFT_ON)));
		assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, ShadowSurfaceTouchListener.lastKeyCode);
	}
}
