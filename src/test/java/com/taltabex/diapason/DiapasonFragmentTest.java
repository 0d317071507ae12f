/*
 * Drives the tuner's pager activity with Robolectric through the tuning-fork page: switching the
 * tone, picking keys and octaves, dialing a frequency on the number wheels, calibrating, and the
 * note-naming setting that is locked until purchase. Each test starts with launch(), acts through
 * click(), and reads labels back with key() and frequencyShown(). Every view action is followed by
 * idling the main looper, so posted work finishes before an assertion reads the screen. Destroying
 * the activity through the controller and launching again checks which choices persist between
 * starts.
 */
package com.taltabex.diapason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.taltabex.common.PrefManager;
import com.taltabex.studio.R;
import com.taltabex.tuner.TunerOnboarding;
import com.taltabex.tuner.TunerEdition;
import com.taltabex.tuner.TunerPagerActivity;

/** The tuning fork of the tuner edition: tone on and off, key and octave, dialed frequency, naming. */
@RunWith(RobolectricTestRunner.class)
public class DiapasonFragmentTest {
	private ActivityController<TunerPagerActivity> controller;
	private TunerPagerActivity activity;

	/**
	 * Runs before each test: selects the tuner edition, binds the common preferences to the test
	 * application, and stores -1 under the saved tuner view key before any activity is launched.
	 */
	@Before
	public void forkChosenLastTime() {
		TunerEdition.Use();
		PrefManager.SetCommonPreferences(RuntimeEnvironment.getApplication());
		PrefManager.SaveInt("tuner_current_view", -1);
	}

	/**
	 * setup() takes the activity through create, start and resume and makes it visible; idling the
	 * main looper afterwards runs whatever the fragments posted during startup.
	 */
	private void launch() {
		controller = Robolectric.buildActivity(TunerPagerActivity.class).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * A click runs its handler at once, but the handler may post follow-up work, so the looper is
	 * idled before the caller reads any view.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String key(int id) {
		return ((RadioButton) activity.findViewById(id)).getText().toString();
	}

	private String frequencyShown() {
		return ((TextView) activity.findViewById(R.id.textViewFrequency)).getText().toString();
	}

	@Test
	public void toneKeyAndOctaveAreChosenAndKeptAcrossStarts() {
		launch();
		assertTrue(activity.FindFragment("the_diapason").isVisible());
		DiapasonApp app = (DiapasonApp) activity.getApplication();

		// The tone button flips the application's isPlaying flag, so a second click must set it
		// back to false.
		click(R.id.toggleSound);
		assertTrue(app.isPlaying);
		click(R.id.toggleSound);
		assertFalse(app.isPlaying);

		assertEquals("A", key(R.id.radioA));
		// Equal temperament from the base frequency: A is the base, an octave up doubles it.
		click(R.id.radioA);
		assertEquals("440.0", frequencyShown());
		// Worked example: the key of A in octave 4 shows 440.0; one octave up shows 880.0, and the
		// minus click below returns to octave 4.
		click(R.id.buttonPlus);
		assertEquals("880.0", frequencyShown());
		click(R.id.buttonMinus);
		click(R.id.radioC);
		click(R.id.buttonPlus);
		assertEquals("C5", key(R.id.radioC));
		click(R.id.buttonAlteration);
		assertEquals("Db5", key(R.id.radioD));
		assertEquals("Bb5", key(R.id.radioB));
		// From octave 5, ten decrements would reach -5, yet the label reads Ab0, so the octave
		// stops at 0; the plus click after the loop leaves octave 1.
		for (int i = 0; i < 10; i++)
			click(R.id.buttonMinus);
		assertEquals("Ab0", key(R.id.radioA));
		click(R.id.buttonPlus);

		// A full teardown and a fresh launch check that the checked key, the flat alteration and
		// octave 1 are restored, which is why D reads "Db1".
		controller.pause().stop().destroy();
		launch();
		assertEquals(R.id.radioC, ((RadioGroup) activity.findViewById(R.id.radioGroupKeys)).getCheckedRadioButtonId());
		assertEquals("Db1", key(R.id.radioD));
	}

	@Test
	public void dialedFrequencyIsPlayedShownKeptAndCalibratesTheBase() {
		launch();
		// Tapping the frequency text opens the digit wheels inside pickersLayout.
		click(R.id.textViewFrequency);
		LinearLayout wheels = activity.findViewById(R.id.pickersLayout);
		// The wheel at child index 1 is taken as the hundreds digit, so a value of 3 makes the
		// shown frequency start with "3".
		NumberPicker hundreds = (NumberPicker) wheels.getChildAt(1);
		hundreds.setValue(3);
		// NumberPicker.setValue does not notify the change listener, so the test calls the
		// registered listener itself through the shadow.
		shadowOf(hundreds).getOnValueChangeListener().onValueChange(hundreds, 0, 3);
		ShadowLooper.idleMainLooper();
		String shown = frequencyShown();
		assertTrue(shown, shown.startsWith("3"));
		// A dialed frequency matches no key, so the key group has no checked button (-1).
		assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.radioGroupKeys)).getCheckedRadioButtonId());

		controller.pause().stop().destroy();
		launch();
		// After the restart the same text is shown and still no key is checked, so the dialed
		// value itself was kept, not a key.
		assertEquals(shown, frequencyShown());
		assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.radioGroupKeys)).getCheckedRadioButtonId());

		// Calibrate makes the tone the tuner's base and goes back to the key of A.
		click(R.id.textViewFrequency);
		click(R.id.buttonCalibrate);
		// The base frequency has to equal the dialed tone to within 0.001.
		assertEquals(Float.parseFloat(shown), ((DiapasonApp) activity.getApplication()).GetBaseFreq(), 0.001f);
		assertEquals(R.id.radioA, ((RadioGroup) activity.findViewById(R.id.radioGroupKeys)).getCheckedRadioButtonId());
	}

	@Test
	public void noteNamingWaitsForThePurchase() {
		launch();
		click(R.id.buttonSettings);
		Spinner naming = activity.findViewById(R.id.spin_note_naming);
		// Choosing the second naming option without the purchase is expected to be refused, with
		// the spinner reset to position 0.
		naming.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(0, naming.getSelectedItemPosition());
		// The paywall opens over the spectrum tuner.
		assertTrue(activity.FindFragment("the_tuner").isVisible());
		assertTrue(TunerOnboarding.IsOpened());
		TunerOnboarding.Close();

		// Bought: the purchase arrives while the fork is on screen.
		PrefManager.SaveObject(new ArrayList<>(Arrays.asList("removeads")), "ntrack_cache_degli_acquisti_preferences_LIST");
		controller.pause().stop().destroy();
		launch();
		activity.OnItemPurchaseStateChange("removeads", true);
		ShadowLooper.idleMainLooper();
		click(R.id.buttonSettings);
		naming = activity.findViewById(R.id.spin_note_naming);
		naming.setSelection(1);
		ShadowLooper.idleMainLooper();
		// With the second naming option active, the key buttons show syllable names instead of
		// letters.
		assertEquals("La", key(R.id.radioA));
		assertEquals("Sol", key(R.id.radioG));
	}
}
