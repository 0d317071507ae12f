/*
 * Shows an ad banner inside a host layout, choosing between a Google Mobile Ads banner and an
 * in-house image banner, and also loads and shows full-screen interstitial ads. Create stores the
 * activity, layout and cache directory, restores the banner cache from preferences, and then
 * StartCreation asks a server what to show while the mode is still unknown. The newline-separated
 * key=value reply is parsed into the static current banner; an AdMob view is built in ADMOB mode,
 * and the in-house images are either reused from the cache after a delay or downloaded by a
 * background task. An AdMob impression hides the in-house view, and the in-house images rotate on
 * a timer while more than one exists. The static current banner and banner cache are shared by
 * every banner instance and saved through PrefManager.
 */
package com.taltabex.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.taltabex.diapason.DiapasonApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import unnamed.PathUtils;

/**
 * Implements the ads interface; the SDK lifecycle hooks are empty, so all per-banner work lives in
 * AdsBannerImpl instances made by newBanner.
 */
public class AdsInterfaceImpl implements AdsCommon.AdsInterface
{
    /**
     * Banner description shared by every AdsBannerImpl instance; LoadPreferences sets it only
     * while it is null, SetParameter and ImageDownloader change it in place, and
     * CreateLocalInHouseBanner may replace it with a copy of a cached entry.
     */
    private static BannerInfo current;
    /**
     * Used as the postDelayed delay in CycleImage, and each successful rotation posts the next
     * one.
     */
    static final int CycleInhuseAdTime = 25000; // Time between inhouse ad image changes in ms

    public enum PlayTarget {
        STUDIO,
        STUDIO_PRO
    }
    
    /**
     * Static cache of previously shown banners, looked up by appId; LoadPreferences fills it from
     * preferences, and it must be non-null before GetFromBannersCache or AddToBannersCache run.
     */
    private static ArrayList<BannerInfo> banners;

    /**
     * Left empty, as are OnResume and OnPause; pausing an AdMob view goes through
     * AdsBannerImpl.Pause and Resume.
     */
    @Override
    public void InitSdks(Context ctx)
    {

    }

    @Override
    public void OnResume(Activity activity)
    {

    }

    @Override
    public void OnPause(Activity activity)
    {

    }

    @Override
    public void ShowAdInspector(Context context)
    {
        // Opens the Mobile Ads ad inspector; the close callback ignores any error it reports.
        MobileAds.openAdInspector(context, new OnAdInspectorClosedListener() {
            @Override
            public void onAdInspectorClosed(AdInspectorError error) {
            }
        });
    }

    @Override
    public AdsCommon.AdsBanner newBanner()
    {
        // Each call returns a new inner instance, but the current banner and the cache it works
        // with are the static fields above.
        return new AdsBannerImpl();
    }

    /**
     * One banner slot: decides between AdMob and in-house content, owns the views it adds to the
     * host layout, and keeps one interstitial ad loaded for ShowInterstitial.
     */
    public class AdsBannerImpl implements AdsCommon.AdsBanner, View.OnClickListener
    {
        private static final String TAG = "Ads Banner";
        /**
         * Preference key for the appId of the last in-house banner shown; LoadPreferences reads it
         * to pick which cached banner to start from.
         */
        private static final String PREF_LAST_APPID = "preferences_last_banner_appid";
        private static final String PREF_BANNERS_CACHE = "preferences_banners_cache";
        /**
         * AppId that LoadPreferences uses when no appId was saved before.
         */
        private static final String DEFAULT_APPID = "com.taltabex.studio";
        /**
         * Filled by SetupAdUnits, which the constructor calls before any view exists.
         */
        String AdUnitId;
        String AdUnitIdInterstitial;

        /**
         * Stays UNKNOWN until SetMode is called; StartCreation asks the server only while it is
         * UNKNOWN, and an "admode" line in the reply sets it.
         */
        public AdsCommon.Mode mode = AdsCommon.Mode.UNKNOWN;
        AdsCommon.InterstitialClosedListener interstitialClosedListener;
        private AdView theViewAd = null;
        private ImageView theViewInHouse = null;
        /**
         * Directory for downloaded banner images; Create joins it with "/" so that ImageDownloader
         * can append a file name directly.
         */
        private String cachePath;
        Activity activity = null;
        ViewGroup layout = null;

        /**
         * Set by StartCreation; OnBannersDownloadOver subtracts it from the current time to decide
         * how much of the in-house delay is left.
         */
        long timeStartCreation = 0;
        /**
         * Keeps StartCreation from running twice at once; cleared when a view is built, by
         * Destroy, or when a server or download result arrives while the banner is hidden.
         */
        private boolean creating = false;
        /**
         * Set by StartCreation and Show; SetupBanner and OnBannersDownloadOver drop their results
         * while it is false.
         */
        private boolean visible = false;

