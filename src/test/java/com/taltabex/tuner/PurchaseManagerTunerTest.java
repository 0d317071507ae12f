/*
 * Checks which product ids in the saved purchase cache make PurchaseManagerTuner report Tuner Pro.
 * proWith writes the given ids as the cached list, loads that list into a new manager and returns
 * IsTunerPurchased.
 */
package com.taltabex.tuner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltabex.common.PrefManager;
import com.taltabex.common.billing.TunerPurchaseHelper;
import com.taltabex.studio.PurchaseManagerStudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Tuner Pro: bought once (ad removal) or held through the weekly subscription. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTunerTest {
	private static boolean proWith(String... owned) {
		PrefManager.SaveObject(new ArrayList<>(Arrays.asList(owned)), "ntrack_cache_degli_acquisti_preferences_LIST");
		PurchaseManagerTuner pm = new PurchaseManagerTuner();
		pm.LoadPurchaseCache();
		return pm.IsTunerPurchased();
	}

	@Test
	public void onlyTunerProductsMakeTheTunerPro() {
		// An empty cache gives no Pro.
		assertFalse(proWith());
		// A studio product alone does not unlock the tuner, even though it sits in the same cached
		// list.
		assertFalse(proWith(PurchaseManagerStudio.SKU_LEVEL_THREE));
		assertTrue(proWith(TunerPurchaseHelper.REMOVE_ADS));
		assertTrue(proWith(TunerPurchaseHelper.WEEKLY));
		assertTrue(proWith(TunerPurchaseHelper.WEEKLY_NOTRIAL));
	}
}
