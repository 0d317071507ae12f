/*
 * Callers go through startService, which queues the listener and the large icon in static fields
 * before asking the system to start the service in the foreground. onStartCommand posts the
 * ongoing notification. It then moves every queued listener into this instance's list and tells
 * each one the service started. instance points at the running service between onCreate and
 * onDestroy. onDestroy tells every registered listener it disconnected and empties the list.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Foreground service that keeps the audio engine running while the app is in the background.
 * Listeners hear when it has started and when it goes away.
 */
public class BackgroundAudioService extends Service {
	public interface OnServiceStartedListener {
		void onDisconnect();

		void serviceStarted();
	}

	public static BackgroundAudioService instance = null;

	static final String CHANNEL_ID = "background_audio";
	static final int NOTIFICATION_ID = 4242;

	/**
	 * Listeners waiting for the next onStartCommand; static because they are queued before any
	 * instance exists.
	 */
	private static final ArrayList<OnServiceStartedListener> pendingListeners = new ArrayList<>();
	private static Bitmap largeIcon = null;
	private final ArrayList<OnServiceStartedListener> listeners = new ArrayList<>();

	public static void startService(Activity activity, OnServiceStartedListener listener, Bitmap icon) {
		pendingListeners.add(listener);
		// Replaces any earlier icon, so the latest call's icon is used in the next notification.
		largeIcon = icon;
		ContextCompat.startForegroundService(activity, new Intent(activity, BackgroundAudioService.class));
	}

	public void addListener(OnServiceStartedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel whose id already exists is allowed, so this can run on every
			// start command.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Background audio", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else
			builder = new Notification.Builder(this);
		Intent open = new Intent(this, StudioActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		builder.setContentTitle(getString(R.string.app_name))
				.setContentText("Audio is running in the background")
				.setSmallIcon(R.drawable.icon_studio_8)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true);
		if (largeIcon != null)
			builder.setLargeIcon(largeIcon);
		startForeground(NOTIFICATION_ID, builder.build());

		// Copied and cleared before the loop, so a listener that calls startService from
		// serviceStarted is queued for the next start and does not change the list being looped
		// over.
		ArrayList<OnServiceStartedListener> started = new ArrayList<>(pendingListeners);
		pendingListeners.clear();
		for (OnServiceStartedListener l : started) {
			// A listener queued again on a later start is told again but kept in the list only
			// once.
			if (!listeners.contains(l))
				listeners.add(l);
			l.serviceStarted();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		// Loops over a copy so that a listener can change the list from onDisconnect.
		for (OnServiceStartedListener l : new ArrayList<>(listeners))
			l.onDisconnect();
		listeners.clear();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