        /**
         * Becomes true on an AdMob impression and then blocks in-house creation, image rotation
         * and showing the in-house view; SetupBanner and Destroy reset it.
         */
        boolean adShowing = false;
        /**
         * CreateInHouseBanner and runCycleImageTask both reduce it modulo the size of the image
         * set in use.
         */
        int lastImageShown = 0; // last index of the image shown in case it's an inhouse ad

        final int DelayInhouseAdsMs = 5000; // Time after which we start showing inhouse ads if admob didnt' load already

        /**
         * Null until an interstitial load succeeds; cleared again on dismissal, on a failed show
         * and on a failed load.
         */
        InterstitialAd mInterstitialAd;
        /**
         * Set by Pause and read by runCycleImageTask, which stops rotating images while it is
         * true.
         */
        boolean paused = false;
        AdsCommon.InHouseAdListener clickListener = null;

        public AdsBannerImpl()
        {
            cachePath = null;
            activity = null;
            layout = null;
            SetupAdUnits();
        }

        /**
         * Tuner builds get their own pair of ad unit ids and return early; otherwise variant "C"
         * gets its own pair and every other variant shares the default pair.
         */
        public void SetupAdUnits()
        {
            if(DiapasonApp.IsTunerStatic())
            {
                AdUnitId = "YOUR_TUNER_AD_UNIT_ID";
                AdUnitIdInterstitial = "YOUR_TUNER_AD_UNIT_ID";
                return;
            }

            String AdUnitId = ABTesting.GetVariant().equals("C") ?
                    "YOUR_BANNER_AD_UNIT_ID_C" : // C
                    "YOUR_BANNER_AD_UNIT_ID"; // everyone else

            String AdUnitIdInterstitial = ABTesting.GetVariant().equals("C") ?
                    "YOUR_INTERSTITIAL_AD_UNIT_ID_C" : // C
                    "YOUR_INTERSTITIAL_AD_UNIT_ID"; // everyone else

            this.AdUnitId = AdUnitId;
            this.AdUnitIdInterstitial = AdUnitIdInterstitial;
        }

        @Override
        public void SetInHouseListener(AdsCommon.InHouseAdListener listener)
        {
            clickListener = listener;
        }

        /**
         * Returns at once if an AdMob view already exists or no activity is set; otherwise builds
         * a smart banner, starts its load, adds it to the layout, and in every case goes on to
         * load an interstitial.
         */
        private void CreateAdmobView()
        {
            if(theViewAd != null || activity == null)
                return;

            try
            {
                // Create the adView
                AdView adView = new AdView(activity);
                adView.setAdSize(AdSize.SMART_BANNER);

                adView.setAdUnitId(AdUnitId);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                adView.setLayoutParams(params);
                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder().build();

                // Start loading the ad in the background.
                adView.loadAd(adRequest);

                // Only the impression callback changes state; loaded and failed callbacks just
                // log.
                adView.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdLoaded()
                    {
                        Log.d(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error)
                    {
                        Log.d(TAG, "onAdFailedToLoad: " + ((error != null) ? error.toString() : ""));
                    }

                    @Override
                    public void onAdOpened()
                    {
                    }

                    @Override
                    public void onAdClicked()
                    {
                    }

                    @Override
                    public void onAdImpression()
                    {
                        Log.d(TAG, "onAdImpression");
                        // Once set, pending delayed in-house creation, DoShowInhouseAdAfter and
                        // image rotation all return early, so an in-house banner no longer appears
                        // over a real ad.
                        adShowing = true;
                        CloseInhouseAd(); // close inhouse ad when an actual admob ad is shown
                    }

                    @Override
                    public void onAdClosed()
                    {
                    }
                });

                theViewAd = adView;
                AddToLayout(theViewAd);

                creating = false;
            }
            catch(UnsupportedOperationException uoe)
            {
                nTrackLog.i("Admob", "UnsupportedOperationException in CreateAdmobView");
            }

            // Runs after the try as well, so an interstitial is requested even when building the
            // banner view threw.
            LoadInterstitial(); // interstitial ad
        }

