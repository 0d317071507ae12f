package com.taltabex.songtree.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.taltabex.studio.StudioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages become system notifications that open the app. */
@RunWith(RobolectricTestRunner.class)
public class SongtreeGcmListenerServiceTest {

	private static RemoteMessage message(String... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
		return new RemoteMessage(b);
	}

	private static Notification shown() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(0);
	}

	@Test
	public void pushMessageIsShownAndOpensTheApp() {
		SongtreeGcmListenerService service = Robolectric.setupService(SongtreeGcmListenerService.class);
		service.onMessageReceived(message("message", "ann likes your song", "num_notifications", "3"));
		Notification n = shown();
		assertEquals("Songtree", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("ann likes your song", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("and 2 more events", n.extras.getString(Notification.EXTRA_SUB_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(StudioActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("com.taltabex.songtree.GOT_NOTIFICATION", open.getAction());

		// news with a link open the page; a message without a count is still shown
		service.onMessageReceived(message("message", "new version", "channelid", "ntracknews", "title", "News", "link", "https://news.example/1"));
		n = shown();
		assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("https://news.example/1", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		assertEquals("ntracknews_id", n.getChannelId());
	}
}
