// Stand-in for com.google.android.gms.ads.OnAdInspectorClosedListener (Google Mobile Ads SDK, not
// served here).
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
	void onAdInspectorClosed(AdInspectorError error);
}
