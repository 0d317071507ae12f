package com.taltabex.songtree.notifications;

import com.taltabex.common.PrefManager;

/**
 * Keeps the push registration token that login, register and push requests send to the server.
 */
public class SongtreeNotifications {
    private static final String GCM_TOKEN_KEY = "songtree_notifications_gcm_token";

    public static void StoreGcmToken(String token) {
        PrefManager.SaveString(GCM_TOKEN_KEY, token);
    }

    // "" until a token has arrived.
    public static String GetGcmToken() {
        return PrefManager.LoadString(GCM_TOKEN_KEY, "");
    }
}
