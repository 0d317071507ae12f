/*
 * Runs the community screen. It hosts a top bar, a menu and a content child fragment, binds to a
 * background player service, and sends account, avatar, download, upload and recorder actions to
 * SongtreeApi or to other activities. Content views are built only after two things have happened,
 * in either order: the player service has connected and the server configuration has been
 * downloaded. onCreateView starts the service, and onActivityCreated asks for server setup. API
 * results come back through apiRequestListener and update the top bar or the error box, or launch
 * the recorder. Static fields let other classes reach the live instance and its avatar listeners.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.FileUriUtils;
import com.taltabex.common.Intents;
import com.taltabex.common.NativeUtility;
import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackLog;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.BetaUtils;
import com.taltabex.studio.R;
import com.taltabex.studio.Song;
import com.taltabex.studio.StudioActivity;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.MissingResourceException;

/**
 * Implements the listener interfaces of its child fragments, dialogs and error box, so their
 * events arrive here and are routed to the content fragment or the API. The GoogleApiClient
 * connection callbacks are left empty.
 */
public class SongtreeCommunityFragment extends Fragment implements
        ConnectionCallbacks, OnConnectionFailedListener,
        TopbarFragment.TopbarListener,
        MenuFragment.MenuListener,
        SongtreeLoginDialog.LoginDialogListener,
        AccountMenu.AccountMenuListener,
        RequestErrorBox.RequestErrorBoxListener,
        CommunityContentFragment.Listener, AvatarDelegate {

    /**
     * Callback for changed song info. Its listeners go in the static onSongInfoUpdated list, which
     * this class declares but does not fill.
     */
    public static interface SongInfoDelegate {
        public void songInfoUpdated(SongInfo updatedInfo);
    }

    /**
     * Shared by all instances. Each fragment adds itself in onCreateView and removes itself in
     * onDestroy. RefreshUserInfo notifies every entry, including the calling fragment, and each
     * entry answers by requesting user info again.
     */
    public static ArrayList<AvatarDelegate> avatarDelegate = new ArrayList<>();
    public static ArrayList<SongInfoDelegate> onSongInfoUpdated = new ArrayList<>();

    static int i = 0;

    /**
     * Stays null in cover-artist filter mode. Every use except the login and register callbacks
     * checks for null first.
     */
    TopbarFragment topbar = null;
    MenuFragment menu = null;
    /**
     * The content child fragment. Most navigation, such as song focus, profiles, search and back
     * handling, is forwarded to it once it exists.
     */
    CommunityContentFragment webpage = null;

    /**
     * Registered with the app in onActivityCreated and removed in onDestroy, so an app-wide logout
     * also resets this screen's content and top bar.
     */
    DiapasonApp.LogoutListener logoutListener = new DiapasonApp.LogoutListener() {
        public void OnLogout() {
            PerformLogout();
        }
    };

    /**
     * Set in onCreateView when the fragment is recreated from saved state. setupViewsAfterAllOk
     * then reattaches the existing child fragments instead of building new ones. onStop clears it,
     * so a restart after a stop does a full setup.
     */
    boolean lastSavedInstanceStateExisted = false;
    /**
     * Set once SetupView has created the top bar and content fragments.
     */
    boolean viewSetupUp = false;
    /**
     * Set when the player service connects before the server configuration is ready.
     * AfterServerSetupCompleted uses it to know it still owes the view setup.
     */
    boolean mustSetupAfterServerConfigured = false;

    /**
     * A value of -1 means no filter. Any other value makes SetupView open the CoverArtistFilter
     * page for that id, and SetupFragments removes the top bar. onNewIntent and onPause reset it
     * to -1, so a filter set with setCoverArtistIdToFilter lasts only until the next pause or new
     * intent.
     */
    public int coverArtistIdToFilter = -1;

    /**
     * this reference is used to call public methods on the current fragment through static references held globally.
     * this idea is not clean, try not to proliferate.
     */
    public class CommunityStaticReference {
        /**
         * Assigned right after construction in onCreateView. Each method below forwards to this
         * fragment instance.
         */
        SongtreeCommunityFragment activity;

        public void Refresh(LoginResult result) {
            activity.UpdateLoginTopBar(result);
        }

        public void RefreshUserInfo() {
            activity.RefreshUserInfo();
        }

        public void ShowUserProfile(int id) {
            activity.ShowUserProfile(id);
        }
    }


    /**
     * Defaults retryFirst to true, so pressing retry in the error box first redoes server setup
     * and then runs the failed request.
     */
    private void ShowRequestErrorBox(String msg, SongtreeApi.SongtreeAsyncRequest failedRequest) {
        ShowRequestErrorBox(msg, failedRequest, true);
    }

    /**
     * binding to the player service that runs in the background; when a new binder arrives the listeners
     * of the previous player are moved to the new one.
     */
    private SongtreePlayerService.SongtreePlayerBinder playerBinder = null;

    /**
     * Built once and then reused, so bindService, startService and unbindService all refer to the
     * same service component and action.
     */
    private Intent playIntent = null;

    /**
     * Tracks whether bindService was called, so UnbindFromPlayerService calls unbindService only
     * once per bind.
     */
    private boolean playerServiceBound = false;

    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Reads the previous binder's player before the field is overwritten, so the listeners
            // registered on the old player can move to the new one. On the first connection there
            // is no old player and nothing is moved.
            AudioPlayer oldPlayer = (playerBinder != null) ? playerBinder.getPlayer() : null;
            playerBinder = (SongtreePlayerService.SongtreePlayerBinder) service;
            if (oldPlayer != null) {
                playerBinder.getPlayer().TransferListenersFrom(oldPlayer);
            }
            Log.d(TAG, "PLAYSERV - service  " + playerBinder.getService() + " connected to activity " + SongtreeCommunityFragment.this);
            // The service connection is one of the two gates for building the views; the other is
            // the server configuration.
            AfterPlayerServiceSetup();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "PLAYSERV - service " + playerBinder.getService() + " DISCONNECTED from activity " + SongtreeCommunityFragment.this);
            // With the binder cleared, StopCommunityPlayback, RestoreObjects and
            // UnbindFromPlayerService skip the player until the service connects again.
            playerBinder = null;
        }
    };

    /**
     * Called when the service connects. If the server configuration is not downloaded yet, setup
     * is postponed by raising the flag that AfterServerSetupCompleted checks.
     */
    private void AfterPlayerServiceSetup() {
        if (!SongtreeUrl.ServerIsDownloaded()) {
            mustSetupAfterServerConfigured = true;
            return;
        }
        setupViewsAfterAllOk();
    }

    /**
     * Does nothing unless the player service connected first. The flag is cleared before setup
     * runs, so a later server-setup completion does not rebuild the views a second time.
     */
    private void AfterServerSetupCompleted() {
        if (mustSetupAfterServerConfigured) {
            mustSetupAfterServerConfigured = false;
            setupViewsAfterAllOk();
        }
    }

    /**
     * Binds to the service so this fragment can reach its player, and also starts it. A service
     * that is both started and bound keeps running after this fragment unbinds.
     */
    private void StartPlayerService() {
        // Returns early when detached or finishing, because binding needs a live Activity context.
        if (getSongtreeActivity() == null || getSongtreeActivity().isFinishing()) {
            return;
        }
        try {
            if (playIntent == null) {
                playIntent = new Intent(getSongtreeActivity(), SongtreePlayerService.class);
                playIntent.setAction("songtree_player_service_intent_action_INIT");
            }
            Log.d(TAG, "PLAYSERV - bind activity " + getSongtreeActivity().toString() + " to player service");
            // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected
            // arrives later on the main thread, not during this call.
            boolean bound = getSongtreeActivity().bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            playerServiceBound = true;
            Log.d(TAG, "PLAYSERV - bind success? " + bound + " Now, start the player service");
            ComponentName component = getSongtreeActivity().startService(playIntent);
            Log.d(TAG, "  PLAYSERV - started service " + component.toString());
        } catch (IllegalStateException exception) {
            Log.d(TAG, "IllegalStateException startin player service ");
        } catch (RuntimeException exception) {
            Log.d(TAG, "RuntimeException startin player service ");
        }
    }

    /**
     * Detaches the player listeners before unbinding, so the service keeps no references to this
     * fragment's callbacks once the connection is gone.
     */
    private void UnbindFromPlayerService() {
        if (playerBinder != null) {
            Log.d(TAG, "PLAYSERV - unbind activity " + this + " from service " + playerBinder.getService());
            playerBinder.getService().DetachPlayerListeners();
        }
        if (playerServiceBound) {
            getSongtreeActivity().unbindService(playerServiceConnection);
            playerServiceBound = false;
        }
    }


    private static final String TAG = "SongtrCommAct";
    public static final String TOPBAR_TAG = "the_community_top_bar";
    public static final String MENU_TAG = "the_community_menu_bar";
    public static final String SONGLIST_TAG = "the_community_song_list";

    /**
     * Extras passed by StartRecorder to the recorder activity: the JSON info of a downloaded song
     * and the path of its local file.
     */
    public static final String INTENT_EXTRA_SONGINFO = "Songtree_intent_extra_song_json_info";
    public static final String INTENT_EXTRA_SONGFILE = "Songtree_intent_extra_song_filename";

    /**
     * Points to the live fragment so static callers can reach it. onCreateView sets it and
     * onDestroy clears it, and every static forwarder does nothing while it is null.
     */
    static CommunityStaticReference onCommunityStaticReference;

    /**
     * Request codes passed to startActivityForResult and told apart in onActivityResult. The
     * avatar codes also decide whether the picked image uploads as the main avatar.
     */
    public static final int AVATAR_PICK_REQUEST = 1;
    public static final int CONNECTION_SETTINGS_REQUEST = 2;
    public static final int AVATAR_PICK_REQUEST_MAIN = 3;

    /**
     * Avatar size in dp. GetUserInfo converts it to pixels before asking the server for user info.
     */
    private static final int AVATAR_SIZE = 100;


    private void SetupAnalyticsTracker() {
        AnalyticsTracker.SendScreenView("Community Activity");
    }

    /**
     * Searches the hosting activity's fragment manager, not this fragment's child manager. That is
     * where onActivityResult looks for the login dialog. Returns null when detached.
     */
    public Fragment Find(String tag) {
        if (getSongtreeActivity() == null)
            return null;
        FragmentManager fragmentManager = getSongtreeActivity().getFragmentManager();
        if (fragmentManager != null)
            return fragmentManager.findFragmentByTag(tag);
        return null;
    }

    public CommunityContentFragment GetContentFragment() {
        return webpage;
    }

    public Activity getSongtreeActivity() {
        return getActivity();
    }

    /**
     * sets up the top bar and the content fragment for the given page. the top bar is removed
     * when filtering by cover artist.
     */
    public void SetupFragments(Page page, int songId) {

        // Called from SetupView with the start page and an id whose meaning depends on the page: a
        // song id, a cover-artist id, 0 or -1.
        nTrackLog.i("Activity", "SongtreeCommunityFragment SetupFragments");

        // The first restore picks up any children that survived recreation, so the topbar and
        // webpage fields start from the current instances.
        RestoreObjects();

        FragmentManager fragmentManager = getChildFragmentManager();

        // In cover-artist filter mode the top bar is removed and the topbar field is cleared.
        if (coverArtistIdToFilter != -1) {
            // In filter mode an existing top bar is removed. The null field makes the API
            // callbacks skip all top bar updates.
            if (fragmentManager.findFragmentByTag(TOPBAR_TAG) != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragmentManager.findFragmentByTag(TOPBAR_TAG));
                ft.commitAllowingStateLoss();
            }
            topbar = null;

        } else {
            // A new top bar is created every time. It replaces one that already carries the tag,
            // so only one stays attached.
            topbar = TopbarFragment.Create();
            if (fragmentManager.findFragmentByTag(TOPBAR_TAG) != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // commitAllowingStateLoss lets this run after the activity has saved its state; a
                // transaction committed then may be lost if the activity is recreated.
                ft.replace(R.id.container_topbar, topbar, TOPBAR_TAG);
                ft.commitAllowingStateLoss();
            } else {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.container_topbar, topbar, TOPBAR_TAG);
                ft.commitAllowingStateLoss();
            }

        }

        // The content fragment is always recreated with the requested page. It is attached only
        // when the activity layout has the webview container; otherwise the field holds an
        // instance that is never added.
        webpage = CommunityContentFragment.Create(page, songId);

        if(getSongtreeActivity().findViewById(R.id.container_webview) != null) {

            nTrackLog.i("Activity", "SongtreeCommunityFragment webview not null");

            if (fragmentManager.findFragmentByTag(SONGLIST_TAG) != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.container_webview, webpage, SONGLIST_TAG);
                ft.commitAllowingStateLoss();
                nTrackLog.i("Activity", "SongtreeCommunityFragment replaced community fragment");
            } else {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.container_webview, webpage, SONGLIST_TAG);
                ft.commitAllowingStateLoss();
                nTrackLog.i("Activity", "SongtreeCommunityFragment added community fragment");

            }
        }

        // The second restore wires the listeners and the player into the instances just created.
        RestoreObjects();

    }

    /**
     * the fragments might be destroyed in any activity lifetime phase : we have to restore them each time we do something with.
     */
    public void RestoreObjects() {

        // Safe to call repeatedly: it refills only null fields and then re-applies listeners and
        // the player, so callbacks always reach the current fragment instances.
        nTrackLog.i("Activity", "SongtreeCommunityFragment RestoreObjects");

        // Returns early when detached, since the child manager and the activity are not usable
        // then.
        if (getSongtreeActivity() == null)
            return;

        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null) {

            // The top bar is looked up only outside filter mode, so a top bar left over from an
            // earlier setup is not picked up while filtering.
            if (topbar == null && coverArtistIdToFilter == -1)
                topbar = (TopbarFragment) fragmentManager.findFragmentByTag(TOPBAR_TAG);
            if (webpage == null) {

                webpage = (CommunityContentFragment) fragmentManager.findFragmentByTag(SONGLIST_TAG);

            }


            // Diagnostic only: logs whether the content fragment is added and visible, and changes
            // no state.
            Fragment testWebFrag = webpage;


            if(testWebFrag != null) {
                boolean isVisible = testWebFrag.isVisible();
                boolean isAdded = testWebFrag.isAdded();

                Log.d("webpage", "IsAdded: " + Boolean.toString(isAdded) + " isVisible: " + Boolean.toString(isVisible));
            }


            // Fills the top bar from the cached static lastUserInfo, so a recreated bar shows the
            // user without waiting for a new request.
            UpdateUserInfoUI();

            if (webpage != null) {
                webpage.SetCommunityListener(this);
                // The player reaches the content fragment only after the service has connected. A
                // later connection passes it in through the next RestoreObjects call.
                if (playerBinder != null) {
                    webpage.SetPlayer(playerBinder.getPlayer());
                }
                if (webpage != null)
                    webpage.SetListener(this);
                if (topbar != null)
                    topbar.SetListener(this);
            }
        }

    }

    public static int GetSongFromDeeplinkIntent(Intent intent) {
        try {
            if (intent == null)
                return -1;
            String action = intent.getAction();
            if (action == null)
                return -1;
            if (!action.equals(Intent.ACTION_VIEW))
                return -1;
            Uri uri = intent.getData();
            if (uri == null)
                return -1;
            final String scheme = uri.getScheme();
            if (scheme == null)
                return -1;
            if (!scheme.equals("songtreeapp"))
                return -1;
            String songid = uri.getQueryParameter("songid");
            if (songid == null || songid.isEmpty())
                return -1;
            return Integer.parseInt(songid);
        } catch (NumberFormatException e) {
            Log.e("songtree", "parameter songid is not a number");
            return -1;
        } catch (RuntimeException e) {
            Log.e("songtree", "runtime exception in GetSongFromDeeplinkIntent");
            return -1;
        }
    }

    /**
     * notifications
     */
    public static final String NOTIFICATION_ACTION = "com.taltabex.songtree.GOT_NOTIFICATION";
    /**
     * Request code handed to the Play services error dialog in CheckPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = null;
    /**
     * The failed request kept while the servers are set up again. requestRetryListener runs it and
     * clears it.
     */
    private SongtreeApi.SongtreeAsyncRequest requestToRetry = null;
    /**
     * Chosen each time the error box is shown. It tells a retry whether to redo server setup first
     * or run the failed request directly.
     */
    private boolean retryServerSetupFirst = false;

    /**
     * get the SHA-1 of the application's first signature, URL-safe Base64 encoded
     */
    public static String getApplicationSignature(Context context) {
        // Returns null for a null context, a missing package manager, an unknown package, no
        // signatures, or when SHA-1 is unavailable. Otherwise only the first signature is hashed.
        if(context == null)
            return null;
        PackageInfo packageInfo;
        try {
            PackageManager packageManager = context.getPackageManager();
            if(packageManager == null)
                return null;
            String packageName = context.getPackageName();
            packageInfo = packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        if(packageInfo.signatures == null || packageInfo.signatures.length == 0)
            return null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(packageInfo.signatures[0].toByteArray());
            // A 20-byte SHA-1 digest encodes to 27 characters, because NO_PADDING drops the
            // trailing '='. URL_SAFE uses '-' and '_' in place of '+' and '/'.
            return Base64.encodeToString(messageDigest.digest(),
                    Base64.NO_PADDING | Base64.URL_SAFE);

        } catch (NoSuchAlgorithmException e) {

        }

        return null;

    }


    //user ui
    public static UserInfo lastUserInfo;

    /**
     * Whatever result the settings screen returns, onActivityResult answers this request code by
     * running server setup again.
     */
    private void GoToSystemConnectionSettings() {
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), CONNECTION_SETTINGS_REQUEST);
    }

    /**
     * Handles a new intent for an already created screen. The order of checks matters: a
     * notification intent wins, then a deep-linked song, then the my-profile action, and each
     * handled case returns.
     */
    public void onNewIntent(Intent intent) {
        coverArtistIdToFilter = -1;

        // Re-reads the child fragments in case the fields were cleared while the fragment was in
        // the background.
        if (webpage == null)
            RestoreObjects();

        if(CheckShowNotifications(intent)) {
            return;
        }

        int songid = GetSongFromDeeplinkIntent(intent);
        // If the content fragment is still missing, a deep link is not lost silently, but it is
        // not shown either. Handling falls through to the profile check.
        if(-1 != songid){
            if(webpage != null){
                webpage.ShowSongFocus(songid);
                return;
            }
        }
        // ShouldShowMyProfile may also schedule sharing of the last uploaded song, even when it
        // returns false.
        if(ShouldShowMyProfile(getSongtreeActivity(), intent) && webpage != null) {
            webpage.ShowMyProfile();
        }

    }

    /**
     * Needs the view to exist, because getView() returns null before onCreateView and after the
     * view is destroyed.
     */
    private SlidingPaneLayout GetPane() {
        return (SlidingPaneLayout) getView().findViewById(R.id.sliding_pane_layout);
    }

    public void ShowLoginDialog(SongtreeLoginDialog.LoginDialogMode startMode, boolean cancellable) {

        // CreateAndShow can return null, in which case no mode is set. The mode is applied after
        // the dialog has been shown.
        SongtreeLoginDialog dialog = SongtreeLoginDialog.CreateAndShow(getSongtreeActivity(), null, cancellable);

        if (dialog != null)
            dialog.SetMode(startMode);

    }

    public void ShowLoginDialog(SongtreeLoginDialog.LoginDialogMode startMode) {
        ShowLoginDialog(startMode, false);
    }

    @Override
    public void OnRequestErrorActionButtonClicked(RequestErrorBox.Action action, SongtreeApi.SongtreeAsyncRequest requestToRetry) {

        // Only RETRY with a stored request does anything. Boxes shown without a request, such as
        // page-load errors, ignore retry.
        if (RequestErrorBox.Action.RETRY == action && requestToRetry != null) {
            if (retryServerSetupFirst) {
                // The request is stored so requestRetryListener can run it after the servers
                // answer, instead of running it against an unready server.
                SongtreeApi.SetupServers(requestRetryListener);
                this.requestToRetry = requestToRetry;
            } else {
                requestToRetry.Exec();
            }
        } else if (RequestErrorBox.Action.SETTINGS == action) {
            GoToSystemConnectionSettings();
        }

    }

    public void RefreshContentFragment() {
        // Reloads the content fragment's current page. It does nothing until the content fragment
        // exists.
        Log.d("", "ASYNC SETUP - activity load starting page");
        if (webpage != null)
            webpage.Refresh();
    }

    public void ShowRequestErrorBox(String msg, SongtreeApi.SongtreeAsyncRequest requestToRetry, boolean retryFirst) {
        // The flag is stored even when there is no view to show the box, so a later retry follows
        // the most recent choice.
        retryServerSetupFirst = retryFirst;

        RequestErrorBox box = GetRequestErrorBox();
        if (box == null)
            return;

        box.Show(msg, requestToRetry);
    }

    private void HideRequestErrorBox() {
        RequestErrorBox box = GetRequestErrorBox();
        if (box == null)
            return;
        box.Hide();
    }

    private RequestErrorBox GetRequestErrorBox() {
        // Returns null before the view exists or after it is destroyed, so callers simply skip
        // showing or hiding the box.
        if (getView() == null)
            return null;
        return (RequestErrorBox) this.getView().findViewById(R.id.error_msg_box);
    }

    public void ShowAddAvatarIntent(boolean isCoverImage) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // The cover-image choice is encoded in the request code: true gives
        // AVATAR_PICK_REQUEST_MAIN (3) and false gives AVATAR_PICK_REQUEST (1). onActivityResult
        // turns it back into the upload's boolean. The account menu passes true and the photo
        // list's add button passes false.
        startActivityForResult(Intent.createChooser(intent, "Pick image using"), isCoverImage ?
                AVATAR_PICK_REQUEST_MAIN : SongtreeCommunityFragment.AVATAR_PICK_REQUEST);
    }

    public void ShowUserProfile(int userId) {
        if(webpage != null) {
            webpage.ShowUserProfile(userId);
        }
    }
