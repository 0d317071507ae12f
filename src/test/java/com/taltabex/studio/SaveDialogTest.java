/*
 * Drives SaveDialog through its project-save and audio-export entry points, with a listener that
 * records either the saved format or a cancel. Saving a project refuses an empty name with a toast
 * and stays open, then saves a named project as SONG and closes. Without a licence, audio export
 * offers ten formats starting on mp3, and it puts the format back and caps quality at 2; with
 * hasLevel3FromAccount set, both choices stay. A failed mixdown reaches the listener as a cancel.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The save / export dialog: saving a project, and which formats and qualities need a licence. */
@RunWith(RobolectricTestRunner.class)
public class SaveDialogTest {
	/**
	 * One-element arrays let the anonymous listener write results the test reads back; JUnit makes
	 * a new instance for each test, so they start as null and false every time.
	 */
	private final Song.Format[] saved = new Song.Format[1];
	private final boolean[] cancelled = new boolean[1];
	private final SaveDialog.SaveDialogListener listener = new SaveDialog.SaveDialogListener() {
		@Override public void OnSaveCancelled() { cancelled[0] = true; }
		@Override public void OnSaveCompleted(Song.Format format) { saved[0] = format; }
	};

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void projectSaveNeedsANameThenSavesAndCloses() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		SaveDialog.ShowSaveProjectDialog(a, listener);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		EditText name = d.findViewById(R.id.name_edit_text);
		assertEquals(0, ((Spinner) d.findViewById(R.id.format_spinner)).getSelectedItemPosition());
		// The name is emptied first, so the refusal is taken whatever text the field started with.
		name.setText("");
		d.findViewById(R.id.confirm_button).performClick();
		assertEquals("Please choose a name for the file", ShadowToast.getTextOfLatestToast());
		// A refused name leaves the dialog showing and calls neither listener method.
		assertTrue(d.isShowing());
		name.setText("Demo");
		d.findViewById(R.id.confirm_button).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals(Song.Format.SONG, saved[0]);
	}

	@Test
	public void exportWithoutLicenceKeepsToMp3AndLowQuality() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		SaveDialog.ShowAudioExportDialog(a, listener);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		Spinner formats = d.findViewById(R.id.format_spinner);
		SeekBar quality = d.findViewById(R.id.seekbar_quality);
		assertEquals(10, formats.getCount());
		assertEquals(2, formats.getSelectedItemPosition()); // mp3
		// Position 0 is picked; without a licence the next assertion expects the spinner back on
		// mp3 once the looper has run.
		formats.setSelection(0); // 16 bit wav
		idle();
		assertEquals(2, formats.getSelectedItemPosition());
		quality.setProgress(5);
		// The quality cap is applied when onStopTrackingTouch runs, which the test calls by hand;
		// a progress of 5 then becomes 2.
		shadowOf(quality).getOnSeekBarChangeListener().onStopTrackingTouch(quality);
		assertEquals(2, quality.getProgress());

		// With the licence the choices stay.
		a.GetPurchaseManager().hasLevel3FromAccount = true;
		// The open dialog now accepts position 0, so it reads the flag at the time of each change
		// and does not need reopening.
		formats.setSelection(0);
		idle();
		assertEquals(0, formats.getSelectedItemPosition());
		quality.setProgress(5);
		shadowOf(quality).getOnSeekBarChangeListener().onStopTrackingTouch(quality);
		assertEquals(5, quality.getProgress());
	}

	@Test
	public void aFailedMixdownIsReportedAsCancelledNotSaved() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		SaveDialog d = SaveDialog.ShowAudioExportDialog(a, listener);
		idle();
		// A mixdown that starts and then completes with both arguments false ends in
		// OnSaveCancelled, and saved stays null.
		d.MixdownStarted(true);
		d.MixdownCompleted(false, false);
		idle();
		assertNull(saved[0]);
		assertTrue(cancelled[0]);
	}
}
