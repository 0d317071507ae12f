/*
 * Opens the text-input dialog through CreateDialog and checks the label, the initial text, the
 * hint, and the ways it closes. The first dialog starts with text and closes when Enter is
 * pressed. The second starts empty with a hint and closes when the activity is paused, once the
 * main looper has run. Both use the same ActivityController, so the pause applies to the activity
 * that owns the second dialog.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The text box the engine asks for (track names, values): Enter hands the text over and closes it. */
@RunWith(RobolectricTestRunner.class)
public class GetStringDialogTest {
	@Test
	public void enterClosesTheBoxAndLeavingTheStudioClosesItToo() {
		ActivityController<StudioActivity> c = Robolectric.buildActivity(StudioActivity.class).setup();
		GetStringDialog.CreateDialog(c.get(), "Bass", "Track name", null, false, false, true);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Track name", ((TextView) d.findViewById(R.id.textView1)).getText().toString());
		EditText box = d.findViewById(R.id.editText1);
		assertEquals("Bass", box.getText().toString());
		box.setText("Bass 2");
		// Only the key-down event is sent, and that alone closes the box.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(d.isShowing());

		// An empty initial text with "120" passed as the hint; the hint, not the text, holds 120.
		GetStringDialog.CreateDialog(c.get(), "", "Tempo", "120", true, true, true);
		d = ShadowDialog.getLatestDialog();
		assertEquals("120", ((EditText) d.findViewById(R.id.editText1)).getHint().toString());
		assertTrue(d.isShowing());
		c.pause();
		// The dismissal on pause is posted, so it is seen only after the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
	}
}
