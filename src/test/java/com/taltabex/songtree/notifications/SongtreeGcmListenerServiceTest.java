/*
 * Runs the push-message service and the registration service under Robolectric, then checks the
 * result in the shadow NotificationManager or in the log. message builds the broadcast that
 * carries a push, and shown reads back the notification posted under id 0. The first test reuses
 * one service instance for two messages, and its second check depends on the news message being
 * posted under that same id, replacing the first. The registration test creates the Firebase init
 * provider first and then waits on the log, because the token fetch reports its failure later.
 */
package com.taltabex.songtree.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.provider.FirebaseInitProvider;
import com.taltabex.studio.StudioActivity;

import com.taltabex.songtree.SongtreeApiTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Push messages become system notifications that open the app; without Play services registration fails. */
@RunWith(RobolectricTestRunner.class)
public class SongtreeGcmListenerServiceTest {

	// a push message as Play services hands it to the app
	private static Intent message(String... kv) {
		// The receiver lookup at 45 matches on this action, so the extras added below do not
		// affect which receiver is found.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Arguments are read as key, value pairs, so message("a", "1", "b", "2") puts a=1 and b=2,
		// and callers must pass an even count.
		for (int i = 0; i < kv.length; i += 2) intent.putExtra(kv[i], kv[i + 1]);
		return intent;
	}

	/**
	 * Returns null when nothing was posted under id 0, so a missing notification fails at the
	 * first dereference of the result.
	 */
	private static Notification shown() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(0);
	}

	@Test
	public void pushMessageIsShownAndOpensTheApp() {
		// Play services hands each push to the receiver that the manifest declares.
		assertEquals("com.google.firebase.iid.FirebaseInstanceIdReceiver", RuntimeEnvironment.getApplication().getPackageManager()
				.queryBroadcastReceivers(message().setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0).get(0).activityInfo.name);
		// setupService runs the service's creation lifecycle, so it has a context for posting
		// before handleIntent is called.
		SongtreeGcmListenerService service = Robolectric.setupService(SongtreeGcmListenerService.class);
		// A count of 3 becomes the sub text checked at 52, "and 2 more events": the one shown plus
		// two more.
		service.handleIntent(message("message", "ann likes your song", "num_notifications", "3"));
		Notification n = shown();
		assertEquals("Songtree", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("ann likes your song", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("and 2 more events", n.extras.getString(Notification.EXTRA_SUB_TEXT));
		// getSavedIntent unwraps the PendingIntent, so the next lines check the activity and
		// action that a tap would start.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(StudioActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("com.taltabex.songtree.GOT_NOTIFICATION", open.getAction());

		// news with a link open the page; a message without a count is still shown
		service.handleIntent(message("message", "new version", "channelid", "ntracknews", "title", "News", "link", "https://news.example/1"));
		n = shown();
		assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
		// With a link extra, the tap intent carries the link as its data, so it opens the page
		// rather than the studio.
		assertEquals("https://news.example/1", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		// The channel id is the channelid extra with "_id" appended.
		assertEquals("ntracknews_id", n.getChannelId());
	}

	@Test
	public void pushWithABadCountIsStillShown() {
		SongtreeGcmListenerService service = Robolectric.setupService(SongtreeGcmListenerService.class);
		service.handleIntent(message("message", "ann likes your song", "num_notifications", ""));
		assertEquals("ann likes your song", shown().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void registrationFailsWithoutPlayServices() throws Exception {
		// the host starts the init provider of the manifest before anything else
		Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
		// handleIntent runs the service body directly, but the token fetch completes later, so the
		// test polls the log next.
		Robolectric.buildIntentService(SongtreeRegistrationIntentService.class).handleIntent();
		SongtreeApiTest.until(() -> !ShadowLog.getLogsForTag("RegIntentService").isEmpty());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RegIntentService");
		assertEquals("Fetching FCM registration token failed", logs.get(0).msg);
		// The logged throwable's message names the missing instance-id service as the cause.
		assertTrue(logs.get(0).throwable.getMessage().contains("MISSING_INSTANCEID_SERVICE"));
		// After the failure the stored token is still the empty string.
		assertEquals("", SongtreeNotifications.GetGcmToken());
	}
}
