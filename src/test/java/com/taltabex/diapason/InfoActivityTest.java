package com.taltabex.diapason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.taltabex.studio.R;

/** The info screen and its links. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	@Test
	public void showsTheInfoPageAndOpensLinksWithOrWithoutScheme() {
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.info_slides));

		activity.BrowseURL("www.example.org/tuner");
		// getNextStartedActivity removes the intent it returns, so each later call reads the
		// intent of the most recent action.
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example.org/tuner", link.getDataString());
		activity.BrowseURL("https://www.example.org");
		assertEquals("https://www.example.org", shadowOf(activity).getNextStartedActivity().getDataString());

		// Without the Facebook app the page opens in the browser.
		activity.openFacebook();
		assertEquals("https", shadowOf(activity).getNextStartedActivity().getData().getScheme());
	}
}
