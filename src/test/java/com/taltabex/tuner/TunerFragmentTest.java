/*
 * Drives the tuner's options panel and base-frequency calibration through clicks and spinner
 * selections in a Robolectric activity. The tests check what goes to the tuner's shared
 * preferences and the common preferences, and what each relaunch reads back. Each test first runs
 * TunerEdition.Use, then launches a fresh activity. Every helper idles the main looper after
 * acting, so the work the screen posted has run before any assertion. Pro options are tried both
 * without and with a cached "removeads" purchase.
 */
package com.taltabex.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.taltabex.common.PrefManager;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.stubs.ShadowTunerNativeView;
import com.taltabex.studio.R;

/** The tuner's options panel and its base-frequency calibration, in the tuner edition. */
@RunWith(RobolectricTestRunner.class)
public class TunerFragmentTest {
	private TunerPagerActivity activity;

	@Before
	public void launchTuner() {
		TunerEdition.Use();
		activity = launch();
	}

	private static TunerPagerActivity launch() {
		TunerPagerActivity a = Robolectric.buildActivity(TunerPagerActivity.class).setup().get();
		// Runs the tasks the activity posted while starting, so the test reads the screen after
		// that work.
		ShadowLooper.idleMainLooper();
		return a;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Spinner selections reach their listener through the main message queue, so the helper idles
	 * the looper for the fragment to react.
	 */
	private void select(int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	private int selected(int spinner) {
		return ((Spinner) activity.findViewById(spinner)).getSelectedItemPosition();
	}

	/**
	 * The base frequency DiapasonApp holds now; the tests compare it with a 0.001 Hz tolerance.
	 */
	private float base() {
		return ((DiapasonApp) activity.getApplication()).GetBaseFreq();
	}

	@Test
	public void optionsAreKeptAcrossStartsAndProOptionsWaitForThePurchase() {
		click(R.id.button_show_settings);
		View panel = activity.findViewById(R.id.options_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Without a purchase, the panel offers the remove-ads row.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.remove_ads).getVisibility());

		select(R.id.spin_window_size, 0);
		select(R.id.spin_overlap, 1);
		// Picks a technique other than the current one: 2 if the current one is 0, otherwise 0.
		// Because this is a pro option, the selection stays put and the onboarding dialog opens;
		// the test closes it before going on.
		int method = selected(R.id.spin_detection_technique);
		select(R.id.spin_detection_technique, method == 0 ? 2 : 0);
		assertEquals(method, selected(R.id.spin_detection_technique));
		assertTrue(TunerOnboarding.IsOpened());
		TunerOnboarding.Close();

		click(R.id.button_options_done);
		assertEquals(View.GONE, panel.getVisibility());
		// Closing the panel saved window size position 0 under window_size_v2. The -1 default
		// would show that the key was never written.
		assertEquals(0, activity.getSharedPreferences(TunerFragment.tunerPrefs, Context.MODE_PRIVATE).getInt("window_size_v2", -1));

		// A new activity reads the saved options back into the spinners.
		activity = launch();
		click(R.id.button_show_settings);
		assertEquals(0, selected(R.id.spin_window_size));
		assertEquals(1, selected(R.id.spin_overlap));
		assertEquals(method, selected(R.id.spin_detection_technique));

		// Bought: the pro options take their new values and the remove-ads row goes.
		PrefManager.SaveObject(new ArrayList<>(Arrays.asList("removeads")), "ntrack_cache_degli_acquisti_preferences_LIST");
		// The relaunch makes the new activity start with the "removeads" id already in its
		// purchase cache.
		activity = launch();
		click(R.id.button_show_settings);
		assertEquals(View.GONE, activity.findViewById(R.id.remove_ads).getVisibility());
		select(R.id.spin_detection_technique, 2);
		assertEquals(2, selected(R.id.spin_detection_technique));
		// With the purchase, the pro choice sticks and no onboarding dialog opens.
		assertFalse(TunerOnboarding.IsOpened());
	}

	@Test
	public void calibrateButtonDialsResetsOrTakesTheTrackedNote() {
		click(R.id.button_show_settings);
		Button calibrate = activity.findViewById(R.id.button_calibrate_base_freq);
		// The label depends on state. The standard 440 Hz base with no tracked note gives
		// "Calibrate (…)". A non-standard base gives "Reset base frequency (…)". A tracked note
		// gives "Calibrate base frequency to …".
		assertEquals("Calibrate (440.0 Hz)", calibrate.getText().toString());

		// No note heard: the wheels open on the base frequency.
		click(R.id.button_calibrate_base_freq);
		View picker = activity.findViewById(R.id.spinners_panel_sub_layout);
		assertEquals(View.VISIBLE, picker.getVisibility());
		LinearLayout wheels = activity.findViewById(R.id.pickersLayout);
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < 5; i++)
			digits.append(((NumberPicker) wheels.getChildAt(i)).getValue());
		// The five wheels spell the base digit by digit, with the last wheel for tenths, so 440.0
		// Hz reads 0,4,4,0,0.
		assertEquals("04400", digits.toString());
		NumberPicker tenths = (NumberPicker) wheels.getChildAt(4);
		tenths.setValue(5);
		// NumberPicker.setValue does not call the change listener, so the test calls it by hand
		// for the fragment to see the new tenths digit.
		shadowOf(tenths).getOnValueChangeListener().onValueChange(tenths, 0, 5);
		click(R.id.buttonCalibrate);
		// Tenths 5 turns 440.0 into 440.5 Hz, which is applied to the app and saved as
		// baseFrequency.
		assertEquals(440.5f, base(), 0.001f);
		assertEquals(440.5f, PrefManager.GetCommonPreferences().getFloat("baseFrequency", 0), 0.001f);
		assertEquals(View.GONE, picker.getVisibility());

		// A non-standard base goes back to the standard one.
		click(R.id.button_show_settings);
		assertEquals("Reset base frequency (440.5 Hz)", calibrate.getText().toString());
		click(R.id.button_calibrate_base_freq);
		assertEquals(440.0f, base(), 0.001f);
		// Reset puts back 440.0 Hz without opening the picker.
		assertFalse(picker.getVisibility() == View.VISIBLE);

		// A note heard becomes the base.
		ShadowTunerNativeView.trackedFrequency = 442.3f;
		click(R.id.button_show_settings);
		assertEquals("Calibrate base frequency to 442.3Hz", calibrate.getText().toString());
		click(R.id.button_calibrate_base_freq);
		assertEquals(442.3f, base(), 0.001f);
		assertEquals(442.3f, PrefManager.GetCommonPreferences().getFloat("baseFrequency", 0), 0.001f);
		// Taking the tracked note also closes the options panel.
		assertEquals(View.GONE, activity.findViewById(R.id.options_panel).getVisibility());
	}

