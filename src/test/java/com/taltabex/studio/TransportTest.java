/*
 * Checks that Transport.TogglePlay starts playback only when audio focus is granted. Robolectric's
 * shadow AudioManager scripts the answer to each focus request, so the same call fails first and
 * then succeeds.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.taltabex.common.AudioDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Play needs the audio focus. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
	@Test
	public void playStartsOnlyWithAudioFocus() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// Another app holds the focus and keeps it.
		AudioDevice.AbandonAudioFocus();
		// The shadow gives this result to the next focus request only, so this TogglePlay gets a
		// refusal and returns false.
		shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertFalse(Transport.TogglePlay());
		shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		assertTrue(Transport.TogglePlay());
	}
}
