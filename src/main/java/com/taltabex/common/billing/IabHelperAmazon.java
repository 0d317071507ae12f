/*
 * Stands in for the Amazon store without contacting it. Setup and inventory queries answer
 * response 3 to their listener, a purchase answers -1006 with a null purchase, consume throws
 * -1010, and every inventory lookup is empty or null. This class never sets mSetupDone.
 */
package com.taltabex.common.billing;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing on the Amazon Appstore, chosen when the app was installed from it. The Amazon in-app
 * purchasing service is not part of this build, so setup reports failure and nothing is owned.
 */
public class IabHelperAmazon extends IabHelper {
	public IabHelperAmazon(Activity activity, String base64PublicKey) {
		super(activity, base64PublicKey);
		// Set after super, so the base class's log calls also use this tag.
		mDebugTag = "IabHelperAmazon";
	}

	@Override
	public void DoStartSetup(Activity activity, OnIabSetupFinishedListener listener, OnIabPurchaseFinishedListener purchaseListener) {
		logError("Amazon in-app purchasing is not available.");
		// Called synchronously on the caller's thread, so the listener runs before startSetup
		// returns; a null listener gets nothing.
		if (listener != null)
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable."));
	}

	@Override
	public boolean IsAmazon() { return true; }

	@Override
	public ProductDetails inventoryGetSkuDetails(String productId) { return null; }

	@Override
	public void inventoryAddPurchase(Purchase purchase) {}

	@Override
	public boolean IsInventoryInitialized() { return false; }

	@Override
	public List<String> inventoryGetAllOwnedSkus() { return new ArrayList<String>(); }

	@Override
	public List<String> inventoryGetAllSkus() { return new ArrayList<String>(); }

	@Override
	public Purchase inventoryGetPurchase(String productId) { return null; }

	@Override
	public boolean inventoryHasPurchase(String productId) { return false; }

	@Override
	public void consume(Purchase itemInfo, boolean sendResult) throws IabException {
		// Thrown for any purchase, whatever the value of sendResult.
		throw new IabException(-1010, "illegal state");
	}

	@Override
	public void queryPurchases() {}

	/**
	 * "$" for any input, including null.
	 */
	@Override
	public String GetCurrencySymbolFromFormattedPrice(String formattedPrice) { return "$"; }

	@Override
	public void DoQueryInventoryAsync(List<String> moreSkus, List<String> moreSubscriptionsSkus, QueryInventoryFinishedListener listener, boolean fromQuery) {
		if (listener != null)
			listener.onQueryInventoryFinished(new IabResult(3, "Billing service unavailable."), fromQuery);
	}

	@Override
	public void DoLaunchPurchaseFlow(Activity activity, List<ProductOfferId> products, boolean subscriptions) {
		// mPurchaseListener is the listener that the base launchPurchaseFlow stored just before
		// this call, so the caller's own listener hears the failure.
		if (mPurchaseListener != null)
			mPurchaseListener.onIabPurchaseFinished(new IabResult(-1006, "Billing service not ready."), null);
	}

	@Override
	public boolean PurchaseIsAmazon(Purchase purchase) { return true; }
}
