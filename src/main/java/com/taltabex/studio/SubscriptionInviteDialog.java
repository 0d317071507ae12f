/*
 * Shows a full-screen, paged subscription and purchase invitation as a DialogFragment, and sends
 * the user's choices to a PurchaseManagerStudio, to the store app or to a subscription management
 * page. CreateAndShow decides whether to show the dialog and adds the fragment. onViewCreated
 * builds the ViewPager, and its adapter inflates each page and reruns SetupPage, so listeners,
 * fonts, localized texts and prices reach the newly added views. SetupView reads the static
 * lastSubscriptionInfo and the levels the purchase manager reports as owned, then sets status,
 * prices and disabled buttons. Clicks go through onClick or through listeners set in
 * SetupListeners, and end in DoPurchaseLevel, a page change or dismissSplash. Page numbering
 * depends on AnnualSubscriptionEnabled, which adds a fourth page.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.FullScreenDialog;
import com.taltabex.common.NativeBridge;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.billing.ProductOfferId;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.nTrackSubscriptionInfo;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.nTrackUtility;
import com.taltabex.songtree.SongtreeApi;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click listener: SetClickListener registers it on the buttons whose ids onClick
 * handles.
 */
public class SubscriptionInviteDialog extends DialogFragment implements View.OnClickListener
{
	// A non-empty message is shown at the top of the splash screen and makes the "limited feature" panel visible.
	String msg = null;
	/**
	 * Zero means the plain invitation. Any other value switches to manage-subscription mode (close
	 * button, its own analytics category) and names the page to open. onViewCreated remaps 3 to
	 * the annual page and clamps larger values to the last page.
	 */
	int jumpToTable = 0;

	/**
	 * May be null. The price getters then return "N/A" and DoPurchaseLevel does nothing.
	 */
	PurchaseManagerStudio purchaseManager;
	ViewPager pager;

	/**
	 * Tag used both to add the dialog and to find and remove a previous one, so CreateAndShow
	 * keeps at most one attached.
	 */
	public static final String THE_TAG = "only_one_subscription_invite_dialog_at_a_time";

	/**
	 * Shows nothing when the app is already Pro, onboarding has not been shown, the activity is
	 * invalid, or SkipNext was called; in the last case that one request is consumed. Calls
	 * without a message are limited to one every ten minutes (600000 ms). Calls with a message
	 * bypass that limit and don't move the timer.
	 */
	public static void CreateAndShow(Activity context, PurchaseManagerStudio purchaseManager, String msg, int jumpToTable)
	{
		if (DiapasonApp.IsStudioProStatic()) return;

		if (!DiapasonApp.IsOnboardingShown()) return;

		if (!nTrackUtility.ActivityIsValid(context)) return;

		if (skipShow) {
			skipShow = false;
			return;
		}

		if (msg == null) {
			// Don't show more than once every 10'.
			if (System.currentTimeMillis() < lastSplashShow + 1000 * 60 * 10)
				return;
            // The timestamp is set only when the show goes ahead, so ignored calls don't extend
            // the wait.
            lastSplashShow = System.currentTimeMillis();
        }

		// Starts fetching prices when they are missing. Requires the context to be an
		// nTrackBaseActivity, because it is cast to create the billing helper.
		if (purchaseManager != null && !purchaseManager.ArePricesFetched())
			purchaseManager.StartSetup(context, null, ((nTrackBaseActivity) context).CreateHelper(purchaseManager.GetAppPublicKeyDemo(), purchaseManager.getHelperLock()));

		FragmentTransaction ft = context.getFragmentManager().beginTransaction();

		// Remove existing, if any (unlikely).
		Fragment prev = context.getFragmentManager().findFragmentByTag(THE_TAG);
		if (prev != null)
			ft.remove(prev);

		// Create and show the dialog.
		SubscriptionInviteDialog newFragment = new SubscriptionInviteDialog();
		// These are plain fields, not fragment arguments, so a fragment recreated by the system
		// starts with defaults and needs SetupPurchaseManagerOnRestore to get its manager back.
		newFragment.purchaseManager = purchaseManager;
		newFragment.msg = msg;
		newFragment.jumpToTable = jumpToTable;
		ft.add(newFragment, THE_TAG);
		// commitAllowingStateLoss lets this run even after the activity has saved its state; if
		// the activity is then restored, the transaction can be lost.
		ft.commitAllowingStateLoss();
	}

	static String GetDefaultSubscriptionAB() { return "A"; }
	static public String GetABVariant() {
		if (DiapasonApp.IsStudioProStatic()) return "Pro";
		return GetDefaultSubscriptionAB();
	}

	/**
	 * Returns "A2" whatever the variant, which makes GetAnalyticsCat produce "SubscribeSplashA2".
	 */
	public static String GetABVariantAnalytics() {
		GetABVariant();
		return "A2";
	}
	
	/**
	 * Annual layouts apply only to users who don't hold level three. The static check returns true
	 * in every case, so the result comes down to !isSuite().
	 */
	boolean AnnualSubscriptionEnabled() {
		return AnnualSubscriptionEnabledStatic() && !isSuite();
	}

	public static boolean AnnualSubscriptionEnabledStatic() {
		GetABVariant().equals("A");
		return true;
    }

	/**
	 * Reattaches the purchase manager after recreation and, if the view already exists, refreshes
	 * texts and prices through SetupView. Listeners are not rebound here.
	 */
	public void SetupPurchaseManagerOnRestore(PurchaseManagerStudio purchaseManager) {
		this.purchaseManager = purchaseManager;
		if (null != getView()) {
			SetupView();
		}
	}
	
	/**
	 * Millisecond timestamp of the last show without a message, shared by all instances, used for
	 * the ten-minute limit.
	 */
	public static long lastSplashShow = 0;
	/**
	 * Static status read by SetupView for the subscription panel. Null, or no subscriptions, hides
	 * the panel.
	 */
	public static nTrackSubscriptionInfo lastSubscriptionInfo = null;

	static boolean refreshedProFactor;
	/**
	 * One-shot flag: SkipNext sets it, and the next CreateAndShow clears it and returns without
	 * showing.
	 */
	static boolean skipShow = false;
	public static void SkipNext() { skipShow = true; }
	
