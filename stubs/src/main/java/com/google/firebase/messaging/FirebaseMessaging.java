// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, not served
// here). With no messaging service, fetching a token and subscribing to a topic both fail.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();

	private FirebaseMessaging() { }

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public Task<String> getToken() {
		return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
	}

	public Task<Void> subscribeToTopic(String topic) {
		return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
	}
}
