/*
 * Hosts the tuner screen: it swaps tuner, tuning-fork and info fragments in one container,
 * restores the last chosen visualization, and ties purchases, ads and audio to the activity
 * lifecycle. A radial menu sends each button id to ProcessViewChoice, which picks a fragment
 * through ShowTunerFragment, ShowTuner3DFragment or ShowDiapasonFragment, saves the choice under
 * currentViewSerializationKey and may show an interstitial ad. Pro-only views go through
 * CheckProFeature, which opens the purchase page when nothing is bought. ShowGetProPanel counts
 * those openings so that a pending ad can be skipped. Purchase callbacks are posted to the main
 * looper before they refresh the fragments, the ads and the native instrument view. The purchase
 * manager is created in onCreate, set up in onStart and disposed in onStop.
 */
package com.taltabex.tuner;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.taltabex.common.AdsCommon;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.Dbg;
import com.taltabex.common.LibraryErrorAlert;
import com.taltabex.common.NativeLibraries;
import com.taltabex.common.PrefManager;
import com.taltabex.common.PurchaseManagerCommon;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RadialButtonLayout;
import com.taltabex.common.billing.IabHelper;
import com.taltabex.common.billing.ProductOfferId;
import com.taltabex.common.billing.TunerPurchaseHelper;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.ntrackInfoFragment;
import com.taltabex.common.utils.RateApp;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.diapason.DiapasonFragment;
import com.taltabex.studio.BetaUtils;
import com.taltabex.studio.R;

import java.io.File;

