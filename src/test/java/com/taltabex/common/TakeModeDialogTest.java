/*
 * Opens the recorder's take picker from the studio screen through ShowTakeMode and checks that its
 * spinner offers a single "Merge all takes" entry. Firing the spinner's selection listener for
 * that entry sets RecorderActivity.mergeMode and removes the dialog fragment from the fragment
 * manager.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import com.taltabex.studio.R;
import com.taltabex.studio.StudioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The take picker of the recorder. */
@RunWith(RobolectricTestRunner.class)
public class TakeModeDialogTest {
	@Test
	public void offersMergeAllTakesAndClosesOnAPick() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		// Idling the main looper runs the posted work, so the fragment transaction has committed
		// before the lookup by tag.
		shadowOf(Looper.getMainLooper()).idle();
		a.ShowTakeMode();
		shadowOf(Looper.getMainLooper()).idle();
		TakeModeDialog d = (TakeModeDialog) a.getFragmentManager().findFragmentByTag("take_mode_selection");
		assertNotNull(d);
		Spinner takes = d.getView().findViewById(R.id.spinner_take_mode);
		assertEquals(1, takes.getAdapter().getCount());
		assertEquals("Merge all takes", takes.getAdapter().getItem(0));

		assertTrue(d.getDialog().isShowing());

		// Picking "merge" is applied and closes the picker.
		takes.setSelection(0);
		// The listener is called directly with position 0, the only entry, as a user's pick would.
		takes.getOnItemSelectedListener().onItemSelected(takes, null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(com.taltabex.songtree.RecorderActivity.mergeMode);
		// After the pick, no fragment is left under the picker's tag.
		assertNull(a.getFragmentManager().findFragmentByTag("take_mode_selection"));
	}
}
