/*
 * Checks TimeHelper's duration text and its relative-time text between two dates. The distance
 * helper measures from the epoch to the given offset, so each case fixes the gap in milliseconds
 * and the text expected for it.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The durations and "n days ago" texts that the Songtree views show. */
@RunWith(RobolectricTestRunner.class)
public class TimeHelperTest {
	private static final long HOUR = 3600_000L;

	private static String distance(long millis) {
		return TimeHelper.TimeDistance(new Date(0), new Date(millis));
	}

	@Test
	public void durationIsMinutesAndSecondsWithoutHours() {
		// 3725.9 seconds is 62 minutes and 5 seconds: the fraction is dropped, and minutes run
		// past 60 instead of carrying into hours.
		assertEquals("62:05", TimeHelper.HumanizeDuration(3725.9));
		assertEquals("00:00", TimeHelper.HumanizeDuration(0));
	}

	@Test
	public void distancePicksTheLargestWholeUnit() {
		// Gaps of zero, of minus 5 ms and of one minute all give the same text.
		assertEquals("#58220", distance(0));
		assertEquals("#58220", distance(-5));
		assertEquals("#58220", distance(60_000L));
		assertEquals("#58224", distance(5 * 60_000L));
		assertEquals("#58225", distance(HOUR));
		assertEquals("#58226", distance(5 * HOUR));
		assertEquals("#58229", distance(24 * HOUR));
		assertEquals("#58228", distance(3 * 24 * HOUR));
		// 732 hours is 30.5 days.
		assertEquals("#2389", distance(732 * HOUR));
		assertEquals("#2390", distance(50 * 24 * HOUR * 2));
		// 8766 hours is 365.25 days, so the last two cases are one and three such years.
		assertEquals("#2387", distance(8766 * HOUR));
		assertEquals("#2388", distance(3 * 8766 * HOUR));
	}

	@Test
	public void unparsableDateIsReturnedAsItIs() {
		// A string that does not parse as a date comes back unchanged.
		assertEquals("yesterday", TimeHelper.TimeDistanceFromNow("yesterday"));
	}
}