public class TunerPagerActivity extends nTrackBaseActivity
        implements
        View.OnClickListener,
        PurchaseManagerCommon.PurchaseListener,
        TunerProManager {

    /**
     * Cleared at the start of every ProcessViewChoice call and set again only by the instrument
     * choice, or by onCreate on a fresh start, so it reflects the most recent choice.
     */
    public static boolean isInstrumentView = false;
    // Static so that the 3D choice survives the activity being recreated
    public static boolean wants3d = false;

    /**
     * Stays null when the application object is not a DiapasonApp; onStart and
     * onWindowFocusChanged return early in that case.
     */
    private DiapasonApp app;

    private static final double MIN_HEIGHT = 4.0;

    private static final String TAG = "Acme Main Activity";

    private IabHelper purchaseHelper = null;

    private FragmentManager fragManager = null;

    private Context nTrackMainContext;

    /**
     * Preference key under which the TunerFragment view constant, not the button id, is stored;
     * onCreate reads it back and maps it through ConvertViewId.
     */
    public final String currentViewSerializationKey = "tuner_current_view";

    // Amount of times the purchase page was opened
    int numGetProPanelShow = 0;

    /**
     * Maps a saved TunerFragment view constant back to the radial menu button id. For example
     * TUNER_SONOGRAM_VIEW gives btn_menu_sonogram, and any value not listed falls back to the
     * instrument button, so an unknown or stale preference still restores a valid view.
     */
    private int ConvertViewId(int savedViewNumber) {

        int buttonId;
        switch (savedViewNumber) {
            case TunerFragment.TUNER_FORK_VIEW:
                buttonId = R.id.btn_menu_fork;
                break;
            case TunerFragment.TUNER_3D_VIEW:
                buttonId = R.id.btn_menu_3d;
                break;
            case TunerFragment.TUNER_SPECTRUM_VIEW:
                buttonId = R.id.btn_menu_spectrum;
                break;
            case TunerFragment.TUNER_SONOGRAM_VIEW:
                buttonId = R.id.btn_menu_sonogram;
                break;
            case TunerFragment.TUNER_INSTRUMENT:
                buttonId = R.id.btn_menu_instrument;
                break;
            case TunerFragment.TUNER_NEEDLE_VIEW:
                buttonId = R.id.btn_menu_needle;
                break;
            default:
                buttonId = R.id.btn_menu_instrument;
                break;
        }

        return buttonId;
    }

    /**
     * Handles one radial menu button: it shows the matching view, optionally saves it as the last
     * view, refreshes the radial buttons and may show an interstitial ad. The return value goes
     * back to the radial menu listener; it is false only when the sonogram or 3D view is refused.
     * With saveConfig false (a restore from onCreate) the sonogram skips the pro check and no ad
     * is shown.
     */
    private boolean ProcessViewChoice(int viewId, boolean saveConfig) {
        boolean result = true;
        isInstrumentView = false;

        // Looked up before the switch, so the stop and restart cases act on the fragment that was
        // on screen when the button was pressed.
        TunerFragment fragment = (TunerFragment) FindFragment("the_tuner");
        // The stop and restart buttons only control the spectrum and leave the 3D choice alone;
        // any other button sets wants3d only when it is the 3D one, and nothing changes when no
        // tuner fragment exists yet.
        if (fragment != null &&
                viewId != R.id.stop_spectrum &&
                viewId != R.id.restart_spectrum) {
            wants3d = viewId == R.id.btn_menu_3d;
        }

        // Snapshot of the purchase page counter; a pro check in the cases below can call
        // ShowGetProPanel, which raises it.
        int entryCount = numGetProPanelShow;

        switch (viewId) {
            case R.id.btn_menu_needle:
                ShowTunerFragment(TunerFragment.TUNER_NEEDLE_VIEW, false, false, false);
                result = true;
                if (saveConfig)
                    PrefManager.SaveInt(currentViewSerializationKey, TunerFragment.TUNER_NEEDLE_VIEW);
                break;
            case R.id.btn_menu_instrument:
                isInstrumentView = true;
                ShowTunerFragment(TunerFragment.TUNER_INSTRUMENT, false, false, false);
                result = true;
                if (saveConfig)
                    PrefManager.SaveInt(currentViewSerializationKey, TunerFragment.TUNER_INSTRUMENT);
                break;
            case R.id.btn_menu_sonogram:
                // Only a user choice (saveConfig true) requires the pro feature; when it fails,
                // CheckProFeature has already shown the purchase page or a tuner fragment that
                // offers it.
                if (!saveConfig || CheckProFeature()) {
                    ShowTunerFragment(TunerFragment.TUNER_SONOGRAM_VIEW, false, false, false);
                    result = true;
                    if (saveConfig)
                        PrefManager.SaveInt(currentViewSerializationKey, TunerFragment.TUNER_SONOGRAM_VIEW);
                } else {
                    result = false;
                }
                break;
            case R.id.btn_menu_spectrum:
                ShowTunerFragment(TunerFragment.TUNER_SPECTRUM_VIEW, false, false, false);
                result = true;
                if (saveConfig)
                    PrefManager.SaveInt(currentViewSerializationKey, TunerFragment.TUNER_SPECTRUM_VIEW);
                break;
            case R.id.btn_menu_3d: {
                result = ShowTuner3DFragment(saveConfig);
                // A refused 3D view is neither kept for recreation nor saved as the last view.
                if (!result)
                    wants3d = false;
                else if (saveConfig)
                    PrefManager.SaveInt(currentViewSerializationKey, TunerFragment.TUNER_3D_VIEW);
            }
            break;
            case R.id.btn_menu_fork:
                ShowDiapasonFragment();
                result = true;
                if (saveConfig)
                    PrefManager.SaveInt(currentViewSerializationKey, TunerFragment.TUNER_FORK_VIEW);
                break;
            // The stop and restart cases leave result true and save nothing, so they never replace
            // the stored last view.
            case R.id.stop_spectrum:
                if (fragment != null)
                    fragment.StopSpectrum();
                break;
            case R.id.restart_spectrum:
                if (fragment != null)
                    fragment.RestartSpectrum();
                break;
        }

        // Show new set of radial buttons if present
        TunerFragment tmp = (TunerFragment) FindFragment("the_tuner");
        if (tmp != null) {
            tmp.SetRadialButtonsVisibility();
        }

        // Show ad, unless the purchase page was opened meanwhile
        boolean isSet = viewId != R.id.stop_spectrum && viewId != R.id.restart_spectrum;
        if (saveConfig && isSet && entryCount == numGetProPanelShow) {
            ShowInterstitialAd(() -> {
            });
        }

        return result;
    }

    private void SetupTabBar(Bundle savedInstanceState) {
    }

    private void SetSelectedTab(int SelectedTabId) {
    }

    public int GetSelectedTab() {
        return -1;
    }

    /**
     * Wires a RadialButtonLayout so that each tap runs ProcessViewChoice with saving enabled; a
     * selectedViewId of -1 leaves the current selection untouched.
     */
    public void SetupRadialButton(View buttonMenu, int selectedViewId) {
        if (null != buttonMenu) {
            RadialButtonLayout ll = (RadialButtonLayout) buttonMenu;

            ll.setMenuListener(new RadialButtonLayout.RadialMenuClickListener() {
                @Override
                public boolean onClick(int viewId) {
                    return TunerPagerActivity.this.ProcessViewChoice(viewId, true);
                }
            });

            if (-1 != selectedViewId) {
                ll.selectButton(selectedViewId);
            }
        }
    }

    public void ShowTab(int viewId) {
    }

    /**
     * Returns true only for a successful result with data from the song loading browser; the
     * intent is then passed to CheckLoadSongIntent and the superclass never sees it.
     */
    private boolean checkFilebrowserIntents(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK && data != null)
        {
            // Request code of the song loading file browser
            if (requestCode == 84)
            {
                CheckLoadSongIntent(data, true);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (checkFilebrowserIntents(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        // Returns early when onCreate found a foreign application object; otherwise non-pro builds
        // set up billing and ads on every start, which pairs with the Dispose call in onStop.
        super.onStart();

        if (null == app) {
            return;
        }

        if (!DiapasonApp.IsPro()) {
            SetupPurchaseManager();
            CheckStartAds();
        }
    }

    /**
     * purchaser is null when onCreate stopped early, either on a library loading error or a
     * foreign application object; setup is then skipped.
     */
    private void SetupPurchaseManager() {
        if (purchaser == null)
            return;

        purchaser.StartSetup(this, this, CreateHelper(purchaser.GetAppPublicKeyDemo(), purchaser.getHelperLock()));
    }

    @Override
    public boolean WantAds() {
        return !IsPurchased();
    }

    @Override
    public void onStop() {
        // Billing is released on each stop and set up again in onStart, so the two calls stay in
        // step.
        super.onStop();
        if (!DiapasonApp.IsPro() && purchaser != null) {
            purchaser.Dispose();
        }
    }

    @Override
    public boolean IsAdsRemovalPurchased() {
        if (purchaser == null)
            return false;
        return purchaser.IsTunerPurchased();
    }

    @Override
    public void ShowAds(boolean show) {
        if (ads != null)
            ads.Show(show);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Audio follows window focus only after the application finishes its first audio startup;
        // it starts with the current fragment view for permission prompts and stops when focus is
        // lost.
        if (app == null)
            return;

        if (!app.isInitialAudioStartupOver())
            return;

        if (hasFocus) {
            app.StartAudio(this, GetViewForPermissions());
        } else {
            AudioDevice.Stop();
        }
    }

    /**
     * A purchase hides the ads and a lapsed purchase shows them again.
     */
    private void ActivatePro(boolean purchased) {
        Log.i(TAG, "Tuner app purchase state: " + purchased);

        ShowAds(!purchased);
    }

    @Override
    public void OnItemPurchaseStateChange(final String itemName, final boolean purchased) {
        // Billing callbacks may arrive off the UI thread, so the handling is posted to the main
        // looper before it touches fragments and views.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(() -> DoOnItemPurchaseStateChange(itemName, purchased));
    }

    /**
     * Any of the three product ids returned by GetPurchaseIdFromIndex toggles ads; the tuner and
     * fork fragments and the native instrument view are refreshed for any item. The onboarding
     * screen is closed only when the purchase succeeded while it was on its buy page.
     */
    public void DoOnItemPurchaseStateChange(String itemName, boolean purchased) {
        Log.d(TAG, "Tuner act: " + itemName + " state change: purchased=" + purchased);

        // We've been purchased?
        if (itemName.equals("removeads") ||
                itemName.equals("com.taltabex.tuner.weeklysubscription") ||
                itemName.equals("com.taltabex.tuner.weeklysubscription.notrial")
        ) {
            ActivatePro(purchased);
        }

        TunerFragment fragment = (TunerFragment) FindFragment("the_tuner");

        if (fragment != null) {
            fragment.RefreshVisualizationOnPurchase();

            fragment.OnPurchaseStateChange(this);
        }

        DiapasonFragment fragDiapason = (DiapasonFragment) FindFragment("the_diapason");
        if (fragDiapason != null)
            fragDiapason.RefreshVisualizationOnPurchase();

        UpdateInstrumenView();

        if (purchased && IsOnboardingOpenOnBuyPage()) {
            TunerOnboarding.Close();
        }
    }

    @Override
    public void OnResumeAsyncStuffFinished() {
        // The native permission handler runs on the main thread once the resume work completes.
        new Handler(Looper.getMainLooper()).post(() -> OnMicPermissionResult());
    }

    private native void OnMicPermissionResult();

    @Override
    public void OnBillingSetupFailed(PurchaseManagerCommon purchaser) {
        Log.i(TAG, "Tuner OnBillingSetupFailed ");
    }

    @Override
    public void OnInventoryRefreshed(PurchaseManagerCommon purchaser, boolean purchased, String sku, boolean needsDownload) {
        Log.i(TAG, "Tuner OnInventoryRefreshed ");
        TunerPurchaseHelper.OnInventoryRefreshed(purchaser, purchased, sku, needsDownload, this);
    }

    @Override
    public void OnPurchaseSuccessNotLogged() {
        Log.i(TAG, "Tuner OnPurchaseSuccessNotLogged ");
    }

    public void ReportPurchaseIssue() {
        // Sends the failure text held in PurchaseManagerTuner.purchaseFailureMessage together with
        // a fixed subject line.
        BetaUtils.ReportIssue(this, "[In-App Billing] Purchase error", "Purchase error. Details: " + PurchaseManagerTuner.purchaseFailureMessage, false);
    }

    @Override
    public void OnPurchaseFailed(String itemName, String message) {
        // A message containing the missing-information phrase is shown unchanged and without a
        // Report button; any other message is prefixed with the localized failure string and gets
        // a Report button that calls ReportPurchaseIssue.
        String msgPurchase = message;

        boolean shortErrorMessage = false;

        // Missing purchase information is shown as is, without the report option
        if (message.contains("purchase information not found")) {
            shortErrorMessage = true;
        } else {
            msgPurchase = getString(R.string.unable_to_purchase) + "\n" +
                    "\n" + "Details: " + message;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setMessage(msgPurchase);

        if (!shortErrorMessage) {
            alertDialog.setPositiveButton("Report", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ReportPurchaseIssue();
                }
            });
        }

        alertDialog.setNegativeButton("Ok", null);

        alertDialog.create().show();
    }

    private native void NativeSetOptionsForPoly(boolean calculatecent, int mode, int noteoffset, int tuningmode);

    @Override
    public void onDestroy() {
        // purchaseHelper is released and cleared before the superclass teardown.
        if (purchaseHelper != null) {
            purchaseHelper.dispose();
        }
        purchaseHelper = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before any content view is set, which is why this
        // runs before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        RateApp.appLaunched(this, new RateApp.rateAppDelegate() {
            @Override
            public void onShowingRatePage() {
            }
        });

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Application app_base = getApplication();

        // A foreign application object leaves app null and stops setup here; no fragment manager,
        // layout or purchaser is created.
        if (app_base == null || !(app_base instanceof DiapasonApp)) {
            return;
        }

        this.app = (DiapasonApp) app_base;

        fragManager = getFragmentManager();

        setContentView(R.layout.tuner_fragments);

        // On a library loading error only the alert is shown; purchaser and ads stay null, and the
        // lifecycle methods check this flag or null before using them.
        if (NativeLibraries.libraryLoadingError) {
            LibraryErrorAlert.Show(this);
            return;
        }

        purchaser = new PurchaseManagerTuner();

        if (DiapasonApp.IsTunerStatic() && !DiapasonApp.IsPro()) {
            InitAdsConsent();
        }

        if (!DiapasonApp.IsPro())
            ads = AdsCommon.Instance().newBanner();

        // On a fresh start the instrument tuner is shown at once and the saved view is applied
        // afterwards without saving, so restoring it neither writes the preference nor shows an
        // ad.
        if (savedInstanceState == null) {
            isInstrumentView = true;
            ShowTunerFragment(TunerFragment.TUNER_INSTRUMENT, false, false, false);

            int btnId;

            // Last View you were on, if not available defaults to Instrument view
            int currentViewId = PrefManager.LoadInt(currentViewSerializationKey, TunerFragment.TUNER_INSTRUMENT);

            // A saved 3D view is not switched to at once: the instrument tuner stays on screen for
            // 4000 ms while the radial menu already marks the 3D button as the last view clicked.
            if (currentViewId == TunerFragment.TUNER_3D_VIEW) {
                wants3d = true;
                // The 3D view is shown after a delay

                // Show a selected 3D button until a delayed call to the 3D fragment display
                (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                    // The delayed attempt still requires pro but suppresses the purchase panel, so
                    // a lapsed purchase does not greet the user with a popup at launch.
                    if (!ShowTuner3DFragment(true, true)) {
                        // A refused 3D view leaves the instrument tuner shown above selected
                        wants3d = false;
                        RadialButtonLayout menu = (RadialButtonLayout) findViewById(R.id.button_menu_layout);
                        if (menu != null)
                            menu.selectButton(R.id.btn_menu_instrument);
                    }
                }, 4000);

                RadialButtonLayout nav_ll = (RadialButtonLayout) findViewById(R.id.button_menu_layout);

                if (nav_ll != null) {
                    View btn3d = findViewById(R.id.btn_menu_3d);
                    if (btn3d != null) {
                        nav_ll.setLastViewClicked(btn3d);
                    }
                }
            } else {
                btnId = ConvertViewId(currentViewId);
                ProcessViewChoice(btnId, false);
            }

            if (ads != null) {
                ads.SetMode(AdsCommon.Mode.UNKNOWN);
            }
        } else {
            // Restores the banner mode from its ordinal, as written by onSaveInstanceState.
            // Bundle.getInt returns 0 when the key is missing, which maps to the first Mode
            // constant.
            int bannerMode = savedInstanceState.getInt("ads_banner_mode");
            Dbg.i("Acme Main Activity", "bannermode " + bannerMode);
            if (ads != null)
                ads.SetMode(AdsCommon.Mode.values()[bannerMode]);
        }

        SetupTabBar(savedInstanceState);

    }

    public void onClick(View src) {
        ShowTab(src.getId());
    }

    // Attempts showing the 3D fragment. Fails if OpenGL ES 2 is not supported
    public boolean ShowTuner3DFragment(boolean bRequiresPro) {
        return ShowTuner3DFragment(bRequiresPro, false);
    }

    // Attempts showing the 3D fragment. Fails if OpenGL ES 2 is not supported
    public boolean ShowTuner3DFragment(boolean bRequiresPro, boolean bNoTrialPopup) {
        if (!Supports3D()) {
            QuickAlert.Toast("3D Tuner is not supported on this device");
            return false;
        }

        if (bRequiresPro && !CheckProFeature(!bNoTrialPopup))
            return false;

        TunerFragment.SaveBaseFreq(app);

        TunerFragment fragment = (TunerFragment) FindFragment("the_tuner");
        ShowTunerFragment(TunerFragment.TUNER_SPECTRUM_VIEW, false, true, false);
        // A newly created tuner fragment already opens in 3D
        if (fragment != null)
            fragment.ShowTuner3D(true);

        return true;
    }

    public boolean CheckProFeature() {
        return CheckProFeature(true);
    }

    /**
     * Returns true only when the ads removal or subscription is owned. Otherwise it returns false
     * after either showing a tuner fragment in mode 0 with popupPurchaseBaseOnOpen set, when no
     * tuner fragment is visible and added, or opening the purchase panel when showAdsPanel is
     * true.
     */
    public boolean CheckProFeature(boolean showAdsPanel) {
        if (!IsAdsRemovalPurchased()) {
            TunerFragment fragment = (TunerFragment) FindFragment("the_tuner");
            if (fragment == null || !fragment.isVisible() || !fragment.isAdded()) {
                ShowTunerFragment(0, false, false, true);
            } else {
                if (showAdsPanel)
                    ShowGetProPanel();
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the base frequency, then reuses the tagged tuner fragment after closing its 3D view,
     * or creates one that starts in 3D when think3d is set. A fragment that is not visible is
     * placed in the container with the mode in its arguments; a visible one only switches its
     * mode, so no transaction is made.
     */
    public void ShowTunerFragment(int mode, boolean shouldShowPurchaseAlerts, boolean think3d, boolean popupPurchaseBaseOnOpen) {
        TunerFragment.SaveBaseFreq(app);

        TunerFragment fragment = (TunerFragment) FindFragment("the_tuner");
        if (fragment == null) {
            fragment = new TunerFragment();
            if (think3d) {
                fragment.show3d = true;
            }
        } else {
            fragment.Close3D();
        }

        fragment.showPurchaseBaseOnShow = popupPurchaseBaseOnOpen;

        if (!fragment.isVisible()) {
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("visualization_mode", mode);
                fragment.setArguments(bundle);
                fragManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment, "the_tuner")
                        .commitAllowingStateLoss();
            } catch (IllegalStateException e) {
            }
        } else {
            fragment.SwitchVisualizationMode(mode);
        }
    }

    public void ShowDiapasonFragment() {
        // The fragment is replaced only when it is not already a visible DiapasonFragment; the
        // base frequency is saved first, as in the other view switches.
        TunerFragment.SaveBaseFreq(app);

        Fragment fragment = FindFragment("the_diapason");

        if (fragment == null)
            fragment = new DiapasonFragment();

        if (!(fragment instanceof DiapasonFragment) || !fragment.isVisible()) {
            if (!(fragment instanceof DiapasonFragment))
                fragment = new DiapasonFragment();

            FragmentTransaction transaction = fragManager
                    .beginTransaction();

            transaction.replace(R.id.fragment_container, fragment, "the_diapason");

            transaction.commitAllowingStateLoss();
        }
    }

    public void ShowInfoFragment() {
        // The tuner's ads are hidden before the info page replaces it. Because the transaction is
        // added to the back stack, Back returns to the previous fragment.
        TunerFragment fragment = (TunerFragment) FindFragment("the_tuner");
        // Hide the tuner's ads
        if (fragment != null)
            fragment.ShowAds(false);

        Fragment infoFragment = FindFragment("ntrackinfo");
        if (infoFragment == null) {
            infoFragment = new ntrackInfoFragment();
        }

        if (!infoFragment.isVisible()) {
            FragmentTransaction transaction = fragManager.beginTransaction();
            transaction.replace(R.id.fragment_container, infoFragment, "ntrackinfo");
            transaction.addToBackStack("Acme information");
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean ImportFile(File file) {
        // Reports success once the path reaches the native side; the file itself is not checked
        // here.
        OnImportFile(file.getPath());
        return true;
    }

    public native void OnImportFile(String path);

    public boolean IsTunerPurchased() {
        if (purchaser == null)
            return false;
        return purchaser.IsTunerPurchased();
    }

    @Override
    public View GetNativeViewAnchor() {
        return null;
    }

    /**
     * Picks the first fragment found in the order tuner, fork, info, 3D and returns its view. The
     * result is null when no tagged fragment exists or its view has not been created yet.
     */
    public View GetViewForPermissions()
    {
        Fragment fragment = fragManager.findFragmentByTag("the_tuner");

        if (fragment == null)
            fragment = fragManager.findFragmentByTag("the_diapason");

        if (fragment == null)
            fragment = fragManager.findFragmentByTag("ntrackinfo");

        if (fragment == null)
            fragment = fragManager.findFragmentByTag("the3dfragment");

        if (fragment != null)
            return fragment.getView();

        return null;
    }

    @Override
    public void StartPurchaseForAdsRemoval() {
        StartPurchaseForAdsRemoval(0);
    }

    @Override
    public boolean HasLevel(int level, boolean isPurchase, String dialogHeader) {
        // Every level and dialog header collapses to the single ads removal purchase state.
        return IsAdsRemovalPurchased();
    }

    @Override
    public void ShowEffectBox(int effectNumber) {
    }

    @Override
    public int ShowInterstitialsEveryTimes() {
        return 3;
    }

    @Override
    public void ShowSubscriptionInvite(int offerID, String source) {
        // Every offer and source opens the onboarding with the argument 1.
        OpenTunerOnboarding(1);
    }

    private native boolean IsOnboardingOpenOnBuyPage();

    public native void UpdateInstrumenView();

    @Override
    public void StartPurchaseForAdsRemoval(int offerID) {
        // The product id is derived before the null check; offer ids outside 0 to 2 give an empty
        // id, which is passed on unchanged.
        String purchaseID = GetPurchaseIdFromIndex(offerID);

        if (purchaser == null)
            return;

        purchaser.StartItemPurchase(this, purchaseID);
    }

    public void ShowGetProPanel() {
        // A finishing activity gets no purchase page, and the counter stays unchanged so the ad
        // check in ProcessViewChoice is unaffected.
        if (isFinishing()) {
            // Activity is already finishing
            return;
        }

        // The counter is raised even when no tuner fragment exists to open the page.
        numGetProPanelShow++;
        TunerFragment fragment = (TunerFragment) FindFragment("the_tuner");
        if (fragment != null)
            fragment.OpenPurchasePage();
    }

    public Fragment FindFragment(String tag) {
        return fragManager.findFragmentByTag(tag);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (!NativeLibraries.libraryLoadingError) {
            // GetSelectedTab always returns -1 here, and the banner mode is stored only for a
            // valid banner, so a restore otherwise reads the default 0.
            savedInstanceState.putInt("selected_tab_button", GetSelectedTab());

            if (ads != null && ads.IsValid()) {
                savedInstanceState.putInt("ads_banner_mode", ads.GetMode().ordinal());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Purchases are queried again on every resume, so a purchase made outside the app is
        // picked up.
        if (purchaser != null)
            purchaser.queryPurchases();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (NativeLibraries.libraryLoadingError)
            return;

        CheckLoadSongIntent(intent, false);
    }

    private PurchaseManagerTuner purchaser = null;

    @Override
    public void onPause() {
        super.onPause();

        if (!NativeLibraries.libraryLoadingError) {
            // The native configuration is saved on every pause, which covers the process being
            // killed while in the background.
            nativeBridge.SaveNativeConfiguration();
        }
    }

    /**
     * Index mapping shared with DoOnItemPurchaseStateChange: 0 is the one-off ads removal, 1 and 2
     * are the two weekly subscriptions; any other index returns an empty string.
     */
    public String GetPurchaseIdFromIndex(int offerID) {
        switch (offerID) {
            case 0:
                return "removeads";
            case 1:
                return "com.taltabex.tuner.weeklysubscription";
            case 2:
                return "com.taltabex.tuner.weeklysubscription.notrial";
        }
        return "";
    }

    @Override
    public String GetTunerProPurchasePrice(int offerID) {
        String iapId = GetPurchaseIdFromIndex(offerID);
        // Uses a local copy of the field, and returns an empty price when billing was never
        // created or no price is known for the offer.
        PurchaseManagerCommon purchaser = this.purchaser;

        if (purchaser == null)
            return "";

        return purchaser.GetSubscriptionPrice(new ProductOfferId(iapId), false);
    }

    public boolean Supports3D() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
        // 16, so 0x20000 is 2.0; a device reporting 0x30000 (3.0) passes and one reporting 0x10001
        // (1.1) fails.
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Forwarded to the application's permission manager together with the current fragment
        // view, which is the same view onWindowFocusChanged passes when it starts audio.
        app.GetPermissionManager().onRequestPermissionsResult(
                this,
                GetViewForPermissions(),
                requestCode,
                permissions,
                grantResults
        );
    }
}