        /**
         * Shows the current banner's image for the screen orientation; with no images, no saved
         * path, or an undecodable file it falls back to the bundled banner with force set.
         */
        private void CreateInHouseBanner()
        {
            Log.d(TAG, "CreateInHouseBanner");

            if(activity == null)
            {
                Log.d(TAG, "CreateInHouseBanner activity is null");
                return;
            }

            if(theViewInHouse != null)
            {
                Log.d(TAG, "CreateInHouseBanner banner already exists");
                return;
            }

            ImageView imageView = new ImageView(activity);

            // IsOrientationPortrait returns false without an activity, so the landscape list is
            // the default.
            ArrayList<BannerInfo.ImageInfo> imageset = IsOrientationPortrait() ? current.portrait : current.landscape;
            boolean noimages = false;

            // Locked because ImageDownloader on a background thread and SetParameter change the
            // same list.
            synchronized(imageset)
            {
                noimages = imageset.size() == 0;
            }

            // no images, use the local banner
            if(noimages)
            {
                // force skips the cache lookup in CreateLocalInHouseBanner, which could otherwise
                // route back here through a cached banner.
                CreateLocalInHouseBanner(true);
                return;
            }

            BannerInfo.ImageInfo iminfo = null;
            synchronized(imageset)
            {
                // lastImageShown wraps into this set, which may be shorter than the one cycled
                // before (the other orientation, or a newer reply).
                lastImageShown %= imageset.size();
                // For example, if lastImageShown is 3 and this set has 2 images, 3 % 2 gives index
                // 1.
                iminfo = imageset.get(lastImageShown);
            }
            if(iminfo == null || iminfo.path == null)
            {
                CreateLocalInHouseBanner(true);
                return;
            }

            try
            {
                // decodeFile returns null when the file is missing or cannot be decoded, which the
                // next check turns into the bundled banner.
                Bitmap bmImg = BitmapFactory.decodeFile(iminfo.path);
                if(bmImg == null)
                {
                    CreateLocalInHouseBanner(true);
                    return;
                }
                imageView.setImageBitmap(bmImg);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setAdjustViewBounds(true);
                imageView.setLayoutParams(params);
                imageView.setOnClickListener(this);
                theViewInHouse = imageView;
                AddToLayout(theViewInHouse);

                // Records the banner that was actually shown so that a later launch can reuse its
                // files; SavePreferences then persists the cache and this appId.
                AddToBannersCache(current);

                creating = false;

                SavePreferences();

                // Rotation starts only when the set has more than one image.
                boolean doCycle = false;
                synchronized(imageset)
                {
                    doCycle = (imageset.size() > 1);
                }
                if(doCycle)
                    CycleImage();
            }
            catch(RuntimeException ex)
            {
                Log.d("Ads", "error showing inhouse ad");
            }
        }

        // shows the next inhouse image after CycleInhuseAdTime ms
        public void CycleImage()
        {
            new Handler().postDelayed(this::runCycleImageTask, CycleInhuseAdTime);
        }

        /**
         * Returning early ends the rotation, because the next task is only posted at the end of a
         * successful run.
         */
        private void runCycleImageTask()
        {
            // UI thread, called by CycleImage
            if(paused)
                return;

            if(adShowing)
                return;

            try
            {
                ArrayList<BannerInfo.ImageInfo> imageset = IsOrientationPortrait() ? current.portrait : current.landscape;

                int imgCount = 0;
                synchronized(imageset)
                {
                    imgCount = imageset.size();
                }
                if(imgCount == 0)
                    return;

                // For example, with 3 images and lastImageShown 2, (2 + 1) % 3 gives 0 and the
                // rotation wraps to the first image.
                lastImageShown = (lastImageShown + 1) % imgCount;

                BannerInfo.ImageInfo iminfo = null;
                synchronized(imageset)
                {
                    iminfo = imageset.get(lastImageShown);
                }

                Bitmap bmImg = BitmapFactory.decodeFile(iminfo.path);
                // An undecodable image also ends the rotation, since CycleImage below is not
                // reached.
                if(bmImg == null)
                    return;
                if(theViewInHouse != null)
                    theViewInHouse.setImageBitmap(bmImg);
                CycleImage();
            }
            catch(RuntimeException ex)
            {
                Log.d("Ads", "error cycling ad");
            }
        }

        /**
         * Runs DelayInhouseAdsMs after StartInHouseBannerCreation, and skips creation if an AdMob
         * impression happened during that wait.
         */
        private void runStartInHouseCreationTask()
        {
            if(adShowing)
                return;

            CreateInHouseBanner();
        }

        /**
         * Used after a server error or a failed image download, so a cached banner with existing
         * files is still preferred.
         */
        private void CreateLocalInHouseBanner()
        {
            CreateLocalInHouseBanner(false);
        }

