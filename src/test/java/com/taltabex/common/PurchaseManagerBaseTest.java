/*
 * Robolectric tests of PurchaseManagerStudio's promo-code level and of its server check of store
 * purchases. Levels are set through PrefManager and SetPromoCodeActive. Server replies are fed
 * straight into promoListener as OnResponseReceived(account, code, json). VerifyPurchaseWithServer
 * is called three times with the same purchase, the PurchaseListener records what reaches the app,
 * and idling the looper lets posted callbacks run.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.taltabex.common.billing.IabHelperGooglePlay;
import com.taltabex.common.billing.IabResult;
import com.taltabex.common.ntrackapi.NtrackApi;
import com.taltabex.songtree.SongtreeApi;
import com.taltabex.studio.PurchaseManagerStudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Promo codes (a level comes only from an answer signed with the vendor's key) and the server check of store purchases. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerBaseTest {
	private static final String ACCOUNT = "someone@example.com";

	@Test
	public void storedLevelWithoutAccountOrCodeIsDropped() {
		PurchaseManagerStudio pm = new PurchaseManagerStudio();
		// A stored level 2 counts at first. RefreshPromoCodeStatus finds no stored account or code
		// and drops it, so even level one then reads false.
		PrefManager.SaveInt(PurchaseManagerCommon.PROMO_LEVEL_PREF, 2);
		assertTrue(pm.HasLevelTwo());
		pm.RefreshPromoCodeStatus();
		assertFalse(pm.HasLevelOne());
	}

	@Test
	public void serverAnswersChangeTheLevelOnlyWhenGenuine() {
		PurchaseManagerStudio pm = new PurchaseManagerStudio();
		// The listener field is reached through the base class.
		NtrackApi.Listener answer = ((PurchaseManagerBase) pm).promoListener;
		// An answer whose signature does not verify unlocks nothing.
		answer.OnResponseReceived(ACCOUNT, "CODE", "{\"result\":1,\"product\":\"10060\",\"signature\":\"AAAA\"}");
		// A reply with no signature field is refused as well.
		answer.OnResponseReceived(ACCOUNT, "CODE", "{\"result\":1,\"product\":\"10060\"}");
		assertFalse(pm.HasLevelOne());

		// Makes level 2 active for this account and code, so the replies below are checked against
		// a live code.
		pm.SetPromoCodeActive(2, ACCOUNT, "CODE");
		// Unreadable answers and other errors (e.g. the server unreachable) keep the level.
		answer.OnResponseReceived(ACCOUNT, "CODE", "");
		answer.OnResponseReceived(ACCOUNT, "CODE", "{\"result\":0,\"error_code\":-500}");
		assertTrue(pm.HasLevelTwo());
		// An invalid code, or one of another account, takes it away.
		answer.OnResponseReceived(ACCOUNT, "CODE", "{\"result\":0,\"error_code\":-102}");
		assertFalse(pm.HasLevelOne());
		// The account stays stored after the level is taken away.
		assertEquals(ACCOUNT, PrefManager.LoadString(PurchaseManagerCommon.PROMO_ACCOUNT_PREF));
	}

	@Test
	public void storePurchaseReachesTheAppOnlyOnceTheServerAcceptedIt() throws Exception {
		List<String> heard = new ArrayList<>();
		PurchaseManagerCommon.PurchaseListener app = new PurchaseManagerCommon.PurchaseListener() {
			public void OnItemPurchaseStateChange(String itemName, boolean purchased) { heard.add(itemName + "=" + purchased); }
			public void OnPurchaseFailed(String itemName, String itemId) { heard.add("failed"); }
			public void OnPurchaseSuccessNotLogged() { heard.add("not logged"); }
			public void OnInventoryRefreshed(PurchaseManagerCommon m, boolean success, String message, boolean fromQuery) { }
			public void OnBillingSetupFailed(PurchaseManagerCommon m) { }
		};
		Activity activity = Robolectric.setupActivity(Activity.class);
		PurchaseManagerStudio pm = new PurchaseManagerStudio();
		pm.StartSetup(activity, app, new IabHelperGooglePlay(activity, ""));
		Purchase bought = new Purchase("{\"productId\":\"" + PurchaseManagerStudio.SKU_LEVEL_ONE
				+ "\",\"purchaseState\":0,\"purchaseToken\":\"tok1\",\"packageName\":\"p\"}", "sig");
		IabResult ok = new IabResult(0, "Success");

		// With no user token set, the purchase cannot be logged and only
		// OnPurchaseSuccessNotLogged reaches the app.
		pm.VerifyPurchaseWithServer(ok, bought);
		ShadowLooper.idleMainLooper();
		assertEquals("[not logged]", heard.toString());

		SongtreeApi.SetUserToken("user-token");
		activity.finish(); // no request can be sent: the purchase stays unconfirmed
		// With a token but the activity finished, this call adds nothing to the list, which still
		// holds one entry.
		pm.VerifyPurchaseWithServer(ok, bought);
		ShadowLooper.idleMainLooper();
		assertEquals(1, heard.size());

		pm.setPurchaseProcessed("tok1"); // the server accepted it earlier
		// Once tok1 is marked processed, the check succeeds even with the activity still finished,
		// and the app hears the SKU as purchased.
		pm.VerifyPurchaseWithServer(ok, bought);
		ShadowLooper.idleMainLooper();
		assertEquals("[not logged, " + PurchaseManagerStudio.SKU_LEVEL_ONE + "=true]", heard.toString());
	}
}
