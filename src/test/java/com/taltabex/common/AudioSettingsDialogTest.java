/*
 * Robolectric test that opens the studio's audio settings dialog for an unpaid user, checks its
 * unpaid state and closes it. The dialog arrives through the fragment manager, so
 * SongtreeApiTest.until polls first for the fragment and then for its dialog. Views are found
 * through the dialog window's decor view.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.taltabex.studio.R;
import com.taltabex.studio.StudioActivity;

import com.taltabex.songtree.SongtreeApiTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The audio settings box of the studio, for a user who has not paid. */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingsDialogTest {

	@Test
	public void opensUnpaidAndCloses() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		a.ShowAudioSettingsDialog(false);
		SongtreeApiTest.until(() -> a.getFragmentManager().findFragmentByTag("audio_settings_dialog") != null);
		AudioSettingsDialog d = (AudioSettingsDialog) a.getFragmentManager().findFragmentByTag("audio_settings_dialog");
		assertNotNull(d);
		SongtreeApiTest.until(() -> d.getDialog() != null);
		View root = d.getDialog().getWindow().getDecorView();

		// For the unpaid user, the subscriptions button carries this text and the ad-supported row
		// is visible.
		assertEquals("#65229", ((Button) root.findViewById(R.id.manage_subscriptions)).getText().toString());
		assertEquals(View.VISIBLE, root.findViewById(R.id.line_adsupported).getVisibility());
		CheckBox mixing64 = root.findViewById(R.id.checkbox_64bit_mixing);
		// Ticking 64-bit mixing is undone at once for an unpaid user: the box reads unchecked
		// right after setChecked(true).
		mixing64.setChecked(true);
		assertFalse(mixing64.isChecked());

		// The close button dismisses the dialog, and the fragment leaves the manager only after
		// the pending work runs, hence the poll.
		root.findViewById(R.id.btn_close).performClick();
		SongtreeApiTest.until(() -> a.getFragmentManager().findFragmentByTag("audio_settings_dialog") == null);
		assertNull(a.getFragmentManager().findFragmentByTag("audio_settings_dialog"));
	}
}
