/*
 * Robolectric test of the heavy-effect warning raised by StudioActivity.ShowHeavyEffectWarning.
 * The first two calls each show a new dialog. Once the skip box is ticked and the positive button
 * pressed, a third call creates no dialog, which the test detects because the latest dialog is
 * still the second one. The looper is idled after each click so that the click's handlers run
 * before the next call.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;

import com.taltabex.studio.R;
import com.taltabex.studio.StudioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The heavy-effect warning and its "don't show again" box. */
@RunWith(RobolectricTestRunner.class)
public class SkippableAlertTest {
	@Test
	public void warningStopsOnceTheUserTicksDontShowAgain() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		a.ShowHeavyEffectWarning("Convolverb");
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(first.isShowing());
		assertEquals("Warning", shadowOf(first).getTitle().toString());
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Not ticked: the next warning is shown again.
		a.ShowHeavyEffectWarning("Convolverb");
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		// An unticked box leaves the warning active, so the second call builds a fresh dialog
		// rather than reusing the first.
		assertNotSame(first, second);
		assertTrue(second.isShowing());
		((CheckBox) second.findViewById(R.id.skip)).setChecked(true);
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		a.ShowHeavyEffectWarning("Convolverb");
		// Passes only if the third call created no AlertDialog at all.
		assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
	}
}
