/*
 * Puts a ContestBannerView into a bare Robolectric activity and feeds it a contest SongInfo. It
 * checks that the two row tags become two text lines and that the button starts a view intent for
 * the contest address. A plain SongInfo set afterwards must leave the button starting nothing.
 */
package com.taltabex.songtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contest banner of a song page: the contest's two lines and its "learn more" link. */
@RunWith(RobolectricTestRunner.class)
public class ContestBannerViewTest {

	@Test
	public void contestSongShowsItsLinesAndOpensTheContestPage() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ContestBannerView banner = new ContestBannerView(a);
		a.setContentView(banner);
		SongInfo song = new SongInfo();
		song.isContest = true;
		// The text outside the row1 and row2 tags, "intro" and the space between the rows, is
		// expected to be dropped, and the two rows are joined by a newline.
		song.contestText = "intro<row1>Cover contest</row1> <row2>Ends Friday</row2>";
		song.contestUrl = "https://contest.example/rules";
		song.treeImage1 = "";
		banner.SetSongInfo(song);

		assertEquals("Cover contest\nEnds Friday", CommunityTest.find(banner, TextView.class).getText().toString());
		CommunityTest.find(banner, Button.class).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so the null check after
		// the second click sees only what that click started.
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://contest.example/rules", open.getDataString());

		// a song outside the contest has no link to follow
		banner.SetSongInfo(new SongInfo());
		CommunityTest.find(banner, Button.class).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
