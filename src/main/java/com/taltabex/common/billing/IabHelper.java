/*
 * Holds the store-independent billing state and checks every request before handing it to the
 * abstract Do* methods that a store-specific subclass implements. Call startSetup once, first.
 * queryInventoryAsync and launchPurchaseFlow throw IllegalStateException until mSetupDone is true,
 * and startSetup only refuses a second call once it is. After dispose, each public entry point
 * that calls checkNotDisposed throws. The purchase listener lives in mPurchaseListener, which is
 * shared with the subclass, so the listener set last is the one that hears the outcome.
 */
package com.taltabex.common.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Store-independent part of in-app billing: setup state, listeners and the purchase entry points.
 * The store is reached through the Do* methods of IabHelperGooglePlay or IabHelperAmazon.
 */
public abstract class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * fromQuery is not read here: it goes from queryInventoryAsync to the listener unchanged.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, boolean fromQuery);
	}

	/**
	 * Only stored here, exactly as the constructor receives it, for subclasses to read.
	 */
	protected String mSignatureBase64;
	protected boolean mDebugLog = false;
	protected String mDebugTag = "IabHelper";
	/**
	 * Gates queryInventoryAsync and launchPurchaseFlow through checkSetupDone; startSetup throws
	 * once it is true.
	 */
	protected boolean mSetupDone = false;
	/**
	 * Set only by dispose and never cleared, so a disposed helper cannot be set up again.
	 */
	protected boolean mDisposed = false;
	protected boolean mSubscriptionsSupported = false;
	/**
	 * The itemType of the latest launchPurchaseFlow, "inapp" or "subs" from the two wrappers.
	 */
	protected String mPurchasingItemType;
	/**
	 * Replaced by startSetup and by each launchPurchaseFlow, and cleared by dispose.
	 */
	protected OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Every edition sells subscriptions; the one-time products of the studio demo and the tuner are
	 * fetched by a second, "inapp" query (IabHelperGooglePlay.finishInventoryQuery).
	 */
	public static String getPurchaseType() {
		// A fixed answer, so isPurchaseTypeInapp is false.
		return "subs";
	}

	public static boolean isPurchaseTypeInapp() {
		// With "subs" fixed above, "inapp".equals("subs") makes this false.
		return "inapp".equals(getPurchaseType());
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(Activity activity, OnIabSetupFinishedListener listener, OnIabPurchaseFinishedListener purchaseListener) {
		checkNotDisposed();
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
		// Stored before DoStartSetup runs, so the subclass already finds it in mPurchaseListener.
		mPurchaseListener = purchaseListener;
		logDebug("Starting in-app billing setup.");
		DoStartSetup(activity, listener, purchaseListener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, List<String> moreSubsSkus, QueryInventoryFinishedListener listener, boolean fromQuery) {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		// moreSkus are the one-time ids and moreSubsSkus the subscription ids.
		DoQueryInventoryAsync(moreSkus, moreSubsSkus, listener, fromQuery);
	}

	public void launchPurchaseFlow(Activity act, ProductOfferId sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// Uses no old skus and empty extra data; only the item type differs from the subscription
		// wrapper.
		launchPurchaseFlow(act, sku, "inapp", null, requestCode, listener, "");
	}

	public void launchSubscriptionPurchaseFlow(Activity act, ProductOfferId sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(act, sku, "subs", null, requestCode, listener, "");
	}

	/**
	 * The outcome reaches listener (kept as mPurchaseListener) when the store reports the purchase.
	 */
	public void launchPurchaseFlow(Activity act, ProductOfferId sku, String itemType, List<String> oldSkus, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;
		List<ProductOfferId> products = new ArrayList<ProductOfferId>();
		products.add(sku);
		// The single sku is wrapped in a list because the store call takes several products;
		// subscriptions is true only for exactly "subs", so any other itemType is sold as
		// one-time.
		DoLaunchPurchaseFlow(act, products, "subs".equals(itemType));
	}

	/**
	 * No disposed check here, so a second call does no harm; dropping the listener means this
	 * class reports nothing after it.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
		mPurchaseListener = null;
	}

	/**
	 * These defaults serve stores other than Amazon; IabHelperAmazon overrides IsAmazon to return
	 * true.
	 */
	public boolean IsAmazon() { return false; }

	public String GetAmazonUserId() { return ""; }

	public String GetPurchaseAmazonUserId(Purchase purchase) { return ""; }

	/** Clears the purchases the store reported; only the Amazon store keeps such local data. */
	public void RevokeSubscription() {}

	protected void checkNotDisposed() {
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	protected void checkSetupDone(String operation) {
		if (!mSetupDone) {
			// Logged whether or not debug logging is on, because logError is not gated by
			// mDebugLog.
			logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	protected void logDebug(String msg) {
		// Silent unless enableDebugLogging(true) was called; the tag is whatever the subclass
		// sets.
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	protected void logError(String msg) {
		Log.e(mDebugTag, "In-app billing error: " + msg);
	}

	/**
	 * The store-specific operations. The public methods above reach the store only through the Do*
	 * ones, and only after their state checks pass.
	 */
	public abstract void DoStartSetup(Activity activity, OnIabSetupFinishedListener listener, OnIabPurchaseFinishedListener purchaseListener);
	public abstract ProductDetails inventoryGetSkuDetails(String productId);
	public abstract void inventoryAddPurchase(Purchase purchase);
	public abstract boolean IsInventoryInitialized();
	public abstract List<String> inventoryGetAllOwnedSkus();
	public abstract List<String> inventoryGetAllSkus();
	public abstract Purchase inventoryGetPurchase(String productId);
	public abstract boolean inventoryHasPurchase(String productId);
	public abstract void consume(Purchase itemInfo, boolean sendResult) throws IabException;
	public abstract void queryPurchases();
	public abstract String GetCurrencySymbolFromFormattedPrice(String formattedPrice);
	public abstract void DoQueryInventoryAsync(List<String> moreSkus, List<String> moreSubscriptionsSkus, QueryInventoryFinishedListener listener, boolean fromQuery);
	public abstract void DoLaunchPurchaseFlow(Activity activity, List<ProductOfferId> products, boolean subscriptions);
	public abstract boolean PurchaseIsAmazon(Purchase purchase);
}
