package com.taltabex.tuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.taltabex.common.CommonUtilities;
import com.taltabex.stubs.ShadowTunerBaseFrequency;
import com.taltabex.stubs.ShadowTunerNativeView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Test setup shared by the tuner screen tests: the tuner edition with the microphone allowed. */
public class TunerEdition {
	public static void Use() {
		ReflectionHelpers.setStaticField(CommonUtilities.class, "flavor", "ntracktuner");
		ShadowTunerBaseFrequency.reset();
		ShadowTunerNativeView.reset();
		// What earlier tests left in the app's static state.
		TunerPagerActivity.wants3d = false;
		ReflectionHelpers.setStaticField(TunerOnboarding.class, "instance", null);
		TunerOnboarding.isOgoning = false;
		// The banner's server request goes nowhere: tests reach no network.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}
}