/////////////////////////
// redeem
    public final static int REDEEM_REQ_CODE = 2112;

/////////////////////////
// google

    public final static int GOOGLE_LOGIN_REQUEST = 0;


/////////////////////////
// total list

    @Override
    public boolean OnMenuItemSelected(MenuFragment menuFrag, Page page) {

        // Each menu page maps to one Load call on the content fragment, and that call's boolean is
        // returned. With no content fragment, or for an unmapped page, the result is false.
        if (webpage == null)
            return false;

        switch (page) {

            case SongList:
                return webpage.LoadSongsPage();

            case Loops:
                return webpage.LoadLoopsPage();

            case Genres:
                return webpage.LoadGenresPage();

            case MyProfile:
                return webpage.LoadMySongsPage();

            case Messages:
                return webpage.LoadMessagesPage();

            case Notifications:
                return webpage.LoadNotificationsPage();

            case Info:
                return webpage.LoadInfoPage();

            default:
                Log.w(TAG, "Un-handled songtree menu item selected event");
                return false;


        }
    }

/////////////////////////
// menu

    @Override
    public void OnMenuRecordButtonClicked(MenuFragment menuFrag) {
        // The menu's record button follows the same confirmation flow as the top bar's.
        DoShowRecorder();
    }


/////////////////////////
// user

    @Override
    public void OnAccountOptionSelected(AccountMenu menu, AccountMenu.AccountMenuOption option) {
        switch (option) {
            case Login:
                ShowLoginDialog(SongtreeLoginDialog.LoginDialogMode.Login);
                break;
            case CompleteRegistration:
                Log.d(TAG, "Complete registration");
                // Same as ShowLoginDialog but in CompleteRegistration mode and not cancellable.
                SongtreeLoginDialog dialog = SongtreeLoginDialog.CreateAndShow(getSongtreeActivity(), null, false);
                if (dialog != null) {
                    dialog.SetMode(SongtreeLoginDialog.LoginDialogMode.CompleteRegistration);
                }
                break;
            case Logout:
                // An account that is not fully registered asks for confirmation first, because
                // logging out would lose it for good. A registered account logs out at once.
                if (!SongtreeApi.IsUserFullyRegistered()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getSongtreeActivity());
                    builder.setTitle("Log-out: are you sure?");
                    builder.setMessage("Your account is not completely registered, if you log out now you will lose it forever. Continue?");
                    builder.setPositiveButton("Yes, log out", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            PerformLogout();
                        }
                    });
                    builder.setNegativeButton("No", null);
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    PerformLogout();
                }
                break;
            case SelectAvatar:
                ShowAddAvatarIntent(true);
                break;
            case Menu:
                // The sliding pane opens only when DiapasonApp.IsSongtree() is true; otherwise
                // this option does nothing.
                if (DiapasonApp.IsSongtree()) {
                    SlidingPaneLayout sl = GetPane();
                    sl.openPane();
                }
                break;
            case Report:
                BetaUtils.ReportIssue(getSongtreeActivity(), " Songtree user report", "", false);
                break;
            case Picker:
                if (webpage != null) {
                    webpage.ShowSongPicker(true);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void OnLoginDialogCancelled(SongtreeLoginDialog dialog) {
    }

    @Override
    public void OnLoginChanged(SongtreeLoginDialog dialog, LoginResult loggedIn) {
    }

    /**
     * Logs out app-wide first, then resets the content fragment, and finally refreshes the bar,
     * which clears name and avatar when no user token is left.
     */
    private void PerformLogout() {
        DiapasonApp.Logout(getActivity());
        if (webpage != null)
            webpage.Logout();
        RefreshUserDisplayedInfo();
    }

/////////////////////////
// topbar

    @Override
    public void OnTopbarButtonClicked(TopbarFragment topBarFrag, TopbarFragment.TopbarButton button) {

        switch (button) {

            case USER:
                OnUserButtonClicked();
                break;

            case RECORDER:
                DoShowRecorder();
                break;

            case SEARCH:
                if (webpage != null) {
                    webpage.ShowSearchView();
                }
                break;

            case CLOSE:
                // The checks keep the fragment from being removed twice, for example by a second
                // tap while the first removal is still pending. It is removed from the parent's
                // manager, so the whole community screen closes.
                if (isVisible() && !isDetached() && !isRemoving()) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(this);
                    ft.commitAllowingStateLoss();
                    NativeUtility.CheckShowSingleTrackUI();
                }
                break;
            default:
                Log.w(TAG, "Unhandled top bar button click");
                break;

        }

    }

    public void OnUserButtonClicked() {

        // The account menu calls back into OnAccountOptionSelected with the option the user picks.
        AccountMenu.CreateAndShow(getSongtreeActivity(), this);

    }

