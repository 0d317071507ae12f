/*
 * Receives Firebase push messages, turns them into system notifications, and handles registration
 * token refreshes. onMessageReceived reads the data payload, and sendNotification may first
 * download an image with Volley. DoSendNotification then builds the tap intent, picks the channel,
 * icons and title, and posts the notification, creating the channel on Android O and later. Token
 * changes flow from onNewToken to sendRegistrationToServer. That method stores the token, forwards
 * it to the Songtree server when a user token exists, and subscribes to the news topic.
 */
package com.taltabex.songtree.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taltabex.PostRequest;
import com.taltabex.common.PrefManager;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.CommunityActivityFullscreen;
import com.taltabex.songtree.SongtreeApi;
import com.taltabex.studio.R;
import com.taltabex.studio.StudioActivity;

import java.util.Map;

public class SongtreeGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage The message data.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Every field comes from the data payload as a string; an absent key reads as null.
        Map<String, String> data = remoteMessage.getData();

        String message = data.get("message");
        String songid = data.get("songidnew");
        String notificationid = data.get("notificationid");
        String channelid = data.get("channelid");
        String title = data.get("title");
        String image = data.get("image");
        String link = data.get("link");
        String imgThumbnail = data.get("imgthumb");
        String action = data.get("action");
        String actionPar = data.get("action_par");
        String numNoteStr = data.get("num_notifications");

        // An absent or non-numeric imgthumb leaves 0, so a downloaded picture appears only in the
        // expanded style and not as the large icon.
        int useImgThumbnail = parseIntOrZero(imgThumbnail);

        // This count drives the multi-event icon and the "more events" subtext in
        // DoSendNotification.
        int numNotifications = parseIntOrZero(numNoteStr);

        sendNotification(message, numNotifications, channelid, title, image, link, useImgThumbnail, action, actionPar);

    }

    /**
     * The number in s, or 0 when s is absent or not a number.
     */
    private static int parseIntOrZero(String s) {
        try {
            return s != null ? Integer.parseInt(s) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Builds and posts one notification. bmp is the downloaded picture or null, and a
     * notificationNumber above 1 switches to the multi-event icon and subtext.
     */
    private void DoSendNotification(String message, int notificationNumber, String channelid, String title, Bitmap bmp, String linkUrl, int useImgThumbnail, String action, String actionParameter) {

        Intent intent;
        if (DiapasonApp.IsSongtree())
            intent = new Intent(this, CommunityActivityFullscreen.class);
        else
            intent = new Intent(this, StudioActivity.class);

        // CLEAR_TOP brings an existing instance of the target activity forward and finishes the
        // activities above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("com.taltabex.songtree.GOT_NOTIFICATION");

        // Any non-null action other than openurl replaces the default action and carries its
        // parameter. Otherwise a non-null link replaces the whole intent with a view intent opened
        // in a new task. With openurl and no link, the default activity intent is kept.
        if (action != null && !action.equals("openurl")) {
            intent.setAction(action);
            if (actionParameter != null)
                intent.putExtra("notification_action_parameter", actionParameter);
        } else if (linkUrl != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // ONE_SHOT lets the pending intent fire only once, and IMMUTABLE stops the sender's intent
        // from being filled in by whoever fires it.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, flags);

        int statusbar_icon = DiapasonApp.IsStudioStatic() ? R.drawable.icon_studio_8 : R.drawable.songtree_icon;

        String channelName;
        String defaultTitle;
        // Only the exact id ntracknews maps to the news channel; any other value, including null,
        // falls back to the Songtree channel.
        if (channelid != null && channelid.equals("ntracknews")) {
            channelid = "ntracknews_id";
            channelName = "n-Track updates";
            defaultTitle = "n-Track";
        } else { // default means songtree chanel
            channelid = "songtree_channel_id";
            channelName = "Songtree community";
            defaultTitle = "Songtree";
        }

        // For example, notificationNumber 3 picks the multi icon and the subtext "and 2 more
        // events". On the news channel the wireframe icon overrides the small icon either way.
        int smallIcon = notificationNumber > 1 ? R.drawable.songtree_notification_multi_icon : R.drawable.songtree_notification_icon;
        if (channelid.contains("ntrack"))
            smallIcon = R.drawable.ntrack_wireframe;
        if (title == null || title.length() <= 0)
            title = defaultTitle;

        // The app icon is the default large icon; a thumbnail may replace it below.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), statusbar_icon);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelid)
                .setSmallIcon(smallIcon)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setTicker(message);

        if (notificationNumber > 1) {
            notificationBuilder.setSubText("and " + (notificationNumber - 1) + " more events");
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (bmp != null) {
            // With thumbnails on, the picture also becomes the large icon, and bigLargeIcon(null)
            // hides that icon in the expanded view so the picture is not shown twice.
            if (useImgThumbnail != 0) {
                notificationBuilder.setLargeIcon(bmp);
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp).bigLargeIcon(null));
            } else {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));
            }
        }

// Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when missing. After that the system keeps its first
            // settings, so changes to name or importance here do not reach existing installs.
            if (notificationManager.getNotificationChannel(channelid) == null) {
                NotificationChannel channel = new NotificationChannel(channelid, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // The fixed ID 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void sendNotification(final String message, final int numNotifications, final String channelid, final String title, String image, final String linkUrl, final int useImgThumbnail, final String action, final String actionPar) {
        if (image != null) {
            // Download the image first; on failure show the notification without it
            ImageRequest request = new ImageRequest(image,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            DoSendNotification(message, numNotifications, channelid, title, response, linkUrl, useImgThumbnail, action, actionPar);
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            DoSendNotification(message, numNotifications, channelid, title, null, linkUrl, useImgThumbnail, action, actionPar);
                        }
                    });

            // One shared request queue serves every image message. Volley delivers either
            // callback on the main thread, and both paths end in DoSendNotification.
            PostRequest.getRequestQueue(getBaseContext()).add(request);
        } else {
            DoSendNotification(message, numNotifications, channelid, title, null, linkUrl, useImgThumbnail, action, actionPar);
        }
    }

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // Every new token is registered with the server and the topics are subscribed again.
        sendRegistrationToServer(token);
    }

    /**
     * Stores the token and, if the user is logged in, sends it to the Songtree server.
     *
     * @param token The new token.
     */
    private static void doSendRegistrationToServer(String token) {
        Log.d(TAG, "NOTIFY - GCM token received");
        // The token is stored locally first, so it is kept even when no user is logged in.
        SongtreeNotifications.StoreGcmToken(token);

        if (SongtreeApi.HaveUserToken()) {
            Log.d(TAG, "Refresh push id");
            SongtreeApi.RefreshPushId(SongtreeApi.GetUserToken(), token);
            // The flag is set only when a user token exists and the refresh was requested;
            // otherwise it is left unchanged.
            PrefManager.SaveBool("songtree_notifications_sent_token_to_gcm_server", true);
        }
    }

    /**
     * Registers the token with the server and subscribes to the topics.
     *
     * @param token The new token.
     */
    public static void sendRegistrationToServer(String token) {
        doSendRegistrationToServer(token);

        subscribeTopics();
    }

    /**
     * Subscribes to the "ntracknews" topic.
     */
    public static void subscribeTopics() {
        String topicName = "ntracknews";
        FirebaseMessaging.getInstance()
                .subscribeToTopic(topicName)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Completion only logs the outcome; a failed subscription is not retried
                        // here.
                        String msg = "Subscribed to topic";
                        if (!task.isSuccessful()) {
                            msg = "Subscribe to topic failed";
                        }
                        Log.d(TAG, msg);
                    }
                });
    }

}
