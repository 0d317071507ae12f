/*
 * Starts StudioActivity and exercises behaviour it gets from nTrackBaseActivity. It checks the
 * back key under each saved preference, the fade-mode dialog, the colour picker and the
 * interstitial continuation. It also checks that engine windows are hosted in the bottom panel or
 * in a popup, and that the billing helper follows the installer package.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Spinner;

import com.taltabex.common.billing.IabHelperAmazon;
import com.taltabex.common.billing.IabHelperGooglePlay;
import com.taltabex.studio.StudioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the base of the studio, tuner and recorder screens does for the user and for the engine. */
@RunWith(RobolectricTestRunner.class)
public class nTrackBaseActivityTest {

	/**
	 * The main looper is idled after setup so that posted startup work has finished before the
	 * test acts.
	 */
	static StudioActivity start() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void backKeyFollowsTheChosenBehaviour() {
		StudioActivity a = start();
		// With BACK_BUTTON_NOTHING, back leaves the activity running.
		PrefManager.SaveInt(nTrackBaseActivity.BACK_BUTTON_PREF, nTrackBaseActivity.BACK_BUTTON_NOTHING);
		a.onBackPressed();
		assertFalse(a.isFinishing());

		// With BACK_BUTTON_ASK, back shows a dialog; its negative button closes the dialog and the
		// activity keeps running.
		PrefManager.SaveInt(nTrackBaseActivity.BACK_BUTTON_PREF, nTrackBaseActivity.BACK_BUTTON_ASK);
		a.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertFalse(a.isFinishing());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(a.isFinishing());

		// With BACK_BUTTON_EXIT, back finishes the activity at once.
		PrefManager.SaveInt(nTrackBaseActivity.BACK_BUTTON_PREF, nTrackBaseActivity.BACK_BUTTON_EXIT);
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void fadeOptionsOfferTheFiveCurves() {
		StudioActivity a = start();
		a.ShowFadeOptions(0, 1, 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Fade in mode", shadowOf(d).getTitle().toString());
		// The dialog's own view is the spinner, with five entries, the first being the fade_linear
		// string.
		Spinner spin = (Spinner) shadowOf(d).getView();
		assertEquals(5, spin.getAdapter().getCount());
		assertEquals(a.getString(com.taltabex.studio.R.string.fade_linear), spin.getAdapter().getItem(0));
	}

	@Test
	public void colorPickerOpensAPalette() {
		StudioActivity a = start();
		a.ShowColorPicker(1, 0xFF3366CC);
		shadowOf(Looper.getMainLooper()).idle();
		// Only that some dialog is showing is checked, not its contents.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void interstitialContinuationAlwaysRunsOnce() {
		StudioActivity a = start();
		int[] runs = {0};
		for (int i = 0; i < 3; i++)
			a.ShowInterstitialAd(() -> runs[0]++, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, runs[0]);
	}

	/**
	 * Depth-first search of the view tree for any BottomPanelView.
	 */
	static boolean holdsPanel(android.view.View v) {
		if (v instanceof com.taltabex.studio.BottomPanelView)
			return true;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (holdsPanel(((android.view.ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}

	@Test
	public void engineWindowsAreHostedAsPanelsOrPopups() {
		org.robolectric.android.controller.ActivityController<StudioActivity> run = Robolectric.buildActivity(StudioActivity.class).setup();
		StudioActivity a = run.get();
		shadowOf(Looper.getMainLooper()).idle();
		a.CreateAndroidHostWindow(7, 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Window 7 is hosted in the fragment tagged bottomPanelFragId, whose whichWindow holds
		// that id.
		assertEquals(7, ((com.taltabex.studio.BottomPanelFragment) a.getFragmentManager().findFragmentByTag("bottomPanelFragId")).whichWindow);
		// A new full panel replaces the one shown.
		a.CreateAndroidHostWindow(8, 2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, ((com.taltabex.studio.BottomPanelFragment) a.getFragmentManager().findFragmentByTag("bottomPanelFragId")).whichWindow);
		// After the replacement, exactly one panel fragment remains.
		assertEquals(1, a.getFragmentManager().getFragments().stream().filter(f -> f instanceof com.taltabex.studio.BottomPanelFragment).count());

		// Window 998 opens as a dialog whose view tree holds a BottomPanelView.
		a.CreateAndroidHostWindow(998, 3, false);
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertTrue(holdsPanel(popup.getWindow().getDecorView()));
		// The popup does not outlive its activity.
		run.pause().stop().destroy();
		assertFalse(popup.isShowing());
	}

	@Test
	public void billingHelperFollowsTheStoreThatInstalledTheApp() {
		StudioActivity a = start();
		// The default installer gets the Google Play helper; once the installer is the Amazon
		// package, CreateHelper returns the Amazon helper.
		assertTrue(a.CreateHelper("key", new Object()) instanceof IabHelperGooglePlay);
		a.getPackageManager().setInstallerPackageName(a.getPackageName(), "com.amazon.venezia");
		assertTrue(a.CreateHelper("key", new Object()) instanceof IabHelperAmazon);
	}
}
