package com.taltabex.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's subscription state as the Songtree server reports it (GetSubscriptionInfo). The
 * JSON keys are the field names; paymentState follows the store: 0 pending, 1 received, 2 free
 * trial. accountLevel is the level bought on the web, outside the app stores.
 */
public class nTrackSubscriptionInfo {
	public boolean valid = false;
	public boolean anySubscriptions = false;
	public int isExpired = 0;
	public int isAutorenewing = 0;
	public int paymentState = 0;
	public int revokePurchase = 0;
	public int paused = 0;
	public int accountLevel = 0;
	public String expiration = null;

	public static nTrackSubscriptionInfo FromJSONString(String json) {
		nTrackSubscriptionInfo info = new nTrackSubscriptionInfo();
		if (json == null) return info;
		try {
			JSONObject o = new JSONObject(json);
			info.anySubscriptions = o.optBoolean("anySubscriptions", false);
			info.isExpired = o.optInt("isExpired", 0);
			info.isAutorenewing = o.optInt("isAutorenewing", 0);
			info.paymentState = o.optInt("paymentState", 0);
			info.revokePurchase = o.optInt("revokePurchase", 0);
			info.paused = o.optInt("paused", 0);
			info.accountLevel = o.optInt("accountLevel", 0);
			info.expiration = o.isNull("expiration") ? null : o.optString("expiration", null);
			info.valid = true;
		} catch (JSONException e) {
			info.valid = false;
		}
		return info;
	}

	boolean PaymentOk() { return paymentState == 1 || paymentState == 2; }

	public boolean isPaused() { return paused != 0; }

	public boolean isActive() { return isExpired == 0 && isAutorenewing != 0 && PaymentOk() && !isPaused(); }

	/** Not expired, but it will not renew. */
	public boolean isActiveCancelled() { return isExpired == 0 && isAutorenewing == 0 && !isPaused(); }

	public boolean isCancelledAndExpired() { return isExpired != 0 && isAutorenewing == 0; }

	/** Still running while the store retries a failed payment. */
	public boolean inGracePeriod() { return isExpired == 0 && isAutorenewing != 0 && !PaymentOk() && !isPaused(); }

	/** Lapsed for a failed payment, but set to renew once it is fixed. */
	public boolean inAccountHold() { return isExpired != 0 && isAutorenewing != 0 && !PaymentOk() && !isPaused(); }
}