/////////////////////////
// content fragment

    /**
     * get notified of the webpage currently shown : update the menu UI.
     */
    @Override
    public void OnContentFragmentPageShown(CommunityContentFragment contentFrag, Page page) {
        // Keeps the menu highlight in step with the page the content fragment actually shows,
        // including pages opened from links rather than from the menu.
        if (menu != null)
            menu.SelectMenuItem(page);
    }

    public void OnWebpageLoadingError() {
        // No retry request is attached, so the box shows only the message and its retry action is
        // ignored.
        ShowRequestErrorBox("Cannot show the page you asked", null);

    }

/////////////////////////
// register GCM notifications

    public void RegisterNotificationsBroadcastReceiver() {
        // mRegistrationBroadcastReceiver must already exist, so
        // CreateNotificationsBroadcastReceiver in onCreateView has to run before this call in
        // onResume. Local broadcasts reach only receivers inside this app process.
        LocalBroadcastManager.getInstance(getSongtreeActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("songtree_notifications_gcm_registration_complete"));
    }

    public void UnregisterNotificationsBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getSongtreeActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    /**
     * create the broadcast receiver notified when the GCM registration completes: warns the user if the token
     * was not sent to the server
     */
    public void CreateNotificationsBroadcastReceiver() {
        // On each registration-complete broadcast, reads a saved flag and shows a toast only when
        // the token was not sent to the server.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean sentToken = PrefManager.LoadBool("songtree_notifications_sent_token_to_gcm_server", false);
                if (!sentToken) {
                    QuickAlert.Toast(nString.get(2351));
                }
            }
        };
    }

    /**
     * check that Google Play services are available, showing the error dialog when the user can resolve the problem
     *
     * @return true if ok
     */
    private boolean CheckPlayServices() {
        // Returns true only on SUCCESS. A problem the user can fix shows the Play services error
        // dialog; any other problem shows a toast. Both cases return false.
        Activity activity = getSongtreeActivity();
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode)) {
                availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                QuickAlert.Toast(nString.get(2352));
            }
            return false;
        }
        return true;
    }


