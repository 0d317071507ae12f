/*
 * Opens the step sequencer's pattern settings for id 42 and checks the starting tab: steps
 * visible, notes gone. It then checks that the notes-tab button swaps the two and that the close
 * button dismisses the dialog.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The step sequencer's pattern settings: steps and notes tabs, closing. */
@RunWith(RobolectricTestRunner.class)
public class PatternSettingsDialogTest {
	@Test
	public void opensOnStepsSwitchesToNotesAndCloses() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		PatternSettingsDialog.Show(a, 42L);
		// Show may post the dialog's creation, so the looper runs before the latest dialog is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, d.findViewById(R.id.steps_tab).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.notes_tab).getVisibility());
		// The tab swap is checked with no idle in between, so it must happen within the click
		// itself.
		d.findViewById(R.id.button_notes_tab).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.steps_tab).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.notes_tab).getVisibility());
		d.findViewById(R.id.patt_sett_btn_close).performClick();
		// Closing, unlike the tab swap, is checked only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
	}
}
