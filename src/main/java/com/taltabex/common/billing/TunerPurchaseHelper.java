package com.taltabex.common.billing;

import com.taltabex.common.PurchaseManagerCommon;
import com.taltabex.tuner.TunerPagerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tuner's products: a one-time ad removal and a weekly subscription with and without trial.
 */
public class TunerPurchaseHelper {
	public static final String REMOVE_ADS = "removeads";
	public static final String WEEKLY = "com.taltabex.tuner.weeklysubscription";
	public static final String WEEKLY_NOTRIAL = "com.taltabex.tuner.weeklysubscription.notrial";

	public static List<String> GetItemsListForQuery() {
		return new ArrayList<String>(Arrays.asList(REMOVE_ADS));
	}

	public static List<String> GetItemsListForQuerySubs() {
		return new ArrayList<String>(Arrays.asList(WEEKLY, WEEKLY_NOTRIAL));
	}

	public static List<String> GetAllOwnedSubscriptionSkus(PurchaseManagerCommon manager) {
		List<String> owned = manager.GetAllOwnedSkusForLevel("weeklysubscription");
		return owned != null ? owned : new ArrayList<String>();
	}

	/**
	 * The store's public key for this app is not part of the sources: with none, no purchase
	 * signature verifies (Security.verifyPurchase), so nothing counts as bought.
	 */
	public static String GetAppPublicKey() {
		return "";
	}

	public static String GetAppPublicKeyDemo() {
		return GetAppPublicKey();
	}

	/**
	 * After a successful refresh the host is told whether the tuner is bought, under the first
	 * owned tuner product (or the ad removal when none is owned).
	 */
	public static void OnInventoryRefreshed(PurchaseManagerCommon manager, boolean success, String message, boolean fromQuery, TunerPagerActivity host) {
		if (!success || host == null)
			return;
		String item = REMOVE_ADS;
		for (String sku : new String[]{REMOVE_ADS, WEEKLY_NOTRIAL, WEEKLY}) {
			if (manager.IsSubscribedTo(sku)) {
				item = sku;
				break;
			}
		}
		host.OnItemPurchaseStateChange(item, manager.IsTunerPurchased());
	}
}
