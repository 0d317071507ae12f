package com.taltabex.songtree.notifications;

import android.content.BroadcastReceiver;

/**
 * Base of the receivers the message views register for incoming push messages
 * (extras "message", "kind" and "sendid"); each view overrides onReceive.
 */
public abstract class GcmBroadcastReceiver extends BroadcastReceiver {
}