 	@Override public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		// A non-null saved state marks a restored instance, so onViewCreated won't override the
 		// page position the pager restored.
 		if (savedInstanceState != null) restoredFromState = true;
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen);
 	}

	boolean isSuite() {
		// Caches on first call whether level three is owned: -1 means not computed yet, then 1 or
		// 0. A purchase manager supplied or changed afterwards doesn't alter the cached answer.
		if (-1 == isSuite)
			isSuite = (purchaseManager != null && purchaseManager.HasLevelThree()) ? 1 : 0;
		return 1 == isSuite;
	}

 	 int isSuite = -1;
	@Override
	@SuppressWarnings("deprecation")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back moves the pager one page back and closes the dialog only from page 0. It relies on
		// pager having been set in onViewCreated.
		final Dialog dialog = new FullScreenDialog(getActivity(),getTheme()) {
			@Override public void onBackPressed() {
				if (pager.getCurrentItem() > 0)
					pager.setCurrentItem(pager.getCurrentItem() - 1);
				else
					super.onBackPressed();
			}
		};
		return dialog;
	}
	
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.i("SPLASH", "Creating variant " + GetABVariant());
    	return inflater.inflate(R.layout.subscription_invite, container, false);
    }

	/**
	 * Order matters: SetFullscreen needs the dialog, and SetupPager must create pager before
	 * SetupPage and the page jumps below use it.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AnalyticsTracker.SendScreenView(GetAnalyticsCat());
		SetFullscreen();
		SetupPager();
		SetupPage();

		// A user with no subscription level and no requested page starts on page 0, unless the
		// instance was restored.
		if ((purchaseManager == null || !purchaseManager.HasLevelOne() && !purchaseManager.HasLevelTwo() && !purchaseManager.HasLevelThree())
				&& 0 == jumpToTable && !restoredFromState)
			pager.setCurrentItem(0, false);

		// Selects the suite tab of the tabbed table. setCurrentTab does nothing if that layout is
		// not present.
		setCurrentTab(2);

		// Example: with annual enabled, jumpToTable 3 becomes page 2 and sets
		// jumpedDirectlyToAnnual. 999 (JumpToSubscriptionsTable) with four pages gives min(999, 3)
		// = 3, and with three pages gives 2.
		if (0 != jumpToTable && !restoredFromState) {
			if (jumpToTable == 3) {
				jumpToTable = getAnnualSubscriptionPage();
				// Pages instantiated later rerun SetupPage, which reads this flag to show the skip
				// link instead of the back button.
				jumpedDirectlyToAnnual = true;
			}
			else {
				jumpedDirectlyToAnnual = false;
			}
			pager.setCurrentItem(Math.min(jumpToTable, pager.getAdapter().getCount() - 1), false);
		}
	}
    
    @Override public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override public void onStart() {
    	 super.onStart();
   
         // Runs on every start to keep the window at full size with the fullscreen flag. Returns
         // early when the fragment has no dialog.
         Dialog dialog = getDialog();
         if (dialog == null) return;

         // We always assume that we have a full view of the activity.
         dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
         dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onClick(View view) {
    	// Each branch first sends an analytics event under GetAnalyticsCat, then buys, changes
    	// page or dismisses. Ids not listed here are ignored.
    	switch(view.getId()) {
    	case R.id.button_usefree:
    	case R.id.button_not_now:
    		AnalyticsTracker.SendEvent(GetAnalyticsCat(), "PurchaseNotNow");
    		dismissSplash();
    	    break;
    	case R.id.button_pro_down:
	    case R.id.button_buy: {
			// Opens the Pro app's store page, with the analytics category as the URL's source tag.
			// On Amazon the amzn scheme is used; otherwise the intent is pinned to the Play Store
			// app. If no activity can open it, the failure is only logged.
			AnalyticsTracker.SendEvent(GetAnalyticsCat(), "BuyPro" + (view.getId() == R.id.button_pro_down ? "Down" : ""));
    		{
				try {
					String url = "https://play.google.com/store/apps/details?id=com.taltabex.studio.eight.pro&utm_medium=ntrackapp&utm_campaign=ntrackab&utm_source=" + GetAnalyticsCat();
					if (purchaseManager != null && purchaseManager.IsAmazonAppstore())
						url = "amzn://apps/android?p=com.taltabex.studio.eight.pro&utm_medium=ntrackapp&utm_campaign=ntrackab&utm_source=" + GetAnalyticsCat();


					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					if (purchaseManager != null && purchaseManager.IsAmazonAppstore()) {
						if (getActivity() != null)
							getActivity().startActivity(intent);
					}
					else {
						intent.setPackage("com.android.vending");
						if (getActivity() != null)
							getActivity().startActivity(intent);
					}
				} catch (ActivityNotFoundException e) {
					Log.i("NTRACK", "Can't find browser activity to launch BUY url");
				}
			}
			return;
    	}

    	case R.id.button_std:
    	case R.id.button_get_standard_down:
    	case R.id.button_price_std_b:
		{
			// Standard subscription. DoPurchaseLevel asks for confirmation when the user already
			// owns a higher level.
			AnalyticsTracker.SendEvent(GetAnalyticsCat(), (view.getId() == R.id.button_get_standard_down) ? "SubscribeStandardDown" : (view.getId() == R.id.button_price_std_b) ? "SubscribeStandardTabbed" : "SubscribeStandard");
    		DoPurchaseLevel(1);
			return;
    	}
    	
    	case R.id.button_extended:
    	case R.id.button_get_ex_down:
       case R.id.button_price_extsb2:
	    {
			AnalyticsTracker.SendEvent(GetAnalyticsCat(), view.getId() == R.id.button_price_extsb2 ? "SubscribeExtendedTabbed" : (view.getId() == R.id.button_get_ex_down ? "SubscribeExtendedDown" : "SubscribeExtended"));    	
    		DoPurchaseLevel(2);
    		return;
    	}
    	case R.id.button_subscribe_suite:
    	case R.id.button_get_suite_down:
    	case R.id.button_suite:
    	case R.id.imageview_suite_products:
		case R.id.button_subscribe_suite_tab:
		{
			// The tab button and the products image always buy the monthly suite. With annual
			// enabled, the table's suite buttons open the annual page, and button_subscribe_suite
			// buys the annual plan directly; that branch sends no analytics event.
			if (view.getId() == R.id.button_subscribe_suite_tab) {
				AnalyticsTracker.SendEvent(GetAnalyticsCat(), "SubscribeSuiteTabbed");
				DoPurchaseLevel(3);
				return;
			}
			if (view.getId() == R.id.imageview_suite_products) {
				AnalyticsTracker.SendEvent(GetAnalyticsCat(), "SubscribeSuiteProducts");
				DoPurchaseLevel(3);
				return;
			}
    		if (AnnualSubscriptionEnabled()) {
    			if (view.getId() == R.id.button_suite || view.getId() == R.id.button_get_suite_down) {
    				pager.setCurrentItem(getAnnualSubscriptionPage());
    			}
    			else {
    				DoPurchaseLevel(3, true);
    			}
    			return;
    		}
    		AnalyticsTracker.SendEvent(GetAnalyticsCat(), view.getId() == R.id.button_get_suite_down ? "SubscribeSuiteDown" : (view.getId() == R.id.button_suite ? "SubscribeSuiteButton" : "SubscribeSuite"));
    		DoPurchaseLevel(3);
    		return;
    	}
		case R.id.subscription_tab_standard:
		case R.id.subscription_tab_extended:
		case R.id.subscription_tab_suite:
			HandleTabs(view.getId());
			break;

    	case R.id.info_suite:
    		AnalyticsTracker.SendEvent(GetAnalyticsCat(), "SuiteInfoInfo");
            // The page index depends on AnnualSubscriptionEnabled: 3 when the annual page exists,
            // 2 without it.
            pager.setCurrentItem(getSuiteDetailsPage(), true);
    		break;
    	case R.id.button_back_to_page_zero_suite:
    		AnalyticsTracker.SendEvent(GetAnalyticsCat(), "BackToPageZeroSuite");
    		// Goes to the page from getAnnualSubscriptionPage, which is 2 with annual enabled and
    		// 1 otherwise.
    		pager.setCurrentItem(getAnnualSubscriptionPage(), true);
    		break;
    	case R.id.button_back_to_page_zero:
    		AnalyticsTracker.SendEvent(GetAnalyticsCat(), "BackToPageZero");
    		pager.setCurrentItem(0, true);
    		break;
    	case R.id.button_back_to_page_one:
    		AnalyticsTracker.SendEvent(GetAnalyticsCat(), "BackToPageOne");
    		pager.setCurrentItem(1, true);
    		break;
    	case R.id.button_back_to_page_oneannual:
    		AnalyticsTracker.SendEvent(GetAnalyticsCat(), "BackToPageOneAnnual");
    		pager.setCurrentItem(1, true);
    		break;
    	case R.id.button_buyorsubscribe:
    		AnalyticsTracker.SendEvent(GetAnalyticsCat(), "ShowBuyOrSubscribe");
    		pager.setCurrentItem(1, true);
    		break;
    	case R.id.button_subscribe2:
    		AnalyticsTracker.SendEvent(GetAnalyticsCat(), "ShowSubscriptions");
    		pager.setCurrentItem(2, true);
    		break;
    	case R.id.textview_redeem_code:
    		AnalyticsTracker.SendEvent(GetAnalyticsCat(), "RedeemCode");
    		((StudioActivity)getActivity()).RedeemCode();
    		dismissAllowingStateLoss();
    		break;
    	case R.id.feature_sounds:
    		AnalyticsTracker.SendEvent(GetAnalyticsCat(), "SuiteInfoText");
    		// Tapping the sounds feature line moves one page forward.
    		pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    		break;
		}
    }

	/**
	 * Shows the content panel for tab i (0 standard, 1 extended, 2 suite) and hides the other two.
	 * Does nothing if the tabbed layout is absent, and expects the three content views to exist
	 * whenever the tabs do.
	 */
	void setCurrentTab(int i) {
		//noinspection ConstantConditions
		if (null == getView().findViewById(R.id.subscription_tab_standard)) return;

		final View subscriptionContentStandard = getView().findViewById(R.id.subscription_content_standard);
		getView().findViewById(R.id.subscription_tab_standard).setSelected(i == 0);
		getView().findViewById(R.id.subscription_tab_extended).setSelected(i == 1);
		getView().findViewById(R.id.subscription_tab_suite).setSelected(i == 2);

		subscriptionContentStandard.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
		View subscriptionContentExtended = getView().findViewById(R.id.subscription_content_extended);
		subscriptionContentExtended.setVisibility(i == 1 ? View.VISIBLE : View.GONE);
		View subscriptionContentSuite = getView().findViewById(R.id.subscription_content_suite);
		subscriptionContentSuite.setVisibility(i == 2 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Page and jump constants. The pager code uses literal indexes, and onViewCreated treats a
	 * jumpToTable of 3 (the value of JumpToSuite) as the annual page.
	 */
	public static int JumpToAnnualSplash = -300;
	public static int PageStart = 0;
	public static int PageSubscriptionTable = 1;
	public static int PageSuite = 2;
	public static int PageAnnualSubscription = 3;
	boolean jumpedDirectlyToAnnual = false;
    public static int JumpToSubscriptionsTable = 999;
    public static int JumpToSuite = 3;

	/**
	 * With annual enabled the pages are 0 start, 1 table, 2 annual, 3 suite details; without it
	 * they are 0 start, 1 table, 2 suite details. These two getters follow that layout.
	 */
	int getAnnualSubscriptionPage() {
		return AnnualSubscriptionEnabled() ? 2 : 1;
	}

	int getSuiteDetailsPage() {
		return AnnualSubscriptionEnabled() ? 3 : 2;
	}

	String getAnnualSuitePriceFormatted() {
		return purchaseManager == null ? "N/A" : purchaseManager.getAnnualSuitePriceFormatted();
	}

	/**
	 * Falls back to 7 trial days when there is no purchase manager.
	 */
	int getAnnualSuiteFreeTrialDays() {
		return purchaseManager == null ? 7 : purchaseManager.GetAnnualFreeTrialDays(PurchaseManagerStudio.SuiteAnnualFreeTrialOffer());
	}

	String getAnnualSuitePricePerMonthFormatted() {
		return purchaseManager == null ? "N/A" : purchaseManager.getAnnualSuitePricePerMonthFormatted();
	}

	String getMonthlySuitePriceFormatted() {
        return purchaseManager == null ? "N/A" : purchaseManager.GetSubscriptionPrice(3, null);
    }

	String getAnnualDiscount() {
		return purchaseManager == null ? "N/A" : purchaseManager.getAnnualDiscount();
	}

	/**
	 * Manage mode means any nonzero jumpToTable. It selects the analytics category and the close
	 * button.
	 */
	boolean IsManageSubscription() {
		return 0 != jumpToTable;
	}

	private void SetupPager() {
		// Four pages when the annual page is enabled, otherwise three. An offscreen limit of 1
		// keeps the neighbours of the current page attached, so SetupView can find their views.
		SubscribePagerAdapter adapter = new SubscribePagerAdapter(AnnualSubscriptionEnabled() ? 4 : 3);
		pager = (ViewPager)getView().findViewById(R.id.subscribe_pager);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) { }

			@Override
			public void onPageSelected(int i) {
				AnalyticsTracker.SendEvent("Page" + Integer.toString(i), GetAnalyticsCat(), "SubscriptionInvitePageChanged");
				// Prices not available: warn the user and close the dialog.
				if (0 != i && null != purchaseManager && !purchaseManager.ArePricesFetched()) {
					new Handler(Looper.getMainLooper()).postDelayed(() -> {
						// For other stores, the store name replaces "Google Play" in the localized
						// text.
						QuickAlert.Simple(nString.get(65248) + " - " + nString.get(57897).replace("Google Play", purchaseManager.GetStoreName()));dismissAllowingStateLoss();
					}, 100);
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) { }
		});

		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(1);
	}

	/**
	 * Creates page views on demand by inflating one layout per position, and removes them when
	 * ViewPager discards them. Each view serves as its own page key.
	 */
	class SubscribePagerAdapter extends PagerAdapter
	{
		int numPages;
		SubscribePagerAdapter(int numPages) {
			this.numPages = numPages;
		}
		@Override public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override public void destroyItem(ViewGroup container, int position, Object object)
    	{
		   ((ViewPager)container).removeView((View)object);
		}

		@Override public int getCount() {
	        return numPages;
	    }

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
            View v;
            switch (position)
            {
                case 0:
					v = LayoutInflater.from(container.getContext()).inflate(R.layout.subscription_invite_page_one, container, false);
					break;

                case 1:
                    v = LayoutInflater.from(container.getContext()).inflate(R.layout.subscription_table_4columns, container, false);
                    break;

                case 2:
                    // Position 2 is the annual page only in the four-page layout. Otherwise it is
                    // the suite details page, which in the four-page layout sits at 3.
                    if (numPages == 4) {
                        v = LayoutInflater.from(container.getContext()).inflate(R.layout.subscription_invite_annual, container, false);
                    } else {
                        v = LayoutInflater.from(container.getContext()).inflate(R.layout.subscription_invite_page_two, container, false);
                    }
                    break;


                case 3:
                    v = LayoutInflater.from(container.getContext()).inflate(R.layout.subscription_invite_page_two, container, false);
                    break;

                default:
                    v = null;
                    break;
            }

            container.addView(v);
            // Rerunning SetupPage after each add binds listeners, fonts and texts on the new page,
            // because Find searches the whole fragment view, which now contains it. It also resets
            // the plan choice to annual through SetupLocalizations.
            SetupPage();
            return v;
        }
	}

	/**
	 * Variant adapter that returns views already present in the fragment layout, looked up by id,
	 * instead of inflating. destroyItem leaves them in place, so the same view is returned again
	 * later.
	 */
	class SubscribePagerAdapterB extends PagerAdapter
	{
		@Override public int getCount() {
	        return 4;
	    }

		@Override
		public Object instantiateItem(View container, int position)
		{
			int id = 0;

			switch (position) {
				case 0:
                    id = R.id.subscription_page_one;
					break;
				case 1:
            	    id = R.id.subscription_b_buyorsubscribe;
					break;
				case 2:
				    id = R.id.subscription_b_table_3columns;
					break;

				case 3:
					id = R.id.subscription_b_invite_page_two;
					break;
			}

			return getView().findViewById(id);
		}


        @Override public void destroyItem(ViewGroup container, int position, Object object) {}

		@Override public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Binds listeners first, then fills texts. Each call reapplies everything to the views present
	 * at that moment.
	 */
	void SetupPage() {
		SetupListeners();
		SetupView();
	}
	
	/**
	 * Rebuilds the dynamic texts and visibilities from lastSubscriptionInfo, msg, jumpToTable,
	 * prices and owned levels. Views that are not on an inflated page are skipped by the null
	 * checks.
	 */
	void SetupView() {
		SetupFont();
		SetupLocalizations();

		boolean hasSubscription = lastSubscriptionInfo != null && lastSubscriptionInfo.anySubscriptions;	
		if (hasSubscription) {
			// Expired, auto-renewing and other states each get their own localized prefix before
			// the formatted expiration date.
			if (lastSubscriptionInfo.isExpired != 0)
				SetViewText(R.id.textSubStatusText, nString.get(65384) + " " +  GetDateFormatted(lastSubscriptionInfo.expiration));
			else if (lastSubscriptionInfo.isAutorenewing != 0)
				SetViewText(R.id.textSubStatusText, nString.get(65385) + " " +  GetDateFormatted(lastSubscriptionInfo.expiration));
			else
				SetViewText(R.id.textSubStatusText, nString.get(65386) + " " +  GetDateFormatted(lastSubscriptionInfo.expiration));

			// An inactive subscription shows a red icon. Cancelled-and-expired hides the fix
			// button and error text. Otherwise the button text and analytics id follow the cause:
			// cancelled but still active, paused, or a payment problem.
			if (!lastSubscriptionInfo.isActive()) {
				SetViewText(R.id.textViewSubStatus, getString(R.string.fa_exclamation_circle));
				TextView tv = FindText(R.id.textViewSubStatus);
				if (null != tv) tv.setTextColor(Color.RED);
				View errorText = Find(R.id.textViewSubErrorText);
				if (null != errorText) errorText.setVisibility(View.VISIBLE);

				if (lastSubscriptionInfo.isCancelledAndExpired()) {
					View fixButton = Find(R.id.button_fix_subscription);
					if (null != fixButton) fixButton.setVisibility(View.GONE);
					errorText = Find(R.id.textViewSubErrorText);
					if (null != errorText) errorText.setVisibility(View.GONE);
				}
				else {
					View fixButton = Find(R.id.button_fix_subscription);
					if (null != fixButton) {
						// The fix button is hidden on Amazon.
						fixButton.setVisibility(purchaseManager != null && purchaseManager.IsAmazonAppstore() ? View.GONE : View.VISIBLE);
					}
					String statsId = "";

					if (lastSubscriptionInfo.isActiveCancelled()) {
						SetViewText(R.id.textViewSubErrorText, nString.get(65388));
						SetViewText(R.id.button_fix_subscription, nString.get(65389));
						statsId = "FixSubscriptionAutorenew";
						
					}
					else if (lastSubscriptionInfo.isPaused()) {
						errorText = Find(R.id.textViewSubErrorText);
						if (null != errorText) errorText.setVisibility(View.GONE);
						// Paused replaces the status line set above with its own prefix and hides
						// the error text.
						SetViewText(R.id.textSubStatusText, nString.get(65393) + " " + GetDateFormatted(lastSubscriptionInfo.expiration));
						SetViewText(R.id.button_fix_subscription, nString.get(65241).replace(":", ""));
						statsId = "FixSubscriptionPaused";
	
					}
					else {
						SetViewText(R.id.textViewSubErrorText, nString.get(65390));
						SetViewText(R.id.button_fix_subscription, nString.get(65391));
						statsId = "FixSubscriptionPayment";
					}

					TextView tb = FindText(R.id.button_fix_subscription);
					if (null != tb) {
						final String statsIdFinal = statsId;
						tb.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								OpenManageSubscriptions(statsIdFinal);
							}
						});
					}
				}
			}
			else {
				SetViewText(R.id.textViewSubStatus, getString(R.string.fa_check));
				TextView tv = FindText(R.id.textViewSubStatus);
				if (null != tv) tv.setTextColor(Color.GREEN);

				View errorText = Find(R.id.textViewSubErrorText);
				if (null != errorText) errorText.setVisibility(View.GONE);
				View tv2 = Find(R.id.button_fix_subscription);
				if (null != tv2) tv2.setVisibility(View.GONE);
			}
		}
		else {
            View tv = Find(R.id.subscription_details);
            if (null != tv) tv.setVisibility(View.GONE);
		}
		
		TextView tvMsg = (TextView)Find(R.id.text_limited_feature);
		TextView tvMsg2 = (TextView)Find(R.id.text_limited_feature_page2);
		View closeButton = Find(R.id.closeButton);
		View pageZeroButton = Find(R.id.button_back_to_page_zero);
        View explanationPage2 = Find(R.id.textview_subscribe_explanation_page2);

		// A null or empty msg hides both message views and the page-two explanation.
		if (null == msg || msg.isEmpty()) {
			if (null != tvMsg) tvMsg.setVisibility(View.GONE);
			if (null != tvMsg2) tvMsg2.setVisibility(View.GONE);
            if (null != explanationPage2) explanationPage2.setVisibility(View.GONE);
		}
		else {
			if (null != tvMsg) tvMsg.setVisibility(View.VISIBLE);
			if (null != tvMsg) tvMsg.setText(msg);
			if (null != tvMsg2) tvMsg2.setVisibility(View.VISIBLE);
			if (null != tvMsg2) tvMsg2.setText(msg);
            if (null != explanationPage2) explanationPage2.setVisibility(View.VISIBLE);
		}
		// Manage mode shows a close button instead of the back-to-start button.
		if (0 != jumpToTable) {
			if (null != closeButton) closeButton.setVisibility(View.VISIBLE);
			if (null != pageZeroButton) pageZeroButton.setVisibility(View.GONE);
		}
		else {
			if (null != closeButton) closeButton.setVisibility(View.GONE);
			if (null != pageZeroButton) pageZeroButton.setVisibility(View.VISIBLE);
		}

		// Price buttons use sku 100 for Pro and 1 to 3 for the levels. With annual enabled, the
		// suite buttons show a fixed localized label instead of a monthly price.
		SetPriceText(R.id.button_price_pro, 100, null);
		SetPriceText(R.id.button_price_down_pro, 100, null);
		SetPriceText(R.id.button_price_std, 1, null);
		SetPriceText(R.id.button_price_down_std, 1, null);
		SetPriceText(R.id.button_price_ext, 2, null);
		SetPriceText(R.id.button_price_down_ext, 2, null);
		if (AnnualSubscriptionEnabled()) {
		    nString.Text(getView(), R.id.button_price_suite, 58194);
            nString.Text(getView(), R.id.button_price_down_suite, 58194);
		} else {
            SetPriceText(R.id.button_price_suite, 3, null);
            SetPriceText(R.id.button_price_down_suite, 3, null);
        }
		if (AnnualSubscriptionEnabled()) {
		    Button bss = (Button) Find(R.id.button_subscribe_suite);
		    if (null != bss) bss.setText(nString.get(65535));
        } else {
            SetPriceText(R.id.button_subscribe_suite, 3, null);
        }
		// 101 prices like 100 but keeps the prefix it is given. -1 shows the level-one price with
		// a "from"-style localized word and no prefix.
		SetPriceText(R.id.text_buy_price_switch, 101, "n-Track Pro ");
		SetPriceText(R.id.text_subscribe_start_price2, -1, null);

        SetPriceText(R.id.subscription_tab_standard, 1, "Standard\n");
        SetPriceText(R.id.subscription_tab_extended, 2, "Extended\n");
        SetPriceText(R.id.subscription_tab_suite, 3, "Suite\n");

        // Start-price text: level-three owners get a fixed label, annual layouts get the annual
        // label, everyone else gets the level-one price.
        if (purchaseManager != null && purchaseManager.HasLevelThree()) {
            SetViewText(R.id.text_subscribe_start_price, nString.get(65203));
		} else if (AnnualSubscriptionEnabled()) {
		    nString.Text(getView(), R.id.text_subscribe_start_price, 58194);
		} else {
			SetPriceText(R.id.text_subscribe_start_price, -1, null);
        }

		// Overwrites the Pro price text set by SetPriceText above with a localized label plus
		// ProPrice, so these lines decide what is shown.
		TextView t = FindText(R.id.button_price_pro);
		if (null != t) 
            t.setText(nString.get(65204) + "\n" + ProPrice());
		t = FindText(R.id.button_price_down_pro);
		if (null != t) 
			t.setText( nString.get(65204) + "\n" + ProPrice());
		
		// For subscribers, the owned level's buttons are disabled and its prices are replaced by a
		// bold fixed label. Buttons for other levels stay enabled, and lower levels go through the
		// confirmation in DoPurchaseLevel.
		if (null != purchaseManager && (purchaseManager.HasLevelOne() || purchaseManager.HasLevelTwo() || purchaseManager.HasLevelThree())) {
			SetViewText(R.id.text_buy, "Use current edition");
			if (purchaseManager.HasLevelThree())
				SetViewText(R.id.text_subscribe, "Suite");
			else
				SetViewText(R.id.text_subscribe, "Upgrade");

            TextView tv;
            String subscriptionLevel = "";
            if (purchaseManager.HasLevelThree())
                subscriptionLevel = "Suite";
            else if(purchaseManager.HasLevelTwo())
                subscriptionLevel = "Extended";
            else if(purchaseManager.HasLevelOne())
                subscriptionLevel = "Standard";

            tv = FindText(R.id.textview_subscribe_title);
            if (null != tv) tv.setText("You have the "+subscriptionLevel+" edition.");
			if (purchaseManager.HasLevelThree()) {
                View b = Find(R.id.button_suite);
                if (null != b) b.setEnabled(false);
                b = Find(R.id.button_get_suite_down);
                if (null != b) b.setEnabled(false);
                
                tv = FindText(R.id.button_price_suite);
                if (null != tv) tv.setText( nString.get(65203));
				tv = FindText(R.id.button_price_down_suite);
                if (null != tv) tv.setText( nString.get(65203));
				tv = FindText(R.id.button_subscribe_suite);
                if (null != tv) {
                    tv.setText( nString.get(65203));
                    tv.setEnabled(false);
                }
				SetFont(R.id.button_price_suite, true);
				SetFont(R.id.button_price_down_suite, true);
			}
			else if (purchaseManager.HasLevelTwo()) {
                View b = Find(R.id.button_extended);
                if (null != b) b.setEnabled(false);
                b = Find(R.id.button_get_ex_down);
                if (null != b) b.setEnabled(false);
                
                tv = FindText(R.id.button_price_ext);
                if (null != tv) tv.setText( nString.get(65203));
				tv = FindText(R.id.button_price_down_ext);
                if (null != tv) tv.setText( nString.get(65203));
				SetFont(R.id.button_price_ext, true);
				SetFont(R.id.button_price_down_ext, true);
			}
			else {
                View b = Find(R.id.button_std);
                if (null != b) b.setEnabled(false);
                b = Find(R.id.button_get_standard_down);
                if (null != b) b.setEnabled(false);
                
                tv = FindText(R.id.button_price_std);
                if (null != tv) tv.setText( nString.get(65203));
				tv = FindText(R.id.button_price_down_std);
                if (null != tv) tv.setText( nString.get(65203));
				SetFont(R.id.button_price_std, true);
				SetFont(R.id.button_price_down_std, true);
			}
		}
		else {
			TextView tv = FindText(R.id.textview_subscribe_title);
			// Non-subscribers get a title that depends on ad-supported mode, and the manage button
			// is hidden.
			if (null != tv) tv.setText( nString.get(DiapasonApp.IsAdSupportedActive() ? 2106 : 65197));

			View buttonManage = Find(R.id.manage_subscriptions);
			if (null != buttonManage) buttonManage.setVisibility(View.GONE);
		}

    	// A direct jump to the annual page shows the skip link instead of the back button.
    	if (jumpedDirectlyToAnnual) {
			View buttonBack = Find(R.id.button_back_to_page_oneannual);
			if (null != buttonBack) buttonBack.setVisibility(View.GONE);
			View iv = Find(R.id.button_skip);
			if (null != iv) iv.setVisibility(View.VISIBLE);
		}
		else {
			View iv = Find(R.id.button_skip);
			if (null != iv) iv.setVisibility(View.GONE);
			View buttonBack = Find(R.id.button_back_to_page_oneannual);
			if (null != buttonBack) buttonBack.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("deprecation")
	void SwitchAnnualGroup(boolean isAnnual) {
		// Records the chosen plan for buttonStartNow before any view check, so the choice is kept
		// even when the group views are missing and styling is skipped.
		currentSelectionIsAnnual = isAnnual;
		View annualGroup = Find(R.id.annualSubscriptionGroup);
		View monthlyGroup = Find(R.id.monthlySubscriptionGroup);
		if (null == annualGroup || null == monthlyGroup) return;

		Resources resources = getResources();
		annualGroup.setBackground(resources.getDrawable(isAnnual ? R.drawable.button_splash_selected : R.drawable.button_splash_unselected));
		TextView tv = FindText(R.id.annualTrialDays);
		if (null != tv) tv.setTextColor(resources.getColor(isAnnual ? R.color.splash_text_color_highlight : R.color.splash_text_color));
		tv = FindText(R.id.annualTrialPriceYear);
		if (null != tv) tv.setTextColor(resources.getColor(isAnnual ? R.color.splash_text_color_highlight : R.color.splash_text_color));

		monthlyGroup.setBackground(resources.getDrawable(!isAnnual ? R.drawable.button_splash_selected : R.drawable.button_splash_unselected));
		tv = FindText(R.id.monthlyPeriod);
		if (null != tv) tv.setTextColor(resources.getColor(!isAnnual ? R.color.splash_text_color_highlight : R.color.splash_text_color));
		tv = FindText(R.id.monthlyPrice);
		if (null != tv) tv.setTextColor(resources.getColor(!isAnnual ? R.color.splash_text_color_highlight : R.color.splash_text_color));

		// Eligible users see the free-trial text for the annual plan, with the trial days and
		// yearly price filling [num] and [pricePerYear]; others see the yearly price followed by a
		// period word. The Start Now label also switches on annual-and-eligible.
		boolean eligible = UserIsEligibleForIntroductoryOffer();
		tv = FindText(R.id.textViewOfferDescription);
		if (null != tv) {
			tv.setVisibility(View.VISIBLE);
			String offerText = nString.get(65531).replace("[num]", Integer.toString(getAnnualSuiteFreeTrialDays())).replace("[pricePerYear]", CheckPrice(getAnnualSuitePriceFormatted()));
			String annualText = eligible ? offerText : CheckPrice(getAnnualSuitePriceFormatted()) + " / " + nString.get(65529);
			String monthlyText = nString.get(65534).replace("[price]", CheckPrice(getMonthlySuitePriceFormatted()));
			tv.setText(isAnnual ? annualText : monthlyText);
		}
		View startNow = Find(R.id.buttonStartNow);
		if (null != startNow) ((Button) startNow).setText(nString.get(isAnnual && eligible ? 65535 : 65187));
	}

	/**
	 * Both assume getView() is non-null, and they return null for ids not on any present page.
	 * FindText casts, so the id must belong to a TextView or a subclass such as Button.
	 */
	View Find(int id) {
		return getView().findViewById(id);
	}

	TextView FindText(int id) {
		return (TextView)getView().findViewById(id);
	}

	void SetViewText(int id, String text) {
		TextView t = FindText(id);
		if (null == t) return;
		t.setText(text);
	}

	/**
	 * Fallback Pro price, without a currency symbol, used when none can be derived.
	 */
	final String FixedProPrice = "29.99";

	/**
	 * Uses the store's Pro price when it is known. Otherwise it scales the level-one subscription
	 * price by a fixed factor.
	 */
	final String ProPrice() {
	    if (null == purchaseManager) return "N/A";

		final String proPrice = purchaseManager.GetProPrice();
		if (null != proPrice && !proPrice.equals("N/A"))
			return proPrice;

		// Otherwise derive the Pro price from the standard subscription price.
		String canonical = purchaseManager.GetSubscriptionPrice(1, null);
		if (canonical == null) return "N/A";

		float numVal = 0;
		String currencySymbol = "";
		try {
			// Strips the currency symbol, turns commas into dots and drops everything except
			// digits and dots, then parses. Example: "€2,00" becomes "2,00", then "2.00", then
			// 2.0, then "€" + "40.26". String.format uses the default locale, so the decimal
			// separator may come out as a comma.
			currencySymbol = purchaseManager != null ? purchaseManager.GetCurrencySymbolFromFormattedPrice(canonical) : "";
			String withoutSymbol = canonical.replace(currencySymbol, "");
			withoutSymbol = withoutSymbol.replace(",", ".");
			// remove thousands separator or anything that's non numeric and non '.'
			String withoutNonNumbers = withoutSymbol.replaceAll("[^\\d.]", "");
			numVal = floatFromStringOrZero(withoutNonNumbers);

			// Avoid price distortion on malformatted result.
			if (0 == numVal) return FixedProPrice;

			return currencySymbol + String.format("%.2f", numVal * 20.127516f);
		}
		catch (NullPointerException ignored) {}
		catch (NumberFormatException ignored) {}

		return FixedProPrice;
	}
		
	private void SetFont(int id, boolean bold)
	{
		// Missing views are skipped, so SetupFont can list ids from every page layout.
		TextView t = FindText(id);
		if (null == t) return;
		t.setTypeface(Font.Montserrat(getActivity()), bold?Typeface.BOLD:Typeface.NORMAL);
	}

	void SetupFont() {
		SetFont(R.id.textview_subscribe_title, false);
		SetFont(R.id.textview_subscribe_explanation, false);
		SetFont(R.id.textview_subscribe_explanation_page2, false);
		SetFont(R.id.button_not_now, false);
		SetFont(R.id.text_buy, true);
		SetFont(R.id.text_chose_title, true);
		SetFont(R.id.text_chose_subtitle, true);
		SetFont(R.id.text_subscribe, true);
		SetFont(R.id.text_subscribe_start_price, false);
		SetFont(R.id.feature_1, false);
		SetFont(R.id.feature_2, false);
		SetFont(R.id.feature_sounds, false);
		SetFont(R.id.feature_4, false);
		SetFont(R.id.feature_5, false);
		SetFont(R.id.feature_6, false);
		SetFont(R.id.feature_7, false);
		SetFont(R.id.feature_8, false);
		SetFont(R.id.textview_redeem_code, false);
		SetFont(R.id.text_limited_feature, false);
		SetFont(R.id.text_limited_feature2, false);
		SetFont(R.id.pro_note, true);
		SetFont(R.id.button_text_pro, false);
		SetFont(R.id.button_text_std, false);
		SetFont(R.id.button_text_ext, false);
		SetFont(R.id.button_text_suite, false);
		SetFont(R.id.button_text_down_pro, false);
		SetFont(R.id.button_text_down_std, false);
		SetFont(R.id.button_text_down_ext, false);
		SetFont(R.id.button_text_down_suite, false);
		SetFont(R.id.button_price_pro, false);
		SetFont(R.id.button_price_std, false);
		SetFont(R.id.button_price_ext, false);
		// The suite price is bold when it shows the annual label.
		SetFont(R.id.button_price_suite, AnnualSubscriptionEnabled());
		SetFont(R.id.button_price_down_pro, false);
		SetFont(R.id.button_price_down_std, false);
		SetFont(R.id.button_price_down_ext, false);
		SetFont(R.id.button_price_down_suite, AnnualSubscriptionEnabled());
		SetFont(R.id.button_subscribe_suite, false);
		SetFont(R.id.button_subscribe_suite_tab, false);
		SetFont(R.id.title1, false);
		SetFont(R.id.title2, true);
		SetFont(R.id.subtitle, false);
		SetFont(R.id.description_bullet_0, false);
		SetFont(R.id.description_bullet_1, false);
		SetFont(R.id.description_bullet_2, false);
		SetFont(R.id.description_bullet_3, false);
		SetFont(R.id.manage_subscriptions, false);
		SetFont(R.id.textview_subscribe_title2, false);
		SetFont(R.id.text_buyswitch, false);
		SetFont(R.id.text_buy_price_switch, false);
		SetFont(R.id.text_subscribe2, false);
		SetFont(R.id.text_subscribe_start_price2, false);
		SetFont(R.id.text_limited_feature2, false);
		SetFont(R.id.text_limited_feature_page2, false);
		SetFont(R.id.title_standard, false);
		SetFont(R.id.features_standard, false);
		SetFont(R.id.features_standard2, false);
		SetFont(R.id.features_standard2a, false);
		SetFont(R.id.features_standard3, false);
		SetFont(R.id.features_standard4, false);
		SetFont(R.id.button_price_std_b, false);
		SetFont(R.id.title_standardsb2, false);
		SetFont(R.id.features_standardsb2, false);
		SetFont(R.id.features_standard2sb2, false);
		SetFont(R.id.features_standard_ex32sb2, false);
		SetFont(R.id.features_standard3sb2, false);
		SetFont(R.id.features_standard4sb2, false);
		SetFont(R.id.features_standard5, false);
		SetFont(R.id.button_price_extsb2, false);
		SetFont(R.id.subscription_tab_standard, false);
		SetFont(R.id.subscription_tab_extended, false);
		SetFont(R.id.subscription_tab_suite, false);
		SetFont(R.id.text_subscription_page_title, false);
		SetFont(R.id.subscriptionDetailsTitle, true);
		SetFont(R.id.textViewSubErrorText, false);
		SetFont(R.id.textSubStatusText, false);
		SetFont(R.id.button_fix_subscription, false);
		SetFont(R.id.textViewActivateSuite, true);
		SetFont(R.id.textViewSuiteShortDescription, false);
		SetFont(R.id.textViewSuiteLongDescription, false);
		SetFont(R.id.annualTrialDays, false);
		SetFont(R.id.annualTrialSave, false);
		SetFont(R.id.annualTrialPriceYear, false);
		SetFont(R.id.monthlyPeriod, false);
		SetFont(R.id.monthlyPrice, false);
		SetFont(R.id.textViewOfferDescription, false);
		SetFont(R.id.annual_or_monthly, true);
		SetFont(R.id.textViewOfferCancel, false);
		SetFont(R.id.buttonStartNow, true);
		SetFont(R.id.button_skip, false);

		// Icon font for the back buttons and the status icon.
		Button b = (Button) Find(R.id.button_back_to_page_zero_suite);
		if (null != b) b.setTypeface(Font.Awesome(getActivity()));
		b = (Button) Find(R.id.button_back_to_page_zero);
		if (null != b) b.setTypeface(Font.Awesome(getActivity()));
		b = (Button) Find(R.id.button_back_to_page_one);
		if (null != b) b.setTypeface(Font.Awesome(getActivity()));
		b = (Button) Find(R.id.button_back_to_page_oneannual);
		if (null != b) b.setTypeface(Font.Awesome(getActivity()));
		TextView status = FindText(R.id.textViewSubStatus);
		if (null != status) status.setTypeface(Font.Awesome(getActivity()));
	}

	// sku: 1-3 subscription level, 100/101 Pro price, -1 lowest subscription price.
	void SetPriceText(int id, int sku, String prefix) {
        // sku -1 forces an empty prefix. Otherwise a null prefix becomes a localized label, one
        // for sku 100 and another for the rest, followed by a newline.
        if (sku == -1) {
            prefix = "";
        }
        else if (prefix == null) {
            prefix = sku == 100 ? nString.get(65204) + "\n" : nString.get(65187) + "\n";
        }

		String price = null;
		if (null != purchaseManager) {
			if (sku == -1) price = purchaseManager.GetSubscriptionPrice(1, null);
			else if (sku != 100 && sku != 101)
				price = purchaseManager.GetSubscriptionPrice(sku, null);
			else price = ProPrice();
			
			// Caches the currency symbol of the first price seen; it stays set for the life of the
			// instance.
			if (currencySymbols.length() == 0) currencySymbols = purchaseManager != null ? purchaseManager.GetCurrencySymbolFromFormattedPrice(price) : "";
		}

		// Example: sku 1 with price "$4.99" gives the prefix, "$4.99/", then a localized period
		// word. sku 100 and 101 omit the period. A missing price gives the prefix plus "Tap to
		// show price", which is what every button shows when there is no purchase manager.
		String t = ("" == price || null == price || price.isEmpty()) ? prefix + "Tap to show price" : sku == 100 || sku == 101 ? prefix + price : prefix + (sku == -1 ? nString.get(65199) + " " : "") + price + "/" + nString.get(65200);

		TextView text = FindText(id);
		if (null != text) text.setText(t);
	}

	/**
	 * Maps tab ids to setCurrentTab indexes; any other id is ignored.
	 */
	public void HandleTabs(int id) {
		if (id == R.id.subscription_tab_standard)
			setCurrentTab(0);
		else if (id == R.id.subscription_tab_extended)
			setCurrentTab(1);
		else if (id == R.id.subscription_tab_suite)
			setCurrentTab(2);
	}

	/**
	 * Fills fixed localized texts and the annual/monthly offer texts, then selects the annual
	 * plan. As a result, every SetupView run resets currentSelectionIsAnnual to true.
	 */
	void SetupLocalizations() {
        nString.Text(getView(), R.id.annual_or_monthly, 65152);

		nString.Text(getView(), R.id.textview_subscribe_title, 58088);
		nString.Text(getView(), R.id.textview_subscribe_explanation, 65198);
        nString.Text(getView(), R.id.textview_subscribe_explanation_page2, 65198);

		nString.Text(getView(), R.id.text_buy, DiapasonApp.IsAdSupportedActive() ? 2107 : 65189);
		nString.Text(getView(), R.id.text_subscribe, 65187);

        nString.Text(getView(), R.id.textview_subscribe_title2, 58088);
        nString.Text(getView(), R.id.text_buyswitch, 65204);
        nString.Text(getView(), R.id.text_subscribe2, 65251);
        nString.Text(getView(), R.id.text_limited_feature2, 65252);
        nString.Text(getView(), R.id.text_chose_title, 65201);
        nString.Text(getView(), R.id.text_chose_subtitle, 65253);
        nString.Text(getView(), R.id.feature_2, 65207);
		SetViewText(R.id.feature_4, nString.get(65208) + ", " + nString.get(65254));
		nString.Text(getView(), R.id.feature_sounds, 65209);
        nString.Text(getView(), R.id.feature_5, 65210);
        nString.Text(getView(), R.id.feature_6, 65211);
        nString.Text(getView(), R.id.feature_7, 65212);
		nString.Text(getView(), R.id.feature_8, 65357);
		nString.Text(getView(), R.id.feature_1, 65256);
		nString.Text(getView(), R.id.subtitle, 65217);
		nString.Text(getView(), R.id.description_bullet_1, 65218);
		nString.Text(getView(), R.id.description_bullet_2, 65219);
		nString.Text(getView(), R.id.description_bullet_3, 65220);
		SetViewText(R.id.pro_note, "*" + nString.get(65205));
		// Suite owners through an account get a different manage label. With no purchase manager,
		// the label is left unchanged.
		if (null != purchaseManager && purchaseManager.hasLevel3FromAccount)
			nString.Text(getView(), R.id.manage_subscriptions, 65234);
		else if (null != purchaseManager)
			SetViewText(R.id.manage_subscriptions, nString.get(65394).replace("Google Play", purchaseManager.GetStoreName()));
		nString.Text(getView(), R.id.start_tutorial, 58193);
		nString.Text(getView(), R.id.subscriptionDetailsTitle, 65392);
        TextView tv = FindText(R.id.textViewActivateSuite);
        if (null != tv) tv.setText(nString.get(58195).replace("[EDITION]", "Suite"));
        nString.Text(getView(), R.id.textViewSuiteShortDescription, 65525);
        nString.Text(getView(), R.id.textViewSuiteLongDescription, 65217);
        nString.Text(getView(), R.id.textViewOfferCancel, 65532);
        // Eligibility decides whether the annual box shows the trial days or "1" and a period
        // word, and whether a trial prefix comes before the yearly price.
        boolean eligible = UserIsEligibleForIntroductoryOffer();
        tv = FindText(R.id.annualTrialDays);
        if (null != tv) {
            if (eligible) tv.setText(nString.get(65527).replace("[num]", Integer.toString( getAnnualSuiteFreeTrialDays())));
            else tv.setText("1 " + nString.get(65529));
        }
        tv = FindText(R.id.annualTrialSave);
        if (null != tv) tv.setText(nString.get(58196).replace("[discount]", getAnnualDiscount()));
        tv = FindText(R.id.annualTrialPriceYear);
        if (null != tv) {
            String text = nString.get(65533).replace("[price]", CheckPrice(getAnnualSuitePriceFormatted()));
            if (eligible) tv.setText(nString.get(65528) +" " + text);
            else tv.setText(text);
		}
		tv = FindText(R.id.annualTrialPriceMonth);
		// [num] is set to 12 for the per-month figure of the annual price.
		if (null != tv) tv.setText(nString.get(65530).replace("[price]", CheckPrice(getAnnualSuitePricePerMonthFormatted())).replace("[num]", "12"));

		tv = FindText(R.id.monthlyPeriod);
		if (null != tv) tv.setText("1 " + nString.get(377));
		tv = FindText(R.id.monthlyPrice);
		if (null != tv) tv.setText(nString.get(65534).replace("[price]", CheckPrice(null != purchaseManager ? purchaseManager.GetSubscriptionPrice(3, null) : "N/A")));
		nString.Button(getView(), R.id.button_skip, 65310);
		View wtf = getView().findViewById(R.id.button_skip);
		if (null != wtf) {
			Button bskip = (Button)wtf;
			// Underlines the skip link by adding the underline paint flag to its existing flags.
			bskip.setPaintFlags(bskip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}

		SwitchAnnualGroup(true);
	}

	String CheckPrice(String price) {
		return price != null ? price : "N/A";
	}
	
	void SetClickListener(int id) {
		View v = Find(id);
		if (null == v) return;
		v.setOnClickListener(this);
	}

	void refreshPrices() {
		if (null == getView()) return;
		SetupView();
	}

	/**
	 * Tries Float.valueOf first, then a default-locale DecimalFormat, which parses the longest
	 * valid prefix. Example: "" fails both and gives 0. "1.2.3" fails Float.valueOf, and where '.'
	 * is the decimal separator DecimalFormat reads 1.2.
	 */
	float floatFromStringOrZero(String val) {
		float ret = 0;
		try {
			ret = Float.valueOf(val);
		}
		catch (NumberFormatException nfe) {
			NumberFormat nf = new DecimalFormat();
			Number d = null;
			try {
				d = nf.parse(val);
			} catch (ParseException ignored) {}

			if (null != d)
				ret = d.floatValue();
		}
		return ret;
	}

	void DoPurchaseLevel(int level) {
		DoPurchaseLevel(level, false);
	}

	/**
	 * Buying a lower level than one owned (1 while owning 2 or 3, or 2 while owning 3) asks for
	 * confirmation first; the negative button only closes the alert. Other purchases start at
	 * once. Without a purchase manager, nothing happens.
	 */
	void DoPurchaseLevel(int level, boolean annual) {
		if (null == purchaseManager) return;
		
		boolean doUpgrade = (level == 2) ? purchaseManager.HasLevelThree() : (level == 1 && (purchaseManager.HasLevelTwo() || purchaseManager.HasLevelThree()));
		
		if (doUpgrade) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(nString.get(65213))
				.setMessage(nString.get(65214))
				.setCancelable(true)
				.setNegativeButton(nString.get(65215), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
				   }
				})
				.setPositiveButton(nString.get(65216), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // The null check repeats because purchaseManager is read when the button is
					   // pressed, not when the alert was built.
					   if (null != purchaseManager) purchaseManager.PurchaseLevel(level, annual);
				   }
				});

			builder.show();
		}
		else {
			if (null != purchaseManager) purchaseManager.PurchaseLevel(level, annual);
		}
	}
	
	/**
	 * Binds this fragment on the ids onClick handles, plus lambdas for the views handled here.
	 * Views absent from the inflated pages are skipped.
	 */
	void SetupListeners() {
		SetClickListener(R.id.button_usefree);
		SetClickListener(R.id.button_buy);
        SetClickListener(R.id.button_subscribe_suite);
        SetClickListener(R.id.button_subscribe_suite_tab);
		SetClickListener(R.id.button_buyorsubscribe);
		SetClickListener(R.id.button_std);
		SetClickListener(R.id.button_extended);
		SetClickListener(R.id.button_suite);
		SetClickListener(R.id.imageview_suite_products);
		SetClickListener(R.id.button_pro_down);
		SetClickListener(R.id.button_get_suite_down);
		SetClickListener(R.id.button_get_standard_down);
		SetClickListener(R.id.button_get_ex_down);
		SetClickListener(R.id.button_not_now);
		SetClickListener(R.id.info_suite);
		SetClickListener(R.id.button_back_to_page_zero_suite);
		SetClickListener(R.id.button_back_to_page_zero);
		SetClickListener(R.id.button_back_to_page_one);
		SetClickListener(R.id.button_back_to_page_oneannual);
        SetClickListener(R.id.textview_redeem_code);
		SetClickListener(R.id.feature_sounds);
		SetClickListener(R.id.button_subscribe2);
		
		SetClickListener(R.id.subscription_tab_standard);
		SetClickListener(R.id.subscription_tab_suite);
		SetClickListener(R.id.subscription_tab_extended);
        SetClickListener(R.id.button_price_std_b);
        SetClickListener(R.id.button_price_extsb2);

		// Hidden redeem code.
		View.OnClickListener lis = new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Five taps in total, across the title and the logo, reveal the redeem-code text.
				// The counter belongs to the instance and keeps counting after that.
				if (++numTapsRedeem >= 5)
					Find(R.id.textview_redeem_code).setVisibility(View.VISIBLE);
			}
		};
		{
			View v = Find(R.id.textview_subscribe_title);
			if (null != v) v.setOnClickListener(lis);
		}
		{
			View v = Find(R.id.subscribe_logo);
			if (null != v) v.setOnClickListener(lis);
		}
		{
			View v = Find(R.id.manage_subscriptions);
			if (null != v) v.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					OpenManageSubscriptions("ManageSubscriptions");
				}
			});
		}
        {
            View v = Find(R.id.annualSubscriptionGroup);
            if (null != v) v.setOnClickListener(view -> SwitchAnnualGroup(true));
        }
        {
            View v = Find(R.id.monthlySubscriptionGroup);
            if (null != v) v.setOnClickListener(view -> SwitchAnnualGroup(false));
        }
        {
            View v = Find(R.id.info_suite_annual);
            // These jump to page 3, which is the suite details page in the four-page layout.
            if (null != v) v.setOnClickListener(view -> pager.setCurrentItem(3));
        }
        {
            View v = Find(R.id.textViewSuiteLongDescription);
            if (null != v) v.setOnClickListener(view -> pager.setCurrentItem(3));
        }
        {
            View v = Find(R.id.textViewSuiteShortDescription);
            if (null != v) v.setOnClickListener(view -> pager.setCurrentItem(3));
        }
        {
            View v = Find(R.id.buttonStartNow);
            if (null != v) v.setOnClickListener(view -> {
                AnalyticsTracker.SendEvent(GetAnalyticsCat(), "SubscribeSuiteButtonAnnual");
                // Buys the suite with the plan last chosen through SwitchAnnualGroup.
                DoPurchaseLevel(3, currentSelectionIsAnnual);
            });
        }
        {
            View v = Find(R.id.button_skip);
            if (null != v) v.setOnClickListener(view -> {
                AnalyticsTracker.SendEvent(GetAnalyticsCat(), "PurchaseAnnualSkip");
                dismissSplash();
            });
        }
        {
            View v = Find(R.id.closeButton);
            if (null != v) v.setOnClickListener(view -> {
                AnalyticsTracker.SendEvent(GetAnalyticsCat(),"PurchasePage1Close");
                dismissSplash();
            });
        }
    }

	void dismissSplash() {
        // The not-now, skip and close paths end here: the dialog is dismissed, then
        // AdSupportedSplash.CheckShowOnDismiss is called with the same purchase manager and
        // activity.
        dismissAllowingStateLoss();
		AdSupportedSplash.CheckShowOnDismiss(purchaseManager, getActivity());
    }

	int numTapsRedeem = 0;
	boolean currentSelectionIsAnnual = true;
	boolean restoredFromState = false;
	
	private void SetFullscreen() {
        // Needs the dialog to exist already. onStart sets the same flag again on each start.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Parses a yyyy-MM-dd string and reformats it as a short date in the first locale of the
	 * resource configuration. API 24 and later use getLocales; earlier versions use the older
	 * locale field. Null gives an empty string, and unparsable text gives "N/A".
	 */
	String GetDateFormatted(String source) {
		if (null == source) {
			return "";
		}

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		try {
			Date date = simpleDateFormat.parse(source);

			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Build.VERSION.SDK_INT >= 24 ? getResources().getConfiguration().getLocales().get(0) : getResources().getConfiguration().locale);
			return dateFormat.format(date);
		}
		catch (ParseException e) {
			return "N/A";
		}
	}

	String currencySymbols = "";

	boolean UserIsEligibleForIntroductoryOffer() {
		// Eligible when the annual suite product with the activity's onboarding offer has a price.
		// Requires the activity to be an nTrackBaseActivity.
		return IsSubscriptionAvailable("ntrack_studio_subscription_level_three_annual", ((nTrackBaseActivity)getActivity()).GetSubscriptionSuiteAnnualOnboardingOffer());
	}

	/**
	 * Counts as available only when the price is non-null, non-empty and not "N/A". Without a
	 * purchase manager the result is false.
	 */
	boolean IsSubscriptionAvailable(String subId, String offerId) {
		ProductOfferId id = new ProductOfferId();
		id.productId = subId;
		id.offerId = NativeBridge.NullIfZero(offerId);
		id.basePlanId = PurchaseManagerStudio.GetBasePlanIdForSubscription(subId);

		if (null == purchaseManager)
			return false;
		String price = purchaseManager.GetSubscriptionPrice(id, true);
		return null != price && price.length() > 0 && !price.equals("N/A");
	}

	String GetAnalyticsCat() {
		// Returns "SubscribeSplashManageSubs" in manage mode and "SubscribeSplashA2" otherwise.
		return IsManageSubscription() ? "SubscribeSplashManageSubs" : ("SubscribeSplash"+GetABVariantAnalytics());
    }

	/**
	 * The analytics event is sent even when there is no purchase manager, which then returns
	 * without opening anything. Account-based suite owners get a web purchases page with the
	 * user's token appended, Amazon users the Amazon subscription library, and everyone else the
	 * Play subscriptions page, with the current sku and package added for level-one holders.
	 */
	void OpenManageSubscriptions(String statsId) {
		AnalyticsTracker.SendEvent(GetAnalyticsCat(), statsId);
		try {
			if (purchaseManager == null) return;

			String url;
			if (purchaseManager.hasLevel3FromAccount) {
				url = "https://studio.example/lk/mypurchases_android?token=" + SongtreeApi.GetUserToken();
			}
			else if (purchaseManager.IsAmazonAppstore()) url = "amzn://apps/library/subscriptions";
			else {
				url = "https://play.google.com/store/account/subscriptions";
				if (purchaseManager.HasLevelOne())
					url += "?sku=" + purchaseManager.GetCurrentSubscriptionId() + "&package=com.taltabex.studio.demo";
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);

		} catch (ActivityNotFoundException e) {
			// When no app can open the URL, an alert tells the user to manage the subscription in
			// the store.
			QuickAlert.Info(nString.get(65392), "Please go to the subscription area of " + (purchaseManager != null ? purchaseManager.GetStoreName() : "N/A") + " to manage your subscription");
		}
	}
}
