// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK, not served here). The
// stand-in SDK loads nothing: every load ends with code 3 (no fill).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
	public LoadAdError(int code, String message, String domain) {
		super(code, message, domain);
	}
}