        /**
         * Without force, a cached banner for current.appId whose portrait files exist becomes
         * current and is shown through CreateInHouseBanner; otherwise the bundled drawable for the
         * orientation is shown.
         */
        private void CreateLocalInHouseBanner(boolean force)
        {
            Log.d(TAG, "CreateLocalInHouseBanner");
            if(activity == null)
                return;

            if(theViewInHouse != null)
                return;

            // Try getting the best banner from the banners cache
            BannerInfo banner = GetFromBannersCache(current.appId);
            // if cached banner have existing bitmaps load that instead of our bitmaps
            if(!force && banner != null && DoBannerBitmapsExist(banner))
            {
                // Replaces current with a new BannerInfo built from the cached entry rather than
                // pointing current at that entry.
                current = new BannerInfo(banner);
                CreateInHouseBanner();
                return;
            }

            ImageView imageView = new ImageView(activity);
            int bannerId = IsOrientationPortrait() ?
                            com.taltabex.studio.R.drawable.banner_studio_portrait : com.taltabex.studio.R.drawable.banner_studio_landscape;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(params);
            imageView.setImageResource(bannerId);
            imageView.setOnClickListener(this);
            theViewInHouse = imageView;

            // The bundled banner is not added to the cache and no preferences are saved for it.
            creating = false;

            AddToLayout(theViewInHouse);
        }

        /**
         * Only the portrait list is checked: a null list, an image with no path, or a missing file
         * gives false, while an empty list gives true.
         */
        private boolean DoBannerBitmapsExist(BannerInfo inf)
        {
            if (inf.portrait == null)
                return false;
            for (int i = 0; i < inf.portrait.size(); i++)
            {
                // A new reply's image has no path until it is downloaded.
                if (inf.portrait.get(i).path == null)
                    return false;
                File imFile = FileUtils.getFile(inf.portrait.get(i).path);
                if (!imFile.exists())
                    return false;
            }
            return true;
        }

