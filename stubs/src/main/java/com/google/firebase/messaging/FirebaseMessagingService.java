// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, not
// served here). A plain service that nothing binds to; with no messaging service nothing calls
// its callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage remoteMessage) { }

	public void onNewToken(String token) { }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
