/*
 * parseDuration counts a week as 7 days, a month as 30 and a year as 365, so P2W3D is 14 + 3 = 17.
 * Text not in ISO form gives 0, and null gives 7.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Free-trial lengths, read from the store's ISO 8601 billing periods. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerCommonTest {
	@Test
	public void trialPeriodsBecomeDays() {
		assertEquals(3, PurchaseManagerCommon.parseDuration("P3D"));
		assertEquals(7, PurchaseManagerCommon.parseDuration("P1W"));
		assertEquals(17, PurchaseManagerCommon.parseDuration("P2W3D"));
		assertEquals(30, PurchaseManagerCommon.parseDuration("P1M"));
		assertEquals(365, PurchaseManagerCommon.parseDuration("P1Y"));
		assertEquals(0, PurchaseManagerCommon.parseDuration("7 days"));
		assertEquals(7, PurchaseManagerCommon.parseDuration(null));
	}
}