        @Override
        public void onClick(View v)
        {
            if(activity == null)
                return;

            if(current.showOwnPurchaseSplash)
            {
                if (clickListener != null)
                {
                    clickListener.ShowPurchaseSplash();
                    return;
                }
            }
            else
            {
                try
                {
                    if(current.appId == null || current.appId.isEmpty())
                    {
                        if(current.targetUrl != null && !current.targetUrl.isEmpty())
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(current.targetUrl));
                            activity.startActivity(intent);
                        }
                        else
                        {
                            Dbg.e(TAG, "No app id / target url for the banner. Doing nothing.");
                        }
                    }
                    else
                    {
                        try
                        {
                            // Tries a store app first through the market scheme.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + current.appId));
                            activity.startActivity(intent);
                        }
                        catch(ActivityNotFoundException anfe)
                        {
                            // Falls back to the web store page when no app handles the market
                            // scheme.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + current.appId));
                            activity.startActivity(intent);
                        }
                    }
                }
                catch(Exception ex)
                {
                    // Any failure to start an activity ends here, so a click never propagates an
                    // exception.
                    Dbg.e(TAG, "Exception in ad onClick");
                }
            }

        }

        // Load interstitial ad from admob
        public void LoadInterstitial()
        {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(activity, AdUnitIdInterstitial, adRequest,
                    new InterstitialAdLoadCallback()
                    {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd)
                        {
                            mInterstitialAd = interstitialAd;
                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
                            {
                                @Override
                                public void onAdClicked()
                                {
                                    // Called when a click is recorded for an ad.
                                    Log.d(TAG, "Ad was clicked.");
                                }

                                @Override
                                public void onAdDismissedFullScreenContent()
                                {
                                    // Called when fullscreen content is dismissed.
                                    Log.d(TAG, "Ad dismissed fullscreen content.");
                                    // Clears the used ad and requests a new one, so the next
                                    // ShowInterstitial can find a ready ad.
                                    mInterstitialAd = null;
                                    LoadInterstitial();
                                    ((nTrackBaseActivity)activity).CheckPauseAudioForAds(false);

                                    if(interstitialClosedListener != null)
                                    {
                                        // Posted to the main looper so that the listener runs on
                                        // the UI thread.
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            interstitialClosedListener.OnInterstitialClosed();
                                        });
                                    }
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError)
                                {
                                    // Called when fullscreen content failed to show.
                                    Log.e(TAG, "Ad failed to show fullscreen content.");
                                    // Only the ad reference is cleared here.
                                    mInterstitialAd = null;
                                }

                                @Override
                                public void onAdImpression()
                                {
                                    // Called when an impression is recorded for an ad.
                                    Log.d(TAG, "Ad recorded an impression.");
                                }

                                @Override
                                public void onAdShowedFullScreenContent()
                                {
                                    // Called when ad is shown.
                                    Log.d(TAG, "Ad showed fullscreen content.");
                                    ((nTrackBaseActivity)activity).CheckPauseAudioForAds(true);
                                }
                            });
                            Log.i(TAG, "onAdLoaded");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError)
                        {
                            // Handle the error
                            Log.d(TAG, loadAdError.toString());
                            // With no ad stored, ShowInterstitial calls its listener right away.
                            mInterstitialAd = null;
                        }
                    });
        }

        private boolean IsOrientationPortrait()
        {
            if(activity == null)
                return false;
            // Any orientation other than portrait, including undefined, counts as landscape.
            return activity.getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT;
        }

        @Override
        public AdsCommon.Mode GetMode()
        {
            return mode;
        }

        @Override
        public void Destroy()
        {
            if (theViewAd != null)
            {
                layout.removeView(theViewAd);
                theViewAd.destroy();
            }

            if (theViewInHouse != null)
            {
                layout.removeView(theViewInHouse);
            }

            adShowing = false;
            visible = false;
            creating = false;
            theViewAd = null;
            theViewInHouse = null;
            activity = null;
            layout = null;
        }

        /**
         * Compares with BannerInfo.equals against each cached entry; returns false when the cache
         * is null or empty.
         */
        private boolean IsBannerCached(BannerInfo b)
        {
            if(banners != null && !banners.isEmpty())
            {
                for(BannerInfo ab : banners)
                {
                    if(ab.equals(b))
                    {
                        Dbg.d(TAG, "bannermode banner already cached");
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns the first cached entry whose appId equals id, or null when none matches.
         */
        private BannerInfo GetFromBannersCache(String id)
        {
            for(int i=0; i<banners.size(); i++)
            {
                if(banners.get(i).appId.equals(id))
                    return banners.get(i);
            }
            return null;
        }

        private boolean AddToBannersCache(BannerInfo b)
        {
            if(b == null)
                return false;
            // An equal banner is already cached and nothing changes. A banner with the same appId
            // but other content replaces the cached one's images after its old files are deleted,
            // except those that b uses too (an image URL that ends in the same name keeps its path).
            if(IsBannerCached(b))
                return false;

            BannerInfo cached = GetFromBannersCache(b.appId);
            if(cached != null)
            {
                HashSet<String> pathsInUse = new HashSet<String>();
                for(BannerInfo.ImageInfo im : b.portrait)
                    pathsInUse.add(im.path);
                for(BannerInfo.ImageInfo im : b.landscape)
                    pathsInUse.add(im.path);
                // delete old portrait image from filesystem
                for(int i=0; cached.portrait != null && i<cached.portrait.size(); i++)
                    if(cached.portrait.get(i).path != null && !pathsInUse.contains(cached.portrait.get(i).path))
                        FileUtils.deleteFile(cached.portrait.get(i).path);
                // delete old landscape image from filesystem
                for(int i=0; cached.landscape != null && i<cached.landscape.size(); i++)
                    if(cached.landscape.get(i).path != null && !pathsInUse.contains(cached.landscape.get(i).path))
                        FileUtils.deleteFile(cached.landscape.get(i).path);

                // ArrayList.clone copies the lists but not the ImageInfo objects, so the cached
                // entry and current still share those objects.
                cached.landscape = (ArrayList<BannerInfo.ImageInfo>)b.landscape.clone();
                cached.portrait = (ArrayList<BannerInfo.ImageInfo>)b.portrait.clone();
                cached.targetUrl = b.targetUrl;
                cached.dpi = b.dpi;
                return true;
            }
            else
            {
                // add new banner
                return banners.add(new BannerInfo(b));
            }
        }

        /**
         * Does nothing without a layout, so a view built then is kept but never attached.
         */
        private void AddToLayout(View v)
        {
            if(layout == null)
                return;
            layout.addView(v);
        }

        /**
         * The cache is read from preferences only once per process because banners is static;
         * current is chosen only while it is null, so later Create calls keep the in-memory
         * banner.
         */
        private void LoadPreferences()
        {
            if(banners == null)
                banners = (ArrayList<BannerInfo>)PrefManager.LoadObject(PREF_BANNERS_CACHE);
            if(banners == null)
                banners = new ArrayList<BannerInfo>();
            String appid = PrefManager.LoadString(PREF_LAST_APPID, DEFAULT_APPID);

            BannerInfo fromHistory = GetFromBannersCache(appid);

            if(current == null)
            {
                if(fromHistory == null)
                {
                    Dbg.i(TAG, "no banner info in the banners cache for appid" + appid);
                    current = new BannerInfo();
                    current.appId = appid;
                }
                else
                {
                    // Falls back to a banner with only appId set when the saved appId has no
                    // cached entry.
                    current = new BannerInfo(fromHistory); // Banner with previous values, at least while the new one is downloading
                }
            }
        }

        /**
         * Persists the whole cache and the appId of current, which LoadPreferences reads back on
         * the next start.
         */
        private void SavePreferences()
        {
            PrefManager.SaveObject(banners, PREF_BANNERS_CACHE);
            PrefManager.SaveString(PREF_LAST_APPID, current.appId);
        }

        /**
         * If current is cached with its portrait files present, the in-house banner is created
         * after DelayInhouseAdsMs; otherwise its images are downloaded first.
         */
        private void StartInHouseBannerCreation()
        {
            Log.d(TAG, "StartInHouseBannerCreation");
            if(theViewInHouse != null)
                return;
            if(activity == null)
                return;

            // Create the inhouse banner after a delay if available from cache
            if(IsBannerCached(current) && DoBannerBitmapsExist(current))
            {
                new Handler().postDelayed(this::runStartInHouseCreationTask, DelayInhouseAdsMs);
                return;
            }

            // The download runs on a background thread, and its result arrives through
            // OnBannersDownloadOver on the UI thread.
            new ImageDownloader().execute();
        }

        // Show the downloaded inhouse banner, or the local one if the download failed
        public void DoShowInhouseAdAfter(boolean doit)
        {
            if(adShowing)
                return;

            if(doit)
                CreateInHouseBanner();
            else
                CreateLocalInHouseBanner();
        }


        /**
         * Keeps in-house banners from appearing before DelayInhouseAdsMs after creation started:
         * finishing 1200 ms after the start waits 5000 - 1200 = 3800 ms more, while finishing
         * after 6000 ms gives -1000 and shows at once.
         */
        private void OnBannersDownloadOver(boolean success)
        {
            if(!visible)
            {
                creating = false;
                return;
            }
            Log.d(TAG, "OnBannersDownloadOver: " + (success ? "ok" : "failed"));

            long timeElapsedMs = System.currentTimeMillis() - timeStartCreation;
            long waitTillCreateMs = DelayInhouseAdsMs - timeElapsedMs;

            if(waitTillCreateMs > 0)
            {
                new Handler().postDelayed(() -> {
                    DoShowInhouseAdAfter(success);
                }, waitTillCreateMs);
            }
            else
            {
                DoShowInhouseAdAfter(success);
            }
        }

        /**
         * Fetches the banner configuration on a background thread and passes it to SetupBanner on
         * the UI thread; "InfoError" stands for no activity, a request failure or an empty body.
         */
        public class GetBannerInfoFromServer extends AsyncTask<String, Void, String>
        {
            private static final String TAG = "Her";
            String thePackageName = "";

            public GetBannerInfoFromServer(String packageName)
            {
                thePackageName = packageName;
            }

            @Override
            public String doInBackground(String... params)
            {
                if(activity == null)
                    return "InfoError";

                DefaultHttpClient httpRequest = new nTrackHttpRequestLegacy(DiapasonApp.getCurrentApp()); // !!! HTTP CLIENT LEGACY

                // Download banner info
                String clientParam = "&clientid=" + thePackageName;
                int width = RenderingUtils.GetScreenWidth();
                int height = RenderingUtils.GetScreenHeight();
                String widthParam = "&width=" + width;
                String heightParam = "&height=" + height;
                String dpiParam = "&dpi=" + RenderingUtils.GetDpiCategory();
                // Sends the client package name, screen width and height, and dpi category as
                // query parameters.
                String url = "https://ads.example/iosads.php?platform=android" + clientParam + widthParam + heightParam + dpiParam;
                HttpPost httpPost = new HttpPost(url);
                String theResponseString = "";

                // execute server request
                try
                {
                    HttpResponse response = httpRequest.execute(httpPost);
                    // Reads the whole body as a string; the status code is not checked, so any
                    // non-empty body goes on to SetupBanner.
                    String responseString = EntityUtils.toString(response.getEntity());
                    theResponseString = responseString;
                    Dbg.d("Task", responseString);
                }
                catch(ClientProtocolException e)
                {
                    e.printStackTrace();
                    theResponseString = "InfoError";
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    theResponseString = "InfoError";
                }
                catch(IllegalArgumentException iae)
                {
                    iae.printStackTrace();
                    theResponseString = "InfoError";
                }

                String res = "InfoError";
                // An empty body is treated like a failed request.
                if(!theResponseString.isEmpty())
                    res = theResponseString;
                return res;
            }

            @Override
            public void onPostExecute(String infoFromServer)
            {
                SetupBanner(infoFromServer);
            }
        }

        /**
         * Drops the reply while hidden; after "InfoError" it shows the bundled or cached banner,
         * and otherwise it applies each reply line, builds the AdMob view in ADMOB mode, and
         * starts in-house creation.
         */
        private void SetupBanner(String infoFromServer)
        {
            if(!visible)
            {
                creating = false;
                return;
            }

            // Cleared so that in-house creation triggered by this reply is not blocked by an
            // earlier AdMob impression.
            adShowing = false;

            if(infoFromServer.equals("InfoError"))
            {
                Log.d(TAG, "infoFromServer is InfoError");
                CreateLocalInHouseBanner();
                return;
            }

            // Else we have a banner info from the server
            // Otherwise parse using parameter separated by "\n"
            String[] params = infoFromServer.split("\n");
            for(String param: params)
            {
                SetParameter(param);
            }

            // Create Admob banner
            if(AdsCommon.Mode.ADMOB == mode)
                CreateAdmobView();

            StartInHouseBannerCreation();
        }

        private void SetParameter(String param)
        {
            // Splits at the first "=" only, so "targeturl=a=b" gives the key "targeturl" and the
            // value "a=b".
            String[] sides = param.split("=", 2);
            if(sides.length != 2)
            {
                Dbg.e(TAG, "AdsBanner: malformed parameter string");
                return;
            }

            if(sides[0].equals("admode"))
            {
                // Any admode value other than "inhouse" selects ADMOB.
                SetMode("inhouse".equals(sides[1])?AdsCommon.Mode.IN_HOUSE:AdsCommon.Mode.ADMOB);
            }
            else if(sides[0].contains("adurlportrait"))
            {
                synchronized(current.portrait)
                {
                    // The exact key clears the list before adding, while longer keys containing it
                    // only append: "adurlportrait" then "adurlportrait2" leaves two images, but
                    // the reverse order leaves only the last one.
                    if(sides[0].equals("adurlportrait"))
                        current.portrait.clear();
                    BannerInfo.ImageInfo iminfo = new BannerInfo.ImageInfo();
                    iminfo.url = sides[1];
                    current.portrait.add(iminfo);
                }
            }
            else if(sides[0].contains("adurllandscape"))
            {
                synchronized(current.landscape)
                {
                    if(sides[0].equals("adurllandscape"))
                        current.landscape.clear();
                    BannerInfo.ImageInfo iminfo = new BannerInfo.ImageInfo();
                    iminfo.url = sides[1];
                    current.landscape.add(iminfo);
                }
            }
            else if(sides[0].equals("targeturl"))
            {
                current.targetUrl = sides[1];
            }
            else if(sides[0].equals("playstoreid"))
            {
                current.appId = sides[1];
            }
            else if(sides[0].equals("showownpurchasesplash"))
            {
                // A non-numeric value throws NumberFormatException, which nothing in SetupBanner
                // catches; the same holds for dpi.
                current.showOwnPurchaseSplash = (Integer.parseInt(sides[1]) != 0);
            }
            else if(sides[0].equals("dpi"))
            {
                current.dpi = Integer.parseInt(sides[1]);
            }
            else
            {
                Dbg.e(TAG, "Ads banner: unsupported parameter");
            }

            Dbg.msg(sides[0] + " | " + sides[1]);
        }

        /**
         * Needs activity, layout and cachePath from Create. With an unknown mode it asks the
         * server, in ADMOB mode it builds the AdMob view directly, and in IN_HOUSE mode it does
         * neither; in-house creation starts in every mode.
         */
        private void StartCreation()
        {
            if(activity == null || layout == null || cachePath == null)
            {
                Dbg.e(TAG, "Ads banner error: can't start creation");
                return;
            }

            if(creating)
                return;
            creating = true;
            visible = true;

            timeStartCreation = System.currentTimeMillis();

            // Ask the server whether it got a banner for us to get a preliminary idea of what kind
            // of banner to prepare. Will change to admob when we get calledback if needed when
            // that is set in the user's server preferences.
            if(AdsCommon.Mode.UNKNOWN == mode)
                AskServerWhatToDo();
            else if(AdsCommon.Mode.ADMOB == mode)
                CreateAdmobView();

            StartInHouseBannerCreation();
        }

        @Override
        public void Create(Activity activity, ViewGroup layout, String cachePath, boolean recreate)
        {
            if(theViewAd != null)
            {
                if(recreate)
                    Destroy();
                else
                    return;
            }

            this.activity = activity;
            this.layout = layout;

            // Ends the path with a separator so ImageDownloader can build file paths by plain
            // concatenation.
            this.cachePath = PathUtils.join(cachePath, "/");

            LoadPreferences();

            StartCreation();
        }

        @Override
        public void ShowInterstitial(AdsCommon.InterstitialClosedListener listener)
        {
            SetInterstitialClosedCallback(listener);
            if(mInterstitialAd != null)
            {
                mInterstitialAd.show(activity);
            }
            else
            {
                if(listener != null)
                    listener.OnInterstitialClosed();
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        }

        @Override
        public void Show(boolean show)
        {
            // The in-house view is toggled with the AdMob view while no AdMob impression hid it,
            // and on its own when there is no AdMob view.
            if(theViewAd == null && theViewInHouse != null)
                theViewInHouse.setVisibility(show ? View.VISIBLE : View.GONE);
            if(theViewAd != null)
            {
                theViewAd.setVisibility(show ? View.VISIBLE : View.GONE);

                if(theViewInHouse != null && !adShowing)
                    theViewInHouse.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            else if(show && !creating)
            {
                StartCreation();
            }

            visible = show;
        }

        @Override
        public boolean IsValid()
        {
            return theViewAd != null;
        }

        public void SetInterstitialClosedCallback(AdsCommon.InterstitialClosedListener listener)
        {
            interstitialClosedListener = listener;
        }

        @Override
        public void Pause()
        {
            if(theViewAd != null)
                theViewAd.pause();
            paused = true;
        }

        @Override
        public void Resume()
        {
            if(theViewAd != null)
                theViewAd.resume();
            paused = false;
        }

        @Override
        public void SetMode(AdsCommon.Mode mode)
        {
            this.mode = mode;
            Dbg.i(TAG, "bannermode setmode: " + this.mode.toString());
        }

        /**
         * Uses the activity's package name as the client id, so activity must be set.
         */
        public void AskServerWhatToDo()
        {
            new GetBannerInfoFromServer(activity.getPackageName()).execute();
        }

        /**
         * Hides the in-house view without removing it; Show keeps it hidden afterwards while
         * adShowing is true.
         */
        public void CloseInhouseAd()
        {
            if(theViewInHouse != null)
            {
                theViewInHouse.setVisibility(View.GONE);
            }
        }

        /**
         * Downloads the portrait and landscape images of current in the background and stores
         * their local paths back into current.
         */
        public class ImageDownloader extends AsyncTask<Void, Integer, Boolean>
        {
            private ImageDownloader()
            {
            }

            /**
             * Downloads each distinct URL once at current.dpi, saves it as a PNG in cachePath, and
             * then writes the saved path into every ImageInfo with that URL; a failed download or
             * save makes the result false but the path is still assigned.
             */
            public boolean DoPopulateImages(ArrayList<BannerInfo.ImageInfo> imageset)
            {
                // get pairs of [url, temp path]
                HashMap<String, String> imagelinks = new HashMap<String, String>();
                synchronized(imageset)
                {
                    for(int i=0; i<imageset.size(); i++)
                        imagelinks.put(imageset.get(i).url, "");
                }
                // iterate over urls only
                boolean success = true;
                // Iterates a separate set of URLs while the map's values are being replaced with
                // paths.
                HashSet<String> links = new HashSet<String>();
                for(String k : imagelinks.keySet())
                {
                    links.add(k);
                }
                for(String l : links)
                {
                    // download them
                    Bitmap bitmap = FileUtils.getBitmapFromURL(l, current.dpi);
                    if(bitmap == null)
                        success = false;
                    // save them in cacheDir/[img name]
                    String[] splits = l.split("/");
                    // For example, a URL ending in "/ads/banner_p.png" with cachePath "/cache/"
                    // saves to "/cache/banner_p.png"; two URLs with the same last segment share
                    // one file.
                    String imgPath = cachePath + splits[splits.length - 1];
                    boolean saved = FileUtils.SaveBitmapAsPng(bitmap, imgPath);
                    if(!saved)
                        success = false;
                    // assign them their path
                    imagelinks.put(l, imgPath);
                }

                // iterate over the actual ImageInfo list in `current`, and assign buffer to img.path
                synchronized(imageset)
                {
                    for(int i=0; i<imageset.size(); i++)
                    {
                        BannerInfo.ImageInfo img = imageset.get(i);
                        // Two entries with the same URL get the same path, because the map holds
                        // one path per URL.
                        img.path = imagelinks.get(img.url);
                        imageset.set(i, img);
                    }
                }
                return success;
            }

            @Override
            public Boolean doInBackground(Void... params)
            {
                boolean success = true;
                boolean res = DoPopulateImages(current.portrait);
                if(!res)
                    success = false;
                res = DoPopulateImages(current.landscape);
                if(!res)
                    success = false;
                return success;
            }

            @Override
            public void onPostExecute(Boolean success)
            {
                // Runs on the UI thread, where OnBannersDownloadOver can post the delayed in-house
                // creation.
                OnBannersDownloadOver(success);
            }
        }
    }
}
