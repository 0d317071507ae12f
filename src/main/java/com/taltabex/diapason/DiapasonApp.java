/*
 * Application object that loads the native libraries, sets up native and Java subsystems in a
 * fixed order, and offers app-wide helpers for audio start, permissions, storage paths,
 * legacy-storage migration and logout. attachBaseContext starts the library load, and onCreate
 * blocks in WaitUntilLoaded before OnNativeLibrariesLoaded calls into native code.
 * OnNativeLibrariesLoaded skips all of that work when loading failed. Static state such as
 * currentApp, price, the Facebook flag and the logout listeners is shared across the process, and
 * the constructor sets currentApp. Migration copies the legacy folder into the app's external
 * files folder on a background thread through MigrateFilesTask, and progress and completion are
 * posted back to the main looper.
 */
package com.taltabex.diapason;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.AppStartTime;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.CommonUtilities;
import com.taltabex.common.Configuration;
import com.taltabex.common.CrashLoggerCrashlytics;
import com.taltabex.common.Dbg;
import com.taltabex.common.ExternalStorageRoot;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.MidiHandler;
import com.taltabex.common.NativeLibraries;
import com.taltabex.common.PermissionManager;
import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.UsbHandler;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.nTrackHttpRequest;
import com.taltabex.common.nTrackLog;
import com.taltabex.songtree.SongtreeApi;
import com.taltabex.studio.PurchaseManagerStudio;
import com.taltabex.studio.R;
import com.taltabex.studio.SaveDialog;
import com.taltabex.studio.StudioActivity;
import com.taltabex.studio.Transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.BaseApplication;

public class DiapasonApp extends BaseApplication implements PermissionManager.PermissionStateChangeListener
{
    /**
     * Bytes per mebibyte (2^20), so 3145728 allocated bytes log as 3.0.
     */
    protected static final float    MBTOB            = 1048576.0f;
    /**
     * Native heap size at the previous PrintNativeMemoryInfo call. It starts at 0, so the first
     * call's difference equals the whole allocation.
     */
    protected static long           lastNativeAllocatedSize = 0;
    /**
     * Price text used by GetPrice and GetPriceInBraces. An empty string means no price is known,
     * and GetPriceInBraces then returns an empty string.
     */
    protected static String         price                = "";
    /**
     * Must match all of Build.DEVICE through String.matches, with at least one character before
     * "_cheets" or after "cheets_". So "abc_cheets" matches but a bare "cheets" does not.
     */
    private static final String     ARC_DEVICE_PATTERN   = ".+_cheets|cheets_.+";
    private static final String     TAG                  = "Tunewave App";
    /**
     * Preference key for a pending Facebook login. When it is set, OnNativeLibrariesLoaded
     * initializes the Facebook SDK at startup.
     */
    private static final String     FACEBOOK_LOGIN_PENDING_PREF   =   "facebook_login_pending";

    public  static boolean          crashlyticsLoaded    = false;
    public  static boolean          activityCreated      = false;
            /**
             * Last constructed instance, set in the constructor and returned by getCurrentApp.
             */
            static DiapasonApp      currentApp;
    /**
     * Set only after FacebookSdk.sdkInitialize succeeds, so a failed attempt can be tried again on
     * a later call.
     */
    private static boolean          facebookSdkInitialized = false;

    /**
     * Marker file written into the legacy folder after a migration. needsMigration treats its
     * presence as meaning the migration is done.
     */
    static final String MigratedMarkerFilename = ".this_folder_has_been_migrated.m4a";

    public      ToggleButton                globalToggleSound;
    public      boolean                     isPlaying;
    /**
     * Holds 0, 1 or 2, chosen by SetLanguage from the language code and passed on to native code.
     */
    public      int                         noteNamingConvention;
            CommonUtilities         utilities;
            PermissionManager       permissionManager;
            /**
             * True when AudioDevice.LoadAudioSettings found saved settings during startup. In that
             * case SetupAudio skips the quick fast-path setup.
             */
            boolean                 audioSettingsLoaded = false;
            /**
             * Count of entries moved in the current migration. migrate resets it on the worker
             * thread, and MigrateFilesCountUpdate increments it on the main thread.
             */
            int                     filesMoved;


    public static native boolean         WantDegradeVulkan();
    public static native void            SetWantDegradeVulkan(boolean want);
    public static native String          GetNativeSetting(String key);
    public static native void            SetNativeSetting(String key, String value);
    public static native void            SetupSongForThreadUI();
    public static native void            UIActionFinished();
    public  native void                  SetNativeAssetManager(AssetManager assetManager);
    public  native void                  InitNativeObject();
    public  native void                  InitNativeApplication(boolean isdemo, boolean crashlyticsLoaded, String iso3Language);
    public  native void                  OnQuickAlertDismiss(int id);

    public  native float                 GetBaseFreq();
    public  native void                  CalibrateBaseFreq(float baseFreq);
    public  native boolean               IsBaseFreqNonStandard();
    public  native void                  ResetBaseFreq();
    public  native int                   GetNumberOfTunerLines();

