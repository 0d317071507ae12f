/*
 * Robolectric tests of PermissionManager.requestPermissions for RECORD_AUDIO, run through
 * StudioActivity. Answers records each callback as result/fromCallback: "1/true" is a grant
 * delivered from the system's answer, and "1/false" is one given at once without asking. The
 * system's reply is simulated by calling onRequestPermissionsResult with the request code the
 * shadow recorded.
 */
package com.taltabex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.taltabex.studio.StudioActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Asking the user for the microphone and the other runtime permissions. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

	static class Answers implements PermissionManager.requestPermissionResultListener {
		final Activity activity;
		final boolean retry;
		final List<String> got = new ArrayList<>();
		Answers(Activity activity, boolean retry) { this.activity = activity; this.retry = retry; }
		public void onPermissionResult(int result, boolean fromCallback) { got.add(result + "/" + fromCallback); }
		public boolean wantRetry() { return retry; }
		public Activity getActivity() { return activity; }
	}

	@Test
	public void microphoneIsAskedForAndTheAnswerReachesTheCaller() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PermissionManager pm = a.GetApplication().GetPermissionManager();
		String[] mic = {Manifest.permission.RECORD_AUDIO};

		Answers first = new Answers(a, false);
		pm.requestPermissions(a, first, mic, false, false);
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(mic, asked.requestedPermissions);
		// A second request within 20 s is dropped while the first is still open.
		Answers again = new Answers(a, false);
		pm.requestPermissions(a, again, mic, true, false);
		assertTrue(again.got.isEmpty());

		// The permission is granted in the shadow as well as reported, so later checks of the live
		// permission agree with the reply.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		a.onRequestPermissionsResult(asked.requestCode, mic, new int[] {PackageManager.PERMISSION_GRANTED});
		// The answer reaches the latest caller: again hears 1/true even though its own request was
		// dropped.
		assertEquals(List.of("1/true"), again.got);
		assertTrue(PermissionManager.GetAudioPermissionGranted());

		// Once granted, the caller hears at once and nothing is asked.
		Answers granted = new Answers(a, false);
		pm.requestPermissions(a, granted, mic, false, false);
		// The result comes back at once with fromCallback false.
		assertEquals(List.of("1/false"), granted.got);
	}

	@Test
	public void aRefusalIsReported() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PermissionManager pm = a.GetApplication().GetPermissionManager();
		String[] mic = {Manifest.permission.RECORD_AUDIO};
		Answers no = new Answers(a, false);
		pm.requestPermissions(a, no, mic, false, false);
		// A denial is reported as 0/true, and both the stored flag and the live permission check
		// read false afterwards.
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, mic, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(List.of("0/true"), no.got);
		assertFalse(PermissionManager.GetAudioPermissionGranted());
		assertFalse(PermissionManager.isAudioPermissionGranted(a));

		// A dismissed system dialog answers with no grant results at all, which is no consent.
		Answers cancelled = new Answers(a, false);
		pm.requestPermissions(a, cancelled, mic, false, false);
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[0], new int[0]);
		assertEquals(List.of("0/true"), cancelled.got);
	}
}