//////////////////////////////////////////////////////
///////////////// DOWNLOADING AND UPLOADING SONGS

    /**
     * handler of the record buttons on the topbar and the menu
     */
    public void DoShowRecorder() {

        // Audio on track 0 or 1 triggers a question. Yes clears the parent info and resets both
        // channels before recording; No keeps the current audio. Both answers open the recorder.
        if (SongtreeUtils.AnyAudioOnTrack(0) || SongtreeUtils.AnyAudioOnTrack(1)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getSongtreeActivity());
            builder.setTitle(nString.get(2348));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SongtreeUtils.ClearParentInfo();
                    dialog.dismiss();
                    CleanupSong();
                    StartRecorder(null, null);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    StartRecorder(null, null);
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();


        } else {
            StartRecorder(null, null);
        }
    }

    public void OnRecClicked(final String id, final String originalFilename, final String singleTrackFilename) {

        // ask before replacing a song that already has content
        boolean askBeforeDownload = true;

        // Decides whether to confirm before the download replaces content. In songtree mode it
        // asks only when track 1 has audio; otherwise it asks when the song has at least one
        // track. For example, NumTracks() == 0 means no prompt.
        if (DiapasonApp.IsSongtree()) {
            askBeforeDownload = SongtreeUtils.AnyAudioOnTrack(1);
        } else {
            if (Song.NumTracks() <= 0)
                askBeforeDownload = false;

        }

        if (askBeforeDownload) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getSongtreeActivity());
            builder.setTitle(nString.get(2348));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // On confirm, the current song is cleared before the download starts, so the
                    // downloaded song opens in an empty session.
                    CleanupSong();
                    DoDownloadSong(id, originalFilename);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();


        } else {
            DoDownloadSong(id, originalFilename);
        }

    }

    /**
     * Downloads into the app cache directory. Completion arrives at
     * apiRequestListener.OnSongDownloaded, which opens the recorder with the file. A null filename
     * or a detached activity throws NullPointerException, which is caught and logged.
     */
    public void DoDownloadSong(String id, String filename) {
        try {
            if (filename.isEmpty()) {
                Log.e(TAG, "song filename url string is empty!");
                return;
            }
            String cacheDirectory = getSongtreeActivity().getCacheDir() + "/";
            SongtreeApi.DownloadSong(id, filename, cacheDirectory, apiRequestListener);
        } catch (NullPointerException e) {
            nTrackLog.d("CommunityActivity", "Null pointer in DoDownloadSong");
            return;
        }
    }


    public void CleanupSong() {
        // In songtree mode only channels 0 and 1 are reset and the song stays open. Otherwise the
        // whole song is closed.
        if (DiapasonApp.IsSongtree()) {
            SongtreeUtils.ResetChannelState(0);
            SongtreeUtils.ResetChannelState(1);
            return;
        }
        Song.Close(true, false);
    }

    public void RecordNewSong() {
        StartRecorder(null, null);
    }

    /**
     * Stops the player only when the service is connected; otherwise there is nothing to stop.
     */
    public void StopCommunityPlayback() {
        if (playerBinder != null)
        {
            playerBinder.getPlayer().Stop();
        }

    }

    private void StartRecorder(String songInfoJson, String filename) {
        // The analytics value tells a recording of a downloaded song (2) from a fresh one (1).
        AnalyticsTracker.SendEvent("Community", "Start recorder", "Start", songInfoJson != null ? 2L : 1L);
        // Community playback is stopped so it does not keep playing over the recorder.
        StopCommunityPlayback();
        Intent intent;
        boolean isSongtree = DiapasonApp.IsSongtree();
        // The activity is picked in priority order: the studio build first, then RecorderActivity
        // outside songtree mode, and SimpleRecorderActivity otherwise.
        if (DiapasonApp.IsStudioStatic()) {
            intent = new Intent(getSongtreeActivity(), StudioActivity.class);
        }
        else if (!isSongtree) {
            intent = new Intent(getSongtreeActivity(), RecorderActivity.class);
        } else {
            intent = new Intent(getSongtreeActivity(), SimpleRecorderActivity.class);
        }
        // Extras are added only when non-empty. A fresh recording started with nulls carries no
        // extras.
        if (songInfoJson != null && !songInfoJson.isEmpty()) {
            intent.putExtra(INTENT_EXTRA_SONGINFO, songInfoJson);
        }
        if (filename != null && !filename.isEmpty()) {
            intent.putExtra(INTENT_EXTRA_SONGFILE, filename);
        }

        startActivity(intent);
    }

    /**
     * Lets other screens open a profile without holding this fragment. It does nothing when no
     * instance is alive.
     */
    public static void StaticShowUserProfile(int id) {
        if (onCommunityStaticReference != null)
            onCommunityStaticReference.ShowUserProfile(id);
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSongtreeActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
        // True only when an active network exists and is connected or connecting. No active
        // network gives false.
        return !(connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting());
    }

