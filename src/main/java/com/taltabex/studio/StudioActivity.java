/*
 * Runs the main studio screen: it places the timeline, transport, namebar, mixer strip, equalizer
 * and songtree panels as fragments, and it bridges to the native engine through native methods and
 * through public methods that the native side calls. onCreate sets the layout and loading
 * indicator, then ContinueOnCreateAfterLibsLoaded wires the audio-route controller, the purchase
 * manager and incoming intents. onResume registers the desktop-mode receiver and queues startup
 * tasks, and onPause clears them. Purchase-manager callbacks push the purchased level to native
 * code and decide when to show subscription invites. The right pane is slid in by
 * ShowFragmentInRightPane and slid out by CloseRightPane, which ends in DoResetRightPane. A static
 * shared-directory URI, guarded by one lock, routes saves through the Storage Access Framework.
 */
package com.taltabex.studio;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltabex.audioroute.AudioModule;
import com.taltabex.audioroute.AudioRouteHostController;
import com.taltabex.audioroute.AudiorouteActivityController;
import com.taltabex.common.ABTesting;
import com.taltabex.common.AdsCommon;
import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.AnrSupervisor;
import com.taltabex.common.AppStartTime;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.BluetoothMIDI;
import com.taltabex.common.Dbg;
import com.taltabex.common.FakeTouch;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.FilebrowserHandler;
import com.taltabex.common.LoadingProgressIndicator;
import com.taltabex.common.NativeLibraries;
import com.taltabex.common.NativeUtility;
import com.taltabex.common.NextDrawListener;
import com.taltabex.common.PerformActionOnThread;
import com.taltabex.common.PermissionManager;
import com.taltabex.common.PrefManager;
import com.taltabex.common.PurchaseManagerCommon;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.UrlUtilities;
import com.taltabex.common.UsbHandler;
import com.taltabex.common.WindowDelegateCallback;
import com.taltabex.common.billing.ProductOfferId;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.nTrackLog;
import com.taltabex.common.nTrackSubscriptionInfo;
import com.taltabex.common.ntrackapi.NtrackApi;
import com.taltabex.common.ntrackapi.PromoCodeResponse;
import com.taltabex.common.utils.CryptoUtils;
import com.taltabex.common.utils.Font;
import com.taltabex.common.utils.RateApp;
import com.taltabex.common.utils.nTrackUtils;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.RecorderHelper;
import com.taltabex.songtree.SongtreeApi;
import com.taltabex.songtree.SongtreeCommunityFragment;
import com.taltabex.songtree.SongtreeCoverListFragment;
import com.taltabex.songtree.SongtreeLoginDialog;
import com.taltabex.songtree.SongtreeOverdubbingPanel;
import com.taltabex.songtree.SongtreeStudioWizard;
import com.taltabex.songtree.SongtreeUploadDialog;
import com.taltabex.songtree.SongtreeUrl;
import com.taltabex.songtree.SongtreeUtils;
import com.taltabex.songtree.dummy.CoverArtistItemsList;
import com.taltabex.studio.pro.PurchaseManagerStudioPro;
import com.taltabex.tuner.TunerFragment;
import com.taltabex.tuner.TunerProManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


