/*
 * Drives the latency wizard's pages through button clicks, with the engine's callbacks made by the
 * test. open builds a fresh activity and wizard and stores the dialog used by page and click.
 * click runs the main looper after each click, so page changes can be seen. The compensation value
 * is read through LatencyCompensation, which still holds values set earlier in the same test, even
 * after open builds a new activity. The wizard moves to a result page only on OnShutdownComplete:
 * page 4 after a good run, page 5 after a bad one.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taltabex.common.LatencyCompensation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** The latency wizard: a measured run of three, a failed run, and the value typed by hand. */
@RunWith(RobolectricTestRunner.class)
public class LatencyEstimatorTest {
	/**
	 * Set by open, and used by page and click, so open must come first.
	 */
	private StudioActivity a;
	private Dialog d;

	private LatencyEstimator open() {
		a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		LatencyEstimator e = LatencyEstimator.Show(a, true);
		d = ShadowDialog.getLatestDialog();
		// The user keeps the results on the phone (no statistics sent).
		((CheckBox) d.findViewById(R.id.latency_share_result)).setChecked(false);
		return e;
	}

	private int page() {
		// The wizard's page is the ViewFlipper's displayed child index.
		return ((ViewFlipper) d.findViewById(R.id.latency_wizard_flipper)).getDisplayedChild();
	}

	private void click(int id) {
		d.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void threeMeasurementsAreAveragedIntoTheCompensation() {
		LatencyEstimator e = open();
		assertEquals(0, page());
		click(R.id.latency_start);
		click(R.id.latency_choice_no_headphones);
		click(R.id.latency_go);
		// Start, no headphones and Go lead from page 0 to the progress page 3, which shows the
		// first of three runs.
		assertEquals(3, page());
		assertTrue(((TextView) d.findViewById(R.id.latency_progress_text)).getText().toString().contains("1/3"));
		// The engine reports its measurements, then its shutdown.
		e.ShowResultDialog(290, LatencyEstimator.LATENCY_MEASUREMENT_GOOD);
		e.ShowResultDialog(300, LatencyEstimator.LATENCY_MEASUREMENT_LOUSY);
		// Two results are not enough; the page stays at 3 until the third and the shutdown.
		assertEquals(3, page());
		e.ShowResultDialog(310, LatencyEstimator.LATENCY_MEASUREMENT_GOOD);
		e.OnShutdownComplete();
		assertEquals(4, page());
		// The results average to 300 whether or not the lousy one counts: (290+300+310)/3 and
		// (290+310)/2 both give 300.
		assertEquals(300, LatencyCompensation.Get());
		click(R.id.latency_done);
		assertFalse(d.isShowing());
	}

	@Test
	public void aBadMeasurementEndsOnTheErrorPageAndAValueCanBeTypedInstead() {
		LatencyEstimator e = open();
		// A known value set in advance, so the next check shows that a bad run leaves it
		// unchanged.
		LatencyCompensation.Set(-50);
		click(R.id.latency_start);
		click(R.id.latency_choice_no_headphones);
		click(R.id.latency_go);
		e.ShowResultDialog(999, LatencyEstimator.LATENCY_MEASUREMENT_BAD);
		e.OnShutdownComplete();
		assertEquals(5, page());
		assertEquals(-50, LatencyCompensation.Get());
		// Cancel during a run without an engine task goes back to where it started.
		click(R.id.latency_repeat_test);
		click(R.id.latency_cancel);
		// Repeating and then cancelling returns to the error page 5, where the repeat started.
		assertEquals(5, page());

		e = open();
		click(R.id.latency_start);
		click(R.id.latency_choice_no_headphones);
		click(R.id.latency_set_manually);
		assertEquals(10, page());
		EditText value = d.findViewById(R.id.latency_manual_value);
		// The field starts at 50, the stored -50 without its sign.
		assertEquals("50", value.getText().toString());
		value.setText("120");
		click(R.id.latency_manual_save);
		// The typed 120 is stored as -120, and saving closes the wizard.
		assertEquals(-120, LatencyCompensation.Get());
		assertFalse(d.isShowing());
	}

	@Test
	public void notNowBeforeRecordingGoesOnToTheHeadphonesAdvice() {
		open();
		click(R.id.latency_not_now);
		assertFalse(d.isShowing());
		android.app.AlertDialog advice = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Not now closes the wizard and opens an alert advising headphones.
		assertEquals("Use headphones", shadowOf(advice).getTitle().toString());
	}
}
