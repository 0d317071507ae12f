/*
 * Marks the app as installed by the Amazon Appstore's installer package and starts the studio. Its
 * purchase manager must name that store, report no fetched prices and grant no level. A purchase
 * attempt must only raise the saved failure counter to 1.
 */
package com.taltabex.common.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.taltabex.common.PrefManager;
import com.taltabex.studio.PurchaseManagerStudio;
import com.taltabex.studio.StudioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Installed from the Amazon Appstore: its billing is not in this build, so nothing can be bought. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperAmazonTest {
	@Test
	public void amazonInstallRefusesPurchases() {
		Application app = RuntimeEnvironment.getApplication();
		// The installer package name is what decides the store; the base-activity test shows
		// CreateHelper following it.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		PurchaseManagerStudio pm = a.purchaseManager;
		assertTrue(pm.IsAmazonAppstore());
		assertEquals("#58204", pm.GetStoreName());
		assertFalse(pm.ArePricesFetched());
		// Level 1 is locked before the purchase attempt.
		assertFalse(a.HasLevel(1, false, ""));

		pm.PurchaseLevel(1, false);
		ShadowLooper.idleMainLooper();
		// One refused attempt leaves exactly one recorded failure, and the level stays locked.
		assertEquals(1, PrefManager.LoadInt("ntrack_purchase_failures_counter", 0));
		assertFalse(a.HasLevel(1, false, ""));
	}
}
