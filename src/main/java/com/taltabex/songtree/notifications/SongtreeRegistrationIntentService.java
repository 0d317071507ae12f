/*
 * Fetches the current Firebase registration token in the background and hands it to
 * SongtreeGcmListenerService.sendRegistrationToServer. It then sends
 * songtree_notifications_gcm_registration_complete as a local broadcast, so app components learn
 * that registration finished. The token arrives asynchronously in the completion listener, after
 * onHandleIntent may already have returned. When getToken fails, only a warning is logged and no
 * broadcast is sent.
 */
package com.taltabex.songtree.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.taltabex.common.PrefManager;

public class SongtreeRegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public SongtreeRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            synchronized (TAG) {
                final SongtreeRegistrationIntentService context = this;
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();

                        SongtreeGcmListenerService.sendRegistrationToServer(token);

                        Intent registrationComplete = new Intent("songtree_notifications_gcm_registration_complete");
                        // The broadcast is sent even when sendRegistrationToServer skipped the
                        // server call because no user token was present.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(registrationComplete);
                    }
                });
            }
        } catch (Exception e) {

            Log.e(TAG, "NOTIFY - Failed to complete token refresh", e);
            // Only exceptions thrown while starting the token request land here. Failures reported
            // through the task are handled in onComplete and leave this flag alone.
            PrefManager.SaveBool("songtree_notifications_sent_token_to_gcm_server", false);
        }
    }

}
