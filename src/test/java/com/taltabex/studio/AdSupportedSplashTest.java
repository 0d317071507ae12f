/*
 * Checks that the ad-supported offer appears once every three calls of CheckShowOnDismiss, that
 * keeping the free edition restarts the count, and that ticking "don't show again" stops it for
 * good and stores that choice. splash runs the main looper before it looks the fragment up by tag,
 * because the fragment is added through a transaction that runs later. choose works on the
 * splash's own view: it clicks a mode button, optionally the checkbox, then confirm.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.taltabex.common.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The offer to use the studio with ads, shown on every third closing of the subscription offer. */
@RunWith(RobolectricTestRunner.class)
public class AdSupportedSplashTest {
	private static Fragment splash(StudioActivity a) {
		ShadowLooper.idleMainLooper();
		return a.getFragmentManager().findFragmentByTag(AdSupportedSplash.THE_TAG);
	}

	private static void choose(StudioActivity a, int mode, boolean dontShowAgain) {
		android.view.View v = splash(a).getView();
		v.findViewById(mode).performClick();
		if (dontShowAgain)
			v.findViewById(R.id.checkBoxDontshow).performClick();
		v.findViewById(R.id.button_confirm).performClick();
	}

	@Test
	public void everyThirdDismissOffersAdsUntilTheUserOptsOut() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		int calls = 0;
		// The loop makes at most three calls and stops at the first one that shows the offer, so
		// the test holds wherever the count starts.
		while (splash(a) == null && calls < 3) {
			AdSupportedSplash.CheckShowOnDismiss(a.purchaseManager, a);
			calls++;
		}
		assertNotNull(splash(a));
		// Keep the free edition: the offer comes back after three more dismisses.
		choose(a, R.id.button_keepfree, false);
		AdSupportedSplash.CheckShowOnDismiss(a.purchaseManager, a);
		AdSupportedSplash.CheckShowOnDismiss(a.purchaseManager, a);
		// Two dismisses after keeping free are not enough; the third call below brings the offer
		// back.
		assertNull(splash(a));
		AdSupportedSplash.CheckShowOnDismiss(a.purchaseManager, a);
		assertNotNull(splash(a));

		// Keep it free again, with "don't show again" ticked.
		choose(a, R.id.button_keepfree, true);
		assertNull(splash(a));
		// The default passed is true, so reading false proves the choice was written rather than
		// absent.
		assertFalse(PrefManager.LoadBool("ntrackadsupported", true));
		assertFalse(a.WantAds());
		for (int i = 0; i < 3; i++)
			AdSupportedSplash.CheckShowOnDismiss(a.purchaseManager, a);
		assertNull(splash(a));
		// Having been shown stays recorded even after the opt-out.
		assertTrue(AdSupportedSplash.EverShownAdSupportedSplash());
	}
}
