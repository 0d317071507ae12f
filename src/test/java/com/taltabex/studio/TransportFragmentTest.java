/*
 * Presses record through TransportFragment.StartRecording. With the microphone allowed and no
 * latency ever stored, recording first opens the latency wizard. Once a latency is set, it shows a
 * headphones advice dialog instead, which the positive button closes. When every requested
 * permission is denied, recording must not go on to the wizard.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.taltabex.common.LatencyCompensation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Pressing record on the transport bar. */
@RunWith(RobolectricTestRunner.class)
public class TransportFragmentTest {
	@Test
	public void recordAsksForTheLatencyOnceThenAdvisesHeadphones() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		// Both permissions are granted up front, so StartRecording goes straight on without a
		// permission request.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
		a.CreateTransport();
		shadowOf(Looper.getMainLooper()).idle();
		// The transport is fetched after idling, since CreateTransport adds it through posted
		// work.
		TransportFragment t = (TransportFragment) a.getFragmentManager().findFragmentByTag("the_transport");

		// Never measured: the latency wizard comes first.
		t.StartRecording(true);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// The wizard is recognised by its flipper view.
		assertNotNull(d.findViewById(R.id.latency_wizard_flipper));
		d.dismiss();

		// Once any latency is stored, the wizard is skipped and the advice dialog comes next.
		LatencyCompensation.Set(-100);
		t.StartRecording(true);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog advice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(advice).getTitle().toString().contains("headphones"));
		advice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dismissal from the positive button is checked after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(advice.isShowing());
	}

	@Test
	public void refusingTheMicrophoneDoesNotStartRecording() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		// No permissions are granted here, so StartRecording has to ask for them.
		a.CreateTransport();
		shadowOf(Looper.getMainLooper()).idle();
		TransportFragment t = (TransportFragment) a.getFragmentManager().findFragmentByTag("the_transport");

		t.StartRecording(true);
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		// A denial is built for each permission asked for, matching the request's length.
		int[] denied = new int[asked.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// The denial goes back through the activity with the request code it used.
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// The test passes when no dialog exists or when the latest one is not the latency wizard.
		assertTrue("recording went on to the latency wizard", d == null || d.findViewById(R.id.latency_wizard_flipper) == null);
	}
}
