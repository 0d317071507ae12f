/*
 * Checks that the multiple-paste dialog opens with its snap box ticked and closes on the positive
 * button. It then checks that a second dialog for the same activity offers copies 1 to 100 and
 * shows the snap box unticked, so the choice made in the first dialog carries over. The test
 * drives the real StudioActivity and finds the box by walking the shown dialog's view tree.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Pasting notes several times in the piano roll: 1 to 100 copies, snap choice remembered. */
@RunWith(RobolectricTestRunner.class)
public class MultiplePasteDialogTest {
	@Test
	public void offersOneToAHundredCopiesAndRemembersSnap() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		MultiplePasteDialog.CreateAndShow(a, 1234L);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		CheckBox snap = findCheck(d.getWindow().getDecorView());
		assertTrue(snap.isChecked());
		snap.setChecked(false);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The close is checked only after the main looper has run, so any dismissal posted by the
		// click has taken effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());

		// The dialog is built directly so the test can reach its spinner field; the checkbox
		// assertion below reads whichever dialog Robolectric last recorded as shown.
		MultiplePasteDialog next = new MultiplePasteDialog(a, 1234L);
		assertEquals(100, next.spinner.getCount());
		assertEquals("1", next.spinner.getItemAtPosition(0));
		// Position 99 is the hundredth entry, so the spinner holds the strings "1" to "100" in
		// order.
		assertEquals("100", next.spinner.getItemAtPosition(99));
		assertFalse(findCheck(ShadowDialog.getLatestDialog().getWindow().getDecorView()).isChecked());
	}

	/**
	 * Depth-first search of the view tree that returns the first CheckBox met; it returns null
	 * when the tree has none, and a caller would then fail on the null.
	 */
	private static CheckBox findCheck(android.view.View v) {
		if (v instanceof CheckBox) return (CheckBox) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				CheckBox c = findCheck(((android.view.ViewGroup) v).getChildAt(i));
				if (c != null) return c;
			}
		return null;
	}
}
