/*
 * Checks the onboarding dialog that the tuner edition opens at start when it lacks the microphone
 * permission. While open, the dialog locks the screen to user portrait. A second open request adds
 * no dialog, closing frees the orientation, and a finishing activity opens none. Unlike the other
 * tuner tests, setup here skips TunerEdition.Use, so RECORD_AUDIO stays denied.
 */
package com.taltabex.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.taltabex.common.CommonUtilities;

/** The onboarding dialog that the tuner edition opens when it may not use the microphone yet. */
@RunWith(RobolectricTestRunner.class)
public class TunerOnboardingTest {
	@Before
	public void tunerEdition() {
		ReflectionHelpers.setStaticField(CommonUtilities.class, "flavor", "ntracktuner");
		// What earlier tests left in the app's static state.
		TunerPagerActivity.wants3d = false;
		ReflectionHelpers.setStaticField(TunerOnboarding.class, "instance", null);
		TunerOnboarding.isOgoning = false;
		// The banner's server request goes nowhere: tests reach no network.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
	}

	@Test
	public void opensOnceInPortraitWithoutMicPermissionAndFreesTheOrientationWhenClosed() {
		ActivityController<TunerPagerActivity> controller = Robolectric.buildActivity(TunerPagerActivity.class).setup();
		ShadowLooper.idleMainLooper();
		TunerPagerActivity activity = controller.get();
		assertTrue(TunerOnboarding.IsOpened());
		// isOgoning is set together with the open dialog.
		assertTrue(TunerOnboarding.isOgoning);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
		assertTrue(ShadowDialog.getLatestDialog() instanceof TunerOnboarding);

		// Counts the dialogs shown so far, so the next step can check that a second open request
		// shows none.
		int shown = ShadowDialog.getShownDialogs().size();
		activity.OpenTunerOnboarding(TunerOnboarding.FEATURES_PAGE);
		ShadowLooper.idleMainLooper();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		TunerOnboarding.Close();
		ShadowLooper.idleMainLooper();
		assertFalse(TunerOnboarding.IsOpened());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		// After finish the call is still made, but no dialog may open.
		activity.finish();
		activity.OpenTunerOnboarding(TunerOnboarding.FEATURES_PAGE);
		ShadowLooper.idleMainLooper();
		assertFalse(TunerOnboarding.IsOpened());
	}
}