    public static native void    SetUseGraphicsAcceleration(boolean val, float refreshRate, boolean instantUpdate);

    public static native void    ReloadLanguage(String iso);
    public static native boolean IsOnboardingShown();
    public static native void    SetUIScale();

    /**
     * Reloads native language strings using the three-letter language code that CommonUtilities
     * currently reports.
     */
    public static void ReloadLanguage()
    {
        ReloadLanguage(CommonUtilities.GetLanguageIso3());
    }

    /**
     * Stores the user DIP before the native UI scale is recomputed, in that order.
     */
    public static void SetUIScaleUser()
    {
        RenderingUtils.SetUserDip();
        DiapasonApp.SetUIScale();
    }

    public    static ArrayList<LogoutListener>            logoutListeners = new ArrayList<LogoutListener>();
    private   static void                                 onLogoutComplete() {}

    /**
     * Duplicates are allowed, so each add needs its own remove.
     */
    static public void AddLogoutListener(LogoutListener listener)
    {
        logoutListeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first equal entry, and a listener that is not registered is
     * ignored.
     */
    static public void RemoveLogoutListener(LogoutListener listener)
    {
        if (logoutListeners.contains(listener))
            logoutListeners.remove(listener);
    }

    /**
     * When start_stop is true the audio device is stopped; when it is false the device and the
     * audio engine are started. If no saved settings were loaded and the fast path exists, OpenSL
     * is first set up with the device's optimal rate and buffer size, 2 total channels and 1 input
     * channel. initialAudioStartupOver is set in either branch.
     */
    public void SetupAudio(boolean start_stop)
    {
        if(!audioSettingsLoaded && AudioDevice.IsFastPathAvailable()) {
            int totalChannels = 2;

            int buffersize = AudioDevice.GetOptimalFramesPerBuffer();
            int samplerate = AudioDevice.GetOptimalSampleRate();
            int inChannels = 1;
            AudioDevice.QuickOpenSLSetup(samplerate, buffersize, totalChannels, inChannels);
        }
        if(start_stop) {
            AudioDevice.Stop();
        } else {
            AudioDevice.Start();
            StartAudio2();
        }
        initialAudioStartupOver = true;
    }

    /**
     * Starts the device and the engine, then shows the permission snackbar, including the
     * microphone entry, when the last audio open failed.
     */
    public void StartAudio(final Activity activity, final View v) {
        AudioDevice.Start();
        StartAudio2();

        if (!AudioDevice.IsLastAudioOpenOk()){
            ShowPermissionSnackbar(activity, v, true);
        }

    }

    public void StartAudio2() {
        Transport.StartAudioEngine();
    }

    public static DiapasonApp getCurrentApp()
    {
        return currentApp;
    }

    public boolean IsStudio() {
        return utilities.IsStudio();
    }

    public boolean IsStudioPro() {
        return utilities.IsStudioPro();
    }


    public boolean IsStudioDemo() {
        return utilities.IsStudioDemo();
    }

    public boolean IsTuner() {
        return utilities.IsTuner();
    }

    public boolean IsTest()
    {
        return utilities.IsTest();
    }

    public void DummyFunction()
    {
        Log.i("TunewaveApp", "HI! I'm dummy!");
    }

    public void SetExternalStorageRoot(String path)
    {
        utilities.SetExternalStorageRoot(path);
    }

    public PermissionManager GetPermissionManager() { return permissionManager; }

    public String GetStoragePath()
    {
        return utilities.GetStoragePath(this);
    }

    public String GetAppDataPath()
    {
        return utilities.GetAppDataPath(this);
    }


    public String GetCachePath()
    {
        return utilities.GetCachePath(this);
    }


    public void ResetStoragePath()
    {
        utilities.ResetStoragePath(this);
    }

    /**
     * Free bytes usable on the volume that holds path, computed as block size times available
     * blocks. For example, 4096 × 250000 gives 1024000000 bytes.
     */
    public long GetAvailableSpace(String path)
    {
        StatFs stat = new StatFs(path);
        long bytesAvailable;
        bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        return bytesAvailable;
    }

    public static String GetPrice()
    {
        return price;
    }

    /**
     * Wraps the price in spaces and parentheses, so "2.99" becomes " (2.99) ". With no price it
     * returns "", so callers can append the result unconditionally.
     */
    public static String GetPriceInBraces()
    {
        if(price.isEmpty()) return "";
        else return " (" + price + ") ";
    }

    public static void SetPrice(String price)
    {
        DiapasonApp.price = price;
    }


    /**
     * Records the app start time in AppStartTime. On API 24 and above the process start uptime is
     * used. Below that, or when that start is over 59 seconds old, appStartupTime is used instead.
     * Example: a process start of 1000 ms and a current time of 70000 ms differ by 69000 > 59000,
     * so the class-load time is used.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void FixupStartTime() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            AppStartTime.SetStartTime(appStartupTime);

            return;
        }

        long startTime = android.os.Process.getStartUptimeMillis();
        long nowTime = SystemClock.uptimeMillis();
        // Fall back to the class-load time when the process start time is too old
        if (nowTime - startTime > 59000)
        {
            AppStartTime.SetStartTime(appStartupTime);
            return;
        }

        AppStartTime.SetStartTime(startTime);

    }

    /**
     * Set by the first SetupAudio call, whichever branch it takes.
     */
    boolean initialAudioStartupOver = false;

    public boolean isInitialAudioStartupOver() {
        return initialAudioStartupOver;
    }

    /**
     * Runs before attachBaseContext, so field initializers such as libraries and startDelta
     * already exist when that method runs. Publishes this instance through currentApp.
     */
    public DiapasonApp()
    {
        super();
        utilities = new CommonUtilities();
        permissionManager = new PermissionManager(utilities, this);
        filesMoved = 0;
        currentApp = this;
    }

    /**
     * Calls the superclass first, then waits for the library load that attachBaseContext started
     * before native initialization runs. Crashlytics collection is enabled afterwards even if
     * library loading failed. An UnsatisfiedLinkError there is caught so that startup continues.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        CommonUtilities.SetupPackage(this);

        // startDelta was measured in attachBaseContext, before this wait, so the logged start
        // value does not include the wait.
        long appCreateTime = startDelta;
        libraries.WaitUntilLoaded();
        OnNativeLibrariesLoaded(appCreateTime);

        AnalyticsTracker.Setup(this);

        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

            crashlyticsLoaded = true;
            nTrackLog.setCrashLogger(new CrashLoggerCrashlytics());
        } catch(UnsatisfiedLinkError err) {
            nTrackLog.d("AppCreate", "UnsatisfiedLinkError initializing crashlytics");
        }

    }

    NativeLibraries libraries = new NativeLibraries();
    long startDelta = 0;

    /**
     * Starts native library loading as early as possible. The listener reports result -1 to
     * analytics. Result -2 goes to analytics and also to Crashlytics with the full load error.
     * Anything thrown while starting the load is only logged, so the base context still attaches.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {

            LoadLibraries((result) -> {

                if(result == -1) {
                    SendAnalytics(true,"","Startup","FailedNeon");
                } else if(result == -2)
                {
                    String loadError = libraries.lastLoadErrorMessage;
                    // The analytics label is cut to 120 characters, while the Crashlytics report
                    // below gets the full message.
                    if(loadError != null && loadError.length() > 120) loadError = loadError.substring(0, 120);
                    SendAnalytics(true,loadError != null ? loadError : "","Startup","FailedLoadLibrary");

                    try {
                        // Report the load failure to Crashlytics too
                        throw new UnsatisfiedLinkError("Native library load failure: " + libraries.lastLoadErrorMessage);
                    } catch (Throwable t) {
                        FirebaseCrashlytics.getInstance().recordException(t);
                        FirebaseCrashlytics.getInstance().checkForUnsentReports();
                    }
                }
            });

            long now = SystemClock.uptimeMillis();


            // Time from the recorded start to this point; it is only logged later by
            // OnNativeLibrariesLoaded.
            startDelta = now - AppStartTime.Get();

        } catch(Throwable t)
        {
            nTrackLog.i("AppStart", "Failed to start async native library load: " + t);
        }
    }

    /**
     * The IsTuner and IsSongtree flags are passed to the loader, and the listener receives the
     * numeric load result.
     */
    public void LoadLibraries(final NativeLibraries.Listener libraryLoadListener)
    {
        libraries.Load(IsTuner(), IsSongtree(), libraryLoadListener);
    }

    /**
     * Uptime at the moment this class was initialized, used as the fallback start time in
     * FixupStartTime.
     */
    public static long appStartupTime = SystemClock.uptimeMillis();

    /**
     * Does nothing when native loading failed, since several of the steps below are native
     * methods. InitNativeObject runs first. Common preferences are set before any preference is
     * read (the Facebook flag and graphics acceleration). The refresh rate stays at 30 when no
     * display is returned. Audio settings, configuration and MIDI are loaded before
     * InitNativeApplication, and FixupStartTime runs just before the start time is read to compute
     * the elapsed time for logging and analytics.
     */
    private void OnNativeLibrariesLoaded(long appCreateTime) {

        if(NativeLibraries.libraryLoadingError) return;

        Log.i("Tunewave Application", "Creating Tunewave Application");
        isPlaying = false;

        Dbg.SetAppContext(this);

        InitNativeObject();
        nTrackHttpRequest.SetContext(this);
        UsbHandler.SetHasUsbHostFeature(getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST));

        PrefManager.SetCommonPreferences(this);
        if(IsFacebookLoginPending()) {
            InitializeFacebookSdk(this);
        }
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        float refreshRate = 30.0f;
        if (d != null) refreshRate = d.getRefreshRate();
        SetUseGraphicsAcceleration(PrefManager.LoadBool("UseGraphicsAcceleration", PrefManager.DefaultGraphicsAccelleration()), refreshRate, false);
        AudioDevice.Init(this);
        SetLanguage();
        SongtreeApi.SetupAppProperties(this);
        RenderingUtils.SetAllMetrics(this);
        SetNativeAssetManager(getAssets());

        audioSettingsLoaded = AudioDevice.LoadAudioSettings(false);

        Configuration.Load();
        MidiHandler.Instance().SetupMidi(this);

        InitNativeApplication(IsStudioDemo(), crashlyticsLoaded, CommonUtilities.GetLanguageIso3());

        LatencyCompensation.Load();
        AudioDevice.CheckApplyFastPathSettingsNow();

        FixupStartTime();

        long now = SystemClock.uptimeMillis();
        long startTime = AppStartTime.Get();


        long elapsed = now - startTime;

        nTrackLog.i("AppStart", "DiapasonApp::onCreate started at: " + Long.toString(appCreateTime) + " finished " + Long.toString(elapsed) + " ms");


        AnalyticsTracker.SendEvent("AppStart", "DiapasonAppOnCreate", "Finish", elapsed);
    }