public class StudioActivity extends nTrackBaseActivity implements
    FilebrowserHandler,
    FilebrowserFragment.FilebrowserListener,
    TunerProManager,
    PurchaseManagerCommon.PurchaseListener,
    UsbHandler.UsbListener,
    Song.SongEventListener,
    BounceDialog.BounceDialogListener,
    AudioDevice.AudioDeviceListener,
    SongtreeStudioWizard.OnFragmentInteractionListener,
    SongtreeCoverListFragment.OnCoverListFragmentInteractionListener,
    SongtreeOverdubbingPanel.OnFragmentInteractionListener,
    SongtreeLoginDialog.LoginPurchaseListener,
    SaveDialog.SaveDialogListener
{

    /**
     * Created in ContinueOnCreateAfterLibsLoaded and null until then, which is why most callers
     * test it. onStart calls StartSetup on it and onStop disposes it, so its billing connection
     * lives only between start and stop.
     */
    public PurchaseManagerStudio purchaseManager = null;
    private static final String TAG = "Studio";
    /**
     * Either restored by the tag "the_transport" from saved state or created lazily by
     * CreateTransport; methods such as OpenCloseMainMenu and StartRecordingFromNative need it to
     * be non-null.
     */
    private TransportFragment transport = null;
    /**
     * Assigned only in ContinueOnCreateAfterLibsLoaded; methods called earlier, or after a native
     * library loading error, see null here, which HideBottomPanelFragment, DoHideFragment and
     * ShowFullscreenOverdubPanel test for.
     */
    private FragmentManager fragManager = null;
    private MixerStripeFragment mixerStripe = null;
    private TunerFragment equalizer = null;
    /**
     * Written by ShowTransport when it toggles the transport container's visibility; the path that
     * first creates the transport leaves it unchanged.
     */
    private boolean isTransportHidden = false;
    /**
     * Started in doOnResume only while desktop mode has never been seen, stopped in onPause, and
     * toggled by EnterDesktopModeReceiver when desktop mode is entered or left.
     */
    FakeTouch fakeTouch = null;
    /**
     * True when onCreate received saved state; doOnResume then closes every bottom panel that was
     * rebuilt from that state.
     */
    boolean resumedInstance = false;
    /**
     * Set when a mixer strip fragment survived recreation; CheckResetMixerStripe removes that
     * restored strip once, so the next toggle starts from a fresh fragment.
     */
    boolean mixerStripeRestoredInstance = false;
    /**
     * Preference key holding the running count of failed purchases, incremented by
     * OnPurchaseFailed and shown in its error text.
     */
    private static final String PURCHASE_FAILURE_COUNT_PREF = "ntrack_purchase_failures_counter";

    /**
     * Preference key read by onBackPressed when no panel consumed the back press.
     */
    public static final String BACK_BUTTON_PREF = "ntrack_studio_back_button_behaviour";
    /**
     * Back behaviour values: UNDO calls Song.Undo, NOTHING ignores the press, and EXIT, ASK or any
     * other stored value fall through to the default back handling.
     */
    public static final int BACK_BUTTON_EXIT = 0, BACK_BUTTON_ASK = 1, BACK_BUTTON_UNDO = 2, BACK_BUTTON_NOTHING = 3;

    /**
     * Tree URI string of the folder picked through the save picker; an empty string means no
     * shared folder is set. It is static, so every instance of the activity sees the same choice.
     */
    public static String sharedDirectoryToSaveTo = "";
    /**
     * Every read and write of sharedDirectoryToSaveTo happens inside a synchronized block on this
     * lock, so a save running on another thread never sees a half-changed folder.
     */
    static final Object sharedDirectoryLock = new Object();
    /**
     * Replaced by SetupLoadingProgress, which stops the previous controller first, and stopped
     * then cleared in onDestroy.
     */
    private LoadingProgressIndicator.Controller loadingProgressIndicator;

    /**
     * The native side passes an ordinal of this enum to GetTutorialButtonScreenRect, so the order
     * of the constants is part of that contract; only the mixer strip and close-equalizer entries
     * map to views.
     */
    public enum TutorialButton
    {
        TutorialButtonMixerStripe,
        TutorialButtonScreenKeyboard,
        TutorialButtonLoopBrowser,
        TutorialButtonCloseEq,
        TutorialButtonMainMenu,
        TutorialButtonMIDIKeyboard
    }

    /**
     * Blinking alpha animation on the songtree button; kept so CancelSongtreeButtonAnimation can
     * stop it.
     */
    Animation toggleSongtreeAnimation;

    /**
     * Static so the Facebook SDK and ads startup task is queued at most once per process, even
     * when the activity is recreated.
     */
    static boolean facebookInit;

    NtrackApi nTrackApi;
    SongtreeOverdubbingPanel songtreeOverdubbingPanel;
    SongtreeStudioWizard songtreeStudioWizard;
    SongtreeCoverListFragment songtreeCoverList;
    SongtreeCommunityFragment songtreeFragment;
    /**
     * Static handle of the login reminder dialog; while it is non-null DoCheckLoggedIfSubscribed
     * shows nothing. Its buttons and its dismiss listener set it back to null.
     */
    static AlertDialog checkLoggedAlert;
    static AnrSupervisor anrSupervisor;
    /**
     * Sticky for the whole process: once desktop mode is detected, doOnResume no longer starts
     * fakeTouch.
     */
    static boolean hadEverDesktopMode;
    /**
     * Time in milliseconds of the last showStartAudioView call, used to skip its dialog when it is
     * called again within a minute.
     */
    static long lastSplashShow;

    /**
     * Preference key that becomes 1 once the songtree button is tapped, after which the button no
     * longer blinks.
     */
    static final String SONGTREE_BUTTON_EVER_CLICK = "SONGTREE_BUTTON_EVER_CLICK";

    /**
     * Delegate that does the file browser, file import, latency dialog, level checks and
     * subscription invites for this activity.
     */
    RecorderHelper helper = new RecorderHelper();
    /**
     * Set in onStart from DiapasonApp.needsMigration and consumed once in doOnResume, which posts
     * the migration prompt.
     */
    boolean promptMigration = false;
    /**
     * Guards OnFirstDraw so only one next-draw listener is pending; queueStartupAtFrontAction sets
     * it back to false.
     */
    boolean isStartupQueueTriggered = false;
    boolean notificationSystemStarted = false;
    /**
     * Set in onPause so the next onResume resets the start clock, making the resume timings
     * measure from that resume and not from process start.
     */
    boolean resumeResetStartTime = false;
    /**
     * Path of the packed song written by ShareSgw's background action and read by its
     * continuation; null means the save did not finish.
     */
    String sgwSaveName = null;
    /**
     * When true, the next stored-hash check skips all subscription prompting once. It is set when
     * a parent-song intent arrives or by SkipSubscriptionInvite.
     */
    boolean skipSubscriptionInvite = false;
    /**
     * Makes the store error toast in onStoredHashCheckedAction appear once per activity instance.
     */
    boolean errorAlreadyPrompted = false;
    /**
     * Time of the last subscription splash, used to suppress another one within eight minutes.
     */
    Date lastSubscriptionSplash = null;
    /**
     * Last state requested from ShowMixerStripe. The close animation checks it at its end, so a
     * strip reopened during the 125 ms slide is not removed.
     */
    boolean lastShowMixer = false;
    /**
     * Makes StartSongtreeCommunity open the overdubbing panel automatically only once per parent
     * song, until a close resets it.
     */
    boolean alreadyShownOverdubbingPanel = false;

    /**
     * Registered in doOnResume and unregistered and cleared in onPause, so at most one
     * registration is active.
     */
    EnterDesktopModeReceiver enterDesktopModeReceiver;
    protected AudiorouteActivityController audioRouteController;
    protected AudioRouteHostController audioRouteHostController;

    /**
     * Passed to SongtreeApi.SetupServers; the completion result is not acted on.
     */
    private SongtreeApi.RequestListener apiRequestListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnServerSetupCompleted(boolean success) {
        }
    };

    /**
     * Handles the promo code verification started from ShowRedeemDialog. A failed result is mapped
     * to a message, and a successful one must carry a valid signature before a level is unlocked.
     */
    NtrackApi.Listener apiListener = new NtrackApi.Listener() {
        @Override
        public void OnResponseReceived(String api, String data, String raw) {
            // Parsed from the raw body; the raw text is also put into every error dialog so the
            // user sees the server response.
            PromoCodeResponse response = PromoCodeResponse.FromString(raw);
            if (!response.valid)
                CodeError("Something went wrong. Please check your connection and retry. ", response.raw);

            // Error code -102 means the code is bound to another account and -101 means the code
            // is invalid; any other failure is treated as a connection problem.
            if (!response.result) {
                if (response.errorCode == -102) {
                    QuickAlert.Simple("The code is already associated to a different account.");
                    return;
                }
                if (response.errorCode == -101) {
                    QuickAlert.Simple("The code is not valid. Please retry.");
                    return;
                }
                CodeError("Cannot verify the code, please check your connection and retry", response.raw);
                return;
            }

            // The signed message is the API name directly followed by the product id, so the
            // server's signature covers both.
            String rep = api + response.product;
            // Checked against the public key embedded here; if the check fails, the code stops
            // before SetPromoCodeActive, so nothing is unlocked.
            boolean validSignature = CryptoUtils.VerifySignature(rep, response.signature,
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxwOallniV0iWOAAIf8TGqqbxAT6+WSFKh68GsOhGn5/bsQg81Tky0qQvDIJA/7dBjJRo0SM7W71YX8N/3AeJRzuhHjBPGy6YFn2KkVeCW+HW5K/Pbi61oVTU+698ly7y0pNCxJ00tHADVBM2QHJvbQGybtGzVs+NtVPpyJ5jwrBkpItMEOPY8MPd0ht2Iu8w1UkF69gkByhn6b8x+d4PjgHa4LjMlixRmYoHkjJF9hzPGuYM8qrHhGNDk+6+qe3y6eoM+CxYnVh5XyDTLs66xzn8JWZvQrl+BpuCds1G2FN3IfSkyokFjRprsN607FoBYRxPKWJircVI+PIEMXt4BQIDAQAB");
            if (!validSignature) {
                CodeError("Code activation error, cannot trust server.", response.raw);
                return;
            }

            // Product "10059" unlocks level 1 and "10060" unlocks level 2 through
            // SetPromoCodeActive, which also receives the API name and the request data; any other
            // product id ends in an error.
            if (response.product.equals("10059")) {
                QuickAlert.Simple("STANDARD version is now unlocked. Have fun!");
                purchaseManager.SetPromoCodeActive(1, api, data);
                return;
            }
            if (response.product.equals("10060")) {
                QuickAlert.Simple("PRO version is now unlocked. Have fun!");
                purchaseManager.SetPromoCodeActive(2, api, data);
                return;
            }
            CodeError("Something went wrong. Unknown purchase level.", response.raw);
        }
    };

    /**
     * Wires fileImporter so files that arrive through intents (HandleIntent calls OnIntentImport)
     * are imported one at a time by helper, with the stem separation mode chosen by the importer.
     */
    public StudioActivity() {
        // Each callback wraps its single file in a new list because helper.ImportFile takes a
        // list.
        fileImporter.listener = new FileImporter.Listener() {
            @Override
            public boolean ImportFile(File file, FilebrowserFragment.SeparateStemsMode separateStemsMode) {
                ArrayList<File> selectedFiles = new ArrayList<>();
                selectedFiles.add(file);
                return helper.ImportFile(fileImporter.theActivity, selectedFiles, separateStemsMode);
            }
        };
    }

    /**
     * The banner mode is saved by ordinal and read back by restoreAdsBannerModeAction through
     * AdsCommon.Mode.values(), so the order of that enum must stay stable.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Log.d("Studio", "DIALOG - activity onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        // Without a valid banner nothing is stored, and the restore then reads the default 0, the
        // first mode.
        if (ads != null && ads.IsValid()) {
            savedInstanceState.putInt("ads_banner_mode", ads.GetMode().ordinal());
        }
    }

    // Open / close main menu
    public void OpenCloseMainMenu(int open)
    {
        // Requires the transport fragment, which exists only after CreateTransport or a state
        // restore.
        transport.OpenCloseMainMenu(open);
    }

    /**
     * These are implemented in the native library, so they can only be called after it loaded; the
     * lifecycle methods check NativeLibraries.libraryLoadingError before reaching them.
     */
    private native void CloseEffectBoxNative();
    private native void ToggleTrackMixer();
    private native void ClosePopupKnobs();
    private native void AbortAndCleanupLoopPlayerAsyncLoading();
    /**
     * Receives the bitmap built by SendAudioRoutePackageIconToCpp.
     */
    private static native void ReceiveAudioRouteIconFromCpp(Bitmap bitmap);

    @Override
    public native boolean IsTutorialRunning();
    public native void ShowAddonManager(int addonCategory);
    public native void StartTutorial();
    public native void onNotificationPermissionResult(int result);

    // Show main timeline
    public void ShowMainTimeline(boolean show)
    {
        // Showing also shows the transport, but hiding leaves the transport as it is; only the
        // timeline, right-side buttons and namebar follow the flag.
        boolean showtrans = show;
        if (showtrans) {
            ShowTransport(showtrans);
        }
        ShowTimeline(show);
        // The namebar is created only when showing and only if no fragment with its tag exists, so
        // repeated calls do not stack namebars.
        if (fragManager.findFragmentByTag("the_namebar") == null && show) {
            CreateNamebar();
        }
        // INVISIBLE rather than GONE keeps the namebar's space in the layout, so the timeline does
        // not jump when the bar is hidden.
        View r = findViewById(R.id.container_namebar);
        if (r != null)
            r.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    // Hide the transport fragment or show it
    public void ShowTransport(boolean show)
    {
        // When the transport does not exist yet, creating it is the whole effect: the container's
        // visibility and isTransportHidden are left as they are.
        if (transport == null && show) {
            CreateTransport();
            return;
        }

        // GONE removes the transport's space from the layout, unlike the namebar, which is made
        // INVISIBLE.
        findViewById(R.id.container_transport).setVisibility(show ? View.VISIBLE : View.GONE);
        isTransportHidden = !show;
    }

    public void HideTransportFragment()
    {
        // Can be called from any thread, so off the main thread the change is posted to the main
        // looper, because views may only be touched there; on the main thread it runs at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ShowTransport(false);
                }
            });
        } else {
            ShowTransport(false);
        }
    }

    public void ShowTransportFragment()
    {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ShowTransport(true);
                }
            });
        } else {
            ShowTransport(true);
        }
    }

    // Open filebrowser - mode=1 project-bound snapshots, mode=2 audio file
    @Override
    public void OpenFilebrowser(int mode, String path)
    {
        // Mode 1 opens project-bound snapshots (RestoreSnapshots passes the song's Snapshots
        // folder) and mode 2 opens the audio import browser; path may be null.
        helper.OpenFileBrowser(this, mode, this, path);
    }

    // Close file browser
    @Override
    public void CloseFileBrowser()
    {
        helper.CloseFileBrowser(this);
    }

    // Show import audio popup
    public void ShowImportAudioBrowser()
    {
        // Requests the storage permissions first; the browser opens whatever the outcome, and
        // wantRetry returns false so the request is not repeated.
        ArrayList<String> permissions = DiapasonApp.GetStoragePermissions();
        final StudioActivity theActivity = this;
        GetApplication().GetPermissionManager().requestPermissions(this,
                new PermissionManager.requestPermissionResultListener() {
                    @Override
                    public Activity getActivity() {
                        return theActivity;
                    }

                    @Override
                    public void onPermissionResult(int result, boolean fromCallback) {
                        // A result of 0 first shows the permission explanation and opens the
                        // browser from the dialog's OK button; any other result opens it at once.
                        if (result == 0) {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setMessage(DiapasonApp.getPermissionMessage(getActivity(), false));
                            b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OpenFilebrowser(2, null);
                                }
                            });
                            AlertDialog dialog = b.create();
                            dialog.show();
                            return;
                        }
                        OpenFilebrowser(2, null);
                    }

                    @Override
                    public boolean wantRetry() {
                        return false;
                    }
                }, permissions.toArray(new String[permissions.size()]), false, false);
    }

    // Filebrowser successful ok
    @Override
    public void OnFilebrowserConfirm(final FilebrowserFragment activeFragment, final List<File> selectedFiles, final FilebrowserFragment.SeparateStemsMode separateStemsMode) {
        // Import audio file
        ShowInterstitialAd(() -> closeBrowserAndImportAction(selectedFiles, separateStemsMode), 3);
    }

    // Filebrowser cancelled
    @Override
    public void OnFilebrowserCancel(FilebrowserFragment activeFragment) {
        Log.i(TAG, "You chose CANCEL");
        CloseFileBrowser();
    }

    /**
     * Imports one file without stem separation, unlike OnFilebrowserConfirm, which passes the mode
     * chosen in the browser.
     */
    @Override
    public boolean ImportFile(File f)
    {
        // Import audio file
        ArrayList<File> selectedFiles = new ArrayList<File>();
        selectedFiles.add(f);
        return helper.ImportFile(this, selectedFiles, FilebrowserFragment.SeparateStemsMode.None);
    }

    public void AdjustLayoutToScreenSize()
    {
        // The three right-side buttons (mixer, songtree, help) are always made visible here; the
        // right-pane code later moves, fades and hides them.
        findViewById(R.id.button_togglemixer).setVisibility(View.VISIBLE);
        findViewById(R.id.button_togglemixer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the mixer button also stops the songtree blink, but only tapping the
                // songtree button records the click permanently.
                CancelSongtreeButtonAnimation();
                ToggleMixerStripe();
            }
        });
        findViewById(R.id.button_togglesongtree).setVisibility(View.VISIBLE);
        findViewById(R.id.button_togglesongtree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AnimateSongtreeButton(false) stops the blink, restores full alpha and stores the
                // ever-clicked flag before the pane toggles.
                AnimateSongtreeButton(false);
                ToggleSongtree();
            }
        });
        MoveButtonsForRoundedCorners();
        findViewById(R.id.button_togglehelp).setVisibility(View.VISIBLE);
        findViewById(R.id.button_togglehelp).setOnClickListener(new View.OnClickListener() {
            // Items: 0 tutorial, 1 forum, 2 video tutorials, 3 manual
            private void onHelpItemSelected(Activity activity, int item) {
                switch (item) {
                    case 0:
                        AnalyticsTracker.SendEvent("Help", "Tutorial_from_help");
                        StartTutorial();
                        break;
                    case 1:
                        UrlUtilities.LaunchForum(activity);
                        break;
                    case 2:
                        ToggleVideoTutorials();
                        break;
                    case 3:
                        ToggleHelp();
                        break;
                }
            }

            @Override
            public void onClick(View v)
            {
                // The popup lists items in the same order as the indices in onHelpItemSelected:
                // tutorial, forum, video tutorials, manual; reordering one without the other sends
                // a tap to the wrong action.
                MainHelpMenu popup = new MainHelpMenu(findViewById(R.id.button_togglehelp));
                popup.setDelegate(item -> onHelpItemSelected(StudioActivity.this, item));
                popup.SetTextSize(20);
                popup.SetItemsCheckable(false);
                popup.SetFont(Font.Montserrat(StudioActivity.this));

                // Four index-aligned lists: each entry adds exactly one label, type, colour and
                // icon, so they stay the same length.
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> icons = new ArrayList<>();
                ArrayList<Integer> types = new ArrayList<>();
                ArrayList<Long> color = new ArrayList<>();

                items.add(nString.get(58193));
                types.add(0);
                color.add((long) 0);
                icons.add(getResources().getString(R.string.fa_bolt));

                items.add(nString.get(944));
                types.add(0);
                color.add((long) 0);
                icons.add(getResources().getString(R.string.fa_users));

                items.add(nString.get(2200));
                types.add(0);
                color.add((long) 0);
                icons.add(getResources().getString(R.string.fa_youtube_play));

                items.add(nString.get(57937));
                types.add(0);
                color.add((long) 0);
                icons.add(getResources().getString(R.string.fa_list_ul));

                // Icons are assigned after SetItems and are matched to items by index.
                popup.SetItems(items, types, color);
                popup.icons = icons;
                findViewById(R.id.button_togglehelp);

                popup.SetShowAsDropdown(false);
                popup.Show(false);
            }
        });
        // Applies the ShowHelp preference, so the help button may be hidden right after being made
        // visible above.
        UpdateHelpButton();
    }

    /**
     * The background half of Share: it saves the temp song and returns true in every case, so the
     * continuation always proceeds to SaveForSharing.
     */
    private static boolean saveTempSongForShareAction() {
        Song.CheckSaveTempSong(false);
        return true;
    }

    /**
     * Called from native code; it needs the transport fragment to exist.
     */
    public void StartRecordingFromNative()
    {
        // Start recording in the transport
        transport.StartRecording(true);
    }

    @Override
    public void OnScreenDrumsClicked()
    {
        ToggleScreenDrums();
    }

    @Override
    public void OLoopBrowserClicked()
    {
        ToggleLoopBrowser();
    }

    /**
     * The computed bottom margin becomes the mixer button's top margin; the float is truncated, so
     * 20.7 becomes 20.
     */
    @Override
    public void OnScreenMarginComputed(float marginBottom) {
        ShiftMixerButton((int) marginBottom);
    }

    /**
     * Toggles the equalizer panel: the TunerFragment is built once with spectrum view and panel
     * mode, then each call either closes it or puts it into the bottom panel container.
     */
    @Override
    public void ToggleEqualizer()
    {
        // Created lazily and kept, so reopening shows the same fragment instance and its listener
        // registration happens once.
        if (equalizer == null) {
            equalizer = new TunerFragment();
            equalizer.AddListener(this);
            Bundle b = new Bundle();
            b.putInt("visualization_mode", TunerFragment.EQ_SPECTRUM_VIEW);
            b.putBoolean("is_panel", true);
            equalizer.setArguments(b);
        }

        // CloseEQFragment returns true only when it removed a visible equalizer; otherwise the
        // panel replaces whatever fills the bottom container.
        if (!CloseEQFragment()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.container_bottom_panel, equalizer, "the_equalizer");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Returns true when the result was a successful song pick or save-folder pick, which tells
     * onActivityResult not to pass it to the base class.
     */
    private boolean checkFilebrowserIntents(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == nTrackBaseActivity.ACTIVITY_RESULT_PICK_SONG) {
                // Open song
                CheckLoadSongIntent(data, true);
                return true;
            } else if (requestCode == nTrackBaseActivity.ACTIVITY_RESULT_SAVE_PICKER_CALLBACK_CODE) {
                // Configure saving directory
                CheckSaveIntent(data);
                return true;
            }
        }
        return false;
    }

    /**
     * Opening the rating page also skips the next subscription invite, so the two screens do not
     * follow each other.
     */
    private void launchRateAppAction() {
        RateApp.appLaunched(this, new RateApp.rateAppDelegate() {
            @Override
            public void onShowingRatePage() {
                SubscriptionInviteDialog.SkipNext();
            }
        });
    }

    /**
     * Closes the browser before importing, so the import works on the studio screen and not behind
     * the browser.
     */
    private void closeBrowserAndImportAction(List<File> selectedFiles, FilebrowserFragment.SeparateStemsMode separateStemsMode) {
        CloseFileBrowser();
        helper.ImportFile(this, selectedFiles, separateStemsMode);
    }

    public void ShowSkipFinishTutorial(int tutorialState) {
        ShowSkipFinishTutorial.Create(this, tutorialState);
    }

    /**
     * In-house banner callback set in CheckInitAds; it opens the invite directly on the
     * subscription table page.
     */
    private void showSubscriptionTableAction() {
        SubscriptionInviteDialog.CreateAndShow(this, purchaseManager, "",
                SubscriptionInviteDialog.PageSubscriptionTable);
    }

    /**
     * In single-track simple UI only the timeline is created (and then hidden by CreateTimeline);
     * transport and namebar are skipped.
     */
    public void CreateFragments() {
        CreateTimeline();
        if (!Show1TrackSimpleUI()) {
            CreateTransport();
            CreateNamebar();
        }
    }

    /**
     * The tag lookup prevents a second timeline after recreation, when the FragmentManager has
     * already restored the first one.
     */
    public void CreateTimeline() {
        if (fragManager.findFragmentByTag("the_timeline") == null) {
            fragManager.beginTransaction().add(R.id.container_timeline, new TimelineFragment(), "the_timeline").commitAllowingStateLoss();
        }
        // Simple UI hides the main timeline right after creating it.
        if (Show1TrackSimpleUI()) {
            ShowMainTimeline(false);
        }
    }

    public void CreateNamebar() {
        if (fragManager.findFragmentByTag("the_namebar") == null) {
            fragManager.beginTransaction().add(R.id.container_namebar, new NamebarFragment(), "the_namebar").commitAllowingStateLoss();
        }
    }

    /**
     * Reuses the transport instance, and the isAdded check keeps a second add of the same fragment
     * out of the container.
     */
    public void CreateTransport()
    {
        if (transport == null)
        {
            transport = new TransportFragment();
        }
        // commitAllowingStateLoss lets this run even after the activity state is saved, at the
        // cost of the change not being recorded in that saved state.
        if (!transport.isAdded())
        {
            fragManager.beginTransaction().add(R.id.container_transport, transport, "the_transport").commitAllowingStateLoss();
        }
    }

    /**
     * Tells song listeners what is about to happen: opening=true runs the before-open callbacks,
     * false runs the before-close ones; this activity handles both in CloseAdditionalPanels.
     */
    public void PrepareCloseSong(boolean opening)
    {
        if (!opening)
            Song.CallListenersOnSongBeforeClose();
        else
            Song.CallListenersOnSongBeforeOpen();
    }

    /**
     * Dismisses the popup menu, removes bottom panels and tagged overlay fragments, closes the
     * right pane and shows the right-side buttons, then flushes pending transactions so callers
     * see the fragments already gone.
     */
    public void CloseAdditionalPanels()
    {
        DismissPopupMenu();

        FragmentTransaction ft = null;
        String panels[] = {
                "the_effect_box",
                "the_effect_selection_dialog",
                "the_equalizer",
                "bottomPanelFragId"
        };
        // Visible bottom panels are removed together in one transaction that is created only if
        // needed.
        for (BottomPanelFragment s : bottomPanels)
            if (s != null && s.isVisible()) {
                if (ft == null)
                    ft = getFragmentManager().beginTransaction();
                ft.remove(s);
            }
        if (ft != null)
            ft.commitAllowingStateLoss();
        // The list is cleared even for panels that were not visible, so hidden ones are dropped
        // from tracking without being removed.
        bottomPanels.clear();
        // Each tagged panel is removed in its own transaction; a tag that was never added is
        // skipped.
        for (String s : panels)
        {
            Fragment frag = fragManager.findFragmentByTag(s);
            if (frag != null && frag.isAdded()) {
                FragmentTransaction ft2 = getFragmentManager().beginTransaction();
                ft2.remove(frag);
                ft2.commitAllowingStateLoss();
            }
        }

        // ResetRightPane closes at most one of mixer strip or songtree, and
        // ShowRightPanelFlags(true) fades the three buttons back in.
        ResetRightPane();
        ShowRightPanelFlags(true);

        if (getFragmentManager() == null)
            return;
        // executePendingTransactions runs the commits above synchronously, so code that follows
        // sees the panels removed.
        getFragmentManager().executePendingTransactions();
    }

    @Override
    public void OnSaveCancelled()
    {
        Toast toast = Toast.makeText(this, "Back to unsaved song", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * This activity listens only to the export dialog: an exported copy leaves the current song
     * open. A mixdown-only export tells the user so.
     */
    @Override
    public void OnSaveCompleted(Song.Format format)
    {
        if (format != Song.Format.SONG && format != Song.Format.PACKED_SONG) {
            Toast toast = Toast.makeText(this, "Only saved audio mixdown. Song won't be closed.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Opens the overdubbing panel over the whole activity container instead of the right pane; the
     * parent song info is reloaded on every call.
     */
    public void ShowFullscreenOverdubPanel() {
        if (fragManager == null) return;
        if (songtreeOverdubbingPanel == null) {
            songtreeOverdubbingPanel = new SongtreeOverdubbingPanel();
        }
        // Reloaded each time so the panel reflects the parent song currently stored, even when the
        // fragment instance is reused.
        songtreeOverdubbingPanel.parentSongInfo = SongtreeUtils.LoadParentSongInfo();
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        addFragment(fragTransaction, R.id.studio_activity_container, songtreeOverdubbingPanel, "songtree_overdubbing_fragment");
        fragTransaction.commitAllowingStateLoss();
        alreadyShownOverdubbingPanel = true;
    }

    /**
     * Removes and forgets the overdubbing panel; the reference is cleared before the commit runs,
     * so a repeated call returns at the first check.
     */
    public void CloseOverdubbingPanel()
    {
        if (songtreeOverdubbingPanel == null) return;
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        if (songtreeOverdubbingPanel != null)
        {
            fragTransaction.remove(songtreeOverdubbingPanel);
        }
        songtreeOverdubbingPanel = null;
        fragTransaction.commitAllowingStateLoss();
    }

    /**
     * Always builds a new wizard, removes community and cover list fragments, and drops the cover
     * list reference so a later back press does not return to it.
     */
    public void BringBackSongtreeStudioWizard() {
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        songtreeStudioWizard = new SongtreeStudioWizard();
        if (songtreeFragment != null)
        {
            fragTransaction.remove(songtreeFragment);
        }
        if (songtreeCoverList != null)
        {
            fragTransaction.remove(songtreeCoverList);
        }
        addFragment(fragTransaction, R.id.studio_activity_container, songtreeStudioWizard, "songtree_wizard_fragment");
        fragTransaction.commitAllowingStateLoss();
        // Cleared after commit; the removal above used the old reference.
        songtreeCoverList = null;
    }

    /**
     * Brings back the retained cover list in place of the community view; nothing happens when no
     * cover list was kept.
     */
    public void BringBackCoverList() {
        if (songtreeCoverList == null) return;
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        // A fresh wizard is assigned but not added, so songtreeStudioWizard becomes non-null and
        // onBackPressed takes its wizard branch afterwards.
        songtreeStudioWizard = new SongtreeStudioWizard();
        if (songtreeFragment != null)
        {
            fragTransaction.remove(songtreeFragment);
        }
        addFragment(fragTransaction, R.id.studio_activity_container, songtreeCoverList, "songtree_covers_fragment");
        fragTransaction.commitAllowingStateLoss();
    }

    /**
     * Removes the wizard without the right-pane animation that CloseSongtree runs; the reference
     * is cleared even when nothing was shown.
     */
    public void CloseWizard() {
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        if (songtreeStudioWizard != null) {
            fragTransaction.remove(songtreeStudioWizard).commitAllowingStateLoss();
        }
        songtreeStudioWizard = null;
    }

    /**
     * Returns false when no songtree panel is open. Otherwise it returns true at once while the
     * pane slides out, and the fragments are removed when the animation ends.
     */
    public boolean CloseSongtree() {
        if (songtreeStudioWizard == null
                && songtreeOverdubbingPanel == null
                && songtreeCoverList == null
                && (songtreeFragment == null || !songtreeFragment.isVisible()))
            return false;
        // Only sent when a panel is actually closing, after the early return.
        AnalyticsTracker.SendEvent("Songtree", "ClosePanel");
        // The songtree button is the anchor and slides back down (true), while the mixer and help
        // buttons fade back in.
        CloseRightPane(true, R.id.button_togglesongtree, R.id.button_togglemixer, R.id.button_togglehelp, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // An open overdubbing panel is removed by itself; otherwise the cover list
                    // plus either the wizard or, when there is no wizard, the community fragment
                    // is removed.
                    FragmentTransaction fragTransaction = fragManager.beginTransaction();
                    if (songtreeOverdubbingPanel != null)
                    {
                        fragTransaction.remove(songtreeOverdubbingPanel);
                        songtreeOverdubbingPanel = null;
                    } else {
                        if (songtreeCoverList != null) {
                            fragTransaction.remove(songtreeCoverList);
                        }
                        if (songtreeStudioWizard != null) {
                            fragTransaction.remove(songtreeStudioWizard);
                            songtreeStudioWizard = null;
                        } else if (songtreeFragment != null) {
                            fragTransaction.remove(songtreeFragment);
                        }
                    }
                    fragTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException ise) {
                    nTrackLog.i("Activity", "IllegalStateException on CloseRightPane onAnimationEnd");
                }
                // Cleared even when the commit threw IllegalStateException, so the activity stops
                // tracking these panels either way; afterwards native code rechecks the
                // single-track UI.
                songtreeCoverList = null;
                songtreeOverdubbingPanel = null;
                NativeUtility.CheckShowSingleTrackUI();
            }
        });

        return true;
    }

    /**
     * Returns true only when a visible equalizer was removed; in simple UI it also tells native
     * code to toggle the track mixer back.
     */
    @Override
    public boolean CloseEQFragment() {
        if (equalizer != null && equalizer.isVisible()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(equalizer);
            ft.commitAllowingStateLoss();
            // Checked after the removal was committed, so the native mixer toggle follows the
            // equalizer closing.
            if (Show1TrackSimpleUI())
                ToggleTrackMixer();
            return true;
        }
        return false;
    }

    /**
     * Answers 1 or 0 instead of a boolean because native code queries it.
     */
    @Override
    public int IsEqualizerVisible() {
        if (equalizer != null && equalizer.isVisible())
            return 1;
        else return 0;
    }

    public boolean HasLevelOneSubscription(String feature) { return HasLevelOne(true, feature); }

    public void RemoveEffect(int track, long section)
    {
    }

    @Override
    public void AskToAddAudioTrack() {
        Song.AddTrack();
    }

    @Override
    public void AskToAddInstrument() {
        Song.AddMIDIWithInstrument("", 0, 0);
    }

    @Override
    public void AskToAddMIDITrack(int inputDevice) {
        Song.AddMIDIWithInstrument("", 0, 0);
    }

    @Override
    public void AskToAddStepSequencerTrack(boolean baseline) {
        Song.AddStepSequencerWithInstrument("", 0, 0);
    }

    /**
     * HasLevelOne(true, ...) shows the given message itself, so this method simply returns when
     * the user lacks level one.
     */
    public void AskToExportMIDIFile() {
        if (!HasLevelOne(true, "MIDI export is disabled.")) return;
        SaveDialog.ShowMIDIExportDialog(this, null);
    }

    @Override
    public void OnSongBeforeOpen() {
        CloseAdditionalPanels();
    }

    @Override
    public void OnSongBeforeClose() {
        CloseAdditionalPanels();
    }

    public void MaximizeNamebar() {
        Fragment frag = fragManager.findFragmentByTag("the_namebar");
        if (frag != null)
            ((NamebarFragment) frag).MaximizeNamebar();
    }

    public void ToggleShrinkNamebar() {
        Fragment frag = fragManager.findFragmentByTag("the_namebar");
        if (frag != null) {
            NamebarFragment namebar = (NamebarFragment) frag;
            namebar.ShrinkNamebar(!namebar.IsShrunk());
        }
    }

    /**
     * Swaps the wizard for a new cover list; the wizard reference is kept, so a back press goes to
     * BringBackSongtreeStudioWizard instead of closing songtree.
     */
    public void ShowCoversList() {
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        if (songtreeStudioWizard != null)
        {
            fragTransaction.remove(songtreeStudioWizard);
        }
        // A new cover list each time, so a list from an earlier visit is never reused.
        songtreeCoverList = new SongtreeCoverListFragment();
        addFragment(fragTransaction, R.id.studio_activity_container, songtreeCoverList, "songtree_covers_fragment");
        fragTransaction.commitAllowingStateLoss();
    }

    /**
     * Reuses one community fragment and only updates its artist filter before adding it;
     * tryLoggingIn is not used here.
     */
    public void ShowSongtreeFragment(int coverArtistIdToFilter, boolean tryLoggingIn) {
        if (songtreeFragment == null) {
            songtreeFragment = new SongtreeCommunityFragment();
        }
        songtreeFragment.setCoverArtistIdToFilter(coverArtistIdToFilter);
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        addFragment(fragTransaction, R.id.studio_activity_container, songtreeFragment, "songtree_fragment");
        fragTransaction.commitAllowingStateLoss();
    }

    /**
     * Creates the wizard once and reuses it until a close clears the field.
     */
    public void ShowSongtreeStudioWizard() {
        if (songtreeStudioWizard == null) {
            songtreeStudioWizard = new SongtreeStudioWizard();
        }
        ShowFragmentInRightPaneSongtree(songtreeStudioWizard);
    }

    /**
     * Any fragment shown here takes the tag "songtree_wizard_fragment", so addFragment replaces
     * whatever holds that tag.
     */
    public void ShowFragmentInRightPaneSongtree(Fragment fragment) {
        AnalyticsTracker.SendEvent("Songtree", "ShowPanel");
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        addFragment(fragTransaction, R.id.studio_activity_container, fragment, "songtree_wizard_fragment");
        fragTransaction.commitAllowingStateLoss();
    }

    /**
     * Returns true when it had to show the community fragment, which tells CheckSongtreeIntent not
     * to forward the intent as well.
     */
    public boolean MakeSongtreeVisible() {
        if (songtreeFragment != null && songtreeFragment.isVisible())
            return false;
        else {
            ShowSongtreeFragment(-1, true);
            return true;
        }
    }

    /**
     * Listens for desktop-mode enter and exit broadcasts. Entering stops fakeTouch and marks
     * desktop mode as seen for the process; any other action starts fakeTouch again.
     */
    public class EnterDesktopModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored when native libraries failed, since the rest of the activity was not set up.
            if (NativeLibraries.libraryLoadingError) return;
            if (intent.getAction() != null) {
                // Compared with the literal action string; the exit action is the only other one
                // in the filter, so it falls to the else branch.
                if (intent.getAction().equals("android.app.action.ENTER_KNOX_DESKTOP_MODE")) {
                    hadEverDesktopMode = true;
                    Log.d("DEX", "Enter desktop mode");
                    if (fakeTouch != null)
                        fakeTouch.Stop();
                } else {
                    Log.d("DEX", "Exit desktop mode");
                    if (fakeTouch != null)
                        fakeTouch.Start();
                }
            }
        }
    }

    /**
     * Detects desktop mode through two vendor fields of Configuration read by reflection; where
     * the fields do not exist, NoSuchFieldException makes the answer false.
     */
    public boolean IsDesktopMode() {
        final Configuration config = getResources().getConfiguration();
        if (config == null)
            return false;
        try {
            Class<?> confClass = config.getClass();
            // The constant is a static field, so the object passed to getInt is ignored for it.
            int SEM_DESKTOP_MODE_ENABLED = confClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(confClass);
            // The instance field is read from this configuration, and matching the constant means
            // desktop mode is on; that also sets the sticky hadEverDesktopMode flag.
            int semDesktopModeEnabled = confClass.getField("semDesktopModeEnabled").getInt(config);

            if (SEM_DESKTOP_MODE_ENABLED == semDesktopModeEnabled) {
                hadEverDesktopMode = true;
                // in desktop mode
                return true;
            }

        } catch (NoSuchFieldException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
        return false;
    }

    /**
     * Server setup runs only when the songtree server list has not been downloaded yet.
     */
    private void SetupSongtreeStuff() {
        if (!SongtreeUrl.ServerIsDownloaded())
            SongtreeApi.SetupServers(apiRequestListener);
    }

    /**
     * When an activity was already created in this process, the start clock is reset so the logged
     * times measure this creation instead of process launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mixerStripeRestoredInstance = false;

        // DiapasonApp.activityCreated is set true in onResume, so it is false only before the
        // first resume in the process.
        if (DiapasonApp.activityCreated)
            AppStartTime.ResetTime();
        long start = SystemClock.uptimeMillis() - AppStartTime.Get();
        nTrackLog.i("AppStart", (DiapasonApp.activityCreated ? "StudioActivity::onCreate " : "StudioActivity::onCreate 1st ") + Long.toString(start) + " ms");
        AnalyticsTracker.SendEvent("AppStart", "StudioActivityOnCreate", "Start", start);

        // super.onCreate must run before setContentView in SetupLoadingProgress; only after that
        // does the rest of the setup continue.
        super.onCreate(savedInstanceState);
        SetupLoadingProgress();

        ContinueOnCreateAfterLibsLoaded(savedInstanceState);
    }

    public void requestNotificationsPermission() {
        ((DiapasonApp) getApplication()).requestNotificationPermission(this);
    }

    /**
     * Sets the studio layout and attaches a loading indicator to its progress frame; a missing
     * layout resource marks creation as failed and stops here.
     */
    public void SetupLoadingProgress() {
        try {
            setContentView(R.layout.studio);
        } catch (Resources.NotFoundException e) {
            // setCreateFailed leaves the activity in a state that CreateOk reports, so the later
            // setup returns early.
            setCreateFailed();
            nTrackLog.i("Studio", "Error setting content view, quitting");
            return;
        }

        FrameLayout loadingProgress = (FrameLayout) findViewById(R.id.loading_progress);
        if (loadingProgress == null)
            return;

        // Stops any earlier controller before attaching a new one, so two indicators never animate
        // the same frame.
        if (loadingProgressIndicator != null)
            loadingProgressIndicator.stop();
        loadingProgressIndicator = LoadingProgressIndicator.AttachTo(loadingProgress);
    }

    /**
     * Runs the rest of creation; it returns immediately after a native library loading error,
     * leaving most fields null.
     */
    private void ContinueOnCreateAfterLibsLoaded(Bundle savedInstanceState)
    {
        if (NativeLibraries.libraryLoadingError) return;

        // A static field, so the login dialog reports purchases to the most recently created
        // activity.
        SongtreeLoginDialog.loginPurchaseListener = this;

        // The audio-route controller is a singleton; its label comes from the application label
        // and its image from the studio icon.
        audioRouteController = AudiorouteActivityController.getInstance();
        audioRouteController.setModuleLabel(getApplicationName(this));
        // The cast needs the icon resource to be a bitmap drawable.
        audioRouteController.setModuleImage(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_studio_8)).getBitmap());
        audioRouteController.setListener(new AudiorouteActivityController.Listener() {
            @Override
            public AudioModule createAudioModule() {
                return new AudioModulenTrack();
            }

            @Override
            public void onRouteConnected() {
            }

            @Override
            public void onRouteDisconnected() {
            }
        });
        LaunchAppirater();

        Log.i(TAG, "DIALOG - activity oncreate");

        // Everything below needs a successful create; fragManager is still null when this returns
        // early.
        if (!CreateOk())
            return;
        CheckHelpButtonIntent(getIntent());

        // From here on the fragment helpers can run; methods called before this see a null
        // fragManager.
        fragManager = getFragmentManager();
        GetApplication().CheckForStorageState();

        AdjustLayoutToScreenSize();

        // Setup notifications system
        SetupNotificationSystem();

        // On recreation the fragments are rebuilt by the FragmentManager, so the fields are
        // rebound to them by tag instead of being created anew.
        if (savedInstanceState != null)
        {
            // Resets the right pane's size and the right-side buttons before the rebound fragments
            // are used.
            DoResetRightPane();
            Log.d(TAG, "DIALOG - we have a saved instance state");
            transport = (TransportFragment) fragManager.findFragmentByTag("the_transport");
            mixerStripe = (MixerStripeFragment) fragManager.findFragmentByTag("the_mixerstripe");
            // A restored strip is marked so CheckResetMixerStripe can remove it once.
            if (mixerStripe != null) mixerStripeRestoredInstance = true;
            helper.filebrowser = (FilebrowserFragment) fragManager.findFragmentByTag("the_filebrowser");
            equalizer = (TunerFragment) fragManager.findFragmentByTag("the_equalizer");
            bottomPanels.clear();
            // Only the loop browser tag is tracked again; doOnResume then closes every tracked
            // bottom panel because resumedInstance is true.
            BottomPanelFragment loopBrowser = (BottomPanelFragment) fragManager.findFragmentByTag("bottomPanelFragId");
            if (loopBrowser != null)
                bottomPanels.add(loopBrowser);
            resumedInstance = true;
            // The restored browser gets this activity back as its handler.
            if (helper.filebrowser != null)
                helper.filebrowser.SetFilebrowserHandler(this);

            CreateFragments();
        } else
        {
            resumedInstance = false;
            Log.d(TAG, "DIALOG - NO saved instance state");
            // A parent song from the launch intent suppresses the next subscription invite.
            if (SongtreeUtils.SetupParentSong(getIntent(), false))
            {
                skipSubscriptionInvite = true;
            }
        }

        // Registers this activity with the audio-route controller before the host controller is
        // created.
        audioRouteController.onActivityCreated(this, false);
        audioRouteHostController = new AudioRouteHostController();

        // Create purchase manager
        if (GetApplication().IsStudioDemo())
            purchaseManager = new PurchaseManagerStudio();
        else if (GetApplication().IsStudioPro())
            purchaseManager = new PurchaseManagerStudioPro();
        else
            purchaseManager = new PurchaseManagerStudio();
        // Runs only after the purchase manager exists; it only touches the songtree server setup.
        SetupSongtreeStuff();

        // Created here but started only in doOnResume, and only outside desktop mode.
        fakeTouch = new FakeTouch();

        nTrackApi = NtrackApi.Create();

        // Starts the songtree button blink unless it was ever tapped or simple UI is on.
        AnimateSongtreeButton(true);

        // Check if we are about to import or open a song
        CheckIntents(getIntent());

        // End time is measured from the same start clock as in onCreate, so start and finish
        // events can be compared.
        long end = SystemClock.uptimeMillis() - AppStartTime.Get();
        nTrackLog.i("AppStart", (DiapasonApp.activityCreated ? "StudioActivity::onCreate finished " : "StudioActivity::onCreate 1st finished ") + Long.toString(end) + " ms");
        AnalyticsTracker.SendEvent("AppStart", "StudioActivityOnCreate", "Finish", end);

        // Restoring the banner mode waits for the startup queue; the lambda keeps the bundle,
        // which may be null, and restoreAdsBannerModeAction handles that.
        NativeUtility.EnqueStartupTask(() -> restoreAdsBannerModeAction(savedInstanceState));
    }

    /**
     * Handles intents delivered to the running activity: a help-button toggle from the custom tab,
     * an audio-route intent, a songtree parent song, or song and marketing intents.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (NativeLibraries.libraryLoadingError) return;

        // setIntent makes later getIntent calls, including ClearIntent, see this intent.
        setIntent(intent);

        // A help-button toggle is the whole purpose of such an intent, so the other checks are
        // skipped.
        if (CheckHelpButtonIntent(intent)) {
            UpdateHelpButton();
            return;
        }

        if (audioRouteController != null)
            audioRouteController.onNewIntent(intent);

        // A parent-song intent closes any open songtree panel and is cleared at once; every other
        // intent goes through CheckIntents.
        if (SongtreeUtils.SetupParentSong(intent, false))
        {
            TimelineFragment timeline = (TimelineFragment) fragManager.findFragmentByTag("the_timeline");

            CloseSongtree();

            ClearIntent();
        }
        else
        {
            // CheckIntents also clears the intent once handled.
            CheckIntents(intent);
        }
    }

    /**
     * Billing is set up again on every start because onStop disposes the purchase manager.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Runs before the library check, so performance mode is requested even after a loading
        // error.
        SetPerformanceMode();

        Log.d(TAG, "DIALOG - activity onStart");
        if (NativeLibraries.libraryLoadingError) return;

        // Setup purchase manager
        if (purchaseManager != null)
            purchaseManager.StartSetup(this, this, CreateHelper(purchaseManager.GetAppPublicKeyDemo(), purchaseManager.getHelperLock()));

        // Check if beta expired
        CheckBetaExpired();
        // Read here and consumed in doOnResume, so the migration check waits for the activity to
        // be resumed.
        promptMigration = DiapasonApp.needsMigration();
        // Queues the Facebook SDK and ads startup task the first time this is reached in the
        // process.
        StartAfterLoadingNativeLibs();
    }

    /**
     * Saves native preferences and releases billing; with a library loading error it only calls
     * the base class.
     */
    @Override
    public void onStop()
    {
        if (NativeLibraries.libraryLoadingError) {super.onStop();return;}
        // Saved before the base class stops the activity.
        PrefManager.SaveNativePreferences();

        Log.d(TAG, "DIALOG - activity onStop");

        // Dispose purchase manager
        if (purchaseManager != null)
            purchaseManager.Dispose();

        super.onStop();

        // anrSupervisor is static and may never have been set, hence the check.
        if (anrSupervisor != null)
            anrSupervisor.stop();
    }

    /**
     * Resets the start clock after a pause, then marks an activity as created for the process
     * while remembering the previous value for the resume log.
     */
    @Override
    public void onResume()
    {
        // Consumes the flag from onPause so only the first resume after a pause resets the clock.
        if (resumeResetStartTime) {
            AppStartTime.ResetTime();
            resumeResetStartTime = false;
        }
        // The old value tells doOnResume whether this is the first resume in the process, which
        // changes its log labels and starts the first-draw report.
        boolean activityCreatedOld = DiapasonApp.activityCreated;
        DiapasonApp.activityCreated = true;
        super.onResume();
        doOnResume(activityCreatedOld);
    }

    /**
     * Shared resume steps: receiver and fakeTouch handling, billing query, cleanup of restored
     * panels, one-time prompts, queued startup tasks and startup timing.
     */
    public void doOnResume(boolean activityCreatedOld) {
        SetPerformanceMode();
        // Any leftover string dialog is closed before checking creation, even when creation
        // failed.
        GetStringDialog.Close();

        // After a failed create nothing below runs.
        if (!checkCreateOk()) return;

        if (enterDesktopModeReceiver == null)
            enterDesktopModeReceiver = new EnterDesktopModeReceiver();
        // One receiver handles both the enter and exit actions; onPause unregisters it.
        IntentFilter filter = new IntentFilter("android.app.action.ENTER_KNOX_DESKTOP_MODE");
        filter.addAction("android.app.action.EXIT_KNOX_DESKTOP_MODE");
        // Exported so these broadcasts, which come from outside the app, can reach the receiver.
        nTrackUtils.RegisterReceiver(this, enterDesktopModeReceiver,
                filter, Context.RECEIVER_EXPORTED);

        // Do not start fakeTouch if we're in DeX desktop mode
        if (!IsDesktopMode() && !hadEverDesktopMode) {
            if (fakeTouch != null)
                fakeTouch.Start();
        }

        // Quick alerts use this activity as their window context from now on.
        QuickAlert.SetContext(this);

        audioRouteController.onResume();
        // Purchases are queried on every resume, so store changes made while away are picked up.
        purchaseManager.queryPurchases();

        // After recreation the restored bottom panels are closed at once, and the single-track UI
        // check is posted to run after this resume.
        if (resumedInstance)
        {
            for (BottomPanelFragment s : bottomPanels)
                s.ClosePanelNow();
            bottomPanels.clear();
            new Handler(Looper.getMainLooper()).post(() -> NativeUtility.CheckShowSingleTrackUI());
        }

        // Setup runs at most once per instance through this path; onDestroy resets the flag.
        if (!notificationSystemStarted)
            SetupNotificationSystem();
        notificationSystemStarted = true;

        // Consumed here so the migration prompt is posted only once after each onStart.
        if (promptMigration) {
            promptMigration = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((DiapasonApp) getApplication()).checkPromptMigration(StudioActivity.this);
                }
            });
        }

        // These tasks wait for the startup queue; each checks isFinishing and isDestroyed, and
        // onPause clears any that have not run.
        NativeUtility.EnqueStartupTask(() -> createTransportIfRunningAction());

        NativeUtility.EnqueStartupTask(() -> createNamebarIfNeededAction());

        NativeUtility.EnqueStartupTask(() -> checkSubscriptionOnResumeAction());

        long start = SystemClock.uptimeMillis() - AppStartTime.Get();
        nTrackLog.i("AppStart", (activityCreatedOld ? "StudioActivity::onResume " : "StudioActivity::onResume 1st ") + Long.toString(start) + " ms");
        AnalyticsTracker.SendEvent("AppStart", "StudioActivityOnResume", "Start", start);
        long end = SystemClock.uptimeMillis() - AppStartTime.Get();
        nTrackLog.i("AppStart", (activityCreatedOld ? "StudioActivity::onResume finished " : "StudioActivity::onResume 1st finished ") + Long.toString(end) + " ms");
        AnalyticsTracker.SendEvent("AppStart", "StudioActivityOnResume", "Finish", end);

        // Passes true only on the first resume in the process, so only that resume reports the
        // first-draw time.
        OnFirstDraw(!activityCreatedOld);
    }

    /**
     * Marks the activity paused, records an interrupted tutorial, drops queued startup tasks, and
     * releases the receiver and the native popups and loaders.
     */
    @Override
    public void onPause()
    {
        paused = true;

        // A tutorial that is interrupted is finished and marked for restart, which
        // OnResumeAsyncStuffFinished performs after the next resume.
        if (!NativeLibraries.libraryLoadingError && IsTutorialRunning()) {
            ShowSkipFinishTutorial.OnTutorialFinishResume(1, -1);
            nTrackBaseActivity.restartTutorialOnResume = true;
        }

        super.onPause();
        // Startup tasks queued by onCreate and doOnResume are dropped, so none runs while the
        // activity is in the background.
        if (CreateOk())
        {
            Log.d("Studio", "Startup clearing tasks onPause");
            NativeUtility.ClearStartupTasks();
        }

        // The next onResume resets the start clock.
        resumeResetStartTime = true;

        nTrackLog.i("Activity", "StudioActivity onPause");

        // Unregistered and cleared so doOnResume registers a fresh receiver.
        if (enterDesktopModeReceiver != null) {
            unregisterReceiver(enterDesktopModeReceiver);
        }
        enterDesktopModeReceiver = null;

        GetStringDialog.Close();

        if (CreateOk())
        {
            ClosePopupKnobs();
            AbortAndCleanupLoopPlayerAsyncLoading();
            if (fakeTouch != null) {
                fakeTouch.Stop();
            }
            // The latency estimation dialog is dismissed here only when the activity is finishing;
            // onDestroy dismisses it in every case.
            if (isFinishing())
                helper.DismissLatencyEstimationDialog();
        }
    }

    /**
     * Releases dialogs and the loading indicator, waits on PerformActionOnThread.WaitUIAsyncTask
     * when the native library loaded, then drops fakeTouch and the songtree reference after
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        notificationSystemStarted = false;
        DismissSubscriptionInvite();
        helper.DismissLatencyEstimationDialog();
        if (loadingProgressIndicator != null) {
            loadingProgressIndicator.stop();
            loadingProgressIndicator = null;
        }
        // Skipped after a library loading error.
        if (!NativeLibraries.libraryLoadingError)
            PerformActionOnThread.WaitUIAsyncTask();
        super.onDestroy();
        fakeTouch = null;
        songtreeFragment = null;
    }

    /**
     * Android calls this after onStart, so a restored activity starts billing setup a second time
     * here.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("Studio", "DIALOG - activity onRestoreInstanceState");
        if (purchaseManager != null)
            purchaseManager.StartSetup(this, this, CreateHelper(purchaseManager.GetAppPublicKeyDemo(), purchaseManager.getHelperLock()));
    }

    /**
     * Back goes first to songtree (wizard, then community navigation), then to an effect fragment,
     * then to the bottom panel, and only then to the stored back-button preference.
     */
    @Override
    public void onBackPressed()
    {
        AnalyticsTracker.SendEvent("StudioActivity", "OnBackPressed");
        // With a cover list open over the wizard, back returns to the wizard; otherwise the whole
        // songtree closes.
        if (songtreeStudioWizard != null) {
            // Close studio wizard
            if (songtreeCoverList != null)
                BringBackSongtreeStudioWizard();
            else CloseSongtree();
        } else if (songtreeFragment != null && songtreeFragment.isVisible()) {
            // The community fragment gets the press first; when it does not consume it, back goes
            // to a hidden cover list if one exists, otherwise to a new wizard.
            if (!songtreeFragment.onBackPressed()) {
                if (songtreeCoverList != null && !songtreeCoverList.isVisible()) {
                    BringBackCoverList();
                } else {
                    BringBackSongtreeStudioWizard();
                }
            }
        } else if (HideEffectFragment())
        {
            // Do nothing
        } else if (!HideBottomPanelFragment())
        {
            // EXIT is the default when nothing is stored.
            int backPref = PrefManager.LoadInt(BACK_BUTTON_PREF, BACK_BUTTON_EXIT);
            if (backPref == BACK_BUTTON_ASK) {
                super.onBackPressed();
            } else if (backPref == BACK_BUTTON_UNDO) {
                Song.Undo();
            } else if (backPref != BACK_BUTTON_NOTHING) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Runs the default back handling directly, bypassing the panel checks in onBackPressed.
     */
    private void DoBack()
    {
        super.onBackPressed();
    }

    @Override
    public void UpdateButtonsForViews(Fragment frag)
    {
        if (transport != null)
            transport.UpdateButtonsForViews(frag, false);
    }

    /**
     * Shows an interstitial ad first; the audio settings dialog opens from its completion
     * callback.
     */
    public void ShowAudioSettingsDialogCheckAds(final boolean native_latency_estimator)
    {
        ShowInterstitialAd(() -> showAudioSettingsDialogAction(native_latency_estimator));
    }

    /**
     * Restores the banner mode saved in onSaveInstanceState, but only when the ad-supported
     * edition is active and a bundle exists.
     */
    private void restoreAdsBannerModeAction(Bundle savedInstanceState) {
        if (CheckInitAds() && savedInstanceState != null) {
            int mode = savedInstanceState.getInt("ads_banner_mode");
            Dbg.i("Studio", "bannermode " + mode);
            // Maps the saved ordinal back to the enum; a missing key reads as 0, the first mode.
            ads.SetMode(AdsCommon.Mode.values()[mode]);
        }
    }

    /**
     * Startup tasks may run after the activity started finishing, so both guards stop work on a
     * dying activity.
     */
    private void createNamebarIfNeededAction() {
        if (isFinishing() || isDestroyed()) return;
        if (!Show1TrackSimpleUI())
            CreateNamebar();
    }

    private void createTransportIfRunningAction() {
        if (isFinishing() || isDestroyed()) return;
        CreateTransport();
    }

    private void initializeFacebookAndAdsAction() {
        DiapasonApp.InitializeFacebookSdk(this);
        if (WantAds())
            CheckStartAds();
    }

    /**
     * With a user token, asks the server for subscription info and may revoke or show a splash;
     * without one, it calls ShowSplashOnSubscription(null, false) unless invites are skipped or
     * ads are active.
     */
    private void checkSubscriptionWithServerAction() {
        if (SongtreeApi.HaveUserToken()) {
            if (purchaseManager != null) {
                String authToken = SongtreeApi.GetUserToken();
                SongtreeApi.GetSubscriptionInfo(authToken,
                        purchaseManager != null ? purchaseManager.GetAmazonUserid() : "",
                        new SongtreeApi.RequestListener() {
                            @Override
                            public void OnSubscriptionInfoResponse(boolean success, nTrackSubscriptionInfo subscriptionInfo) {
                                // Stays false when the request failed, so a failed request never
                                // shows the splash.
                                boolean showSplash = false;
                                if (success) {
                                    // When IsAmazonAppstore() is true and the server reports no
                                    // expiration, an expired or a revoked purchase, the local
                                    // subscription is revoked.
                                    if (purchaseManager != null && purchaseManager.IsAmazonAppstore()
                                            && (subscriptionInfo.expiration == null || subscriptionInfo.isExpired != 0 || subscriptionInfo.revokePurchase != 0)) {
                                        Log.d(TAG, "Server reported that Amazon subscription is invalid, revoking");
                                        // Reset the local purchase data
                                        purchaseManager.RevokeSubscription();
                                    }
                                    // Shown when the subscription is expired, the payment state is
                                    // neither 1 nor 2, or it is not auto-renewing; for example
                                    // isExpired 0, paymentState 1, isAutorenewing 0 still shows
                                    // it.
                                    showSplash = subscriptionInfo.isExpired != 0
                                            || (subscriptionInfo.paymentState != 1 && subscriptionInfo.paymentState != 2)
                                            || subscriptionInfo.isAutorenewing != 1;
                                }

                                // Kept for the invite dialog even when the request failed, as long
                                // as an object came back.
                                if (subscriptionInfo != null)
                                    SubscriptionInviteDialog.lastSubscriptionInfo = subscriptionInfo;

                                if (showSplash && !IsAdSupportedEditionActive()) {
                                    ShowSplashOnSubscription(subscriptionInfo, showSplash);
                                }

                                UpdateNativePurchasedLevel();
                            }
                        });
            }
        } else {
            if (!skipSubscriptionInvite && !IsAdSupportedEditionActive())
                ShowSplashOnSubscription(null, false);
        }
    }

    /**
     * Runs as a startup task queued by doOnResume.
     */
    private void checkSubscriptionOnResumeAction() {
        GetPurchaseManager().CheckSubscription(this);
    }

    private void showAudioSettingsDialogAction(boolean native_latency_estimator) {
        ShowAudioSettingsDialog(native_latency_estimator);
    }

    // Setup banner ads to be displayed in this activity
    public boolean CheckInitAds()
    {
        // Only the ad-supported edition gets a banner; each true call creates a new banner after
        // requesting ad consent.
        boolean adSupportedEdition = IsAdSupportedEditionActive();
        if (adSupportedEdition)
        {
            InitAdsConsent();
            // The in-house banner opens the subscription table through
            // showSubscriptionTableAction.
            ads = AdsCommon.Instance().newBanner();
            ads.SetInHouseListener(() -> showSubscriptionTableAction());
            return true;
        }
        return false;
    }

    /**
     * The custom tab's toggle item relaunches this activity with this extra; its value "true" or
     * "false" becomes the ShowHelp preference, and a true return tells onNewIntent to stop there.
     */
    public boolean CheckHelpButtonIntent(Intent intent) {
        if (intent != null && intent.hasExtra("ntrack_intent_show_button")) {
            PrefManager.SaveBool("ShowHelp", intent.getStringExtra("ntrack_intent_show_button").equals("true"));
            return true;
        } return false;
    }

    /**
     * The save result is not checked, so the share dialog opens after every background save.
     */
    private void saveForSharingAction(final String originalName, final Song.Format song_format, int menuId, boolean result)
    {
        SaveDialog.SaveForSharing(this, originalName, song_format, menuId);
    }

    /**
     * Reports startup time once per OnFirstDraw call: the shared one-element array marks it
     * reported. Times under 40000 ms are logged and sent; over 12000 ms also records a slow-start
     * exception, so 15000 ms does both and 45000 ms does neither.
     */
    private void reportStartupTimeAction(boolean firstLaunch, boolean[] reported) {
        if (firstLaunch && !reported[0]) {
            reported[0] = true;
            long start = SystemClock.uptimeMillis() - AppStartTime.Get();
            // Times of 40 seconds or more are discarded and not reported at all.
            if (start < 40000) {
                nTrackLog.i("AppStart", "OnFirstDraw " + Long.toString(start) + " ms");
                AnalyticsTracker.SendEvent("OnFirstDraw", "OnFirstDraw", "Finish", start);
                FirebaseCrashlytics.getInstance().setCustomKey("App startup time", start);
                // Recorded as a non-fatal exception with an immediate check for unsent reports.
                if (start > 12000) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Slow app startup"));
                    FirebaseCrashlytics.getInstance().checkForUnsentReports();
                }
            }
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1000);
    }

    /**
     * Clears the guard so a later OnFirstDraw can queue again, and puts the report at the front of
     * the handler queue so it runs before other pending messages.
     */
    private void queueStartupAtFrontAction(final Handler handler,
                                           final boolean firstLaunch, final boolean[] reported) {
        isStartupQueueTriggered = false;
        // The handler was created in OnFirstDraw on the main thread, so the report runs there.
        handler.postAtFrontOfQueue(() -> reportStartupTimeAction(firstLaunch, reported));
    }

    /**
     * Restarts the tutorial that onPause interrupted, once, when native resume work reports it has
     * finished.
     */
    @Override
    public void OnResumeAsyncStuffFinished()
    {
        if (nTrackBaseActivity.restartTutorialOnResume)
        {
            nTrackBaseActivity.restartTutorialOnResume = false;
            StartTutorial();
        }
    }

    // Report startup time once the first frame has been drawn
    public void OnFirstDraw(boolean firstLaunch)
    {
        // One-element array so the lambdas share a mutable flag; new Handler() binds to the
        // calling thread's looper, which is the main thread when called from doOnResume.
        boolean[] reported = {false};
        Handler h = new Handler();
        Window window = getWindow();
        // Waits for the decor view, then for its next draw, so the measured time covers the first
        // frame actually drawn.
        WindowDelegateCallback.onDecorViewReady(window, () -> {
            if (isStartupQueueTriggered) return;
            isStartupQueueTriggered = true;
            new NextDrawListener().addNextDrawListener(window.getDecorView(),
                    () -> queueStartupAtFrontAction(h, firstLaunch, reported));
        });
    }

    /**
     * Requests the wanted permissions and starts the audio device whatever the result; wantRetry
     * true lets the manager ask again.
     */
    public void DoStartAudioAfterConsent() {
        final StudioActivity theContext = this;
        GetApplication().GetPermissionManager().requestPermissions(this,
                new PermissionManager.requestPermissionResultListener() {
                    @Override
                    public Activity getActivity() {
                        return (Activity) theContext;
                    }

                    @Override
                    public void onPermissionResult(int result, boolean fromCallback) {
                        // The result is not checked, so audio starts even when permissions were
                        // refused.
                        AudioDevice.Start();
                    }

                    @Override
                    public boolean wantRetry() {
                        return true;
                    }
                }, GetWantedPermissions(false), false, true);
    }

    /**
     * Verifies stored subscriptions and then checks them, only when the purchase manager exists.
     */
    @Override
    public void VerifyExistingSubscriptions() {
        if (purchaseManager != null) {
            purchaseManager.VerifyExistingSubscriptions(this);
            purchaseManager.CheckSubscription(this);
        }
    }

    @Override
    public void DismissLatencyEstimationDialog() {
        helper.DismissLatencyEstimationDialog();
    }

    @Override
    public void DismissCheckLoggedDialog() {
        // Dismissing fires the dismiss listener set in DoCheckLoggedIfSubscribed, which clears
        // checkLoggedAlert.
        if (checkLoggedAlert == null)
            return;
        checkLoggedAlert.dismiss();
    }

    /**
     * Sends native code the highest level held: 2 when level 2 is present, else 1, else 0; a user
     * with only level 1 gives 1.
     */
    public void UpdateNativePurchasedLevel()
    {
        // Level 2 - MIDI
        int purch = 0;

        // Checked without messages, so this never shows a dialog.
        if (HasLevel(2, false, ""))
            purch = 2;
        // Try Level 1 - Audio
        else if (HasLevel(1, false, ""))
            purch = 1;

        NativeUpdatePurchasedLevel(purch);
    }

    /**
     * With blink false it stops the blink, restores full alpha and stores the ever-clicked flag;
     * with true it starts an endless fade only for a button never tapped and outside simple UI.
     */
    public void AnimateSongtreeButton(boolean blink) {
        if (!blink) {
            CancelSongtreeButtonAnimation();
            ImageButton songtreeButton = (ImageButton) findViewById(R.id.button_togglesongtree);
            songtreeButton.setAlpha(1f);
            PrefManager.SaveInt(SONGTREE_BUTTON_EVER_CLICK, 1);
            return;
        }
        // Once tapped, or in simple UI, the button never blinks again.
        if (SongtreeButtonEverClicked() || Show1TrackSimpleUI()) return;
        CancelSongtreeButtonAnimation();
        ImageButton songtreeButton = (ImageButton) findViewById(R.id.button_togglesongtree);
        if (songtreeButton == null) return;
        // Alpha goes from 1 to 0 over 2000 ms and REVERSE brings it back, so one full blink takes
        // 4 seconds and repeats until cancelled.
        toggleSongtreeAnimation = new AlphaAnimation(1.0f, 0f);
        toggleSongtreeAnimation.setDuration(2000);
        toggleSongtreeAnimation.setInterpolator(new LinearInterpolator());

        toggleSongtreeAnimation.setRepeatCount(Animation.INFINITE);
        toggleSongtreeAnimation.setRepeatMode(Animation.REVERSE);
        songtreeButton.startAnimation(toggleSongtreeAnimation);
    }

    public void CancelSongtreeButtonAnimation() {
        if (toggleSongtreeAnimation != null) {
            toggleSongtreeAnimation.cancel();
            toggleSongtreeAnimation = null;
        }
    }

    /**
     * Any nonzero stored value counts as clicked.
     */
    public boolean SongtreeButtonEverClicked() {
        return PrefManager.LoadInt(SONGTREE_BUTTON_EVER_CLICK, 0) != 0;
    }

    public boolean HideEffectFragment()
    {
        return false;
    }

    /**
     * The bottom panel gets the first chance to consume the back gesture; otherwise a visible
     * panel in that container is removed.
     */
    public boolean HideBottomPanelFragment() {
        FragmentManager fragmgr = fragManager;
        if (fragmgr == null) return false;
        Fragment frag = fragmgr.findFragmentById(R.id.container_bottom_panel);
        if (frag != null) {
            // A panel that handles the gesture itself returns true without being removed.
            if (frag instanceof BottomPanelFragment) {
                if (((BottomPanelFragment) frag).CheckHandleBackGesture())
                    return true;
            }
            return DoHideFragment(R.id.container_bottom_panel);
        }
        return false;
    }

    /**
     * Removes the fragment in the given container only when it is visible; returns true only in
     * that case.
     */
    public boolean DoHideFragment(int container) {
        FragmentManager fragmgr = fragManager;
        if (fragmgr == null)
            return false;
        Fragment frag = fragmgr.findFragmentById(container);
        if (frag != null) {
            // An added but hidden fragment stays in place and the call returns false.
            if (frag.isVisible()) {
                fragmgr.beginTransaction().remove(frag).commitAllowingStateLoss();
                return true;
            }
        }
        return false;
    }

    public void HidePanelsFor1TrackSimpleUI() {
        ShowRightPanelFlags(false);
    }

    @Override
    public void ShowEffectBox(int track)
    {
    }

    /**
     * Stores the tree URI picked by the user as the shared folder for later saves.
     */
    private void CheckSaveIntent(Intent incomingIntent) {
        if (incomingIntent == null) {
            return;
        }

        Uri uri = incomingIntent.getData();
        // Written under the lock that every reader uses.
        synchronized (sharedDirectoryLock) {
            sharedDirectoryToSaveTo = uri.toString();
        }
    }

    /**
     * An empty string marks that no shared folder is set.
     */
    public static void ResetOpenSharedDirectory() {
        synchronized (sharedDirectoryLock) {
            sharedDirectoryToSaveTo = "";
        }
    }

    /**
     * True when a shared folder has been picked and not reset since.
     */
    public static boolean WantsToSaveInSharedDirectory() {
        synchronized (sharedDirectoryLock) {
            return !sharedDirectoryToSaveTo.isEmpty();
        }
    }

    /**
     * Holds the lock for the whole lookup and creation, so the folder cannot change halfway.
     */
    private DocumentFile CreateSharedFile(String displayName, String mimeType) {
        synchronized (sharedDirectoryLock) {
            return CreateSharedFile(displayName, mimeType, sharedDirectoryToSaveTo);
        }
    }

    // Returns the existing file with that name in the shared tree, or creates it
    private DocumentFile CreateSharedFile(String displayName, String mimeType, String directory) {
        Context context;
        Uri directoryUri;
        Uri uri;
        // Builds the document URI of the tree's root and scans its children by display name; an
        // existing file with that name is returned and later overwritten, and only a missing name
        // creates a new document.
        try {
            Uri treeUri = Uri.parse(directory);
            DocumentFile tree = DocumentFile.fromTreeUri(this,
                    DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
            DocumentFile existing = null;
            // Linear scan over the folder's listing, so the cost grows with the number of files in
            // it.
            for (DocumentFile file : tree.listFiles()) {
                if (displayName.equals(file.getName())) {
                    existing = file;
                    break;
                }
            }
            // Returning the existing document means a repeated save with the same name writes into
            // one file instead of creating a second.
            if (existing != null)
                return existing;
            context = this;
            directoryUri = tree.getUri();
            uri = null;
        } catch (NullPointerException e) {
            return null;
        }
        // Creation errors are swallowed and leave uri null, so the method returns null; the
        // callers turn that null into an empty string.
        try {
            uri = DocumentsContract.createDocument(context.getContentResolver(), directoryUri, mimeType, displayName);
        } catch (Exception e) {
        }
        // The created document's URI is wrapped as a tree DocumentFile, the same kind returned for
        // existing files.
        if (uri != null) {
            try {
                return DocumentFile.fromTreeUri(context, uri);
            } catch (NullPointerException e) {
            }
        }
        return null;
    }

    public String CreateSharedDirectory(String name) {
        synchronized (sharedDirectoryLock) {
            return CreateSharedDirectoryInDirectory(name, sharedDirectoryToSaveTo);
        }
    }

    /**
     * Creates a subfolder in the given tree and returns its URI string, or "" when the tree URI
     * cannot be resolved or the creation fails.
     */
    public String CreateSharedDirectoryInDirectory(String name, String directory) {
        Uri directoryUri;
        try {
            Uri treeUri = Uri.parse(directory);
            // A NullPointerException while building the root URI is treated as an unusable
            // directory string.
            directoryUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        } catch (NullPointerException e) {
            return "";
        }
        Uri uri = null;
        try {
            // The MIME type is the Storage Access Framework's folder type, so the provider creates
            // a directory rather than a file.
            uri = DocumentsContract.createDocument(getContentResolver(), directoryUri, "vnd.android.document/directory", name);
        } catch (Exception e) {
        }
        // A failure after creation also gives "", so callers test for an empty string.
        try {
            if (uri != null)
                return DocumentFile.fromTreeUri(this, uri).getUri().toString();
        } catch (NullPointerException e) {
        }
        return "";
    }

    /**
     * Returns false only for FileNotFoundException; other exceptions from the provider propagate
     * to the caller.
     */
    public boolean DeleteSharedDocument(String documentUri) {
        try {
            Uri uri = Uri.parse(documentUri);
            DocumentsContract.deleteDocument(getContentResolver(), uri);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String MoveToSharedFile(String displayName, String sourcePath, String mimeType) {
        synchronized (sharedDirectoryLock) {
            return MoveToSharedFileInDirectory(displayName, sourcePath, mimeType, sharedDirectoryToSaveTo);
        }
    }

    /**
     * A null document from CreateSharedFile raises NullPointerException on file.getUri(), which is
     * caught and turned into "".
     */
    public String MoveToSharedFileInDirectory(String displayName, String sourcePath, String mimeType, String directory) {
        try {
            DocumentFile file = CreateSharedFile(displayName, mimeType, directory);
            File source = new File(sourcePath);
            // The bytes are copied; the source file is left in place. No document, or a null URI,
            // returns "". A copy error inside MoveToSharedDocument is logged and also returns "".
            MoveToSharedDocument(file.getUri(), source);
            return file.getUri().toString();
        } catch (NullPointerException | IllegalStateException e) {
            return "";
        }
    }

    /**
     * Opens the document for writing and copies the whole source file channel to it;
     * try-with-resources closes all five resources in reverse order even on error.
     */
    private void MoveToSharedDocument(Uri uri, File source) {
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor());
             FileInputStream in = new FileInputStream(source);
             FileChannel inChannel = in.getChannel();
             FileChannel outChannel = out.getChannel()) {
            // Copies from offset 0 for the source's full size at the time of the call.
            inChannel.transferTo(0L, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
            // Wrapped so the checked IOException reaches callers as the IllegalStateException they
            // catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds the lock while the bytes are written, so the folder cannot change during the save.
     */
    public String SaveToSharedFile(String displayName, String mimeType, byte[] data) {
        synchronized (sharedDirectoryLock) {
            return SaveToSharedFileInDirectory(displayName, mimeType, data, sharedDirectoryToSaveTo);
        }
    }

    public String SaveToSharedFileInDirectory(String displayName, String mimeType, byte[] data, String directory) {
        try {
            DocumentFile file = CreateSharedFile(displayName, mimeType, directory);
            WriteToSharedDocument(file.getUri(), data);
            return file.getUri().toString();
        } catch (NullPointerException | IllegalStateException e) {
            return "";
        }
    }

    /**
     * Opens the document in "w" mode and writes the whole array; an IOException becomes
     * IllegalStateException, which SaveToSharedFileInDirectory turns into "".
     */
    private void WriteToSharedDocument(Uri uri, byte[] data) {
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the right pane and its three buttons to the closed state: zero width, no
     * translation, the globe icon back on the songtree button, and the mixer and help buttons
     * visible at full alpha.
     */
    @Override
    public void DoResetRightPane() {
        Log.d("MixerStripeFragment", "DoResetRightPane");
        // A width of 0 collapses the pane; ShowFragmentInRightPane sets the real width again.
        findViewById(R.id.container_rightpane).getLayoutParams().width = 0;
        findViewById(R.id.container_rightpane).setTranslationX(0);

        // Undoes the close icon that FinishShowingFragmentInRightPane puts on this button.
        findViewById(R.id.button_togglesongtree).setTranslationX(0);
        ((ImageButton) findViewById(R.id.button_togglesongtree)).setImageDrawable(getResources().getDrawable(R.drawable.globe_note));

        findViewById(R.id.button_togglemixer).setTranslationX(0);
        findViewById(R.id.button_togglehelp).setTranslationX(0);
        findViewById(R.id.button_togglemixer).setVisibility(View.VISIBLE);
        findViewById(R.id.button_togglehelp).setVisibility(View.VISIBLE);
        findViewById(R.id.button_togglemixer).setAlpha(1f);
        findViewById(R.id.button_togglehelp).setAlpha(1f);

        // The blink restarts only under the conditions checked in AnimateSongtreeButton.
        AnimateSongtreeButton(true);
    }

    /**
     * Raises the pane above siblings in z-order and by elevation, so it draws over views that have
     * their own elevation.
     */
    public void BringRightPaneToFront() {
        findViewById(R.id.container_rightpane).bringToFront();
        findViewById(R.id.container_rightpane).setElevation(RenderingUtils.DipToPix(50));
    }

    /**
     * Saves the choice first and calls the splash listener, then starts ads after opt-in or
     * destroys the banner; in both cases native code is told the new ad-supported state.
     */
    public void DoSetAdSupported(boolean state, AdSupportedSplash.AdSplashListener listener) {
        if (state) {
            PrefManager.SaveBool("ntrackadsupported", state);
            if (listener != null)
                listener.OnSplashClosed();
            StartAdsAfterOptin();
        } else {
            PrefManager.SaveBool("ntrackadsupported", state);
            if (listener != null)
                listener.OnSplashClosed();
            if (ads != null)
                ads.Destroy();
            ads = null;
        }
        // IsAdSupportedEditionActive also pushes the state to native code, so native code is
        // updated twice on this path.
        NativeUpdateAdSupportedEditionActive(IsAdSupportedEditionActive());
    }

    public void SetAdSupported(final boolean state, final AdSupportedSplash.AdSplashListener listener)
    {
        AnalyticsTracker.SendEvent("AdSupported", state ? "adsupported_activated_nologin" : "adsupported_deactivated");
        DoSetAdSupported(state, listener);
    }

    @Override
    public void CloseMixerStripeIfVisible()
    {
        ResetRightPane();
    }

    /**
     * Order matters: consent is checked first, then the banner is created, then ads start.
     */
    public void StartAdsAfterOptin() {
        CheckShowAdsConsent(true);
        CheckInitAds();
        CheckStartAds();
    }

    /**
     * Shows only when ads are wanted and a banner exists; hiding only needs the banner.
     */
    public void ToggleAds(boolean show) {
        if (show) {
            if (WantAds() && ads != null)
                ads.Show(true);
        } else {
            if (ads != null)
                ads.Show(false);
        }
    }

    /**
     * Every call also updates native code, so reading this state has a side effect.
     */
    @Override
    public boolean IsAdSupportedEditionActive() {
        boolean wantAds = WantAds();
        NativeUpdateAdSupportedEditionActive(wantAds);
        return wantAds;
    }

    @Override
    public boolean IsAdsRemovalPurchased() {
        return true;
    }

    /**
     * Ads are wanted only when nothing is purchased and the app's ad-supported mode is on.
     */
    @Override
    public boolean WantAds() {
        return !IsPurchased() && DiapasonApp.IsAdSupportedActive();
    }

    @Override
    public void ShowAds(boolean show) {
        Log.d("Studio", "No ads to show in sounddesk");
    }

    public void FireInterstitial() {
        ShowInterstitialAd(() -> {
        });
    }

    /**
     * Within 60 seconds of the previous call the dialog is skipped and audio starts at once; every
     * call moves the timestamp, so calls that keep coming less than a minute apart all start audio
     * directly.
     */
    @Override
    public void showStartAudioView() {
        // For example, a call at 0 s shows the dialog and a call at 30 s starts audio directly.
        if (System.currentTimeMillis() < lastSplashShow + 60 * 1000) {
            DoStartAudioAfterConsent();
            lastSplashShow = System.currentTimeMillis();
            return;
        }

        lastSplashShow = System.currentTimeMillis();

        // OK starts audio; the other button opens an explanation whose OK stores the
        // "showstartaudio" preference.
        final StudioActivity theContext = this;
        new AlertDialog.Builder(this)
                .setTitle("Audio engine")
                .setMessage("Press ok to start the audio engine")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DoStartAudioAfterConsent();
                    }
                })
                .setNegativeButton("Don't show this again", new DialogInterface.OnClickListener() {
                    // The explanation dialog has no cancel handling; only its OK button writes the
                    // preference.
                    public void onClick(DialogInterface dialog, int which) {
                        new AlertDialog.Builder(theContext)
                                .setTitle("Audio engine")
                                .setMessage("If you don't get any sound from the app press the play button to " +
                                        "start the audio engine. This is required to avoid incompatibility with the Samsung " +
                                        "App Permission Monitor")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The value written is the one the rest of the app reads
                                        // for this preference; only the OK button stores it.
                                        PrefManager.SaveInt("showstartaudio", 99);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    // Saving on a background thread, then sharing
    public void Share(final String originalName, final Song.Format format, final int menuId)
    {
        // The event name says mp3, but the same event is sent for every format passed in.
        AnalyticsTracker.SendEvent("Share", "ShareMp3");
        // Saves the temp song on a worker thread, then opens the share flow in the continuation;
        // the string is the progress text shown meanwhile.
        PerformActionOnThread.Perform(() -> saveTempSongForShareAction(),
                result -> saveForSharingAction(originalName, format, menuId, result),
                nString.get(58089));
    }

    // MP3 export
    public void ShareMp3()
    {
        // Shares the current song as MP3 with menu id 2.
        Share(Song.GetName(), Song.Format.MP3, 2);
    }

    @Override
    public void ShareSong() {
        ShareSong(false);
    }

    /**
     * Uploading goes through the fullscreen overdubbing panel instead of the share dialog.
     */
    public void ShareSongOrSongtree(boolean uploadToSongtree) {
        if (uploadToSongtree) {
            ShowFullscreenOverdubPanel();
        } else {
            ShareSong();
        }
    }

    /**
     * Tells the share dialog whether it was opened from the songtree panel.
     */
    public void ShareSong(boolean fromSongtreePanel) {
        ShareDialog.Show(this, fromSongtreePanel);
    }

    // Export packed song
    public void ShareSgw()
    {
        AnalyticsTracker.SendEvent("Share", "ShareSgw");
        // Saves a packed song in the background and then offers a share chooser. The path is the
        // cache folder, or the storage folder when the cache path is empty, plus "/", the song
        // name or "MySong", and a timestamp.
        NativeUtility.PerformActionUIThread(new PerformActionOnThread.Action() {
            @Override
            public boolean Run() {
                sgwSaveName = null;
                Song.CheckSaveTempSong(false);
                // An empty cache path falls back to the storage path, so the file always lands in
                // an app folder.
                String folder_name = GetApplication().GetCachePath();
                if (folder_name.isEmpty())
                    folder_name = GetApplication().GetStoragePath();
                folder_name += "/";
                String s = Song.GetName();
                if (s.isEmpty())
                    s = "MySong";
                s = folder_name + s;
                Time t = new Time();
                t.setToNow();
                // Suffix "_%Y-%m-%d_%H-%M-%S", so an unnamed song becomes
                // ".../MySong_<date>_<time>".
                s += t.format("_%Y-%m-%d_%H-%M-%S");
                // Saved without an extension; ".sgw" is appended afterwards, on the assumption
                // that Song.Save writes the file under that name.
                Song.Save(s, Song.Format.PACKED_SONG.ordinal(), false, true);
                s += ".sgw";
                sgwSaveName = s;
                return true;
            }
        }, new PerformActionOnThread.Result() {
            @Override
            public void Continue(boolean result) {
                // sgwSaveName is reset before saving, so a null value here means the save did not
                // get that far.
                if (result && sgwSaveName != null) {
                    ShowShareChooser(sgwSaveName, false);
                }
            }
        }, nString.get(57918) + ": " + nString.get(57949));
    }

    /**
     * Uploads only songs that Song.IsUploadableToSongtree accepts; others get the toast about
     * adding a new audio track.
     */
    public void UploadToSongtree() {
        AnalyticsTracker.SendEvent("Share", "ShareToSongtree");
        // QuickAlert is pointed at this activity before the upload dialog, which may raise alerts.
        if (Song.IsUploadableToSongtree()) {
            QuickAlert.SetContext(this);
            SongtreeUploadDialog.CreateAndShow(this);
        } else {
            Toast.makeText(this, "You can't upload this song to Songtree - make sure you have added a new audio track", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void StartPurchaseForAdsRemoval() {
        Log.d("Studio", "No ads to remove from sounddesk");
    }

    @Override
    public void StartPurchaseForAdsRemoval(int state) {
        Log.d("Studio", "No ads to remove from sounddesk");
    }

    /**
     * Refreshes the store and native level, closes the invite, then asks the server about the
     * subscription when logged in and shows or closes the splash; native code finally learns a
     * purchase happened.
     */
    @Override
    public void OnItemPurchaseStateChange(String sku, boolean add_subscription) {
        OnPurchaseRefreshStore(sku);
        UpdateNativePurchasedLevel();
        AnalyticsTracker.SendEvent(sku, "Variant" + ABTesting.GetVariant(), "ItemPurchased");
        DismissSubscriptionInvite();
        // With a token, the splash decision waits for the server answer; if
        // ShowSplashOnSubscription returns false the invite is dismissed.
        if (SongtreeApi.HaveUserToken()) {
            String authToken = SongtreeApi.GetUserToken();
            SongtreeApi.GetSubscriptionInfo(authToken,
                    purchaseManager != null ? purchaseManager.GetAmazonUserid() : "", new SongtreeApi.RequestListener() {
                        @Override
                        public void OnSubscriptionInfoResponse(boolean success, nTrackSubscriptionInfo subscriptionInfo)
                        {
                            if (subscriptionInfo != null)
                                SubscriptionInviteDialog.lastSubscriptionInfo = subscriptionInfo;
                            if (!ShowSplashOnSubscription(subscriptionInfo, false))
                                DismissSubscriptionInvite();
                        }
                    });
        } else {
            // Without a token the invite is dismissed only for a subscription purchase.
            if (add_subscription)
                DismissSubscriptionInvite();
        }
        UpdateNativePurchasedLevel();

        // true marks the purchase as made while logged in; OnPurchaseSuccessNotLogged passes
        // false.
        nativeBridge.OnSubscriptionPurchased(true);
    }

    /**
     * Updates the native level, then defers the rest until the stored purchase hash has been
     * checked; the cast requires a PurchaseManagerStudio or a subclass.
     */
    @Override
    public void OnInventoryRefreshed(PurchaseManagerCommon common, boolean success, String message, boolean checkLogin) {
        PurchaseManagerStudio studio = (PurchaseManagerStudio) common;
        UpdateNativePurchasedLevel();
        // The lambda keeps success and checkLogin so onStoredHashCheckedAction sees this refresh's
        // values.
        studio.CheckStoredHash(() -> onStoredHashCheckedAction(success, studio, checkLogin));
    }

    /**
     * Decides what follows an inventory refresh: skipping once, a one-time error toast, a delayed
     * server check, a login reminder, and cleanup of suite sounds.
     */
    private void onStoredHashCheckedAction(boolean success, PurchaseManagerStudio studio, boolean checkLogin) {
        // A pending skip or an invite dialog restored from saved state consumes this refresh, and
        // the skip flag is cleared.
        if (skipSubscriptionInvite || SetupRestoredSubscriptionInvite()) {
            skipSubscriptionInvite = false;
            return;
        }
        // Failure shows the store error toast at most once per instance, then stops.
        if (!success) {
            if (!errorAlreadyPrompted)
                QuickAlert.Toast(nString.get(58197).replace("{appstore}", GetStoreName()));
            errorAlreadyPrompted = true;
            return;
        }
        // The server check starts 4500 ms later on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(() -> checkSubscriptionWithServerAction(), 4500);
        // Level-one users are asked to log in only when the refresh requested it.
        if (studio.HasLevelOne() && checkLogin)
            CheckLoggedinIfSubscribed();
        // WAS_SUITE remembers level three; when it is gone and the flag was set, suite sounds are
        // checked for deletion once and the flag is cleared.
        if (!studio.HasLevelThree()) {
            if (PrefManager.LoadBool("WAS_SUITE", false)) {
                CheckDeleteSuiteSounds();
                PrefManager.SaveBool("WAS_SUITE", false);
            }
        } else {
            PrefManager.SaveBool("WAS_SUITE", true);
        }
        UpdateNativePurchasedLevel();
    }

    /**
     * Increments the persistent failure count and shows it with the error, with "Google Play" in
     * the message replaced by the current store name.
     */
    @Override
    public void OnPurchaseFailed(String sku, String error) {
        int failures = PrefManager.LoadInt(PURCHASE_FAILURE_COUNT_PREF, 0) + 1;
        PrefManager.SaveInt(PURCHASE_FAILURE_COUNT_PREF, failures);
        // No separator between the parts, so error "X" on the third failure gives "Error:
        // XAttempts: 3".
        String details = "Error: " + error + "Attempts: " + failures;
        QuickAlert.Error("Billing",
                getString(R.string.unable_to_purchase).replaceAll("Google Play", GetStoreName()) + "\n" + details, details, false);
    }

    /**
     * After the user refuses latency estimation, the headphones dialog is shown and recording
     * starts when it finishes.
     */
    @Override
    public void OnLatencyEstimationRefused() {
        UseHeadphonesDialog.Show(this, new UseHeadphonesDialog.Listener() {
            @Override
            public void OnFinished() {
                Transport.StartRecord();
            }
        }, false);
    }

    /**
     * Returns a drawable's own bitmap when it has one; otherwise it renders the drawable into a
     * new ARGB_8888 bitmap of its intrinsic size. Null gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null)
            return null;

        // The existing bitmap is returned as is, so callers share it with the drawable.
        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable d = (BitmapDrawable) drawable;
            if (d.getBitmap() != null)
                return d.getBitmap();
        }

        Bitmap bitmap = null;

        // Drawables without a positive intrinsic size, such as a colour drawable, are drawn into a
        // 1×1 bitmap.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        else bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /** Returns the application label */
    public static String getApplicationName(Context context) {
        // Returns the app label from its string resource, or the plain label when no resource is
        // set.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes 0 means the label is not a resource, so the non-localized label is used.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    // Fix button alignment for rounded corners
    public void MoveButtonsForRoundedCorners()
    {
        ShiftMixerButton(RenderingUtils.DipToPix(20));
    }

    /**
     * Moves the mixer button down to the given top margin; the layout params are set again only
     * when the margin changes.
     */
    public void ShiftMixerButton(final int firstidx)
    {
        View button_mixer = findViewById(R.id.button_togglemixer);
        if (button_mixer != null)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button_mixer.getLayoutParams();
            // Skipping an unchanged margin avoids a needless layout request.
            if (layoutParams.topMargin != firstidx)
            {
                layoutParams.topMargin = firstidx;
                button_mixer.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Only the exact native setting "FALSE" turns simple UI off; any other value, such as "false",
     * leaves it on.
     */
    public boolean Show1TrackSimpleUI() {
        return !PrefManager.GetNativeSetting("singleTrackNavigation").equals("FALSE");
    }

    /**
     * Toggles songtree: a restored mixer strip is removed and the pane reset first, then an open
     * overdubbing panel closes, a pending parent song opens it once, an open wizard or community
     * closes, and otherwise the wizard opens.
     */
    @Override
    public void StartSongtreeCommunity() {
        // Clears a restored mixer strip before the pane is reset below.
        CheckResetMixerStripe();

        CloseMixerStripeImmediately();
        DoResetRightPane();
        findViewById(R.id.button_togglesongtree).setVisibility(View.VISIBLE);

        // With the overdubbing panel open, this call closes it and allows it to open automatically
        // again later.
        if (songtreeOverdubbingPanel != null) {
            CloseSongtree();
            alreadyShownOverdubbingPanel = false;
        } else if (SongtreeUtils.LoadParentIdInt() != 0 && SongtreeUtils.GetSongtreeParentIdFromSong() != -1
                && !alreadyShownOverdubbingPanel) {
            // The panel opens automatically only for a stored parent id that matches the song and
            // only once, guarded by alreadyShownOverdubbingPanel.
            songtreeOverdubbingPanel = new SongtreeOverdubbingPanel();
            songtreeOverdubbingPanel.parentSongInfo = SongtreeUtils.LoadParentSongInfo();
            ShowFragmentInRightPane(songtreeOverdubbingPanel, "songtree_overdubbing_fragment",
                    GetSongtreePanelWidth(),
                    R.id.button_togglesongtree, R.id.button_togglemixer, R.id.button_togglehelp, true);
            alreadyShownOverdubbingPanel = true;
        } else if (songtreeStudioWizard != null) {
            alreadyShownOverdubbingPanel = false;
            CloseSongtree();
        } else if (songtreeFragment != null && songtreeFragment.isVisible()) {
            alreadyShownOverdubbingPanel = false;
            CloseSongtree();
        } else {
            alreadyShownOverdubbingPanel = false;
            ShowSongtreeStudioWizard();
        }
    }

    /**
     * Width of the songtree pane from the longer screen side: the smaller of that side minus 310
     * and two thirds of it; 1920 gives min(1610, 1280) = 1280, and 800 gives min(490, 533) = 490.
     */
    public int GetSongtreePanelWidth() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defaultDisplay.getSize(size);
        int max = Math.max(size.x, size.y);
        // Integer division, so max * 2 / 3 rounds down.
        return Math.min(max - 310, max * 2 / 3);
    }

    /**
     * A missing or hidden strip means show; a visible one means hide.
     */
    public void ToggleMixerStripe() {
        CheckResetMixerStripe();
        boolean visible = mixerStripe == null || !mixerStripe.isVisible();
        ToggleMixerStripe(visible);
    }

    /**
     * Runs at most once after recreation, then the flag is cleared.
     */
    public void CheckResetMixerStripe() {
        if (mixerStripeRestoredInstance) {
            mixerStripeRestoredInstance = false;
            CloseMixerStripeImmediately();
        }
    }

    /**
     * Removes the strip without animation and clears the field, so the next show builds a new
     * fragment.
     */
    public void CloseMixerStripeImmediately() {
        if (mixerStripe == null) return;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(mixerStripe);
        mixerStripe = null;
        ft.commitAllowingStateLoss();
    }

    public void ToggleMixerStripe(final boolean show)
    {
        AnalyticsTracker.SendEvent("MixerStripe", show ? "Show" : "Hide");
        ShowMixerStripe(show);
    }

    /**
     * Returns true when it started a show or hide animation and false when the strip was already
     * in the requested state.
     */
    @Override
    public boolean ShowMixerStripe(boolean show) {
        Log.d("MixerStripeFragment", "Show: ".concat(show ? "1" : "0"));
        // Recorded before anything else so a hide animation still running sees a later show
        // request.
        lastShowMixer = show;
        if (show) {
            if (mixerStripe != null && mixerStripe.isVisible())
                return false;
            // Songtree and mixer strip share the right pane, so songtree closes before the strip
            // opens.
            CloseSongtree();
            if (mixerStripe == null) {
                mixerStripe = new MixerStripeFragment();
                mixerStripe.AddListener(this);
            }
            ShowFragmentInRightPane(mixerStripe, "the_mixerstripe", MixerStripeFragment.Width(this),
                    R.id.button_togglemixer, R.id.button_togglesongtree, R.id.button_togglehelp, false);
            return true;
        }
        // Hiding slides the pane out and removes the fragment at the end, unless a show was
        // requested meanwhile.
        if (mixerStripe != null && mixerStripe.isVisible()) {
            CloseRightPane(false, R.id.button_togglemixer, R.id.button_togglesongtree, R.id.button_togglehelp,
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            Log.d("MixerStripeFragment", "Close animation end");
                            try {
                                // A show request during the 125 ms slide keeps the fragment, since
                                // removing it would close the strip the user just reopened.
                                if (lastShowMixer) {
                                    Log.d("MixerStripeFragment", "Abort removing fragment on animation end");
                                    return;
                                }
                                FragmentTransaction ft = fragManager.beginTransaction();
                                if (mixerStripe != null)
                                    ft.remove(mixerStripe);
                                ft.commitAllowingStateLoss();
                            } catch (IllegalStateException e) {
                                nTrackLog.i("Activity", "IllegalStateException on onAnimationEnd");
                            }
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Puts the fragment into the right pane and starts it shifted right by its own width, together
     * with the given buttons, so FinishShowingFragmentInRightPane can slide everything to 0.
     */
    @Override
    public void ShowFragmentInRightPane(Fragment fragment, String tag, int width, int button1Id, int button2Id, int button3Id, boolean slideButton) {
        Log.d("MixerStripeFragment", "ShowFragmentInRightPane: " + tag);
        if (fragment instanceof BottomPanelFragment)
            ((BottomPanelFragment) fragment).isRightPanel = true;
        // The pane is sized to the requested width and made visible before the fragment is added.
        View rightPane = findViewById(R.id.container_rightpane);
        rightPane.getLayoutParams().width = width;
        float offset = width;
        // Starting at translation equal to width puts the pane just off the right edge of where it
        // will rest.
        rightPane.setTranslationX(offset);
        rightPane.setVisibility(View.VISIBLE);
        rightPane.bringToFront();
        FragmentTransaction ft = fragManager.beginTransaction();
        fragManager.findFragmentByTag(tag);
        addFragment(ft, R.id.container_rightpane, fragment, tag);
        ft.commitAllowingStateLoss();
        View button1 = null;
        if (button1Id != 0) {
            button1 = findViewById(button1Id);
            button1.setTranslationX(offset);
        }
        View button2 = null;
        if (button2Id != 0) {
            button2 = findViewById(button2Id);
            button2.setTranslationX(offset);
        }
        View button3 = null;
        if (button3Id != 0) {
            button3 = findViewById(button3Id);
            button3.setTranslationX(offset);
        }
        // When no button ids are given, all three right-side buttons are hidden at once instead of
        // animated.
        if (button1Id == 0 && button2Id == 0 && button3Id == 0) {
            findViewById(R.id.button_togglemixer).setVisibility(View.GONE);
            findViewById(R.id.button_togglesongtree).setVisibility(View.GONE);
            findViewById(R.id.button_togglehelp).setVisibility(View.GONE);
        }
        // Only the first button can be null here; FinishShowingFragmentInRightPane uses the other
        // two only when the first is given.
        FinishShowingFragmentInRightPane(fragment, button1, button2, button3, slideButton);
    }

    /**
     * Runs the 125 ms slide-in: the pane moves to 0, the first button moves with it and may slide
     * up, and the other two fade out. At the end, buttons are reset and the fragment is told the
     * animation finished.
     */
    public void FinishShowingFragmentInRightPane(final Fragment f, final View rightPaneButton1, final View rightPaneButton2,
                                                 final View rightPaneButton3, boolean slideButton) {
        final FrameLayout rightPane = (FrameLayout) findViewById(R.id.container_rightpane);
        ArrayList<ObjectAnimator> animations = new ArrayList<ObjectAnimator>();
        // Slides to its laid-out position from the offset set by ShowFragmentInRightPane.
        animations.add(ObjectAnimator.ofFloat(rightPane, "translationX", 0));
        if (rightPaneButton1 != null) {
            // Moves the anchor button up by its own height while it follows the pane.
            if (slideButton)
                animations.add(ObjectAnimator.ofFloat(rightPaneButton1, "translationY", -rightPaneButton1.getHeight()));
            animations.add(ObjectAnimator.ofFloat(rightPaneButton1, "translationX", 0));
            // Buttons two and three fade to alpha 0 while moving, and are set to GONE at the end.
            animations.add(ObjectAnimator.ofFloat(rightPaneButton2, "alpha", 0));
            animations.add(ObjectAnimator.ofFloat(rightPaneButton2, "translationX", 0));
            animations.add(ObjectAnimator.ofFloat(rightPaneButton3, "alpha", 0));
            animations.add(ObjectAnimator.ofFloat(rightPaneButton3, "translationX", 0));
        }
        final ObjectAnimator[] objectAnimators = animations.toArray(new ObjectAnimator[animations.size()]);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(objectAnimators);
        // Same 125 ms duration as CloseRightPane and ShowRightPanelFlags.
        animSetXY.setDuration(125);
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha is reset to 1 after hiding, so a later plain VISIBLE shows the buttons
                // fully; the anchor's vertical slide is undone too.
                if (rightPaneButton2 != null) {
                    rightPaneButton2.setVisibility(View.GONE);
                    rightPaneButton2.setAlpha(1f);
                    rightPaneButton3.setVisibility(View.GONE);
                    rightPaneButton3.setAlpha(1f);
                    rightPaneButton1.setTranslationY(0);
                    View songtreeButton = findViewById(R.id.button_togglesongtree);
                    // When songtree is the anchor, its icon becomes the close icon;
                    // DoResetRightPane restores the globe.
                    if (songtreeButton == rightPaneButton1)
                        ((ImageButton) songtreeButton).setImageDrawable(getResources().getDrawable(R.drawable.close_off));
                }
                if (f instanceof BottomPanelFragment) {
                    View view = f.getView();
                    if (view instanceof BottomPanelView)
                        ((BottomPanelView) view).OnAnimationFinished();
                } else if (f instanceof MixerStripeFragment) {
                    Log.d("MixerStripeFragment", "TranslationX: " + Integer.toString((int) rightPane.getTranslationX()));
                    ((MixerStripeFragment) f).OnAnimationFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animSetXY.start();
    }

    /**
     * Fades the three right-side buttons in or out over 125 ms; hidden buttons end as GONE with
     * alpha reset to 1.
     */
    @Override
    public void ShowRightPanelFlags(final boolean show) {
        final View button1 = findViewById(R.id.button_togglemixer);
        final View button2 = findViewById(R.id.button_togglesongtree);
        final View button3 = findViewById(R.id.button_togglehelp);
        // Showing starts from alpha 0 and VISIBLE so the fade-in is seen.
        if (show) {
            button1.setAlpha(0);
            button1.setVisibility(View.VISIBLE);
            button2.setAlpha(0);
            button2.setVisibility(View.VISIBLE);
            button3.setAlpha(0);
            button3.setVisibility(View.VISIBLE);
        }
        ArrayList<ObjectAnimator> animations = new ArrayList<ObjectAnimator>();
        animations.add(ObjectAnimator.ofFloat(button1, "alpha", show ? 1 : 0));
        animations.add(ObjectAnimator.ofFloat(button2, "alpha", show ? 1 : 0));
        animations.add(ObjectAnimator.ofFloat(button3, "alpha", show ? 1 : 0));
        final ObjectAnimator[] objectAnimators = animations.toArray(new ObjectAnimator[animations.size()]);
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(objectAnimators);
        animSet.setDuration(125);
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Buttons are hidden only after the fade-out finishes, and alpha goes back to 1 so
                // later VISIBLE calls show them fully.
                if (!show) {
                    button1.setVisibility(View.GONE);
                    button1.setAlpha(1f);
                    button2.setVisibility(View.GONE);
                    button2.setAlpha(1f);
                    button3.setVisibility(View.GONE);
                    button3.setAlpha(1f);
                }
            }
        });
        animSet.start();
    }

    /**
     * INVISIBLE keeps the timeline's layout space; the right-side buttons follow the same flag.
     */
    public void ShowTimeline(boolean show) {
        findViewById(R.id.container_timeline).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        ShowRightPanelFlags(show);
    }

    public void ToggleVideoTutorials()
    {
        LaunchEmbeddedUrl("https://sounddesk.example/lk/android-video-tutorials");
    }

    public void ToggleHelp()
    {
        LaunchEmbeddedUrl("https://sounddesk.example/lk/android-app-manual");
    }

    public void OpenHelpPage() {
        ToggleHelp();
    }

    /**
     * Opens the url with this activity as the host.
     */
    public void LaunchEmbeddedUrl(String url) {
        LaunchEmbeddedUrl(this, url);
    }

    // Opens the url in a Chrome custom tab when available, otherwise in the default browser
    public static void LaunchEmbeddedUrl(Activity activity, String url) {
        // Both paths skip the next subscription invite, so returning from help does not open one.
        try {
            AnalyticsTracker.SendEvent("Help", "Help");
            SubscriptionInviteDialog.SkipNext();
            // Without the custom tabs service, the url goes to the default browser through
            // ACTION_VIEW.
            if (!isChromeCustomTabsSupported(activity)) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            builder.setStartAnimations(activity, R.anim.slide_in_from_right, R.anim.slide_out_to_right);
            builder.setExitAnimations(activity, R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            // The toolbar action relaunches this activity with the opposite of the current
            // ShowHelp value, which CheckHelpButtonIntent stores when the intent arrives.
            Intent toggleIntent = new Intent(activity, StudioActivity.class);
            // For example, with ShowHelp true the extra is "false", so tapping the action hides
            // the help button.
            toggleIntent.putExtra("ntrack_intent_show_button", PrefManager.LoadBool("ShowHelp", true) ? "false" : "true");
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
            // request code, so the action always carries the current toggle value.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 3423423, toggleIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            String label;
            if (PrefManager.LoadBool("ShowHelp", true))
                label = "Hide SoundDesk Help button";
            else
                label = "Show SoundDesk Help button";
            builder.addMenuItem(label, pendingIntent);
            // The menu item and the action button share one pending intent and label.
            builder.setActionButton(BitmapFactory.decodeResource(activity.getResources(), R.drawable.hide_help), label, pendingIntent);
            builder.setToolbarColor(activity.getResources().getColor(R.color.help_toolbar_bkg));
            CustomTabsIntent customTabsIntent = builder.build();
            Intent intent = customTabsIntent.intent;
            // The referrer identifies this app's package to the browser.
            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + activity.getPackageName()));
            intent.setData(Uri.parse(url));
            activity.startActivity(intent, customTabsIntent.startAnimationBundle);
        } catch (ActivityNotFoundException e) {
            Log.i("SOUNDDESK", "Can't find browser activity to lanch help");
        } catch (SecurityException e) {
            Log.i("SOUNDDESK", "SecurityException launching help");
        }
    }

    /**
     * Tests whether the Chrome custom tabs service can be bound: the bind result is the answer and
     * the connection is released immediately.
     */
    public static boolean isChromeCustomTabsSupported(Context context) {
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        serviceIntent.setPackage("com.android.chrome");
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Nothing is done with the connection callbacks; only the bind result matters.
        boolean bound = context.bindService(serviceIntent, connection, 33);
        // Unbound at once, so the check leaves no binding behind.
        context.unbindService(connection);
        return bound;
    }

    public void ToggleSongtree()
    {
        StartSongtreeCommunity();
    }

    public void ShowQuickGrooveDialog()
    {
        // Does nothing when the timeline fragment is not present.
        TimelineFragment timeline = (TimelineFragment) fragManager.findFragmentByTag("the_timeline");
        if (timeline == null) return;
        timeline.ShowQuickGrooveDialog();
    }

    /**
     * Opens the share chooser for a file; the project flag only selects the subject text.
     */
    public void ShowShareChooser(String file, boolean project)
    {
        DoShowShareChooser(file,
                project ? "My SoundDesk Song" : "My SoundDesk Song Project",
                "This is my song recorded with the SoundDesk app.",
                "Share song using one of the listed apps");
    }

    public void OpenFileIn(String file) {
        DoShowShareChooser(file, "SoundDesk audio file", "File shared from SoundDesk", nString.get(65397));
    }

    @Override
    public void ShowMetronomeDialog()
    {
        MetronomeFragment.CreateAndShow(this, false);
    }

    public void ShowTempoChangeProperties(long position, int numerator, int denominator, int tempo, int param1, int param2, int param3) {
        TempoChangeProperties.ShowTempoChangeProperties(this, position, numerator, denominator, tempo, param1, param2, param3);
    }

    /**
     * Asks for a new name for the selected track; an empty name shows a toast and leaves the track
     * unchanged.
     */
    @Override
    public void ShowNewTrackNameDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Rename track");
        alert.setMessage("Choose a new name for the track:");
        final EditText name = new EditText(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        name.setImeOptions(6);
        name.setLayoutParams(params);
        // Pre-filled with the current name so the user can edit it.
        name.setText(Song.GetSelectedTrackName());
        alert.setView(name);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = name.getText().toString();
                // The dialog closes either way; only a non-empty name renames.
                if (value.isEmpty()) {
                    QuickAlert.Toast("Please choose a name for the track");
                    return;
                }
                Song.RenameSelectedTrack(value);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Hands results on in a fixed order: the login dialog may consume one; the request codes 55
     * and 2112 go to their handlers; then the songtree fragment, the instrument dialog and the
     * file browser, and finally the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The login dialog is found by its tag; when it handles the result nothing else sees it.
        SongtreeLoginDialog loginDialog = (SongtreeLoginDialog) Find("only_one_songtree_login_dialog_at_a_time");
        if (loginDialog != null && loginDialog.HandleActivityResult(requestCode, resultCode, data))
            return;
        // Only a successful result is passed to the Bluetooth MIDI connection.
        if (requestCode == 55)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                BluetoothMIDI.OnResultConnectDevice(this, data);
            }
        }
        // 2112 is the request code that RedeemCode uses for the account chooser.
        if (requestCode == 2112) {
            if (resultCode == RESULT_OK) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                ShowRedeemDialog(accountName);
            }
        }

        // The songtree fragment receives every result not consumed above, even those already
        // handled by the code before it.
        if (songtreeFragment != null)
            songtreeFragment.onActivityResult(requestCode, resultCode, data);

        // Results not handled by the instrument dialog and not matched by the file browser checks
        // go to the base class.
        if (!AddInstrumentDialog.handleActivityResult(requestCode, resultCode, data, this)) {
            if (!checkFilebrowserIntents(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the activation code dialog for the chosen account; Activate sends the code to the
     * server and apiListener handles the reply.
     */
    public AlertDialog ShowRedeemDialog(String account) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Insert activation code");
        alert.setMessage("The code will be activated for " + account);

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText("");
        // AllCaps makes typed codes upper case before they are sent.
        InputFilter[] filters = new InputFilter[]{ new InputFilter.AllCaps()};
        input.setFilters(filters);
        alert.setView(input);

        alert.setPositiveButton("Activate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                if (value == null || value.isEmpty()) {
                    Toast.makeText(input.getContext(), "Please insert a valid code", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A non-empty code starts verification for the account with apiListener as the
                // callback.
                nTrackApi.VerifyPurchase(account, value)
                        .SetListener(apiListener)
                        .Start();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        return alert.show();
    }

    /**
     * Opens the account chooser limited to accounts of type "com.google" and always prompting; the
     * chosen name comes back through onActivityResult as request 2112.
     */
    public void RedeemCode() {
        // Limits the chooser to that account type.
        String[] accountTypes = {"com.google"};
        Intent intent = new Intent();
        intent.setAction("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        intent.setPackage("com.google.android.gms");
        intent.putExtra("allowableAccounts", (Serializable) null);
        intent.putExtra("allowableAccountTypes", accountTypes);
        intent.putExtra("addAccountOptions", (Bundle) null);
        intent.putExtra("selectedAccount", (Parcelable) null);
        intent.putExtra("alwaysPromptForAccount", true);
        intent.putExtra("descriptionTextOverride", (String) null);
        intent.putExtra("authTokenType", (String) null);
        intent.putExtra("addAccountRequiredFeatures", (String[]) null);
        intent.putExtra("setGmsCoreAccount", false);
        intent.putExtra("overrideTheme", 0);
        intent.putExtra("overrideCustomTheme", 0);
        intent.putExtra("hostedDomainFilter", (String) null);
        // The result carries the account name under AccountManager.KEY_ACCOUNT_NAME.
        startActivityForResult(intent, 2112);
    }

    /**
     * Shows an activation error with the raw server response as detail.
     */
    public void CodeError(String text, String raw) {
        QuickAlert.Error("Activation",
                text,
                "Response: " + raw, true);
    }

    /**
     * Writes the bitmap to dir/fileName and returns true whenever no IOException occurs; the
     * return value of compress is not checked.
     */
    public boolean saveBitmapToFile(File dir, String fileName, Bitmap bm,
                                    Bitmap.CompressFormat format, int quality) {
        File imageFile = new File(dir, fileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            // The stream is closed on both the success and the error paths.
            bm.compress(format, quality, fos);
            fos.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                }
            }
            return false;
        }
    }

    /**
     * Caches a package icon as PNG in the cache directory under the name from
     * getPathForPackageIcon, once per package.
     */
    public void savePackageIconToCache(String packageName) {
        String iconFilePath = getPathForPackageIcon(packageName);
        File file = new File(getCachePath(), iconFilePath);
        // An existing file is kept, so a changed icon is not written again.
        if (file.exists()) return;
        Bitmap bitmap = drawableToBitmap(audioRouteHostController.getPackageIcon(packageName));
        if (bitmap != null) {
            saveBitmapToFile(new File(getCachePath()), iconFilePath, bitmap, Bitmap.CompressFormat.PNG, 100);
        }
    }

    /**
     * Starts an audio-route module as a plugin. An existing task is revived with the given engine
     * pointer, which is returned; otherwise a new module is created and the controller's engine
     * reference is returned.
     */
    public long instantiateAudioRouteModuleAsPlugin(String packageName, int position, boolean usedFromExistingTask, int index, long enginePtr) {
        // Background audio is enabled before either path starts the module.
        AudioDevice.SetBackgroundAudio(true);
        AudioRouteHostController.OnModuleCreatedListener listener =
                new AudioRouteHostController.OnModuleCreatedListener() {
                    @Override
                    public void onModuleCreated(AudioRouteHostController.ModuleRuntimeInfo moduleRuntimeInfo) {
                        AudioModulenTrack.activateAudioRoutePlugin(moduleRuntimeInfo.moduleindex,
                                moduleRuntimeInfo.instanceId, moduleRuntimeInfo.packagename);
                    }
                };
        // The listener activates the plugin in native code once the module reports it was created,
        // on both paths.
        if (usedFromExistingTask) {
            AudioRouteHostController.ModuleRuntimeInfo moduleRuntimeInfo =
                    new AudioRouteHostController.ModuleRuntimeInfo();
            moduleRuntimeInfo.packagename = packageName;
            moduleRuntimeInfo.instanceId = index;
            moduleRuntimeInfo.engineref = enginePtr;
            audioRouteHostController.resuscitateApp(this,
                    listener,
                    moduleRuntimeInfo);
            // The caller's engine pointer is returned unchanged.
            return enginePtr;
        } else {
            audioRouteHostController.instantiateAudiorouteModule(this,
                    packageName, listener);
            // Read right after the instantiate call, so it is the controller's reference at that
            // moment.
            return audioRouteHostController.getNativeEngineReference();
        }
    }

    /**
     * Builds the runtime info from package, instance index and engine pointer, and asks the
     * controller to release that instance.
     */
    public void releaseAudioRouteModuleAsPlugin(String packageName, long enginePtr, int index) {
        AudioRouteHostController.ModuleRuntimeInfo moduleRuntimeInfo =
                new AudioRouteHostController.ModuleRuntimeInfo();
        moduleRuntimeInfo.packagename = packageName;
        moduleRuntimeInfo.instanceId = index;
        moduleRuntimeInfo.engineref = enginePtr;
        audioRouteHostController.releaseModuleInstance(moduleRuntimeInfo);
    }

    /**
     * Closes the other panels first so the plugin UI is not covered.
     */
    public void showAudioRoutePluginProperties(String packageName, int position, int index) {
        // Only package and instance index are filled in; the engine reference is not needed to
        // show the UI.
        CloseAdditionalPanels();
        AudioRouteHostController.ModuleRuntimeInfo moduleRuntimeInfo =
                new AudioRouteHostController.ModuleRuntimeInfo();
        moduleRuntimeInfo.packagename = packageName;
        moduleRuntimeInfo.instanceId = index;
        audioRouteHostController.showUserInterface(this, moduleRuntimeInfo);
    }

    /**
     * Cache file name for a package icon, e.g. "com.x.y" gives "audioroute_bitmap_com.x.y.png".
     */
    public String getPathForPackageIcon(String packageName) {
        return "audioroute_bitmap_" + packageName + ".png";
    }

    /**
     * Converts the package icon to a bitmap and passes it to native code; a null drawable passes
     * null.
     */
    public void SendAudioRoutePackageIconToCpp(String packageName) {
        Bitmap bitmap = drawableToBitmap(getPackageIcon(packageName));
        ReceiveAudioRouteIconFromCpp(bitmap);
    }

    public Drawable getPackageIcon(String packageName) {
        return audioRouteHostController.getPackageIcon(packageName);
    }

    /**
     * The canonical path of the cache directory, or its absolute path when resolving it fails.
     */
    public String getCachePath() {
        try {
            return getCacheDir().getCanonicalPath();
        } catch (IOException ex) {
            return getCacheDir().getAbsolutePath();
        }
    }

    /**
     * Returns "" when billing is not set up yet.
     */
    public String getInappPrice(int item) {
        if (purchaseManager == null) return "";
        return purchaseManager.GetPriceForInappPurchase(item);
    }

    @Override
    public String GetSubscriptionPrice(ProductOfferId sku) {
        if (purchaseManager == null)
            return "";
        return purchaseManager.GetSubscriptionPrice(sku, false);
    }

    @Override
    public String GetTunerProPurchasePrice(int state) {
        Log.d("Studio", "No ads to remove from sounddesk");
        return "";
    }

    public PurchaseManagerStudio GetPurchaseManager() {
        return purchaseManager;
    }

    public String GetStoreName() {
        return purchaseManager.GetStoreName();
    }

    /**
     * Starts a subscription purchase with no extra SKUs; returns false only when the purchase
     * manager is missing.
     */
    @Override
    public boolean PurchaseSubscription(ProductOfferId sku) {
        if (purchaseManager == null)
            return false;
        ArrayList<String> extraSkus = new ArrayList<>();
        purchaseManager.StartSubscriptionPurchase(this, sku, extraSkus);
        return true;
    }

    /**
     * Delegates to helper with the current purchase manager; showMessage decides whether the
     * missing-level message is shown.
     */
    @Override
    public boolean HasLevel(int level, boolean showMessage, String feature) {
        return helper.HasLevel(this, purchaseManager, level, showMessage, feature);
    }

    /**
     * A permission with a nonzero result from checkSelfPermission makes this false. An empty list returns true.
     */
    public boolean HasPermissions(ArrayList<String> permissions) {
        // Stops at the first permission not granted; a result of 0 is PERMISSION_GRANTED.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != 0)
                return false;
        }
        return true;
    }

    @Override
    public void ShowSubscriptionInvite(final int missingLevel, String missingAddon) {
        helper.ShowSubscriptionInvite(this, purchaseManager, missingLevel, missingAddon);
    }

    /**
     * Decides whether to show the subscription splash. It returns false when there is neither a
     * grace, hold, pause or cancelled state nor account hold, and true otherwise, even when the
     * eight-minute throttle suppresses the splash.
     */
    public boolean ShowSplashOnSubscription(nTrackSubscriptionInfo subscriptionInfo,
                                            boolean hasAccountHold) {
        // Valid info in grace period, account hold, paused or cancelled-but-active jumps to the
        // subscription table.
        boolean inGracePeriodOrAccountHold = subscriptionInfo != null
                && subscriptionInfo.valid
                && (subscriptionInfo.inGracePeriod()
                || subscriptionInfo.inAccountHold()
                || subscriptionInfo.isPaused()
                || subscriptionInfo.isActiveCancelled());
        // With hasAccountHold set and level 1 held, the table is used even without info.
        if (!inGracePeriodOrAccountHold && hasAccountHold && HasLevel(1, false, "")) {
            inGracePeriodOrAccountHold = true;
        }

        // Null info with hasAccountHold false returns false here.
        if (!inGracePeriodOrAccountHold && !hasAccountHold)
            return false;
        Date d = new Date();
        // The throttle is 8 × 60 × 1000 = 480000 ms; a splash shown four minutes ago blocks a new
        // one and still returns true.
        if (lastSubscriptionSplash != null && d.getTime() - lastSubscriptionSplash.getTime() <= 8 * 60 * 1000) {
            Log.d("Subscription", "Not showing splash because showed it just recently");
            return true;
        }
        // The timestamp moves only when a splash is actually shown.
        lastSubscriptionSplash = d;
        ShowSubscriptionInvite(inGracePeriodOrAccountHold ?
                        SubscriptionInviteDialog.JumpToSubscriptionsTable : 0,
                null);
        return true;
    }

    /**
     * An invite dialog restored by the FragmentManager gets the new purchase manager and counts as
     * handling the refresh.
     */
    public boolean SetupRestoredSubscriptionInvite() {
        SubscriptionInviteDialog inviteDialog = (SubscriptionInviteDialog) getFragmentManager()
                .findFragmentByTag("only_one_subscription_invite_dialog_at_a_time");
        if (inviteDialog != null) {
            inviteDialog.SetupPurchaseManagerOnRestore(purchaseManager);
            return true;
        }
        return false;
    }

    /**
     * Any nonzero value sets the skip flag, and 0 clears it.
     */
    public void SkipSubscriptionInvite(int skip) {
        skipSubscriptionInvite = skip != 0;
    }

    /**
     * Only the Pro edition buys in-app products directly; other editions open the annual
     * subscription invite instead.
     */
    public void launchInappPurchase(int sku) {
        if (purchaseManager == null) return;
        // Checked through the static edition flag, so this does not depend on which purchase
        // manager was built.
        if (DiapasonApp.IsStudioProStatic()) {
            purchaseManager.PurchaseInappProduct(this, sku);
        } else {
            ShowSubscriptionInvite(SubscriptionInviteDialog.JumpToAnnualSplash, nString.get(65217));
        }
    }

    @Override
    public void OnExportSongRequested() {
        if (!HasLevelOne(true, "Exporting audio is disabled.")) return;
        SaveDialog.ShowAudioExportDialog(this, this);
    }

    /**
     * Opens the bounce dialog with this activity as both host and listener, passing every flag
     * through unchanged.
     */
    @Override
    public void OnBounceRequested(
            int freezeOrBounce,
            boolean audioOnly,
            boolean showUi,
            boolean applyInserts,
            boolean fromBeginning
    )
    {
        BounceDialog.ShowBounceDialog(this, this, freezeOrBounce, audioOnly, showUi,
                applyInserts, fromBeginning);
    }

    // Reset rightpane
    public boolean ResetRightPane() {
        // At most one pane closes: the mixer strip is tried first, and songtree only when no strip
        // was open.
        if (ShowMixerStripe(false)) return true;
        if (CloseSongtree()) return true;
        return false;
    }

    /**
     * In beta builds, once the hard-coded cutoff is past, a dialog that cannot be cancelled
     * finishes the activity from its OK button.
     */
    public void CheckBetaExpired() {
        if (DiapasonApp.IsBeta()) {
            Date date = null;
            try {
                date = new SimpleDateFormat("MM/dd/yyyy").parse("12/01/2017");
            } catch (ParseException ex) {
            }
            // compareTo below 0 means the cutoff is before the current time.
            if (date.compareTo(new Date()) < 0) {
                new AlertDialog.Builder(this)
                        .setTitle("SoundDesk")
                        .setMessage("This Beta version has expired, please update to the latest version")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StudioActivity.this.finish();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Dismisses the subscription invite only when it is visible, allowing state loss so it works
     * after onSaveInstanceState.
     */
    public void DismissSubscriptionInvite() {
        Log.d("Studio", "   DIALOG - dismiss subscription dialog...");
        SubscriptionInviteDialog inviteDialog = (SubscriptionInviteDialog) getFragmentManager().findFragmentByTag("only_one_subscription_invite_dialog_at_a_time");
        // A dialog that exists but is not visible is left in place.
        if (inviteDialog != null && inviteDialog.isVisible()) {
            Log.d("Studio", "   DIALOG - actually dismissing subscription dialog");
            inviteDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Dismisses the popup menu instance through the same call used on pause.
     */
    public void DismissPopupMenu() {
        nTrackPopupMenu.DismissInstanceOnPause();
    }

    public void DismissAppirater() {
        RateApp.dismiss();
    }

    public void CloseEffectBox() {
        CloseEffectBoxNative();
    }

    /**
     * Queued as a startup task with an offset of -1500 passed to the queue.
     */
    public void LaunchAppirater() {
        NativeUtility.EnqueStartupTask(() -> launchRateAppAction(), -1500);
    }

    /**
     * Runs once per process, guarded by the static facebookInit, and not in the tuner edition or
     * after a failed create.
     */
    public void StartAfterLoadingNativeLibs() {
        // The flag is set before queuing, so a second onStart does not queue the task again.
        if (checkCreateOk() && !DiapasonApp.IsTunerStatic() && !facebookInit) {
            facebookInit = true;
            NativeUtility.EnqueStartupTask(() -> initializeFacebookAndAdsAction(), -3000);
        }
    }

    /**
     * Sustained performance mode exists from API 24 and only on devices that report support, so
     * both are checked.
     */
    public void SetPerformanceMode() {
        if (Build.VERSION.SDK_INT >= 24
                && ((PowerManager) getSystemService(Context.POWER_SERVICE)).isSustainedPerformanceModeSupported()) {
            getWindow().setSustainedPerformanceMode(true);
        }
    }

    /**
     * Screen height in pixels minus the transport's current height, e.g. 1080 - 200 = 880.
     */
    public int GetMaxBottomPanelHeight() {
        return getResources().getDisplayMetrics().heightPixels - findViewById(R.id.container_transport).getHeight();
    }

    // Rect as x, y, width, height in screen coordinates
    public int[] GetTutorialButtonScreenRect(int buttonIndex) {
        // The index is the enum ordinal sent by native code; only the mixer and close-equalizer
        // buttons map to views, and others get id -1, which finds no view and gives a rect of
        // zeros.
        TutorialButton button = TutorialButton.values()[buttonIndex];
        int viewId;
        switch (button) {
            case TutorialButtonMixerStripe:
                viewId = R.id.button_togglemixer;
                break;
            case TutorialButtonCloseEq:
                viewId = R.id.button_close_fragment;
                break;
            default:
                viewId = -1;
                break;
        }
        // A button that is not on screen also gives {0, 0, 0, 0}.
        View view = findViewById(viewId);
        int[] rect = new int[4];
        if (view == null)
            return rect;
        int[] location = new int[2];
        // For a view inside a HorizontalScrollView, x is built from the parent's screen position,
        // the view's x and the parent's scroll offset, and y from the parent's screen y plus the
        // view's y.
        if (view.getParent() != null && view.getParent() instanceof HorizontalScrollView) {
            HorizontalScrollView parent = (HorizontalScrollView) view.getParent();
            float x = view.getX();
            float y = view.getY();
            parent.getLocationOnScreen(location);
            // For example, parent at x 100, view x 300 and scroll 50 give 450.
            location[0] = (int) (x + parent.getScrollX() + location[0]);
            location[1] = (int) (location[1] + y);
        } else {
            view.getLocationOnScreen(location);
        }
        rect[0] = location[0];
        rect[1] = location[1];
        rect[2] = view.getWidth();
        rect[3] = view.getHeight();
        return rect;
    }

    /**
     * Slides the right pane out by its width over 125 ms and moves the three buttons with it. The
     * caller's listener runs at the end, and DoResetRightPane is then posted to the main looper.
     */
    public void CloseRightPane(final boolean slideTransport, final int toggleView,
                               final int mainButton, final int rightButton, final AnimatorListenerAdapter listener) {
        final FrameLayout rightPane = (FrameLayout) findViewById(R.id.container_rightpane);
        // The current width is the slide distance, so the pane ends just off screen.
        final int width = rightPane.getWidth();

        int anchorButtonId = toggleView;
        int secondButtonId = mainButton;
        int thirdButtonId = rightButton;
        // A zero anchor id selects the default order: mixer, songtree, help.
        if (toggleView == 0) {
            anchorButtonId = R.id.button_togglemixer;
            secondButtonId = R.id.button_togglesongtree;
            thirdButtonId = R.id.button_togglehelp;
        }
        ArrayList<ObjectAnimator> animations = new ArrayList<ObjectAnimator>();

        // Moves the pane from where it is now to its full width.
        animations.add(ObjectAnimator.ofFloat(rightPane, "translationX", width));

        final View anchorButton = findViewById(anchorButtonId);
        final View secondButton = findViewById(secondButtonId);
        final View thirdButton = findViewById(thirdButtonId);

        // With slideTransport, the anchor button starts one button height above its place and
        // slides down into it.
        if (slideTransport) {
            anchorButton.setTranslationY(-anchorButton.getHeight());
            animations.add(ObjectAnimator.ofFloat(anchorButton, "translationY", 0));
        }
        animations.add(ObjectAnimator.ofFloat(anchorButton, "translationX", width));
        // While a bottom panel is visible, the second and third buttons are not faded in; they
        // only move with the pane.
        boolean anyBottomPanelVisible = AnyBottomPanelVisible(null);
        if (!anyBottomPanelVisible) {
            secondButton.setAlpha(0);
            secondButton.setVisibility(View.VISIBLE);
            animations.add(ObjectAnimator.ofFloat(secondButton, "alpha", 1));
        }
        animations.add(ObjectAnimator.ofFloat(secondButton, "translationX", width));
        if (!anyBottomPanelVisible) {
            thirdButton.setAlpha(0);
            thirdButton.setVisibility(View.VISIBLE);
            animations.add(ObjectAnimator.ofFloat(thirdButton, "alpha", 1));
        }
        animations.add(ObjectAnimator.ofFloat(thirdButton, "translationX", width));

        final ObjectAnimator[] objectAnimators = animations.toArray(new ObjectAnimator[animations.size()]);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(objectAnimators);
        animSetXY.setDuration(125);
        animSetXY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The caller's listener runs first and removes fragments; the reset is posted, so
                // it runs after.
                if (listener != null)
                    listener.onAnimationEnd(animation);
                // Posting lets the removal transactions be queued before the pane is collapsed.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DoResetRightPane();
                    }
                });
            }
        });

        animSetXY.start();
    }

    /**
     * Applies the ShowHelp preference, which defaults to showing the button.
     */
    public void UpdateHelpButton() {
        View view = findViewById(R.id.button_togglehelp);
        if (view == null) return;
        view.setVisibility(PrefManager.LoadBool("ShowHelp", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * State 1 dismisses the latency estimation dialog; other states do nothing here.
     */
    @Override
    public void OnDeviceChanged(int state) {
        if (state == 1)
            DismissLatencyEstimationDialog();
    }

    @Override
    public void ShowLatencyEstimationDialog(boolean native_latency_estimator) {
        helper.ShowLatencyEstimator(this, native_latency_estimator);
    }

    /**
     * Every permission result is routed to the shared permission manager with the studio container
     * as the view for its messages.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        GetApplication().GetPermissionManager().onRequestPermissionsResult(this,
                findViewById(R.id.studio_activity_container),
                requestCode, permissions, grantResults);
    }

    /**
     * Without a user token the login dialog is shown first and the add-on manager opens only when
     * the login was not cancelled; -1 is passed as the category.
     */
    public void ShowAddonManagerCheckLogin() {
        if (!SongtreeApi.HaveUserToken()) {
            SongtreeLoginDialog.CreateAndShow(this, new SongtreeLoginDialog.SongActionContinuation() {
                @Override
                public void OnLoginResult(boolean canceled) {
                    if (!canceled)
                        StudioActivity.this.ShowAddonManager(-1);
                }
            }, false, true);
        } else {
            ShowAddonManager(-1);
        }
    }

    /**
     * Marketing, songtree and song-load checks run in this order on the same intent, which is then
     * cleared so a later getIntent does not bring it back.
     */
    public void CheckIntents(Intent intent) {
        CheckMarketingNotificationIntent(intent);
        CheckSongtreeIntent(intent);
        CheckLoadSongIntent(intent, false);
        // Clears the activity's current intent, which is the one passed in whenever it comes from
        // onCreate or onNewIntent.
        ClearIntent();
    }

    /**
     * For the "open_addon" action, the add-on manager opens with the category from the
     * notification parameter, or -1 when it is missing or not a number.
     */
    public void CheckMarketingNotificationIntent(final Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return;
        // Posted so the manager opens after the current creation or intent work has finished.
        if (action.equals("open_addon")) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    String parameter = intent.getStringExtra("notification_action_parameter");
                    int addonCategory;
                    // For example, parameter "3" gives category 3, while "abc" or no parameter
                    // gives -1.
                    if (parameter != null) {
                        try {
                            addonCategory = Integer.parseInt(parameter);
                        } catch (NumberFormatException e) {
                            addonCategory = -1;
                        }
                    } else {
                        addonCategory = -1;
                    }
                    ShowAddonManager(addonCategory);
                }
            });
            return;
        }
        action.equals("openapp");
    }

    /**
     * Strips action, data, type, extras, selector, clip data and flags from the activity's intent,
     * so later checks find nothing to handle.
     */
    public void ClearIntent() {
        Intent intent = getIntent();
        if (intent == null)
            return;
        intent.setAction(null);
        intent.setDataAndType(null, null);
        intent.replaceExtras((Bundle) null);
        intent.setSelector(null);
        intent.setClipData(null);
        intent.setFlags(0);
        setIntent(intent);
    }

    /**
     * Passes songtree intents on: when the community view had to be shown, showing it is the whole
     * response; otherwise the open fragment gets the intent.
     */
    public void CheckSongtreeIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        Uri intentData = intent.getData();
        String dataString = (intentData != null) ? intentData.toString() : null;

        // Intents the community fragment does not claim are ignored.
        if (!SongtreeCommunityFragment.IsIntentForMe(this, intent)) return;

        // MakeSongtreeVisible returns true when it just showed the fragment, and the intent is
        // then not passed to the fragment.
        if (MakeSongtreeVisible())
            return;
        if (songtreeFragment != null) {
            songtreeFragment.onNewIntent(intent);
        }
    }

    // Import files received through an intent
    @Override
    public void CheckLoadSongIntent(Intent intent, boolean fromFilebrowser)
    {
        // Finds the URIs to import from an intent: its data for view-style intents, otherwise
        // EXTRA_STREAM, and one import per stream for ACTION_SEND_MULTIPLE.
        if (intent == null)
            return;
        String action = intent.getAction();
        Uri intentData = intent.getData();
        String dataString = (intentData != null) ? intentData.toString() : null;
        String scheme = intent.getScheme();
        // No data or no scheme counts as no data; the scheme stays the intent's own, so stream
        // URIs are handled with that scheme, usually null.
        boolean noData = intentData == null || scheme == null;
        // From the file browser only missing data triggers the stream path; from outside, a
        // missing action does too. For example, ACTION_SEND with only EXTRA_STREAM takes the
        // stream path and, with a null scheme, is read as content.
        boolean checkStream = fromFilebrowser ? noData : (noData || action == null);
        if (checkStream) {
            // Each stream in the list is imported separately; a missing list leaves nothing to
            // import.
            if (action != null && action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                ArrayList<Uri> multipleStreams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (multipleStreams != null) {
                    for (Uri streamToImport : multipleStreams) {
                        HandleIntent(streamToImport, scheme);
                    }
                    return;
                }
                // With no stream list, nothing is imported.
                intentData = null;
            } else {
                // The single stream extra, which may be null and then ends the method.
                intentData = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            if (intentData == null)
                return;
        }
        HandleIntent(intentData, scheme);
    }

    /**
     * Derives a display name and passes the URI to fileImporter: content URIs, and a null scheme,
     * use the provider's display name, while file URIs use the last path segment. Other schemes
     * are ignored.
     */
    private void HandleIntent(Uri intentData, String scheme) {
        try {
            ContentResolver resolver = getContentResolver();
            // A null scheme is read as content, which covers stream URIs taken from extras.
            if (scheme == null || scheme.compareTo("content") == 0) {
                String name = getContentName(resolver, intentData);
                if (name != null)
                    fileImporter.OnIntentImport(intentData, name);
            } else if (scheme.compareTo("file") == 0) {
                // The file name is the last segment of the path, e.g. "/sdcard/a/b.wav" gives
                // "b.wav".
                String name = intentData.getLastPathSegment();
                if (name != null)
                    fileImporter.OnIntentImport(intentData, name);
            }
        } catch (Exception e) {
            Log.v("Import", "Exception importing file: " + e.toString());
        }
    }

    /**
     * Queries the provider for the URI and returns its DISPLAY_NAME column, or null when that
     * column is absent; the cursor is closed by try-with-resources.
     */
    private String getContentName(ContentResolver resolver, Uri uri) {
        // A null cursor throws, and HandleIntent catches that and logs it.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                return cursor.getString(nameIndex);
            } else {
                return null;
            }
        }
    }

    /**
     * Adds a fragment into a transaction without duplicates: a fragment already added is skipped,
     * a tag already present is replaced in the container, and anything else is added.
     */
    public void addFragment(FragmentTransaction transaction, int containerId, Fragment fragment, String tag) {
        // Pending commits run first, so isAdded and the tag lookup reflect every transaction
        // committed so far.
        getFragmentManager().executePendingTransactions();
        if (fragment.isAdded())
            return;
        // replace removes every fragment in that container, not just the one holding the tag.
        if (fragManager.findFragmentByTag(tag) != null) {
            transaction.replace(containerId, fragment, tag);
            return;
        }
        transaction.add(containerId, fragment, tag);
    }

    /**
     * A selected cover artist closes the wizard and the cover list and opens the community view
     * filtered to that artist's id.
     */
    @Override
    public void onCoverListFragmentInteraction(CoverArtistItemsList.CoverArtistItem item, boolean wantVocals) {
        if (item == null)
            return;
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        if (songtreeStudioWizard != null)
            fragTransaction.remove(songtreeStudioWizard);
        if (songtreeCoverList != null)
            fragTransaction.remove(songtreeCoverList);
        // The wizard reference is cleared but the cover list reference is kept.
        songtreeStudioWizard = null;
        fragTransaction.commitAllowingStateLoss();
        ShowSongtreeFragment(item.id, false);
    }

    /**
     * Maps the wizard's result to an action: close covers, close the wizard, upload, show covers;
     * any other result closes the wizard and opens the community view.
     */
    @Override
    public void onFragmentInteraction(SongtreeStudioWizard.WizardResult result) {
        if (result == SongtreeStudioWizard.WizardResult.WIZARD_RESULT_CLOSE_COVERS) {
            CloseSongtree();
            return;
        }
        if (result == SongtreeStudioWizard.WizardResult.WIZARD_RESULT_CLOSE) {
            CloseWizard();
            return;
        }
        if (result == SongtreeStudioWizard.WizardResult.WIZARD_RESULT_UPLOAD) {
            CloseSongtree();
            UploadToSongtree();
            return;
        }
        if (result == SongtreeStudioWizard.WizardResult.WIZARD_RESULT_COVER) {
            ShowCoversList();
            return;
        }
        // Other results, including the default path, land in the community view with filter -1.
        CloseWizard();
        ShowSongtreeFragment(-1, false);
    }

    /**
     * Close returns to the community view outside simple UI; any other result closes songtree and
     * starts the upload.
     */
    @Override
    public void onFragmentInteractionOverdubbingClosed(SongtreeOverdubbingPanel.Result result) {
        // The pane is reset and the auto-open guard cleared, so the panel can appear again for the
        // parent song.
        if (result == SongtreeOverdubbingPanel.Result.Close) {
            CloseOverdubbingPanel();
            DoResetRightPane();
            alreadyShownOverdubbingPanel = false;
            if (!Show1TrackSimpleUI())
                ShowSongtreeFragment(-1, false);
            return;
        }
        // Closing first lets the upload dialog open without the panel behind it.
        CloseSongtree();
        UploadToSongtree();
    }

    /**
     * A billing setup failure shows the subscription invite on the main thread, but not in the Pro
     * edition.
     */
    @Override
    public void OnBillingSetupFailed(PurchaseManagerCommon helper)
    {
        // Show subscription dialog only if studio pro is not active
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses the static edition flag, so this does not depend on the purchase manager's
                // class.
                if (!DiapasonApp.IsStudioProStatic())
                    ShowSubscriptionInvite(0, null);
            }
        });
    }

    /**
     * After a purchase without login: update the native level, tell native code the purchase was
     * made logged out, then remind about login unless onboarding is running.
     */
    @Override
    public void OnPurchaseSuccessNotLogged()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UpdateNativePurchasedLevel();
                nativeBridge.OnSubscriptionPurchased(false);
                // Native code decides whether onboarding is running; the reminder waits until it
                // is not.
                if (!nativeBridge.IsOnboardingRunning())
                    DoCheckLoggedIfSubscribed();
            }
        });
    }

    /**
     * Reminds about login only outside the Pro edition, for level-one users without a token;
     * HasLevelOne is called here without showing a message.
     */
    public void CheckLoggedinIfSubscribed() {
        if (!DiapasonApp.IsStudioProStatic() && HasLevelOne(false, null) && !SongtreeApi.HaveUserToken())
            DoCheckLoggedIfSubscribed();
    }

    /**
     * Shows the login reminder, except during a tutorial, in the Pro edition, or while one is
     * already open.
     */
    public void DoCheckLoggedIfSubscribed() {
        if (IsTutorialRunning())
            return;

        if (DiapasonApp.IsStudioProStatic()) return;
        // The static field keeps a second reminder from opening while one is shown.
        if (checkLoggedAlert != null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(nString.get(65294));
        StudioActivity myact = this;
        builder.setPositiveButton(nString.get(318), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkLoggedAlert = null;
                SongtreeLoginDialog.CreateAndShow(myact, new SongtreeLoginDialog.SongActionContinuation() {
                    @Override
                    public void OnLoginResult(boolean canceled) {
                    }
                }, false, true);
            }
        });
        builder.setNegativeButton(nString.get(304), (dialog, which) -> checkLoggedAlert = null);
        checkLoggedAlert = builder.create();
        // Any way of closing the dialog clears the field, so a later call can show it again.
        checkLoggedAlert.setOnDismissListener(dialog -> checkLoggedAlert = null);
        checkLoggedAlert.show();
    }

    /**
     * Opens the file browser in snapshot mode on the "Snapshots" folder under the given path.
     */
    @Override
    public void RestoreSnapshots(String path)
    {
        AnalyticsTracker.SendEvent("MainMenu", "ManageSong_RestoreSnapshot");
        OpenFilebrowser(1, path + "/Snapshots");
    }
}
