/*
 * Drives PurchaseManagerStudio through IabHelperGooglePlay, with an RSA key pair made for each
 * test to sign purchase JSON. Purchases whose signature fails against the helper's key are
 * reported through the listener's OnPurchaseFailed, and so are failed purchase results, but a user
 * cancel is not. Only purchases in state 0 unlock a level, and what RefreshPurchaseCache saves is
 * read back by a new manager. The last test feeds subscription product details and checks the
 * prices, trial length and discount derived from them.
 */
package com.taltabex.common.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.taltabex.common.PurchaseManagerCommon;
import com.taltabex.studio.PurchaseManagerStudio;

import com.taltabex.songtree.SongtreeApiTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Store purchases: only correctly signed, completed ones unlock anything. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperGooglePlayTest {
	/**
	 * Made in setUp for each test: the private half signs purchases, and the public half is handed
	 * to the helper in Base64.
	 */
	private KeyPair store;
	private Activity activity;
	/**
	 * Item ids passed to OnPurchaseFailed, in order; the tests assert on its size and contents.
	 */
	private final List<String> failures = new ArrayList<>();

	/**
	 * Only OnPurchaseFailed records anything; the other callbacks are ignored.
	 */
	private final PurchaseManagerCommon.PurchaseListener listener = new PurchaseManagerCommon.PurchaseListener() {
		public void OnItemPurchaseStateChange(String itemName, boolean purchaseState) { }
		public void OnPurchaseFailed(String itemName, String itemId) { failures.add(itemId); }
		public void OnPurchaseSuccessNotLogged() { }
		public void OnInventoryRefreshed(PurchaseManagerCommon m, boolean success, String message, boolean fromQuery) { }
		public void OnBillingSetupFailed(PurchaseManagerCommon m) { }
	};

	@Before
	public void setUp() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		store = gen.generateKeyPair();
		activity = Robolectric.setupActivity(Activity.class);
	}

	private Purchase purchase(String sku, int state, String token, boolean signed) throws Exception {
		String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.taltabex.studio.demo\",\"productId\":\"" + sku
				+ "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\"}";
		// Signs with SHA1withRSA using the test key.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(store.getPrivate());
		// With signed false, the signature is taken over the JSON with its order id changed, so it
		// is a real signature but not one for the JSON the purchase carries.
		s.update((signed ? json : json.replace("GPA.1", "GPA.2")).getBytes());
		// The Base64 signature is paired with the unchanged JSON.
		return new Purchase(json, Base64.getEncoder().encodeToString(s.sign()));
	}

	/**
	 * Setup is started and the main looper idled, so setup work posted there finishes before the
	 * helper is used.
	 */
	private IabHelperGooglePlay setUpStore(PurchaseManagerStudio pm, String key) {
		IabHelperGooglePlay helper = new IabHelperGooglePlay(activity, key);
		pm.StartSetup(activity, listener, helper);
		ShadowLooper.idleMainLooper();
		return helper;
	}

	@Test
	public void forgedOrFailedPurchasesAreReportedButACancelIsNot() throws Exception {
		// The public key's standard X.509 encoding, in Base64, is the form the helper is given.
		String key = Base64.getEncoder().encodeToString(store.getPublic().getEncoded());
		PurchaseManagerStudio pm = new PurchaseManagerStudio();
		IabHelperGooglePlay helper = setUpStore(pm, key);
		// A result of -1005 with "User canceled." adds no failure.
		pm.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
		assertEquals(0, failures.size());

		// A correctly signed purchase in state 0 is accepted without a failure.
		helper.handlePurchase(purchase(PurchaseManagerStudio.SKU_LEVEL_TWO, 0, "t1", true));
		ShadowLooper.idleMainLooper();
		assertEquals(0, failures.size());

		// The mismatched signature is reported once, with an id whose text contains "Signature
		// verification failed".
		helper.handlePurchase(purchase(PurchaseManagerStudio.SKU_LEVEL_TWO, 0, "t2", false));
		ShadowLooper.idleMainLooper();
		assertEquals(1, failures.size());
		assertTrue(failures.get(0).contains("Signature verification failed"));

		// The app's own key is not in the sources: then no purchase verifies at all.
		PurchaseManagerStudio app = new PurchaseManagerStudio();
		// The purchase is signed with the test key, so checked against the demo key it fails, and
		// the count rises to 2.
		IabHelperGooglePlay appHelper = setUpStore(app, app.GetAppPublicKeyDemo());
		appHelper.handlePurchase(purchase(PurchaseManagerStudio.SKU_LEVEL_TWO, 0, "t3", true));
		ShadowLooper.idleMainLooper();
		assertEquals(2, failures.size());

		// A result of -1012 is reported, making 3 failures.
		pm.onIabPurchaseFinished(new IabResult(-1012, "Item unavailable."), null);
		assertEquals(3, failures.size());
	}

	@Test
	public void onlyCompletedPurchasesUnlockAndAreRemembered() throws Exception {
		PurchaseManagerStudio pm = new PurchaseManagerStudio();
		IabHelperGooglePlay helper = setUpStore(pm, "");
		Inventory inv = new Inventory();
		// These purchases go straight into the helper's inventory instead of through
		// handlePurchase.
		inv.addPurchase(purchase(PurchaseManagerStudio.SKU_LEVEL_ONE, 0, "t1", true));
		// Level one's purchase has state 0 and unlocks; level two's has state 4 and does not.
		inv.addPurchase(purchase(PurchaseManagerStudio.SKU_LEVEL_TWO, 4, "t2", true));
		helper.inventory = inv;
		assertTrue(pm.HasLevelOne());
		assertFalse(pm.HasLevelTwo());

		pm.RefreshPurchaseCache();
		PurchaseManagerStudio later = new PurchaseManagerStudio();
		// The check reloads the cache each time it runs, so a save that lands later is still
		// picked up.
		SongtreeApiTest.until(() -> {
			later.LoadPurchaseCache();
			return later.IsSubscribedTo(PurchaseManagerStudio.SKU_LEVEL_ONE);
		});
		assertTrue(later.HasLevelOne());
		assertFalse(later.HasLevelTwo());
	}

	/**
	 * Builds one pricing phase: an ISO 8601 billing period, the price in micros (9990000 is 9.99),
	 * the formatted price, EUR, a recurrence mode and one billing cycle.
	 */
	private static String phase(String period, long micros, String price, int recurrence) {
		return "{\"billingPeriod\":\"" + period + "\",\"priceAmountMicros\":" + micros + ",\"formattedPrice\":\"" + price
				+ "\",\"priceCurrencyCode\":\"EUR\",\"recurrenceMode\":" + recurrence + ",\"billingCycleCount\":1}";
	}

	/**
	 * The offer id is left out when null; the token joins base plan and offer id, so a null id
	 * adds the text "null".
	 */
	private static String offer(String basePlan, String offerId, String... phases) {
		return "{\"basePlanId\":\"" + basePlan + "\"," + (offerId == null ? "" : "\"offerId\":\"" + offerId + "\",")
				+ "\"offerIdToken\":\"token-" + basePlan + offerId + "\",\"offerTags\":[],\"pricingPhases\":[" + String.join(",", phases) + "]}";
	}

	/** Product details as the store sends them. */
	private static com.android.billingclient.api.ProductDetails product(String sku, String... offers) throws Exception {
		// The constructor that takes the JSON string is reached by reflection and made accessible.
		java.lang.reflect.Constructor<com.android.billingclient.api.ProductDetails> c =
				com.android.billingclient.api.ProductDetails.class.getDeclaredConstructor(String.class);
		c.setAccessible(true);
		return c.newInstance("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"title\":\"t\",\"name\":\"n\",\"description\":\"d\","
				+ "\"subscriptionOfferDetails\":[" + String.join(",", offers) + "]}");
	}

	@Test
	public void annualSuiteOfferShowsTrialMonthlyPriceAndDiscount() throws Exception {
		PurchaseManagerStudio pm = new PurchaseManagerStudio();
		IabHelperGooglePlay helper = setUpStore(pm, "");
		Inventory inv = new Inventory();
		// The monthly suite costs 9.99 a month.
		inv.addSkuDetails(product(PurchaseManagerStudio.SKU_LEVEL_THREE, offer("monthly", null, phase("P1M", 9990000, "€9.99", 1))));
		// The annual product has a trial offer, a free month followed by a year at 71.88, and a
		// plain annual offer at 71.88.
		inv.addSkuDetails(product(PurchaseManagerStudio.SKU_LEVEL_THREE_ANNUAL,
				offer("annual", "trial", phase("P1M", 0, "Free", 2), phase("P1Y", 71880000, "€71.88", 1)),
				offer("annual", null, phase("P1Y", 71880000, "€71.88", 1))));
		helper.inventory = inv;

		assertEquals("€9.99", pm.GetSubscriptionPrice(3, null));
		assertEquals("€71.88", pm.getAnnualSuitePriceFormatted());
		// The trial offer's P1M free phase counts as 30 days.
		assertEquals(30, pm.GetAnnualFreeTrialDays("trial"));
		// 71.88 / 12 = 5.99 a month.
		assertEquals("€5.99", pm.getAnnualSuitePricePerMonthFormatted());
		// Twelve months at 9.99 cost 119.88, and 71.88 / 119.88 is about 0.60, so the annual plan
		// saves 40%.
		assertEquals("40%", pm.getAnnualDiscount());
	}
}
