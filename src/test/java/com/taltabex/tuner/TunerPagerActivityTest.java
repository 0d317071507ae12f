/*
 * Launches TunerPagerActivity in the tuner edition and works its radial menu. The tests check
 * which fragment or view is shown, which value goes under tuner_current_view, and what a free or
 * paid install may open. A purchase is faked by writing the purchase cache before launch. OpenGL
 * ES 2 support is faked through the shadow ActivityManager's device configuration. Each launch
 * builds a new activity that reads both again.
 */
package com.taltabex.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.taltabex.common.PrefManager;
import com.taltabex.diapason.DiapasonFragment;
import com.taltabex.studio.R;

/** The tuner screen of the tuner edition: its views, the radial menu and the pro check. */
@RunWith(RobolectricTestRunner.class)
public class TunerPagerActivityTest {
	/**
	 * Key of the last view chosen. The tests read it with 99 as default, so 99 means nothing was
	 * saved.
	 */
	private static final String LAST_VIEW = "tuner_current_view";

	@Before
	public void tunerEdition() {
		TunerEdition.Use();
		// Points PrefManager's common preferences at the test application before any launch.
		PrefManager.SetCommonPreferences(RuntimeEnvironment.getApplication());
	}

	/** What a purchase of the ads removal leaves in the app's purchase cache. */
	private static void paid() {
		PrefManager.SaveObject(new ArrayList<>(Arrays.asList("removeads")), "ntrack_cache_degli_acquisti_preferences_LIST");
	}

	private static void gles2() {
		ConfigurationInfo info = new ConfigurationInfo();
		// In reqGlEsVersion the major version sits in the upper 16 bits, so 0x20000 means OpenGL
		// ES 2.0.
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setDeviceConfigurationInfo(info);
	}

	private static TunerPagerActivity launch() {
		TunerPagerActivity activity = Robolectric.buildActivity(TunerPagerActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Opens the radial menu with a tap and taps the view's button in it. */
	private static void choose(TunerPagerActivity activity, int button) {
		View menu = activity.findViewById(R.id.button_menu_layout);
		menu.findViewById(button).performClick();
		// Idling between the two taps lets the menu's opening run before the second tap.
		ShadowLooper.idleMainLooper();
		menu.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static boolean shown(TunerPagerActivity activity, String tag) {
		// A fragment that exists but is hidden counts as not shown.
		return activity.FindFragment(tag) != null && activity.FindFragment(tag).isVisible();
	}

	@Test
	public void opensOnTheTunerAndComesBackOnTheLastViewChosen() {
		TunerPagerActivity activity = launch();
		assertTrue(shown(activity, "the_tuner"));
		assertTrue(activity.findViewById(R.id.tunerSurfaceView) instanceof TunerFragment.TunerNativeView);
		assertTrue(TunerPagerActivity.isInstrumentView);

		choose(activity, R.id.btn_menu_needle);
		// Needle is saved as 4, and the tuner fragment marks the needle button as its menu item to
		// select.
		assertEquals(4, PrefManager.LoadInt(LAST_VIEW, 99));
		assertEquals(R.id.btn_menu_needle, ((TunerFragment) activity.FindFragment("the_tuner")).GetMenuIdToSelect());

		choose(activity, R.id.btn_menu_fork);
		// The tuning fork is saved as -1 and replaces the tuner with the diapason fragment.
		assertEquals(-1, PrefManager.LoadInt(LAST_VIEW, 99));
		assertTrue(shown(activity, "the_diapason"));
		assertTrue(activity.FindFragment("the_diapason") instanceof DiapasonFragment);

		// A new launch opens on the view saved last, here the diapason.
		TunerPagerActivity again = launch();
		assertTrue(shown(again, "the_diapason"));
		choose(again, R.id.btn_menu_spectrum);
		assertTrue(shown(again, "the_tuner"));
		// Spectrum is saved as 0.
		assertEquals(0, PrefManager.LoadInt(LAST_VIEW, 99));
	}

	@Test
	public void freeEditionRefusesSonogramAnd3dAndOpensThePaywall() {
		gles2();
		TunerPagerActivity activity = launch();
		assertFalse(activity.IsAdsRemovalPurchased());
		assertFalse(TunerOnboarding.IsOpened());

		choose(activity, R.id.btn_menu_sonogram);
		assertTrue(TunerOnboarding.IsOpened());
		// A refused choice leaves the saved view untouched, still at the 99 default.
		assertEquals(99, PrefManager.LoadInt(LAST_VIEW, 99));
		TunerOnboarding.Close();

		choose(activity, R.id.btn_menu_3d);
		assertTrue(TunerOnboarding.IsOpened());
		assertNull(activity.findViewById(R.id.tuner3dview));
		// wants3d stays false, so nothing asks for the 3D view later.
		assertFalse(TunerPagerActivity.wants3d);
		assertEquals(99, PrefManager.LoadInt(LAST_VIEW, 99));
		TunerOnboarding.Close();
	}

	@Test
	public void paidEditionShowsSonogramAnd3dAndRestores3dOnTheNextStart() {
		paid();
		// Paid but without the OpenGL ES 2 configuration, the 3D choice still creates no 3D view.
		TunerPagerActivity noGl = launch();
		assertTrue(noGl.IsAdsRemovalPurchased());
		choose(noGl, R.id.btn_menu_3d);
		assertNull(noGl.findViewById(R.id.tuner3dview));
		assertFalse(TunerPagerActivity.wants3d);

		gles2();
		TunerPagerActivity activity = launch();
		choose(activity, R.id.btn_menu_sonogram);
		assertEquals(1, PrefManager.LoadInt(LAST_VIEW, 99));
		assertFalse(TunerOnboarding.IsOpened());

		choose(activity, R.id.btn_menu_3d);
		// 3D is saved as -2, and the 2D surface view is hidden while it is shown.
		assertEquals(-2, PrefManager.LoadInt(LAST_VIEW, 99));
		assertNotNull(activity.findViewById(R.id.tuner3dview));
		assertEquals(View.GONE, activity.findViewById(R.id.tunerSurfaceView).getVisibility());

		choose(activity, R.id.btn_menu_needle);
		// Leaving 3D removes its view and shows the surface view again.
		assertNull(activity.findViewById(R.id.tuner3dview));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tunerSurfaceView).getVisibility());

		PrefManager.SaveInt(LAST_VIEW, -2);
		TunerPagerActivity again = launch();
		// Idling the main looper five more seconds runs delayed tasks too, so the 3D view restored
		// at start is in place before the check.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertNotNull(again.findViewById(R.id.tuner3dview));
		assertFalse(TunerOnboarding.IsOpened());
	}

	@Test
	public void infoButtonShowsTheInfoPageOverTheTuner() {
		TunerPagerActivity activity = launch();
		activity.findViewById(R.id.button_show_pro_info).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shown(activity, "ntrackinfo"));
		assertFalse(shown(activity, "the_tuner"));
		// The info page goes onto the fragment back stack as one entry and hides the tuner
		// fragment.
		assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
	}
}
