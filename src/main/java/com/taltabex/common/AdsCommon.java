package com.taltabex.common;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * The ads types the activities and AdsInterfaceImpl share, and the holder of the ads implementation
 * that nTrackBaseActivity.onCreate hands to InitSdks.
 */
public class AdsCommon
{
	/** Kind of banner. UNKNOWN is first, so a missing saved ordinal (0) restores it. */
	public enum Mode
	{
		UNKNOWN,
		ADMOB,
		IN_HOUSE
	}

	public interface InterstitialClosedListener
	{
		void OnInterstitialClosed();
	}

	/** Called when an in-house banner asks for the app's own purchase splash. */
	public interface InHouseAdListener
	{
		void ShowPurchaseSplash();
	}

	public interface AdsBanner
	{
		void SetInHouseListener(InHouseAdListener listener);
		Mode GetMode();
		void SetMode(Mode mode);
		void Create(Activity activity, ViewGroup layout, String cachePath, boolean recreate);
		void Destroy();
		void Show(boolean show);
		boolean IsValid();
		void Pause();
		void Resume();
		void ShowInterstitial(InterstitialClosedListener listener);
	}

	public interface AdsInterface
	{
		void InitSdks(Context ctx);
		void OnResume(Activity activity);
		void OnPause(Activity activity);
		void ShowAdInspector(Context context);
		AdsBanner newBanner();
	}

	private static AdsInterface instance;

	public static void InitSdks(Activity activity, AdsInterface adsInterface)
	{
		instance = adsInterface;
		instance.InitSdks(activity);
	}

	public static AdsInterface Instance()
	{
		return instance;
	}
}
