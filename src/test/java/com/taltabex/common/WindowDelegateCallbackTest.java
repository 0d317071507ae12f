/*
 * Checks that WindowDelegateCallback.onDecorViewReady holds work while a window has no decor view
 * and then runs it in the order queued once content is set. The window's original callback is put
 * back afterwards, and later calls run at once. NextDrawListener is checked to fire for the next
 * draw only.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Work that waits for a window's content, and for its first draw. */
@RunWith(RobolectricTestRunner.class)
public class WindowDelegateCallbackTest {
	@Test
	public void queuedWorkRunsOnceWhenTheContentArrives() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		android.app.Dialog box = new android.app.Dialog(a);
		Window w = box.getWindow();
		Window.Callback own = w.getCallback();
		// A new dialog's window has no decor view until content is set, which is the waiting case
		// under test.
		assertNull(w.peekDecorView());
		List<String> ran = new ArrayList<>();
		WindowDelegateCallback.onDecorViewReady(w, () -> ran.add("first"));
		WindowDelegateCallback.onDecorViewReady(w, () -> ran.add("second"));
		assertEquals(0, ran.size());
		// Events still reach the activity while the work waits.
		w.getCallback().onWindowFocusChanged(true);

		box.setContentView(new TextView(a));
		// Setting content ran both pieces of work, each once and in the order they were queued.
		assertEquals(List.of("first", "second"), ran);
		// Once the queued work has run, the window holds its own callback again.
		assertSame(own, w.getCallback());

		// The decor view now exists, so this work runs inside the call without being queued.
		WindowDelegateCallback.onDecorViewReady(w, () -> ran.add("now"));
		assertEquals(List.of("first", "second", "now"), ran);

		int[] draws = {0};
		new NextDrawListener().addNextDrawListener(w.getDecorView(), () -> draws[0]++);
		// Two draws are dispatched and the looper is idled to run anything posted, yet the
		// listener fires only once.
		w.getDecorView().getViewTreeObserver().dispatchOnDraw();
		w.getDecorView().getViewTreeObserver().dispatchOnDraw();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, draws[0]);
	}
}
