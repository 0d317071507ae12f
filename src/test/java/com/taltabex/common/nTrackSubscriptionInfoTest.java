/*
 * Parses server subscription JSON through FromJSONString and checks the state predicates for
 * combinations of the expired, auto-renewing, payment-state and paused values. Text that is not
 * JSON yields an object whose valid flag is false.
 */
package com.taltabex.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account's subscription state from the server, which decides the lapsed-subscription offer. */
@RunWith(RobolectricTestRunner.class)
public class nTrackSubscriptionInfoTest {
	/**
	 * anySubscriptions and expiration are fixed; the four arguments fill the fields that vary.
	 */
	private static nTrackSubscriptionInfo info(int expired, int autorenewing, int payment, int paused) {
		return nTrackSubscriptionInfo.FromJSONString("{\"anySubscriptions\":true,\"isExpired\":" + expired + ",\"isAutorenewing\":"
				+ autorenewing + ",\"paymentState\":" + payment + ",\"paused\":" + paused + ",\"expiration\":\"2027-01-01\"}");
	}

	@Test
	public void statesFollowExpiryRenewalAndPayment() {
		assertTrue(info(0, 1, 1, 0).isActive());
		assertTrue(info(0, 1, 2, 0).isActive()); // free trial
		// Payment state 0 while renewing and unexpired is a grace period, not active; once
		// expired, it is account hold.
		assertTrue(info(0, 1, 0, 0).inGracePeriod());
		assertFalse(info(0, 1, 0, 0).isActive());
		assertTrue(info(1, 1, 0, 0).inAccountHold());
		// With renewal off, the subscription is active-cancelled while unexpired and
		// cancelled-and-expired afterwards.
		assertTrue(info(0, 0, 1, 0).isActiveCancelled());
		assertTrue(info(1, 0, 1, 0).isCancelledAndExpired());
		assertTrue(info(0, 1, 1, 1).isPaused());
		// Paused over an otherwise active state is neither active nor in grace.
		assertFalse(info(0, 1, 1, 1).isActive() || info(0, 1, 1, 1).inGracePeriod());
		assertFalse(nTrackSubscriptionInfo.FromJSONString("<html>").valid);
	}
}
