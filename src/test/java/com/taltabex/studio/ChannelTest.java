package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Mixer channel ids: mode and order packed in one int, and the names shown for them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
	@Test
	public void idsKeepModeAndOrderAndNameTheChannel() {
		int group = Channel.ToRawId(Channel.Mode.Group, -999);
		assertEquals(Channel.Mode.Group, Channel.GetMode(group));
		assertEquals(-999, Channel.GetOrder(group));
		int invalid = Channel.ToRawId(Channel.Mode.Invalid, 7);
		assertEquals(Channel.Mode.Invalid, Channel.GetMode(invalid));
		assertEquals(7, Channel.GetOrder(invalid));
		// Shown 1-based; the engine stand-in reports plain audio tracks.
		assertEquals("Aux 3", Channel.GetName(Channel.ToRawId(Channel.Mode.Aux, 2)));
		assertEquals("Master 1", Channel.GetName(Channel.ToRawId(Channel.Mode.Master, 0)));
		assertEquals("Invalid 8", Channel.GetName(invalid));
		// Fewer than 4 effects: always room for one more.
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		assertTrue(Channel.CanAddEffect(group, a));
	}
}
