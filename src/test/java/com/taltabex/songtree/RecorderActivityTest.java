/*
 * Drives the simple recorder, the full recorder and the take review through Robolectric. It drains
 * the main looper after each step so posted work runs, then reads the next started activity to see
 * where each screen leads. Backing out of the review must set the static
 * SimpleRecorderActivity.comingFromReviewRec flag and finish the screen.
 */
package com.taltabex.songtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.taltabex.studio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The recorders the community opens to record over a song, and the take review after them. */
@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {

	/**
	 * Runs every task queued on the main looper; clicks and lifecycle steps post work there, so an
	 * assertion right after them would see the state from before.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Gives the class name of the activity started last, or null when none was started; the
		// shadow removes the intent it returns, so each call sees a newer one.
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void simpleRecorderOffersTheUploadAndSwitchesToThePro() {
		SimpleRecorderActivity a = Robolectric.buildActivity(SimpleRecorderActivity.class).setup().get();
		idle();
		a.findViewById(R.id.button_ok).performClick();
		idle();
		// The tag is the one the upload dialog is shown under, so finding it proves the OK button
		// opened that dialog.
		assertNotNull(a.getFragmentManager().findFragmentByTag("only_one_songtree_upload_dialog_at_a_time"));

		a.findViewById(R.id.button_switch_pro).performClick();
		idle();
		assertEquals(RecorderActivity.class.getName(), next(a));
	}

	@Test
	public void backFromTheRecorderReviewsTheTakeAndReviewGoesBack() {
		RecorderActivity rec = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		idle();
		rec.onBackPressed();   // the engine reports a recorded take
		idle();
		assertEquals(ReviewRecordingActivity.class.getName(), next(rec));
		assertTrue(rec.isFinishing());

		ReviewRecordingActivity review = Robolectric.buildActivity(ReviewRecordingActivity.class).setup().get();
		idle();
		assertEquals(View.GONE, review.findViewById(R.id.button_simple_rec).getVisibility());
		review.onBackPressed();
		assertTrue(SimpleRecorderActivity.comingFromReviewRec);
		assertTrue(review.isFinishing());
	}
}
