/*
 * Robolectric tests of AudioDevice's static start and stop around the system audio focus, run
 * inside a live StudioActivity. Each test builds the activity and drains the main looper first.
 * audio() reaches the shadow AudioManager, either to read the recorded focus requests or to script
 * the reply to the next one. Focus changes are sent by calling the registered listener directly,
 * and the looper is idled before the focus state is checked.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.taltabex.studio.StudioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;

/** Starting and stopping the audio engine around the system's audio focus. */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

	static ShadowAudioManager audio(StudioActivity a) {
		return shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE));
	}

	@Test
	public void audioFollowsTheSystemAudioFocus() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AudioDevice.Start());
		// Start must request focus, and the recorded request carries the listener that the next
		// steps call.
		assertNotNull(audio(a).getLastAudioFocusRequest());
		assertTrue(AudioDevice.DoesHaveAudioFocus());

		// Another app takes the audio and gives it back.
		AudioManager.OnAudioFocusChangeListener focus = audio(a).getLastAudioFocusRequest().listener;
		// LOSS_TRANSIENT must clear the focus flag and GAIN must set it again. Idling after each
		// call lets any work the listener posts run before the check.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AudioDevice.DoesHaveAudioFocus());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AudioDevice.DoesHaveAudioFocus());

		assertTrue(AudioDevice.Stop());
		// Stop must abandon focus, and the shadow records the listener used to do so.
		assertNotNull(audio(a).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void refusedFocusAsksTheUserWhatToDo() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Scripts a refusal for the next focus request. Start then returns false, and after the
		// looper runs an alert dialog is showing.
		audio(a).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertFalse(AudioDevice.Start());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("#57989", shadowOf(d).getTitle().toString());
	}

	@Test
	public void backgroundAudioKeepsAServiceRunningOnlyWhenChosen() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every service start recorded during setup, so the checks below see only what
		// Start itself starts.
		while (shadowOf(a).getNextStartedService() != null) { }
		AudioDevice.Start();
		// With the BACKGROUND_AUDIO preference unset, Start starts no service; once it is true,
		// Start starts BackgroundAudioService.
		assertNull(shadowOf(a).getNextStartedService());

		PrefManager.SaveBool("BACKGROUND_AUDIO", true);
		AudioDevice.Start();
		assertEquals(com.taltabex.studio.BackgroundAudioService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void recordingSpaceAndBackgroundAudioRules() {
		// With no sample rate or bit depth from the engine, 44.1 kHz 16-bit stereo is assumed.
		assertEquals(176400L * 60, AudioDevice.CalculateMinSpace(60));
		// AllowBackgroundAudio is false by default and follows the same BACKGROUND_AUDIO
		// preference that decides the service start.
		assertFalse(AudioDevice.AllowBackgroundAudio());
		PrefManager.SaveBool("BACKGROUND_AUDIO", true);
		assertTrue(AudioDevice.AllowBackgroundAudio());
	}
}