/////////////////////////
// api listener

    private SongtreeApi.RequestListener apiRequestListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnLoginRequestCompleted(LoginResult info) {
            // Shows the logged-in screen name in the bar as soon as login completes.
            topbar.SetUserName(info.screenName);
        }

        @Override
        public void OnRegisterRequestCompleted(String userToken, LoginResult info) {
            if (info != null)
                topbar.SetUserName(info.screenName);
        }

        @Override
        public void OnSongDownloaded(SongInfo songInfo, File filename) {
            // A file and its song info together open the recorder on the downloaded song. Either
            // one missing shows the error box with a retry.
            if (filename != null && songInfo != null) {
                StartRecorder(songInfo.json, filename.getPath());
            } else {
                ShowRequestErrorBox("Cannot download the song!", CloneCurrentRequest());
            }
        }

        @Override
        public void OnImageReceived(boolean received, final String filename, int imageId) {

            // Images only feed the top bar, so in filter mode, with no bar, they are ignored.
            if (topbar == null) //we are not in topbar mode
                return;

            //showing the topbar image as passed to filename : WITHOUT the rounding corners

            if (filename == null) {
                // A null filename clears the bar's avatar and stores an empty avatar path.
                // Otherwise the file is decoded as it is and its path is stored.
                topbar.ClearUserAvatar();
                SongtreeApi.SetUserAvatar("");
            } else {
                Bitmap resizedBitmap = BitmapFactory.decodeFile(filename);
                topbar.SetUserAvatar(resizedBitmap);
                SongtreeApi.SetUserAvatar(filename);
            }
        }

        @Override
        public void OnUserInfoReceived(int requestId, UserInfo info) {

            if (topbar == null)
                return;

            // An invalid answer while a token exists means a login problem, so the error box
            // offers a retry. Without a token the user is just logged out, so the bar is cleared.
            if (info == null || !info.valid) {

                if (SongtreeApi.HaveUserToken()) {
                    ShowRequestErrorBox("Something went wrong with login", CloneCurrentRequest());
                } else {
                    topbar.ClearUserName();
                    topbar.ClearUserAvatar();
                }

            } else {
                // The info is cached statically so that top bars created later can show it through
                // UpdateUserInfoUI.
                lastUserInfo = info;
                UpdateUserInfoUI();
                //showing the blocking invite
                if (info.showBlockingInvite > 0)
                    InviteView.ShowInDialog(getSongtreeActivity(), info.showBlockingInvite, false, true, null);

            }


            // Whatever the outcome, a LoginResult is built and sent through the static reference,
            // which calls UpdateLoginTopBar on the live fragment. A null or invalid info gives
            // valid == false and clears the bar.
            LoginResult lr = new LoginResult();

            lr.avatar = (info != null) ? info.avatar : null;
            lr.screenName = (info != null) ? info.screenname : null;
            lr.valid = (info != null && info.valid);

            RefreshLoginBar(lr);


        }


        @Override
        public void OnAvatarUploaded(RequestResult result) {

            // A failed upload shows a retry box. A successful one refetches user info and notifies
            // every registered avatar delegate.
            if (!result.success) {
                ShowRequestErrorBox("Cannot upload profile picture", CloneCurrentRequest());
                return;
            }

            RefreshUserInfo();


        }

        @Override
        public void OnServerSetupCompleted(final boolean success) {
            // The result is posted to the main thread because both outcomes touch views and
            // fragments.
            Handler handler = new Handler(Looper.getMainLooper());

            // The request is captured now, at callback time, so the posted runnable offers a retry
            // of that request.
            final SongtreeApi.SongtreeAsyncRequest theRequest = CloneCurrentRequest();

            handler.post(new Runnable() {
                public void run() {

                    if (success) {
                        Log.d(TAG, "ROTATION - calling after server setup complete from request listner");
                        AfterServerSetupCompleted();
                    } else {
                        // retryFirst is false here, since server setup itself just failed; a retry
                        // runs the captured request directly.
                        ShowRequestErrorBox("Cannot reach Songtree server", theRequest, false);
                    }

                }

            });


        }


    };

    /**
     * once the servers are set up again, executes the request that failed
     */
    private SongtreeApi.RequestListener requestRetryListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnServerSetupCompleted(boolean success) {
            // On success the stored request is taken and cleared before it runs, so a later server
            // setup cannot run it twice.
            if (success) {
                SongtreeApi.SongtreeAsyncRequest request = SongtreeCommunityFragment.this.requestToRetry;
                SongtreeCommunityFragment.this.requestToRetry = null;
                if (request != null) {
                    request.Exec();
                }
                return;
            }
            // On failure the box is shown again with the same request and the default retryFirst
            // of true, so the next retry repeats server setup first.
            ShowRequestErrorBox("Still unable to talk to Songtree server...", SongtreeCommunityFragment.this.requestToRetry);
        }
    };

    /**
     * Fetches this fragment's user info, then notifies every avatar delegate. This fragment is in
     * the list too, so its own OnAvatarUploadedDelegate issues a second GetUserInfo.
     */
    public void RefreshUserInfo() {
        GetUserInfo();
        for (AvatarDelegate delegate : avatarDelegate) {
            delegate.OnAvatarUploadedDelegate();
        }
    }

    public void RefreshUserDisplayedInfo() {
        // With a token, the bar is filled from a fresh request whose answer arrives in
        // OnUserInfoReceived. Without one, the bar is cleared at once.
        if (SongtreeApi.HaveUserToken()) {
            GetUserInfo();
        } else {
            if (topbar != null) {
                topbar.ClearUserName();
                topbar.ClearUserAvatar();
            }
        }
    }

    @Override
    public void OnAvatarUploadedDelegate() {
        GetUserInfo();
    }

    public void GetUserInfo() {
        // The answer arrives at apiRequestListener.OnUserInfoReceived.
        SongtreeApi.GetUserInfo(SongtreeApi.GetUserToken(), RenderingUtils.DipToPix(AVATAR_SIZE), apiRequestListener);
    }

    public void UpdateUserInfoUI() {
        // The cached user info is applied only when a top bar exists. The avatar image is fetched
        // asynchronously and set in OnImageReceived.
        if (topbar == null)
            return;
        if (lastUserInfo != null) {
            topbar.SetUserName(lastUserInfo.screenname);
            SongtreeApi.GetImage(lastUserInfo.avatar, 123456789, apiRequestListener);
        }
    }