    /**
     * Logs the native heap's allocated and free sizes in MiB, plus the change since the previous
     * call, then stores the current size for the next call. Example: 10485760 bytes now after
     * 8388608 before logs 10.0 with a difference of 2.0.
     */
    static public void PrintNativeMemoryInfo()
    {
        long allocated = Debug.getNativeHeapAllocatedSize();
        float nativeHeapInfo = allocated / MBTOB;
        Log.i("Tunewave Memory", " MEMORY allocated in native heap: " + nativeHeapInfo +
                " DIFFERENCE from previous call: " + (allocated - lastNativeAllocatedSize)/MBTOB + " (free:" + (Debug.getNativeHeapFreeSize() / MBTOB) + ")");
        lastNativeAllocatedSize = allocated;
    }


    /**
     * With isEvent true it sends an event with category, action and label. With isEvent false it
     * sends a screen view named by action only, and category and label are not used.
     */
    public void SendAnalytics(boolean isEvent, String category, String action, String label)
    {
        if(isEvent) {
            AnalyticsTracker.SendEvent(category, action, label);
        } else {
            AnalyticsTracker.SendScreenView(action);
        }
    }

    public static boolean IsStudioStatic()
    {
        return CommonUtilities.IsStudioStatic();
    }

    public static boolean IsStudioProStatic()
    {
        return CommonUtilities.IsStudioProStatic();
    }
    public static boolean IsStudioDemoStatic()
    {
        return CommonUtilities.IsStudioDemoStatic();
    }
    public static boolean IsTunerStatic()
    {
        return CommonUtilities.IsTunerStatic();
    }

