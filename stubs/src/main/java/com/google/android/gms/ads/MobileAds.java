// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not served here). There
// is no ad inspector: the listener is told at once that it closed with an error.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
	private MobileAds() { }

	public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
		if (listener != null)
			listener.onAdInspectorClosed(new AdInspectorError(0, "Ad inspector is not available.", "com.google.android.gms.ads"));
	}
}