/////////////////////////
// STATICS

    public static void RefreshLoginBar(LoginResult lr) {

        // Forwards to the live fragment's UpdateLoginTopBar, and does nothing when no instance is
        // alive.
        if (SongtreeCommunityFragment.onCommunityStaticReference != null) {
            SongtreeCommunityFragment.onCommunityStaticReference.Refresh(lr);
        }


    }

    public static void RefreshUserInfoStatic() {

        // Lets code outside this class trigger RefreshUserInfo on the live fragment.
        if (SongtreeCommunityFragment.onCommunityStaticReference != null) {
            SongtreeCommunityFragment.onCommunityStaticReference.RefreshUserInfo();
        }


    }

    public static void OnShareButtonClicked(Context con, String screenName) {
        AnalyticsTracker.SendEvent(screenName, "Share clicked");

        // The context must be an Activity, because it is cast directly. It also becomes the
        // QuickAlert context before any alert is shown.
        Activity activity = (Activity) con;
        QuickAlert.SetContext(activity);
        // A song judged too short shows an info alert and records the event instead of opening the
        // upload dialog.
        if (SongtreeUtils.IsSongTooShort()) {
            AnalyticsTracker.SendEvent(screenName, "Song too short");
            QuickAlert.Info(nString.get(2346), nString.get(2347));
            return;
        }
        SongtreeUploadDialog.CreateAndShow(activity);
    }

    public static int lastUploadedSongId = -1;
    public static final String SHOW_MY_PROFILE_ACTION = "com.taltabex.songtree.SHOW_MY_PROFILE";

    /**
     * The checks short-circuit, so ShouldShowMyProfile, and any share it schedules, runs only when
     * the intent is neither a notification nor a deep link.
     */
    public static boolean IsIntentForMe(Activity activity, Intent intent) {

        return ShouldShowNotifications(intent) || -1 != GetSongFromDeeplinkIntent(intent) || ShouldShowMyProfile(activity, intent);

    }

    /**
     * Matches only the exact NOTIFICATION_ACTION. A null intent or null action gives false.
     */
    private static boolean ShouldShowNotifications(Intent intent) {
        if (intent == null)
            return false;
        String action = intent.getAction();
        if (action == null)
            return false;
        if (action.equals(NOTIFICATION_ACTION))
            return true;
        return false;
    }

    /**
     * The result depends only on whether the action is SHOW_MY_PROFILE_ACTION. Separately, a
     * pending upload id is consumed: it is reset to 0 at once, so the share below happens only
     * once. For example, action SHOW_MY_PROFILE_ACTION with lastUploadedSongId 57 returns true and
     * shares song 57's link once.
     */
    private static boolean ShouldShowMyProfile(final Activity activity, Intent intent) {
        boolean show;
        boolean showMyProfile = false;

        if (intent == null)
            return false;
        String action = intent.getAction();
        if (action != null && action.equals(SHOW_MY_PROFILE_ACTION)) {
            showMyProfile = true;
        }

        final int songId = SongtreeUploadDialog.lastUploadedSongId;
        if (songId != 0) {
            SongtreeUploadDialog.lastUploadedSongId = 0;

            // The share is posted 100 ms later on the main thread, after the current setup work,
            // and uses the upload's screen name and song name to build the page link.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    String screenName = SongtreeUploadDialog.lastUploadedScreenName;
                    String songName = SongtreeUploadDialog.lastUploadedName;
                    String link = SongtreeUrl.GetSongPage(songId, screenName, songName);

                    Intents.ShareLink(activity, "Listen to this song on Songtree", link, songId);
                }
            }, 100);
        }
        show = showMyProfile;
        return show;
    }

    /**
     * Brings the user back to the community screen with the my-profile action, so SetupView or
     * onNewIntent opens the profile.
     */
    public static void OnSongUploaded(Context context) {
        if (context == null)
            return;
        Intent intent;
        // The studio build brings an existing StudioActivity to the front. Other builds start
        // CommunityActivityFullscreen in a fresh task, which clears the previous task's
        // activities.
        if (DiapasonApp.IsStudioStatic()) {
            intent = new Intent(context, StudioActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        else {
            intent = new Intent(context, CommunityActivityFullscreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.setAction(SHOW_MY_PROFILE_ACTION);
        context.startActivity(intent);
    }

    private boolean CheckShowNotifications(Intent intent) {
        Log.d("REQUESTDEBUG","CheckShowNotifications: " + intent.getAction());

        // Returns false for any intent that is not a notification, so onNewIntent goes on to its
        // other checks.
        if (!ShouldShowNotifications(intent))
            return false;

        Log.d(TAG, "NOTIFY REQUESTDEBUG - notification intent");

        // With the server ready, the notifications page loads right away. Otherwise only server
        // setup is started and the page is not opened from here. The method still returns true, so
        // onNewIntent stops.
        if (SongtreeUrl.ServerIsDownloaded()) {
            Log.d(TAG, "NOTIFY REQUESTDEBUG - server already downloaded");
            if (webpage != null) {
                webpage.LoadNotificationsPage();
            }
        } else {
            Log.d(TAG, "NOTIFY REQUESTDEBUG - server not downloaded");

            SongtreeApi.SetupServers(apiRequestListener);
        }

        return true;
    }


/////////////////////////
// activity

    @Override
    public void onDestroy() {

        // Pending requests are cancelled first, so their callbacks do not touch views that are
        // being torn down.
        apiRequestListener.CancelAllRequests();
        avatarDelegate.remove(this);

        if (topbar != null) {
            topbar.SetListener(null);
        }

        if (DiapasonApp.IsSongtree()) {
            // The QuickAlert context is cleared only in songtree mode.
            QuickAlert.ClearContext(getSongtreeActivity());
        }

        Log.d(TAG, "PLAYSERV - activity " + this + " ondestroy()");

        // Player listeners are detached and the service unbound before the static reference is
        // cleared.
        UnbindFromPlayerService();

        onCommunityStaticReference = null;
        DiapasonApp.RemoveLogoutListener(logoutListener);
        super.onDestroy();
    }

    public void UpdateLoginTopBar(LoginResult info) {

        // Called through the static reference. With no top bar, as in filter mode, nothing
        // changes.
        if (topbar != null) {
            if (info == null || !info.valid) {
                topbar.ClearUserName();
                topbar.ClearUserAvatar();
            } else {
                topbar.SetUserName(info.screenName);

                // With a valid login, the avatar is requested and the content page reloaded, so it
                // reflects the logged-in user.
                SongtreeApi.GetImage(info.avatar, 123456789, apiRequestListener);

                webpage.Refresh();

            }
        }

    }

    private void SetupView(boolean isUserInitiated) {

        // Returns early when detached, because intents, layout and child fragments all need the
        // activity.
        if (getSongtreeActivity() == null) //Is Not Attached!
        {
            return;
        }

        int iSongId;
        Page startPage = Page.SongList;

        // The start page and the id are chosen in priority order: cover-artist filter (artist id),
        // my profile (0), notifications (-1), deep-linked song (song id), and otherwise SongList.
        // For example, a deep link with songid=42 gives SongFocus with 42, and no link gives
        // SongList with -1.
        if (coverArtistIdToFilter != -1) {

            startPage = Page.CoverArtistFilter;
            iSongId = coverArtistIdToFilter;
        } else if (ShouldShowMyProfile(getSongtreeActivity(), getSongtreeActivity().getIntent())) {

            startPage = Page.MyProfile;
            iSongId = 0;
            if (getSongtreeActivity().getIntent() != null) {
                // The action is blanked so a later setup on the same activity intent does not open
                // the profile again.
                getSongtreeActivity().getIntent().setAction("");
            }
        } else if (ShouldShowNotifications(getSongtreeActivity().getIntent())) {
            Log.d("REQUESTDEBUG", "ASYNC SETUP showing notifications");

            startPage = Page.Notifications;
            iSongId = -1;
            if (getSongtreeActivity().getIntent() != null) {
                // The action is blanked here for the same reason, so the notifications page is not
                // reopened.
                getSongtreeActivity().getIntent().setAction("");
            }
        } else {
            iSongId = GetSongFromDeeplinkIntent(getSongtreeActivity().getIntent());
            if (-1 != iSongId) {
                startPage = Page.SongFocus;
            }
        }

        SetupFragments(startPage, iSongId);
        // The user info is refreshed after the fragments exist, so its answer finds the new top
        // bar.
        RefreshUserDisplayedInfo();
        viewSetupUp = true;

    }

    public void ShowSongListFromActivity() {
        // Forces a full rebuild of the fragments from the current intent, whatever the saved-state
        // flag says.
        SetupView(true);
    }


    public void setupViewsAfterAllOk() {

        // A fresh start builds the fragments. After recreation from saved state the children
        // already exist, so they are reattached and the user info refetched.
        if (!lastSavedInstanceStateExisted) {
            SetupView(false);
        } else {
            RestoreObjects();
            RefreshUserInfo();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        QuickAlert.SetContext(getSongtreeActivity());
        DiapasonApp.InitializeFacebookSdk(getSongtreeActivity());

        FragmentManager fragmentManager = getChildFragmentManager();
        // The menu is created on every call. It replaces one that survived recreation, so only one
        // menu stays attached and it reports to this instance.
        MenuFragment menuFrag = (MenuFragment) fragmentManager.findFragmentByTag(MENU_TAG);
        menu = MenuFragment.Create(getSongtreeActivity());
        if (menuFrag != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container_menubar, menu, MENU_TAG);
            ft.commitAllowingStateLoss();
        } else {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.container_menubar, menu, MENU_TAG);
            ft.commitAllowingStateLoss();
        }

        menu.SetListener(this);

        // The error box belongs to this fragment's layout, which onCreateView inflated earlier, so
        // it can already be found here.
        RequestErrorBox errorBox = GetRequestErrorBox();

        if (errorBox != null) {
            errorBox.SetListener(this);
        }

        // The server configuration is one of the two gates. If it is not ready, setup starts and
        // OnServerSetupCompleted later calls AfterServerSetupCompleted. If it is ready, the call
        // here completes setup when the player service connected first.
        if (!SongtreeUrl.ServerIsDownloaded()) {
            SongtreeApi.SetupServers(apiRequestListener);
        } else {
            Log.d("", "ASYNC SETUP - serve setup completed from oncreate");
            AfterServerSetupCompleted();
        }

        DiapasonApp.AddLogoutListener(logoutListener);

    }

    @Override
    public void onPause() {
        super.onPause();
        // A cover-artist filter lasts only until the screen is paused.
        coverArtistIdToFilter = -1;
        Log.d(TAG, "ASYNC SETUP - activity onPause()");
        // Paired with the registration in onResume, so the receiver is active only while the
        // fragment is resumed.
        UnregisterNotificationsBroadcastReceiver();
        // Community playback is stopped on pause only in the studio build.
        if ((DiapasonApp.IsStudioStatic()))
            StopCommunityPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();

        nTrackLog.i("Activity", "SongtreeCommunityFragment onResume");
        RegisterNotificationsBroadcastReceiver();
        // QuickAlert is pointed back at this activity, since other screens may have changed its
        // context.
        QuickAlert.SetContext(getSongtreeActivity());


    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "PERSISTENCE - activity " + this + " onStart()");
        SetupAnalyticsTracker();

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "PLAYSERV - activity " + this + "onStop()");
        FragmentManager fragmentManager = getChildFragmentManager();

        // A stop means the fragment goes through a full setup the next time setupViewsAfterAllOk
        // runs.
        lastSavedInstanceStateExisted = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to

        SongtreeLoginDialog dialog = (SongtreeLoginDialog) Find("only_one_songtree_login_dialog_at_a_time");

        if (dialog != null) {
            if (dialog.HandleActivityResult(requestCode, resultCode, data))
                return;
        }

        if (requestCode == AVATAR_PICK_REQUEST || requestCode == AVATAR_PICK_REQUEST_MAIN) {

            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri == null) {
                    QuickAlert.Info(nString.get(2349), nString.get(2350));
                    return;
                }

                // The picked image is copied to the cache first, and only if that fails is a
                // direct file path resolved. Either way the upload receives a local path, and the
                // boolean says whether it is the main avatar.
                String url = FileUriUtils.copyUriToCache(getSongtreeActivity(), uri);
                if (url == null || url.isEmpty()) {
                    url = FileUriUtils.getPath(getSongtreeActivity(), uri);
                }
                if (url == null || url.isEmpty()) {
                    QuickAlert.Info(nString.get(2349), nString.get(2350));
                } else {
                    SongtreeApi.UploadAvatar(url, (requestCode == AVATAR_PICK_REQUEST_MAIN), SongtreeApi.GetUserToken(), apiRequestListener);
                }
            } else {
                QuickAlert.Info(nString.get(2349), nString.get(2350));
            }
            return;
        }

        if (requestCode == CONNECTION_SETTINGS_REQUEST) {
            // After the user returns from the network settings, server setup runs again whatever
            // the result code.
            SongtreeApi.SetupServers(apiRequestListener);
            return;
        }

        Log.d(TAG, "... call super.onactivityresult()");
    }

    /**
     * on back pressed, forward it to the content fragment
     *
     * @return if back was handled
     */
    public boolean onBackPressed() {

        // Returns true only when the content fragment handled back itself, for example by closing
        // an inner view. Otherwise back is left to the caller.
        if (webpage != null) {
            if (webpage.OnBackPressed()) {
                return true;
            }
        }

        return false;
    }

