/*
 * Robolectric tests that drive banner and interstitial ads through a live StudioActivity, where
 * the ad network never fills. launch builds the activity and drains the main looper, and the
 * @After clears the static banner fields. Banners are made with AsyncTask work run inline, so
 * image downloads finish during the call that starts them. Server replies are fed by calling
 * GetBannerInfoFromServer.onPostExecute directly. Time is moved with idleMainLooper durations and
 * ShadowSystemClock to reach the timed in-house fallback, image rotation and interstitial
 * throttling.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltabex.studio.StudioActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/** Banner and interstitial ads; the ad network never fills here. */
@RunWith(RobolectricTestRunner.class)
public class AdsInterfaceImplTest {
	private static StudioActivity launch() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		// Drains work posted during setup, so each test starts after the activity's startup tasks
		// have run.
		ShadowLooper.idleMainLooper();
		return a;
	}

	@After
	public void forgetTheBanners() {   // the banner state is process-wide
		// Both fields are static and outlive a single test in the same JVM; without this reset a
		// banner from an earlier test could still be the current one or be counted in the list.
		ReflectionHelpers.setStaticField(AdsInterfaceImpl.class, "current", null);
		ReflectionHelpers.setStaticField(AdsInterfaceImpl.class, "banners", null);
	}

	/** An in-house banner created in layout; its downloads run at once. */
	private static AdsInterfaceImpl.AdsBannerImpl inHouseBanner(StudioActivity a, LinearLayout layout) {
		// The cast reaches the implementation's inner GetBannerInfoFromServer task and its
		// lastImageShown field, which the tests below use.
		AdsInterfaceImpl.AdsBannerImpl banner = (AdsInterfaceImpl.AdsBannerImpl) AdsCommon.Instance().newBanner();
		banner.SetMode(AdsCommon.Mode.IN_HOUSE);
		// With Runnable::run as the executor, AsyncTask work runs on the calling thread, so
		// downloads started by Create have finished when Create returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		banner.Create(a, layout, a.getCacheDir().getPath(), false);
		return banner;
	}

	@Test
	public void unfilledBannerGivesWayToTheInHouseBanner() {
		StudioActivity a = launch();
		AdsCommon.AdsBanner banner = AdsCommon.Instance().newBanner();
		banner.SetMode(AdsCommon.Mode.ADMOB);
		LinearLayout layout = new LinearLayout(a);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the banner images download at once
		banner.Create(a, layout, a.getCacheDir().getPath(), false);
		ShadowLooper.idleMainLooper();
		assertTrue(banner.IsValid());
		// After 3 s of idling, the layout still holds a single child.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(1, layout.getChildCount());

		// At 5.1 s in total (3 s + 2.1 s), the in-house ImageView has been added as a second,
		// visible child. The fallback therefore fires after 3 s and no later than 5.1 s.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals(2, layout.getChildCount());
		View inHouse = layout.getChildAt(1);
		assertTrue(inHouse instanceof ImageView && inHouse.getVisibility() == View.VISIBLE);
		// Tapping the in-house banner must start an activity whose data is the store page for the
		// app's own package.
		inHouse.performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=com.taltabex.studio", store.getDataString());
	}

	@Test
	public void anInHouseBannerAloneIsHiddenAndShownAgain() {
		StudioActivity a = launch();
		LinearLayout layout = new LinearLayout(a);
		AdsInterfaceImpl.AdsBannerImpl banner = inHouseBanner(a, layout);
		// the server's image can't be fetched: the app's own banner is shown
		banner.new GetBannerInfoFromServer(a.getPackageName()).onPostExecute("adurlportrait=http://127.0.0.1:0/gone.png");
		// 5.1 s is past the fallback time found in the first test, so the in-house banner is child
		// 0 of the layout.
		ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
		View inHouse = layout.getChildAt(0);
		// Show(false) and Show(true) only toggle the view's visibility to GONE and back; the view
		// stays in the layout.
		banner.Show(false);
		assertEquals(View.GONE, inHouse.getVisibility());
		banner.Show(true);
		assertEquals(View.VISIBLE, inHouse.getVisibility());
	}

	@Test
	public void serverBannerCyclesItsImagesAndKeepsThemWhenANewReplyHasFewer() throws Exception {
		// These bytes are the body of every reply the local server sends, whatever path is asked
		// for.
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
		// Binding loopback port 0 lets the system pick a free port, which is read back into base.
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/", x -> { x.sendResponseHeaders(200, png.length); x.getResponseBody().write(png); x.close(); });
		images.start();
		String base = "http://127.0.0.1:" + images.getAddress().getPort() + "/banner/";
		try {
			StudioActivity a = launch();
			LinearLayout layout = new LinearLayout(a);
			AdsInterfaceImpl.AdsBannerImpl banner = inHouseBanner(a, layout);
			String first = "playstoreid=com.example.banner\ntargeturl=https://example.org/1\n"
					+ "adurlportrait=" + base + "p1.png\nadurlportrait2=" + base + "p2.png\nadurllandscape=" + base + "l1.png";
			// The reply names two portrait images and one landscape image; calling onPostExecute
			// directly skips any network call for the reply itself.
			banner.new GetBannerInfoFromServer(a.getPackageName()).onPostExecute(first);
			// 5.1 s brings up the first image, and 25 s more advances the rotation to index 1, the
			// second portrait image.
			ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
			ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
			assertEquals(1, banner.lastImageShown);   // the second image is up

			// The screen stops and comes back; the server sends the same banner again, then one
			// image and a new target.
			banner.Destroy();
			banner.Create(a, layout, a.getCacheDir().getPath(), false);
			banner.new GetBannerInfoFromServer(a.getPackageName()).onPostExecute(first);
			// This reply lists only p1 and l1. The checks below need an ImageView to still be
			// shown and both files to stay in the cache directory under their URL file names.
			banner.new GetBannerInfoFromServer(a.getPackageName()).onPostExecute("playstoreid=com.example.banner\ntargeturl=https://example.org/2\n"
					+ "adurlportrait=" + base + "p1.png\nadurllandscape=" + base + "l1.png");
			ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
			assertTrue(layout.getChildAt(0) instanceof ImageView);
			assertTrue(new File(a.getCacheDir(), "p1.png").exists() && new File(a.getCacheDir(), "l1.png").exists());
		} finally {
			// Stopping with a zero delay frees the port at once, and the finally block runs even
			// when an assertion fails.
			images.stop(0);
		}
	}

	@Test
	public void interstitialsAreThrottledAndNeverShownOncePaid() {
		StudioActivity a = launch();
		// Sets the ad-supported preference to true for this test.
		PrefManager.SaveBool("ntrackadsupported", true);
		AdsInterfaceImpl.AdsBannerImpl banner = (AdsInterfaceImpl.AdsBannerImpl) AdsCommon.Instance().newBanner();
		// ShowInterstitialAd goes through the activity's ads field, so installing this banner
		// there lets the test read the listener it keeps.
		a.ads = banner;
		ShadowSystemClock.advanceBy(Duration.ofHours(1)); // past any interstitial shown earlier in this process
		// A one-element array lets the lambdas increment a shared counter.
		int[] goneOn = {0};
		AdsCommon.InterstitialClosedListener first = () -> goneOn[0]++, second = () -> goneOn[0]++,
				third = () -> goneOn[0]++, paid = () -> goneOn[0]++;

		a.ShowInterstitialAd(first);
		assertSame(first, banner.interstitialClosedListener);
		assertEquals(1, goneOn[0]); // no fill: the action goes on at once

		// Three minutes after the first call, the request is throttled. The stored listener stays
		// first, yet the counter rises to 2, so the caller's action still runs.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
		a.ShowInterstitialAd(second);
		assertSame(first, banner.interstitialClosedListener);
		assertEquals(2, goneOn[0]);

		// At 4 min 1 s after the first call (3 min + 1 min 1 s), the listener is replaced. The
		// throttle window therefore ends between 3 min and 4 min 1 s.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1).plusSeconds(1));
		a.ShowInterstitialAd(third);
		assertSame(third, banner.interstitialClosedListener);

		// Promo level 1 marks the user as paid. Five minutes later is past the throttle, yet the
		// listener stays third while the counter reaches 4 (third made it 3), so the action runs
		// with no ad.
		PrefManager.SaveInt(PurchaseManagerCommon.PROMO_LEVEL_PREF, 1);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		a.ShowInterstitialAd(paid);
		assertSame(third, banner.interstitialClosedListener);
		assertEquals(4, goneOn[0]);
	}
}
