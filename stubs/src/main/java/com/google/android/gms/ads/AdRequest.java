// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not served here). The
// project sets no option, so it carries none.
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() { }

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
