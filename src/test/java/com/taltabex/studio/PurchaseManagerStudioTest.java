/*
 * Checks the licence levels that StudioActivity and its purchase manager report, starting from a
 * cached list of owned products saved in preferences before launch. A higher product implies the
 * lower levels, and a promo code grants its level and those below it. Ads are wanted only when the
 * ad-supported flag is saved and no level is owned.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltabex.common.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** The studio's subscription levels, as the studio screen asks for them. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerStudioTest {
	/**
	 * Idling after setup lets work posted during startup run before the test asks for levels.
	 */
	private static StudioActivity launch() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** The store cache the purchase manager keeps of the last owned products; only a test writes it. */
	private static void ownedBefore(String... skus) {
		// With no skus an empty list is saved, which leaves no product in the cache.
		PrefManager.SaveObject(new ArrayList<>(Arrays.asList(skus)), "ntrack_cache_degli_acquisti_preferences_LIST");
	}

	@Test
	public void unpaidStudioHasNoLevelAndNoAds() {
		StudioActivity a = launch();
		assertFalse(a.HasLevel(1, false, ""));
		assertFalse(a.HasLevel(2, false, ""));
		assertFalse(a.purchaseManager.HasLevelThree());
		assertFalse(a.WantAds());
		// With no level owned, the ad-supported flag alone decides WantAds.
		PrefManager.SaveBool("ntrackadsupported", true);
		assertTrue(a.WantAds());
	}

	@Test
	public void lastKnownPurchasesUnlockWhileTheStoreIsUnreachable() {
		ownedBefore(PurchaseManagerStudio.SKU_LEVEL_ONE);
		StudioActivity a = launch();
		assertTrue(a.HasLevel(1, false, ""));
		assertFalse(a.HasLevel(2, false, ""));
		// Owning level one turns ads off even with the flag set.
		PrefManager.SaveBool("ntrackadsupported", true);
		assertFalse(a.WantAds());
	}

	@Test
	public void higherLevelsAndPromoCodesIncludeTheLowerOnes() {
		ownedBefore(PurchaseManagerStudio.SKU_LEVEL_THREE_ANNUAL);
		PurchaseManagerStudio pm = launch().purchaseManager;
		assertTrue(pm.HasLevelThree() && pm.HasLevelTwo() && pm.HasLevelOne());

		ownedBefore(PurchaseManagerStudio.SKU_PRO_ONETIME);
		// The cache is written after launch, so LoadPurchaseCache is needed for the manager to see
		// the change.
		pm.LoadPurchaseCache();
		assertTrue(pm.HasLevelTwo() && pm.HasLevelOne());
		assertFalse(pm.HasLevelThree());

		ownedBefore();
		pm.LoadPurchaseCache();
		// Promo level 1 gives HasLevelOne but not HasLevelTwo; promo level 2 then gives one and
		// two but still not three.
		pm.SetPromoCodeActive(1, "a@b.c", "CODE");
		assertTrue(pm.HasLevelOne());
		assertFalse(pm.HasLevelTwo());
		pm.SetPromoCodeActive(2, "a@b.c", "CODE");
		assertTrue(pm.HasLevelTwo() && pm.HasLevelOne());
		assertFalse(pm.HasLevelThree());
	}
}
