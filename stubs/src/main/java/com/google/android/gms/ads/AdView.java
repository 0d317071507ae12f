// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, not served here). An empty
// view: a load never fills it and reports NO_FILL to the listener on the main thread, as the
// SDK reports load results, so a listener set just after loadAd still hears it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) { this.adSize = adSize; }

	public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

	public void setAdListener(AdListener adListener) { this.adListener = adListener; }

	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (adListener != null)
				adListener.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
		});
	}

	public void pause() { }

	public void resume() { }

	public void destroy() {
		adListener = null;
	}
}
