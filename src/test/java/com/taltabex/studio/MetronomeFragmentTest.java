/*
 * Opens the metronome dialog twice from the studio, runs the main looper after each call so each
 * fragment transaction is applied, and checks that only one MetronomeFragment exists. It then
 * finds the dialog by its tag and checks the sizes of its two spinners.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The metronome dialog opened from the studio. */
@RunWith(RobolectricTestRunner.class)
public class MetronomeFragmentTest {
	@Test
	public void opensOnceWithItsSoundsAndKeys() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		a.ShowMetronomeDialog();
		shadowOf(Looper.getMainLooper()).idle();
		a.ShowMetronomeDialog();
		shadowOf(Looper.getMainLooper()).idle();
		int shown = 0;
		for (Fragment f : a.getFragmentManager().getFragments())
			if (f instanceof MetronomeFragment) shown++;
		// The second call adds no second fragment while the first is still shown.
		assertEquals(1, shown);
		MetronomeFragment m = (MetronomeFragment) a.getFragmentManager().findFragmentByTag("metronome_dialog");
		assertEquals(15, ((Spinner) m.getDialog().findViewById(R.id.spinner_sound)).getCount());
		Spinner keys = m.getDialog().findViewById(R.id.spinner_key);
		// The sound spinner has 15 entries and the key spinner has 13.
		assertEquals(13, keys.getCount());
	}
}