/////////////////////////
// connection callbacks

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int mode) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Has to be called before the view is set up, because SetupView reads this value to pick the
     * filter page and SetupFragments reads it to drop the top bar.
     */
    public void setCoverArtistIdToFilter(int artistIdToFilter) {
        this.coverArtistIdToFilter = artistIdToFilter;
    }

/////////////////////////
// UI


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String country;

        try {
            // Reads the three-letter country code of the current locale, such as "USA".
            // getISO3Country throws MissingResourceException when the locale has no such code, and
            // "N-A" is sent instead.
            country = getResources().getConfiguration().locale.getISO3Country();
        } catch (MissingResourceException ex) {
            nTrackLog.i(TAG, "Error getting country code");
            country = "N-A";
        }

        SongtreeApi.SetCountryCode(country);

        // Published before anything else, so static callers and API callbacks can reach this
        // instance while setup goes on.
        SongtreeCommunityFragment.onCommunityStaticReference = new CommunityStaticReference();
        SongtreeCommunityFragment.onCommunityStaticReference.activity = this;

        Log.d(TAG, "PLAYSERV - activity " + this + " onCreate");

        // The player service is started here, so its connection can arrive before or after
        // onActivityCreated starts server setup.
        StartPlayerService();

        // The receiver must exist before onResume registers it.
        CreateNotificationsBroadcastReceiver();

        if (savedInstanceState == null) {
            Log.d(TAG, "ROTATION - no saved instance state");
        } else {
            lastSavedInstanceStateExisted = true;
            Log.d("", "ROTATION - there's a saved instance state, setting lastSavedInstanceStateExisted true");
        }

        // A single static listener shared by the photo list. Each new fragment replaces it, and
        // adding a photo picks a non-cover image.
        PhotosListView.photosListener = new PhotosListView.PhotosListener() {
            @Override
            public void OnAddPhoto(int index) {
                ShowAddAvatarIntent(false);
            }
        };

        // Joins the static avatar list, so RefreshUserInfo on any instance also refetches this
        // one's user info.
        avatarDelegate.add(this);

        View view;

        // The studio build uses its own community layout; both layouts hold the containers and the
        // error box this class looks up.
        if (DiapasonApp.IsStudioStatic()) {
            view = inflater.inflate(R.layout.songtree_community_ntrack, container, false);
        } else {
            view = inflater.inflate(R.layout.songtree_community, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

}