	@Test
	public void engineOpenedPickerCalibratesToTheShownFrequencyWithoutTurningAWheel() {
		// The base the engine reports is the one the app saved.
		((DiapasonApp) activity.getApplication()).CalibrateBaseFreq(440.16f);
		PrefManager.GetCommonPreferences().edit().putFloat("baseFrequency", 440.16f).commit();
		((TunerFragment) activity.FindFragment("the_tuner")).OpenTunerCalibrationDialog();
		ShadowLooper.idleMainLooper();
		// The wheels show 440.16 rounded to one decimal. Pressing Calibrate without turning a
		// wheel therefore sets the shown 440.2 Hz rather than keeping 440.16.
		click(R.id.buttonCalibrate);
		assertEquals(440.2f, base(), 0.001f);
	}

	@Test
	public void denoisedSpectrumAndPresetRowsFollowTheDetectionTechnique() {
		// Saved earlier: method 3, which has both rows, with spectrum and peaks shown.
		activity.getSharedPreferences(TunerFragment.tunerPrefs, Context.MODE_PRIVATE).edit()
				.putInt("detection_algorithm", 2).putInt("display_type", 1).commit();
		// The rows must already be visible when the panel opens, taken from the saved values
		// without any spinner change.
		click(R.id.button_show_settings);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.denoised_spectrum_line).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tuner_preset_line).getVisibility());
	}
}
