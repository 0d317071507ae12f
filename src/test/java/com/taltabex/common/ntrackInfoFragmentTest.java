/*
 * Sets the tuner flavour, discards AsyncTask work and grants audio recording before starting
 * TunerPagerActivity. It then opens the info page and checks its text. It also checks that the
 * store button launches a market intent for the studio's demo package and that the close button
 * removes the page.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;

import com.taltabex.studio.R;
import com.taltabex.tuner.TunerPagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The tuner's page that presents the studio app. */
@RunWith(RobolectricTestRunner.class)
public class ntrackInfoFragmentTest {
	@Before
	public void tunerEdition() {
		// The static flavour field is set by reflection before any activity is built.
		ReflectionHelpers.setStaticField(CommonUtilities.class, "flavor", "ntracktuner");
		// The banner's server request goes nowhere: tests reach no network.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		// The permission is granted before the tuner activity is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	@Test
	public void showsTheStudioAndLeadsToTheStore() {
		TunerPagerActivity a = Robolectric.buildActivity(TunerPagerActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		a.ShowInfoFragment();
		ShadowLooper.idleMainLooper();
		Fragment info = a.getFragmentManager().findFragmentByTag("ntrackinfo");
		assertTrue(info.isVisible());
		// The two texts are joined by a blank line.
		assertEquals("#675\n\n#676", ((TextView) info.getView().findViewById(R.id.textViewAd2)).getText().toString());

		info.getView().findViewById(R.id.get_ntrack_8).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The market: address opens the store's page for the demo package id.
		assertEquals("market://details?id=com.taltabex.studio.demo", store.getDataString());

		info.getView().findViewById(R.id.buttonClose).performClick();
		ShadowLooper.idleMainLooper();
		// Closing removes the fragment from its activity.
		assertFalse(info.isAdded());
	}
}
