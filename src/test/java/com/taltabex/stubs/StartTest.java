package com.taltabex.stubs;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The start: only the editions whose build is free can be started. */
public class StartTest {
	@Test
	public void aPaidEditionIsRefused() {
		System.setProperty("start.edition", "ntrackstudio");
		try {
			assertThrows(IllegalArgumentException.class, () -> new Start().start());
		} finally {
			System.clearProperty("start.edition");
		}
	}
}
