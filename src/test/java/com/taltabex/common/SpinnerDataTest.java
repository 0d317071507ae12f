/*
 * Checks that SpinnerData finds the spinner with the given id inside the layout, saves its
 * selected index under the preference key and restores it later. Loading with nothing stored gives
 * the default index, and a stored index outside the adapter's range is moved to the nearest end.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A settings spinner kept in step with its saved preference. */
@RunWith(RobolectricTestRunner.class)
public class SpinnerDataTest {
	@Test
	public void choiceIsSavedRestoredAndKeptInRange() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout layout = new FrameLayout(a);
		Spinner spin = new Spinner(a);
		spin.setId(4242);
		spin.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_item, new String[] {"A", "B", "C"}));
		layout.addView(spin);
		SharedPreferences prefs = a.getSharedPreferences("spinners", 0);

		SpinnerData data = new SpinnerData(4242, "notation", layout, 1, prefs);
		// No "notation" value is stored yet, so LoadValue falls back to the default index 1.
		assertEquals(1, data.LoadValue().GetSelection());
		spin.setSelection(2);
		data.SaveValue();
		// The spinner is moved back to 0 before a fresh SpinnerData loads, so the expected 2 can
		// only come from the saved preference.
		spin.setSelection(0);
		assertEquals(2, new SpinnerData(4242, "notation", layout, 1, prefs).LoadValue().GetSelection());

		// The adapter holds three items, so 7 lands on the last index, 2, and -1 lands on the
		// first, 0.
		prefs.edit().putInt("notation", 7).commit();
		assertEquals(2, data.LoadValue().GetSelection());
		prefs.edit().putInt("notation", -1).commit();
		assertEquals(0, data.LoadValue().GetSelection());
	}
}
