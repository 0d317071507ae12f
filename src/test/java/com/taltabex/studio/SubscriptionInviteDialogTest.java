/*
 * With ShadowOnboardingDone configured, an unlicensed MIDI export request opens the subscription
 * offer fragment, with its reason text, in place of the export dialog. The offer then closes
 * itself within 200 ms, because the store gave no prices to fill it. After promo level 1 is saved,
 * the same request opens the export dialog and no offer.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.widget.TextView;

import com.taltabex.common.PrefManager;
import com.taltabex.common.PurchaseManagerCommon;
import com.taltabex.stubs.ShadowOnboardingDone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The subscription offer that a locked feature opens, once the onboarding is done. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOnboardingDone.class)
public class SubscriptionInviteDialogTest {
	/**
	 * Idling first commits pending fragment transactions; the lookup returns null when no offer is
	 * attached.
	 */
	private static Fragment invite(StudioActivity a) {
		ShadowLooper.idleMainLooper();
		return a.getFragmentManager().findFragmentByTag(SubscriptionInviteDialog.THE_TAG);
	}

	/**
	 * The export dialog is recognised as the latest dialog that is showing and has a format
	 * spinner; the method returns false when no dialog exists.
	 */
	private static boolean exportDialogOpen() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.format_spinner) != null;
	}

	@Test
	public void unpaidMidiExportOpensTheOfferWhichClosesWithoutStorePrices() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		// A second of startup's delayed tasks runs before the feature is requested.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		a.AskToExportMIDIFile();
		assertFalse(exportDialogOpen());
		Fragment offer = invite(a);
		assertNotNull(offer);
		TextView why = offer.getView().findViewById(R.id.text_limited_feature);
		assertEquals("MIDI export is disabled.", why.getText().toString());

		// The store gave no prices, so the table of plans cannot be filled and the offer closes.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// Within 200 ms the offer has removed itself.
		assertNull(invite(a));

		PrefManager.SaveInt(PurchaseManagerCommon.PROMO_LEVEL_PREF, 1);
		// The promo preference is read at request time, so saving it alone is enough to unlock the
		// export.
		a.AskToExportMIDIFile();
		assertNull(invite(a));
		assertTrue(exportDialogOpen());
	}
}