    public static boolean IsAdSupportedActive()
    {
        return  PrefManager.LoadBool("ntrackadsupported", false);
    }

    public static boolean IsPro()
    {
        return CommonUtilities.IsPro();
    }

    public static boolean IsBeta()
    {
        return CommonUtilities.IsBeta();
    }

    public static boolean IsSongtree()
    {
        return CommonUtilities.IsSongtree();
    }

    public static boolean GetStoragePermissionGranted() {
        return PermissionManager.GetStoragePermissionGranted();
    }

    /**
     * Storage permissions for the running API level. Below 30 it returns WRITE_EXTERNAL_STORAGE
     * and READ_EXTERNAL_STORAGE. From 30 to 32 it returns READ_EXTERNAL_STORAGE only. From 33 on
     * it returns READ_MEDIA_AUDIO only.
     */
    public static ArrayList<String> GetStoragePermissions()
    {
        ArrayList<String> permissions = new ArrayList<>();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 30)
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        if (sdk >= 33) {
            permissions.add("android.permission.READ_MEDIA_AUDIO");
            return permissions;
        }
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        return permissions;
    }

    public static boolean IsChromeOS() {
        return Build.DEVICE != null && Build.DEVICE.matches(ARC_DEVICE_PATTERN);
    }

    public static boolean isDeviceInteractive(Context context)
    {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * Reports locked only when the keyguard is up and the screen is not interactive. A keyguard on
     * an interactive screen counts as unlocked.
     */
    public static boolean isDeviceLocked(Context context)
    {
        boolean locked = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()
                && !isDeviceInteractive(context);
        Log.d("isDeviceLocked", "Device is " + (locked ? "locked" : "unlocked") + ".");
        return locked;
    }

    /**
     * Below API 33 notifications need no runtime permission, so the method returns true there.
     */
    public boolean IsNotificationPermissionGranted(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false for tuner builds, for a null context when the SDK is not yet initialized, and
     * when the SDK throws a RuntimeException. Returns true once the SDK is initialized, and later
     * calls return true without initializing again. The application context is used instead of the
     * passed one when it is available.
     */
    public static boolean InitializeFacebookSdk(Context context) {

        if(IsTunerStatic()) return false;
        if(facebookSdkInitialized) return true;

        try {

            if(context != null) {
                Context appContext = context.getApplicationContext();
                if (appContext != null) context = appContext;

                FacebookSdk.sdkInitialize(context);
                facebookSdkInitialized = true;

                return true;
            }
        } catch(RuntimeException re)
        {
            Log.e(TAG, "Facebook SDK initialization failed", re);
        }

        return false;
    }

    public static void SetFacebookLoginPending(boolean isPending) {
        PrefManager.SaveBool(FACEBOOK_LOGIN_PENDING_PREF, isPending);
    }

    public static boolean IsFacebookLoginPending() {
        return PrefManager.LoadBool(FACEBOOK_LOGIN_PENDING_PREF, false);
    }

    public static boolean legacyPathExists()
    {
        File legacyFolder = new File(CommonUtilities.legacyStoragePath());
        return legacyFolder.exists() && legacyFolder.isDirectory();
    }

    /**
     * Migration is needed only on API 30 and above, when the legacy folder exists and lacks the
     * marker file. Any exception, for example while building the path, gives false.
     */
    public static boolean needsMigration()
    {
        boolean needed = false;
        try {
            if (legacyPathExists() && Build.VERSION.SDK_INT >= 30) {
                needed = !new File(Paths.get(CommonUtilities.legacyStoragePath(), MigratedMarkerFilename).toUri()).exists();
            }
        }
        catch (Exception e) {
        }
        return needed;
    }

    /**
     * Prompts unless the user chose to defer. The preference defaults to true and is set to false
     * by the defer button and by a finished migration.
     */
    public void checkPromptMigration(final Activity activity)
    {
        if (!PrefManager.LoadBool("PromptToMigrateStorage", true))
            return;
        promptMigration(activity);
    }

    /**
     * Shows a cancelable dialog with three choices. The negative button only closes it. The
     * neutral button defers and stops future automatic prompts. The positive button goes through
     * SaveDialog.NewSong, requests storage permissions, then migrates. The new-folder placeholder
     * is filled in only when an external files folder exists.
     */
    public void promptMigration(final Activity activity)
    {
        String message = nString.get(65424);
        File newFolder = getExternalFilesDir(null);
        if (newFolder != null)
            message = message.replace("{NEW_FOLDER_PATH}", newFolder.getAbsolutePath());

        new AlertDialog.Builder(activity).setMessage(message).setCancelable(true)
                .setNegativeButton(nString.get(304), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoc, int which) {
                    }
                })
                .setNeutralButton(nString.get(58093), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoc, int which) {
                        QuickAlert.Simple("You can migrate the files later in the Settings box");
                        PrefManager.SaveBool("PromptToMigrateStorage", false);
                    }
                })
                .setPositiveButton(nString.get(318), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoc, int which) {
                        SaveDialog.NewSong(activity, new SaveDialog.NewSongListener() {
                            @Override
                            public void onNewSongCancelled() {
                            }

                            @Override
                            public void onNewSongCompleted() {
                                // Permissions are requested only after the new-song step
                                // completes; cancelling that step drops the migration.
                                ArrayList<String> permissions = GetStoragePermissions();
                                permissionManager.requestPermissions(activity, new PermissionManager.requestPermissionResultListener() {
                                    @Override
                                    public Activity getActivity() {
                                        return activity;
                                    }

                                    @Override
                                    public void onPermissionResult(int result, boolean fromCallback) {
                                        // A result of 0 is treated as refusal: the migration is
                                        // skipped and the user is told it can be run later.
                                        if (result == 0) {
                                            QuickAlert.Simple("You can migrate the files later in the Settings box");
                                            return;
                                        }
                                        ((DiapasonApp) activity.getApplication()).migrateLegacyFiles(activity);
                                    }

                                    @Override
                                    public boolean wantRetry() { return false; }
                                }, permissions.toArray(new String[permissions.size()]), false, false);
                            }
                        });
                    }
                }).show();
    }

    /**
     * Shows a progress dialog from the layout that holds the file-count view, then runs
     * MigrateFilesTask on a new thread so the copy does not block the UI thread. This instance is
     * passed as both the app and the setup context.
     */
    public void migrateLegacyFiles(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(R.layout.progress);
        Dialog dialog = builder.create();
        dialog.show();
        new Thread(new MigrateFilesTask(this, dialog, this)).start();
    }

    /**
     * Runs on the migration thread. Copies the legacy folder tree into the external files folder.
     * Once a destination exists, it writes the marker file into the legacy folder whatever the
     * copy result, and a written marker makes needsMigration report false. Errors while writing
     * the marker are ignored. Returns true only when every entry was copied.
     */
    public boolean migrate(FilesMoveListener listener) {
        filesMoved = 0;
        String legacyPath = CommonUtilities.legacyStoragePath();
        File dest = getExternalFilesDir(null);
        // With no external files folder there is nowhere to move to; MigrateFilesDoneTask still
        // closes the progress dialog.
        if (dest == null)
            return false;
        String destPath = dest.getAbsolutePath();
        boolean result = MoveFolder(
                new File(legacyPath),
                dest,
                listener);

        try {
            List<String> lines = Arrays.asList("this_folder_has_been_migrated");
            Path file = java.nio.file.Paths.get(legacyPath, MigratedMarkerFilename);
            Log.d("MIGRATE", file.toString());
            Files.write(file, lines, StandardCharsets.UTF_8);
        }
        catch (Exception e) {
        }

        return result;
    }

    /**
     * Copies rather than moves, leaving the source files in place. Each entry gets a free name
     * under dest: directories are created and recursed into, and files are copied. The listener is
     * notified once per entry that got a name, including directories. Errors make the result
     * false, but the loop continues. If listFiles returns null, reading its length throws, which
     * is caught and counts as an error.
     */
    public boolean MoveFolder(File src, File dest, FilesMoveListener listener) {
        boolean readError = false;
            try {
                File[] files = src.listFiles();
                Log.d("Files", "Size: " + files.length);
                for (int i = 0; i < files.length; i++) {
                    Log.d("Files", "FileName:" + files[i].getName());
                    try {
                        File destFile = composeNewFileCheckExist(dest, files[i]);
                        if (destFile != null) {
                            if (files[i].isDirectory()) {
                                destFile.mkdir();
                                if (!MoveFolder(files[i], destFile, listener)) readError = true;
                            } else {
                                if (!copy(files[i], destFile)) readError = true;
                            }
                            listener.onFileMoved(destFile.getName());
                        }
                        else
                            readError = true;
                    } catch (Exception e) {
                        readError = true;
                    }

                }

            } catch (Exception e) {
                readError = true;
            }
            return !readError;

    }

    /**
     * Copies src to dst in 1024-byte chunks. Read, write, open-dst and close-dst errors return
     * false. A missing src throws before the try, and an error closing src propagates. MoveFolder
     * catches both as errors.
     */
    public static boolean copy(File src, File dst) throws IOException {
        boolean result = true;
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                try {
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                catch (java.io.IOException e) {
                    result = false;
                }
            } finally {
                out.close();
            }
        } catch (java.io.IOException e) {
            result = false;
        } finally {
            in.close();
        }
        return result;
    }

    /**
     * Returns the name up to its last dot. The whole name is returned when it has no dot, ends
     * with a dot, or is empty or null. Examples: "take.2.wav" gives "take.2", "notes." stays
     * "notes.", and ".hidden" gives "".
     */
    public static String getBaseFileName(String filename) {
        return TextUtils.isEmpty(filename) ? filename :
                ((filename.contains(".") && !filename.endsWith(".")) ?
                        filename.substring(0, filename.lastIndexOf(".")) :
                        filename);
    }

    /**
     * Returns the extension with its dot, split the same way as in getBaseFileName. Examples:
     * "take.2.wav" gives ".wav", ".hidden" gives ".hidden", and "notes." or null give "".
     */
    public static String getFileExtension(String filename) {
        return TextUtils.isEmpty(filename) ? "" :
                ((filename.contains(".") && !filename.endsWith(".")) ?
                        "." + filename.substring(filename.lastIndexOf(".") + 1) :
                        "");
    }

    /**
     * Fills the {PERMISSIONS} placeholder. Studio builds list the audio entry when
     * audioPermissionFailed and the storage entry when storage is not granted, joined by ", ", and
     * the list may be empty. Other builds always insert the storage entry.
     */
    public static String getPermissionMessage(Activity activity, boolean audioPermissionFailed)
    {
        String message =   nString.get(65380);
        String permissions = audioPermissionFailed ? nString.get(65381) : "";

        if (!PermissionManager.GetStoragePermissionGranted()) {
            permissions += (permissions.length() > 0 ? ", " : "") + nString.get(65382);
        }

        if (IsStudioStatic())
            message = message.replace("{PERMISSIONS}", permissions);
        else
            message = message.replace("{PERMISSIONS}", nString.get(65382));

        return message;
    }


    /**
     * Returns null when a nonzero legacy storage preference is set; otherwise lists the app's
     * external folders.
     */
    public ExternalStorageRoot[] GetExternalStorageRoots()
    {
        if(CommonUtilities.GetLegacyStoragePreference() != 0) return null;
        return GetExternalStorageRootFolders(this);
    }

    /**
     * Builds one root per non-null external files folder; null entries are volumes the system
     * reports as unavailable. Removable volumes are named "SD card", "SD card 2" and so on, and
     * the others "Internal storage", "Internal storage 2" and so on, each numbered separately in
     * array order. A volume whose removability check throws IllegalArgumentException keeps only
     * its path as its name.
     */
    public static ExternalStorageRoot[] GetExternalStorageRootFolders(Context context)
    {
        File[] files = context.getExternalFilesDirs(null);

        ArrayList<ExternalStorageRoot> rootsList = new ArrayList<>();
        ArrayList<File> rootObjects = new ArrayList<>();

        for (int i = 0; i < files.length; i++) {
            if(files[i] != null) {
                ExternalStorageRoot root = new ExternalStorageRoot();
                File dirsObject = files[i];
                root.name = dirsObject.getAbsolutePath();
                rootsList.add(root);
                rootObjects.add(dirsObject);
            }
        }

        int sdcCount = 0;
        int intCount = 0;
        for (int i = 0; i < rootsList.size(); i++) {
            if(rootObjects.get(i) != null) {
                try {
                    if (Environment.isExternalStorageRemovable(rootObjects.get(i))) {
                        String name = "SD card";
                        if (sdcCount > 0)
                            name = "SD card " + Integer.toString(sdcCount + 1);
                        rootsList.get(i).readableName = name;
                        rootsList.get(i).isRemovable = true;
                        sdcCount++;
                    } else {
                        String name = "Internal storage";
                        if (intCount > 0)
                            name = "Internal storage " + Integer.toString(intCount + 1);
                        rootsList.get(i).readableName = name;
                        rootsList.get(i).isRemovable = false;
                        intCount++;
                    }
                }
                catch (java.lang.IllegalArgumentException e) {
                }
            }
        }

        return rootsList.toArray(new ExternalStorageRoot[rootsList.size()]);
    }

    /**
     * Returns dest/name when that name is free. Otherwise it inserts a counter before the
     * extension: if "mix.wav" is taken it tries "mix.1.wav", "mix.2.wav" and so on up to 9999. It
     * returns null if all are taken, and MoveFolder counts that as an error.
     */
    public File composeNewFileCheckExist(File dest, File sourceFile) {
        File file = new File(dest.getAbsolutePath() + "/" + sourceFile.getName());
        if (!file.exists())
            return file;
        for (int i = 1; i < 10000; i++) {
                File newFile = new File(dest.getAbsolutePath() + "/" + getBaseFileName(sourceFile.getName()) + "." + Integer.toString(i) + getFileExtension(sourceFile.getName()));
                if (!newFile.exists())
                    return newFile;
        }
        return null;
    }

    /**
     * Builds the dialog on the UI thread of the quick-alert activity. Pressing OK calls the native
     * OnQuickAlertDismiss(0) only when the native libraries loaded.
     */
    public void QuickAlertMsg(final String title, final String msg)
    {
        final Activity c = QuickAlert.GetQuickAlertContext();
        c.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(QuickAlert.GetQuickAlertContext());
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoc, int which) {
                        if(!NativeLibraries.libraryLoadingError) {
                            OnQuickAlertDismiss(0);
                        }
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Asks the media scanner to index a single file. Null MIME types let the scanner infer the
     * type from the extension, and the callback only logs the result.
     */
    public void ScanSavedFile(String path)
    {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[] { path }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + scannedPath + ":-> uri=" + uri);
                    }
                });
    }




    public int      currentTab = 0;


    /**
     * Maps the three-letter language code to a note-naming convention and passes it to native
     * code. Codes in the first list use Latin names, codes in the second use German names, and any
     * other code uses English.
     */
    public void SetLanguage()
    {
        String isoLang = CommonUtilities.GetLanguageIso3();
        if(isoLang.equals("ita") || isoLang.equals("por") || isoLang.equals("ell") || isoLang.equals("fra") || isoLang.equals("rus")
        || isoLang.equals("rum") || isoLang.equals("spa") || isoLang.equals("bul") || isoLang.equals("tur")) {
            noteNamingConvention = 1; // Latin note naming
        } else if(isoLang.equals("deu") || isoLang.equals("ces") || isoLang.equals("pol") || isoLang.equals("hun") || isoLang.equals("fin") || isoLang.equals("nor")) {
            noteNamingConvention = 2; // German
        } else {
            noteNamingConvention = 0; // Default English
        }
        DiapasonFragment.NativeSetNoteNaming(noteNamingConvention);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an activity.
     */
    public void LaunchURL(String url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }



    /**
     * Snackbar created by ShowPermissionSnackbar, kept so that CloseSnackbar can dismiss it.
     */
    Snackbar snackbarEnableMic;
    @Override
    public void CheckForStorageState()
    {
        boolean permissionNotGranted = Build.VERSION.SDK_INT < 30 && ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;

        // The storage state is checked only when write permission is granted (from API 30 on it is
        // never asked for). AVAILABLE returns without an alert.
        if(!permissionNotGranted) {
            String title = getString(R.string.storage_setup_alert_title);
            String msg = null;
            switch (utilities.GetStorageState()) {
                case AVAILABLE:
                    return;
                case NOT_FOUND:
                    msg = getString(R.string.storage_error_cant_find);
                    break;
                case CREATION_FAILED:
                    msg = getString(R.string.storage_error_cant_make_dir);
                    break;
                case READ_ONLY:
                    msg = getString(R.string.storage_error_cant_write);
                    break;

            }
            QuickAlert.Info(title, msg);
        }
    }

    /**
     * When false, CheckShowSnackbar shows nothing. It is set through SetLastShowSnackbar.
     */
    boolean lastShowSnackbar = true;

    @Override
    public void SetLastShowSnackbar(boolean last)
    {
        lastShowSnackbar = last;
    }

    @Override
    public void CloseSnackbar()
    {
        if(snackbarEnableMic != null) {
            snackbarEnableMic.dismiss();
        }
    }

    /**
     * With onlyStorage true, the microphone entry is left out of the message.
     */
    @Override
    public void CheckShowSnackbar(final Activity activity, View mainView, boolean onlyStorage) {

        if(lastShowSnackbar)
            ShowPermissionSnackbar(activity, mainView, !onlyStorage);
    }


    /**
     * Shows an indefinite snackbar whose action re-requests the activity's wanted permissions, so
     * the activity must be an nTrackBaseActivity. Snackbar.make throws IllegalArgumentException
     * when mainView has no suitable parent; an alert without the microphone entry is shown
     * instead. The snackbar view is brought to the front after show so that other views do not
     * cover it.
     */
    public void ShowPermissionSnackbar(final Activity activity, View mainView,  boolean withMic)
    {
        try {
            snackbarEnableMic = Snackbar.make(mainView, getPermissionMessage(activity, withMic), Snackbar.LENGTH_INDEFINITE);

            final String actionString = nString.get(65246);
            final View.OnClickListener listenerr = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionManager.RequestPermissionsAgain(((nTrackBaseActivity) activity).GetWantedPermissions(true));
                }
            };

            snackbarEnableMic.setAction(actionString, listenerr);

            snackbarEnableMic.show();
            View tempView = snackbarEnableMic.getView();
            if (tempView != null)
                tempView.bringToFront();
        } catch(IllegalArgumentException ier) {
            AlertDialog.Builder builder = new AlertDialog.Builder(QuickAlert.GetQuickAlertContext());
            builder.setTitle("Tunewave");
            builder.setMessage(getPermissionMessage(activity, false));
            builder.setNeutralButton(nString.get(65246), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoc, int which) {
                    if(!NativeLibraries.libraryLoadingError) {
                        OnQuickAlertDismiss(0);
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * On API 33 and above, and only when the permission is not yet granted, requests
     * POST_NOTIFICATIONS and forwards the result to the activity, which must be a StudioActivity.
     */
    public void    requestNotificationPermission(final Activity activity)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                permissionManager.requestPermissions(activity, new PermissionManager.requestPermissionResultListener() {
                    @Override
                    public void onPermissionResult(int result, boolean fromCallback) {
                        ((StudioActivity)activity).onNotificationPermissionResult(result);
                    }

                    @Override
                    public Activity getActivity() {
                        return activity;
                    }

                    @Override
                    public boolean wantRetry() { return false; }
                }, new String[] { "android.permission.POST_NOTIFICATIONS" }, false, false);
            }
        }
    }

    /**
     * Clears the user token through SongtreeApi and the song filter preference. For a
     * StudioActivity it also turns off ad support and takes its purchase manager. It then signs
     * out of Google and Facebook on a background thread named "Logout", deactivates purchases and
     * shows a toast. A null activity skips the ad, Google and toast steps.
     */
    public static void Logout(final Activity activityForSignOut)
    {
        SongtreeApi.ClearUserToken();
        PrefManager.DeleteKey("Song filter tag");

        PurchaseManagerStudio purchaseManager = null;
        if(activityForSignOut != null && activityForSignOut instanceof StudioActivity) {
            StudioActivity studioActivity = (StudioActivity)activityForSignOut;
            purchaseManager = studioActivity.purchaseManager;
            studioActivity.SetAdSupported(false, () -> onLogoutComplete());
        }

        // True when the Facebook SDK was already initialized or initializes now, and this decides
        // whether logOut runs. False for tuner builds, and for a null activity unless the SDK was
        // already initialized.
        final boolean isFacebookSigned = InitializeFacebookSdk(activityForSignOut);


        Thread syncLogoutThread = new Thread(new Runnable() {
            public void run() {
                final Activity activity = activityForSignOut;
                if(activity != null) {
                    try {
                        // Sign-in options are the defaults plus e-mail, as used to sign in.
                        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail().build();
                        // A NullPointerException from the sign-in client is swallowed so that the
                        // Facebook logout still runs.
                        GoogleSignIn.getClient(activity, signInOptions).signOut();
                    } catch (NullPointerException e) {
                    }
                }
                if(isFacebookSigned) {
                    LoginManager.getInstance().logOut();
                }
            }
        }, "Logout");

        syncLogoutThread.start();

        // purchaseManager is non-null only when a StudioActivity was passed in.
        if(purchaseManager != null)  {
            purchaseManager.DeactivateNow();
        }

        if(activityForSignOut != null) {
            QuickAlert.ShortToast("You are now logged out");
        }
    }


    /**
     * Called once per migrated entry from the migration worker thread, so UI updates have to be
     * posted to the main thread, as MigrateFilesProgressListener does.
     */
    public    interface FilesMoveListener {
        public void onFileMoved(String fileName);
    }

    /**
     * Instances are kept in logoutListeners through AddLogoutListener.
     */
    public    interface LogoutListener {
        public void OnLogout();
    }
}
