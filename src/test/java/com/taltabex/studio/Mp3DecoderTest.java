/*
 * Starts an asynchronous mp3 decode of a path that does not exist, then waits until the listener
 * has recorded a result. The listener writes the decoded file path on success or "failed" on
 * failure. The test then checks that the failure path was taken and that the progress dialog shown
 * for the decode has been dismissed.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.taltabex.common.FilebrowserFragment;

import com.taltabex.songtree.SongtreeApiTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Decoding an mp3 before import: a failed decode closes the progress and tells the caller. */
@RunWith(RobolectricTestRunner.class)
public class Mp3DecoderTest {
	@Test
	public void aFailedDecodeClosesTheProgressAndReportsFailure() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		// A one-element array lets the anonymous listener store its result in a variable that
		// stays final.
		String[] result = new String[1];
		Mp3Decoder.OnDecodeFinishedListener l = new Mp3Decoder.OnDecodeFinishedListener() {
			@Override public void OnDecodeCompleted(String f, FilebrowserFragment.SeparateStemsMode m) { result[0] = f; }
			@Override public void OnDecodeFailed() { result[0] = "failed"; }
		};
		Mp3Decoder.DecodeAsync("/nowhere/song.mp3", l, a, FilebrowserFragment.SeparateStemsMode.None);
		// The decode reports back on its own schedule, so the test polls until the listener has
		// written a result.
		SongtreeApiTest.until(() -> result[0] != null);
		assertEquals("failed", result[0]);
		// The latest dialog is the decode's progress dialog, which must already be closed once
		// failure is reported.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog);
		assertFalse(progress.isShowing());
	}
}
