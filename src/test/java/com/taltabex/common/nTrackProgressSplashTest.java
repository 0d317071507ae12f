/*
 * Shows nTrackProgressSplash on a plain activity with a message and checks that it is showing,
 * that its dialog's view tree holds the message text, and that dismiss hides it.
 */
package com.taltabex.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The full-screen "please wait" splash. */
@RunWith(RobolectricTestRunner.class)
public class nTrackProgressSplashTest {
	/**
	 * Collects the text of every TextView in the tree, depth-first, one per line.
	 */
	static String texts(android.view.View v) {
		if (v instanceof android.widget.TextView)
			return ((android.widget.TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	@Test
	public void showsTheMessageUntilDismissed() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		nTrackProgressSplash splash = new nTrackProgressSplash(a);
		splash.setMessage("Loading song");
		splash.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isShowing());
		// contains is used because the layout may hold other text views besides the message.
		assertTrue(texts(splash.dialog.getWindow().getDecorView()).contains("Loading song"));
		splash.dismiss();
		assertFalse(splash.isShowing());
	}
}
