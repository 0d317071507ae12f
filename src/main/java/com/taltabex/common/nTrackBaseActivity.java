package com.taltabex.common;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.taltabex.common.billing.IabHelper;
import com.taltabex.common.billing.IabHelperAmazon;
import com.taltabex.common.billing.IabHelperGooglePlay;
import com.taltabex.common.billing.ProductOfferId;
import com.taltabex.common.utils.nTrackUtils;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.diapason.DiapasonFragment;
import com.taltabex.songtree.SongtreeLoginDialog;
import com.taltabex.songtree.notifications.SongtreeRegistrationIntentService;
import com.taltabex.studio.AddInstrumentDialog;
import com.taltabex.studio.BottomPanelFragment;
import com.taltabex.studio.FileImporter;
import com.taltabex.studio.FragmentViewListener;
import com.taltabex.studio.MixerStripeFragment;
import com.taltabex.studio.Song;
import com.taltabex.studio.UseHeadphonesDialog;
import com.taltabex.studio.nTrackPopupMenu;
import com.taltabex.tuner.TunerFragment;
import com.taltabex.tuner.TunerOnboarding;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ColorPaletteBuilder;
import unnamed.DisplayUnits;
import unnamed.FastColorListener;
import unnamed.PaletteAdapter;
import unnamed.PaletteButtonClickListener;
import unnamed.PaletteColor;
import unnamed.PaletteDialog;

public abstract class nTrackBaseActivity extends Activity implements Song.SongEventListener, UsbHandler.UsbListener, FragmentViewListener {
	private static final String TAG = "n-Track Base Activity";

	public static final int ACTIVITY_RESULT_PICK_SONG = 84;
	public static final int ACTIVITY_RESULT_SAVE_PICKER_CALLBACK_CODE = 85;
	
	/**
	 * Values of the BACK_BUTTON_PREF preference read by onBackPressed; any value outside 0 to 3
	 * falls back to the framework back behavior.
	 */
	public static final int BACK_BUTTON_EXIT = 0,
							BACK_BUTTON_ASK = 1,
							BACK_BUTTON_UNDO = 2,
							BACK_BUTTON_NOTHING = 3;
	
	public static final String BACK_BUTTON_PREF = "ntrack_studio_back_button_behaviour";
	public static final String FX_BOX_TAG = "the_effect_box";
	/**
	 * Preference key that doOnResume sets to 0 the first time, detected by the load returning its
	 * -1 default.
	 */
	public static final String PreferenceShowStartAudio = "showstartaudio";
	
	/**
	 * Messages combined by UsbCurrentAndChargeCheck: both go into one alert when high current and
	 * low battery coincide, otherwise one is shown alone as a toast.
	 */
	private static String HICURRENT = "This USB device may need external power supply";
	private static String LOWCHARGE = "Low battery: this may cause malfunctions with the connected USB interface.";

	/**
	 * String resources for the fade shapes, in spinner order; ShowFadeOptions passes the spinner
	 * index straight to Song.SetFadeMode and seeds it from Song.GetFadeMode, so this order must
	 * match the song's fade mode numbering.
	 */
	private static final int[] modeIDs = {
			com.taltabex.studio.R.string.fade_linear,
			com.taltabex.studio.R.string.fade_log,
			com.taltabex.studio.R.string.fade_smoothstartend,
			com.taltabex.studio.R.string.fade_smoothstart,
			com.taltabex.studio.R.string.fade_smoothend
	};

	/**
	 * Callbacks run from onDestroy after native teardown, only when creation succeeded; the list
	 * is cleared after they have all been called.
	 */
	public interface ActivityDestroyListener {
		void OnActivityDestroyed(Activity activity);
	}
	
	/**
	 * Bottom panel fragments added to the bottom container; DoAndroidCreateWindowHost appends to
	 * it and removes the first entry before replacing a panel, and AnyBottomPanelVisible scans it.
	 */
	protected ArrayList<BottomPanelFragment> bottomPanels = new ArrayList<>();

	public static boolean restartTutorialOnResume = false;
	
	protected NativeBridge nativeBridge = new NativeBridge(this);
	protected FileImporter fileImporter;

	protected AdsCommon.AdsBanner ads = null;

	/**
	 * Density recorded at creation; CheckScreenChanged recreates the activity when RenderingUtils
	 * later reports a different value.
	 */
	float lastDip;
	ArrayList<ActivityDestroyListener> activityDestroyListeners = new ArrayList<>();
	/**
	 * Half the top-right rounded corner radius in pixels, or -1 until ComputeInsets finds such a
	 * corner, which needs API 31 or later.
	 */
	float roundedCornerVerticalMargin_TopRight = -1;
	/**
	 * Last top padding applied to the content view, so ApplyTopInsetToContent can skip setPadding
	 * when the inset has not changed.
	 */
	int lastAppliedTopInset = 0;
	/**
	 * Cleared by setCreateFailed when native libraries failed to load; lifecycle methods and
	 * doOnResume return early while it is false.
	 */
	boolean createOk = true;
	boolean latencyEstimationDialogShown = false;
	protected boolean isAmazonAppstore = false;
	/**
	 * Elapsed-realtime stamp of the headphone receiver registration; ACTION_HEADSET_PLUG is a
	 * sticky broadcast, so registering delivers the current state at once, and the receiver
	 * ignores events within 2500 ms of this stamp.
	 */
	long headphonesReceiverRegisteredElapsedMs = 0;
	/**
	 * Counts interstitial opportunities that pass the earlier checks; ShowInterstitialAd shows an
	 * ad only when the incremented count is a multiple of the interval.
	 */
	int adsInterstitialsCheckCounter = 0;
	/**
	 * True from construction until onResume and again from onPause; the deferred startup task
	 * checks it and does nothing if the activity paused before it ran.
	 */
	protected boolean paused = true;
	boolean consentFormShown = false;
	boolean scheduleShowConsent = false;  // Set if we intend to show the consent form when available.
	private ConsentForm consentForm;
	private ConsentInformation consentInformation;
	/**
	 * Set once consent loading has started; a form load failure resets it so a later
	 * ShowPrivacyConsent starts loading again.
	 */
	boolean adsConsentInitialized = false;
	/**
	 * Built on first use and reused; the No button clears it so the next request builds a fresh
	 * dialog.
	 */
	AlertDialog exitDialog = null;

	private UsbHandler usbHandler = null;
	/**
	 * Static so it survives recreate(): RecreateActivity sets it and the next doOnResume consumes
	 * it by turning GPU drawing off and telling the user.
	 */
	static boolean activityRestartedForVulkanFailure = false;

	/**
	 * Set in onSaveInstanceState and cleared in onResume; IsStateSaved relies on it where
	 * FragmentManager.isStateSaved is not available, below API 26.
	 */
	boolean mStateSaved = false;

	/**
	 * Static so the minimum gap between interstitials holds across activity instances and
	 * recreations; the interval is 4 * 60 * 1000 = 240000 ms.
	 */
	private static long lastInterstitialShownMs = 0;
	private static final long INTERSTITIAL_MIN_INTERVAL_MS = 4 * 60 * 1000;

	/**
	 * Wires the file importer to this activity; imported files go to ImportFile, which drops the
	 * stem mode and returns false here unless a subclass overrides it.
	 */
	public nTrackBaseActivity() {
		fileImporter = new FileImporter();
		fileImporter.theActivity = this;
		fileImporter.listener = (file, separateStemsMode) -> ImportFile(file);
	}

	public void AddActivityDestroyListener(ActivityDestroyListener listener) {
		activityDestroyListeners.add(listener);
	}

	/**
	 * True when any tracked panel other than except is visible; null entries are skipped, and a
	 * null except excludes nothing.
	 */
	public boolean AnyBottomPanelVisible(Fragment except) {
		for (BottomPanelFragment fragment : bottomPanels) {
			if (fragment != null && fragment != except && fragment.isVisible())
				return true;
		}
		return false;
	}

	/**
	 * Changes only the top padding of the content root, keeping left, right and bottom; a repeated
	 * value is ignored, so two calls with 63 lead to a single setPadding.
	 */
	public void ApplyTopInsetToContent(int topInsetPx)
	{
		if(topInsetPx != lastAppliedTopInset)
		{
			lastAppliedTopInset = topInsetPx;

			View content = findViewById(android.R.id.content);
			if(content != null)
				content.setPadding(content.getPaddingLeft(),
						topInsetPx,
						content.getPaddingRight(),
						content.getPaddingBottom());
		}
	}

	/**
	 * Hooks that do nothing here. ShowInterstitialsEveryTimes returning 1 means every check may
	 * show an ad, still subject to the time throttle.
	 */
	public void AskToAddAudioTrack() { }
	public void AskToAddInstrument() { }
	public void AskToAddMIDITrack(int arg) { }
	public void AskToAddStepSequencerTrack(boolean isVocoder) { }
	public int ShowInterstitialsEveryTimes() { return 1; }

	public void BrowseSoundfont() {
		AddInstrumentDialog.CreateAndShow(this);
	}

	/**
	 * Reads the _display_name column from the first row of the query and returns null when that
	 * column is absent; any exception propagates to CheckLoadSongIntent, which catches it and logs
	 * it.
	 */
	private String getContentName(ContentResolver resolver, Uri uri) {
		Cursor cursor = resolver.query(uri, null, null, null, null);
		try {
			cursor.moveToFirst();
			int nameIndex = cursor.getColumnIndex("_display_name");
			if (nameIndex >= 0)
				return cursor.getString(nameIndex);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Finds a song or media URI in an incoming intent and hands it with a display name to the file
	 * importer. The URI normally comes from getData, but when the data or scheme is missing, or
	 * the action is null while unsurePresence is false, EXTRA_STREAM is used instead, and the
	 * method returns if that is absent too.
	 */
	public void CheckLoadSongIntent(Intent intent, boolean unsurePresence) {

		boolean needData = false;

		if(intent != null) {
			String action = intent.getAction();
			Uri data = intent.getData();
			String scheme = intent.getScheme();

			// Used only in the log lines below.
			String dataStr = "N/A";
			if(data != null)
				dataStr = data.toString();

			if (data == null || scheme == null)
				needData = true;

			if (!unsurePresence && action == null)
				needData = true;

			if(needData) {

				// The EXTRA_STREAM fallback is where share intents carry their content URI.
				data = intent.getParcelableExtra(Intent.EXTRA_STREAM);

				if (data == null)
					return;

				scheme = data.getScheme();
			}

			try {
				ContentResolver contentResolver = getContentResolver();

				// A missing scheme is handled like a content uri.
				if (scheme == null || scheme.compareTo("content") == 0) {
					String contentName = getContentName(contentResolver, data);
					if (contentName != null) {
						Log.v("tag", "Content intent detected: " + action + " : " + dataStr + " : " + intent.getType() + " : " + contentName);
						fileImporter.OnIntentImport(data, contentName);
					}
				} else if (scheme.compareTo("file") == 0) {
					String last = data.getLastPathSegment();
					if (last != null) {
						Log.v("tag", "File intent detected: " + action + " : " + dataStr + " : " + intent.getType() + " : " + last);
						fileImporter.OnIntentImport(data, last);
					}
				}
			} catch (Exception e) {
				Log.v("Import", "Exception importing file: " + e.toString());
			}
		}
	}

	/**
	 * Stops the tuning fork tone only when audio is paused on account of an ad.
	 */
	public void CheckPauseAudioForAds(boolean dueToAds) {
		if(dueToAds) {
			DiapasonFragment.StopDiapason(GetApplication());
		}
	}

	/**
	 * Does nothing until native libraries are loaded. It refreshes the rendering metrics and
	 * recreates the activity when the density changed, unless library loading failed. Called from
	 * onAttachedToWindow and onConfigurationChanged.
	 */
	public void CheckScreenChanged() {

		if(NativeLibraries.IsLoaded()) {
			RenderingUtils.SetAllMetrics(this);

			if(lastDip != RenderingUtils.GetDip()) {
				lastDip = RenderingUtils.GetDip();
				if (!NativeLibraries.libraryLoadingError)
					recreate();
			}
		}
	}

	/**
	 * Shows the consent form only when MustShowPrivacyConsent(true) holds, which means no consent
	 * info yet, or status REQUIRED while ads are wanted.
	 */
	public void CheckShowAdsConsent(boolean forcetest) {

		boolean shouldShowConsent = MustShowPrivacyConsent(true);

		if(shouldShowConsent)
			ShowPrivacyConsent();
	}

	/**
	 * Starts ads only when an ads object exists, consent info has been fetched, and the status is
	 * OBTAINED or NOT_REQUIRED; REQUIRED and UNKNOWN wait for the consent flow.
	 */
	public void CheckStartAds() {
		if (ads == null || consentInformation == null)
			return;

		if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED)
			StartAds(false);
	}

	public void CloseMixerStripeIfVisible() { }

	public boolean CloseEQFragment() { return false; }

	/**
	 * Converts HSV to an opaque #RRGGBB string, dropping alpha; for example h=0, s=0, v=1 gives
	 * #FFFFFF.
	 */
	public String ColorFromHsv(float h, float s, float v) {
		int color = Color.HSVToColor(new float[] { h, s, v });
		int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
		return String.format("#%02X%02X%02X", r, g, b);
	}

	/**
	 * Reads the root window insets and derives a margin from the top-right rounded corner on API
	 * 31+, using half the radius, so radius 80 gives 40, with a 20 dp fallback. It applies the
	 * status bar height as top content padding and passes the margin to OnScreenMarginComputed. It
	 * returns silently while the insets are not available yet.
	 */
	public void ComputeInsets() {
		WindowInsets rootView = getWindow().getDecorView().getRootWindowInsets();
		if (rootView == null) return;

		int verticalMarginPx = RenderingUtils.DipToPix(20);  // Fallback
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			RoundedCorner corner = rootView.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
			if (corner != null) {
				verticalMarginPx = corner.getRadius() / 2;
				roundedCornerVerticalMargin_TopRight = verticalMarginPx;
			}
		}

		int statusBarHeight;

		// API 30 and later use typed systemBars insets; older devices use the legacy system window
		// top inset. The caption bar value is only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Insets systemBars = rootView.getInsets(WindowInsets.Type.systemBars());
			statusBarHeight = systemBars.top;

			Insets captionBar = rootView.getInsets(WindowInsets.Type.captionBar());

			nTrackLog.i(TAG, "WindowInsets: systemBars T=" + systemBars.top
					+ " | captionBar T=" + captionBar.top);
		} else {
			statusBarHeight = rootView.getSystemWindowInsetTop();
			nTrackLog.i(TAG, "WindowInsets (legacy): systemWindowInsetTop=" + statusBarHeight);
		}

		ApplyTopInsetToContent(statusBarHeight);

		OnScreenMarginComputed(verticalMarginPx);
	}

	/**
	 * Installs a listener so that every inset change recomputes through post, after the current
	 * dispatch completes, and then computes once at once. The listener returns the insets
	 * unchanged so child views still receive them.
	 */
	public void ComputeScreenMargin() {
		if (getWindow() == null || getWindow().getDecorView() == null) return;

		getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				v.post(() -> ComputeInsets());
				return insets;
			}
		});

		ComputeInsets();
	}

	public void CreateAndroidHostWindow(int whichWindow, long createInfo, boolean isSmallPanelOnly) { DoAndroidCreateWindowHost(whichWindow, createInfo, isSmallPanelOnly); }

	/**
	 * Registers this activity on the new panel as its FragmentViewListener, so the panel's view
	 * creation and destruction reach OnFragmentViewCreated and OnFragmentViewDestroyed.
	 */
	public BottomPanelFragment CreateBottomPanelFrag() {
		BottomPanelFragment bottomPanelFrag = new BottomPanelFragment();
		bottomPanelFrag.AddListener(this);
		return bottomPanelFrag;
	}

	/**
	 * Chooses the billing helper by installer: a package name starting with the com.amazon prefix
	 * selects IabHelperAmazon and sets isAmazonAppstore; anything else, including the null
	 * installer of a sideloaded app, gets the Google Play helper. Runs under the caller's mutex.
	 */
	public IabHelper CreateHelper(String key, Object mutex) {
		synchronized (mutex) {

			String installerPackageName;
			installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
			if(installerPackageName != null && installerPackageName.startsWith("com.amazon")) {
				isAmazonAppstore = true;
				return new IabHelperAmazon(this, key);
			}

			return new IabHelperGooglePlay(this, key);
		}
	}

	public boolean CreateOk() {
		if(!createOk)
			nTrackLog.i(TAG, "Something went wrong with activity creation.");
		return createOk;
	}

	/**
	 * Skipped once state is saved; dismissAllowingStateLoss keeps the dismissal from throwing if
	 * state saving happens in between.
	 */
	public void DismissAudioSettingsDialog() {
		if(!IsStateSaved()) {
			AudioSettingsDialog dialog = (AudioSettingsDialog) Find("audio_settings_dialog");
			if (dialog != null && dialog.isVisible()) {
				dialog.dismissAllowingStateLoss();
			}
		}
	}

	public void DismissCheckLoggedDialog() { }
	public void DismissLatencyEstimationDialog() { }

	/**
	 * Dispatches a native window request: 998 opens a custom native window host, 4 opens the
	 * community screen, and any other id becomes a BottomPanelFragment hosting the native window.
	 * Panels whose create info asks for the side panel go to the right pane. Others go to the
	 * bottom container, where they are added beside existing panels when isSmallPanelOnly is set
	 * and otherwise replace them.
	 */
	public void DoAndroidCreateWindowHost(final int whichWindow, final long cwCreateInfo, final boolean isSmallPanelOnly) {

		if(whichWindow == 998) {
			DoAndroidCreateWindowHostCustom(cwCreateInfo, whichWindow);
			return;
		}

		if(whichWindow == 4) {
			StartSongtreeCommunity();
			return;
		}

		long windowHandle = NativeWindowHost.GetWindowHWNDFromCreateInfo(cwCreateInfo);
		boolean startsWithBottom = NativeWindowHost.GetWantSidePanelFromCreateInfo(cwCreateInfo) != 0;
		// Wrapped so it can run either at once or after the old panel's removal has been posted.
		MyFunctionalInterface doadd = () -> {
			BottomPanelFragment bottomPanelFrag = CreateBottomPanelFrag();

			bottomPanelFrag.whichWindow = whichWindow;
			bottomPanelFrag.cwCreateInfo = cwCreateInfo;
			bottomPanelFrag.windowHandle = windowHandle;
			if(startsWithBottom) {
				ShowFragmentInRightPane(bottomPanelFrag, "bottomPanelFragIdRight", BottomPanelFragment.GetRightPanelWidth(), 0, 0, 0, false);
			} else {
				FragmentManager frmgr = getFragmentManager();
				frmgr.beginTransaction();
				FragmentTransaction trans = frmgr.beginTransaction();

				// Tracked before the commit so AnyBottomPanelVisible and the removal path below
				// both see the panel.
				bottomPanels.add(bottomPanelFrag);

				if(!bottomPanelFrag.isAdded()) {
					if (isSmallPanelOnly) {
						trans.add(com.taltabex.studio.R.id.container_bottom_panel, bottomPanelFrag, "bottomPanelFragId");

					} else {
						trans.replace(com.taltabex.studio.R.id.container_bottom_panel, bottomPanelFrag, "bottomPanelFragId");

					}
				}
				// commitAllowingStateLoss lets this run after onSaveInstanceState without
				// throwing, but then the transaction is not part of the saved state.
				trans.commitAllowingStateLoss();
				ShowMixerStripe(false);
			}
		};

		// Remove the current bottom panel first, then add the new one on the next loop iteration.
		if(!isSmallPanelOnly && bottomPanels.size() > 0) {
			BottomPanelFragment oldPanel = bottomPanels.get(0);
			getFragmentManager().beginTransaction();
			FragmentTransaction removeTrans = getFragmentManager().beginTransaction();
			removeTrans.remove(oldPanel);
			bottomPanels.remove(oldPanel);
			removeTrans.commitAllowingStateLoss();
			// Posting to the main looper lets the removal commit run before the right pane is
			// reset and the new panel is added to the same container.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					DoResetRightPane();
					doadd.performAction();
				}
			});
			return;
		}

		doadd.performAction();
	}

	public void DoResetRightPane() { }

	/**
	 * Shows the file browser fragment, reusing an instance found under the tag unless it is
	 * already added, in which case it is removed and a new one is made. Directory mode skips the
	 * extension filter. Both result paths read the pointer from the OneTimeLongRef, zero it and
	 * then call FileBrowserResult with the old value.
	 */
	public void DoShowFileBrowser(final OneTimeLongRef fileBrowserResultPtr, final int prendinome_tipo, final int wantDirectory) {
		nTrackLog.i("FileBrowser", "DoShowFileBrowser: " + Long.toString(fileBrowserResultPtr.ptr));

		FragmentManager fragmentManager = getFragmentManager();

		FilebrowserFragment filebrowser = (FilebrowserFragment)fragmentManager.findFragmentByTag("the_soundfontbrowser");
		if (filebrowser == null) {
			filebrowser = new FilebrowserFragment();
		} else {
			if (filebrowser.isAdded()) {
				fragmentManager.beginTransaction().remove(filebrowser).commitAllowingStateLoss();
				filebrowser = new FilebrowserFragment();
			}
		}

		filebrowser.SetDirectorySelectionMode(wantDirectory != 0);
		if (wantDirectory == 0)
			filebrowser.SetExtensionsFilter(FilebrowserFragment.NativePrendinomeToType(prendinome_tipo));
		filebrowser.SetFilebrowserHandler(new FilebrowserFragment.FilebrowserListener() {
			@Override
			public void OnFilebrowserCancel(FilebrowserFragment dialog) {
				dialog.dismiss();

				long oldPtr = fileBrowserResultPtr.ptr;
				nTrackLog.i("FileBrowser", "OnFilebrowserCancel: " + Long.toString(oldPtr));
				fileBrowserResultPtr.ptr = 0;

				// Cancel reports wasAccepted 0, no names and stem mode 0.
				FileBrowserResult(oldPtr, 0, null, 0);
			}

			@Override
			public void OnFilebrowserConfirm(FilebrowserFragment dialog, final List<File> selectedDirs, final FilebrowserFragment.SeparateStemsMode separateStemsMode) {
				dialog.dismiss();
				nTrackLog.i("FileBrowser", "OnFilebrowserConfirm: " + Long.toString(fileBrowserResultPtr.ptr));

				// A confirmation may first show an interstitial; the result is reported from the
				// closed callback, which ShowInterstitialAd also calls directly whenever it
				// decides not to show an ad.
				ShowInterstitialAd(() -> {

					long oldPtr = fileBrowserResultPtr.ptr;
					fileBrowserResultPtr.ptr = 0L;
					ArrayList<String> paths = new ArrayList<>();
					for (File f : selectedDirs)
						paths.add(f.getAbsolutePath());
					// Names go to native code as an Object array of absolute path strings,
					// together with the ordinal of the stem mode.
					FileBrowserResult(oldPtr, 1, paths.toArray(), separateStemsMode.ordinal());

					});
			}
		});

		filebrowser.show(fragmentManager.beginTransaction(), "the_soundfontbrowser");
	}

	/**
	 * Shares one file through a chooser, using the FileProvider authority that matches the running
	 * edition. If that authority does not match the file, getUriForFile throws
	 * IllegalArgumentException, which is only logged. Read and write grants go on the intent flags
	 * and are also granted to each package that can handle the intent.
	 */
	public void DoShowShareChooser(String file, String title, String messageBody, String dialogTitle)
	{
		Intent intent;
		String packageName;
		if(CommonUtilities.IsTunerFreeStatic())
		{
			packageName = "com.taltabex.tuner.fileprovider";
		}
		else if(CommonUtilities.IsTunerProStatic())
		{
			packageName = "com.taltabex.tunerpro.fileprovider";
		}
		else if(DiapasonApp.IsStudioProStatic() )
		{
			packageName = "com.taltabex.studio.eight.pro.fileprovider";
		}
		else
		{
			packageName = "com.taltabex.fileprovider";
		}

		try {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			Uri fileUri = FileProvider.getUriForFile(this,
					packageName,
					new File(file));
			ContentResolver cR = getContentResolver();

			String mimeType = cR.getType(fileUri);

			// ACTION_SEND_MULTIPLE expects a list in EXTRA_STREAM, so the single URI is wrapped in
			// one.
			ArrayList<Uri> streams = new ArrayList<Uri>(Arrays.asList(fileUri));
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);

			intent.setType(mimeType);

			//start intent work
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, messageBody);
			List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			startActivity(Intent.createChooser(intent, dialogTitle));
		}
		catch(IllegalArgumentException e)
		{
			Log.d("Share", "Illegal argument exception");
		}
		catch(NullPointerException e)
		{
			Log.d("Share", "Null pointer in ShowShareChooser: " + e.toString());
		}
	}

	public Fragment Find(String id) {
		android.app.FragmentManager fragmentManager = getFragmentManager();
		return fragmentManager.findFragmentByTag(id);
	}

	public DiapasonApp GetApplication() {
		return (DiapasonApp)getApplication();
	}

	/**
	 * Passes a null receiver for ACTION_BATTERY_CHANGED, the usual way to read the sticky battery
	 * intent without staying registered. It returns level * 100 / scale, so 30 of 200 gives 15,
	 * and returns 50 when either extra is missing.
	 */
	public float GetBatteryLevel() {
		Intent batteryStatus = nTrackUtils.RegisterReceiver(this, null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		if(level == -1 || scale == -1) {
			return 50.0f;
		}

		return ((float)level / (float)scale) * 100.0f;
	}

	public View GetNativeViewAnchor() { return null; }

	/**
	 * Returns -1 until ComputeInsets has found a rounded top-right corner.
	 */
	public float GetRoundedCornerVerticalMargin() {
		return roundedCornerVerticalMargin_TopRight;
	}

	public String GetSubscriptionPrice(ProductOfferId subscriptionId) { return "N/A"; }
	public String GetSubscriptionSuiteAnnualOnboardingOffer() { return "10day-trial-onboarding-variant-4b"; }
	/**
	 * Trial length depends on the A/B variant: 10 days for variant A and 7 for any other.
	 */
	public long GetSubscriptionSuiteAnnualOnboardingOfferTrialDays() {
		return ABTesting.GetVariant().equals("A") ? 10 : 7;
	}

	/**
	 * Only the tuner asks for recording and audio settings permissions here; other callers get an
	 * empty array.
	 */
	public String[] GetWantedPermissions(boolean isTuner) {
		ArrayList<String> list = new ArrayList<>();

		if(isTuner) {
			list.add(Manifest.permission.RECORD_AUDIO);
			list.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
		}
		
		return list.toArray(new String[list.size()]);
	}

	public boolean GotLibraryError() {
		if(NativeLibraries.libraryLoadingError)
			return true;
		
		return false;
	}

	/**
	 * Grants every level in this base class; subclasses decide the real entitlement, and
	 * HasLevelOne, HasLevelTwo and IsPurchased all go through this method.
	 */
	public boolean HasLevel(int level, boolean allowTrial, String why) {
		return true;
	}

	public boolean HasLevelOne(boolean allowTrial, String why) { return HasLevel(1, allowTrial, why); }
	public boolean HasLevelTwo(boolean allowTrial, String why) { return HasLevel(2, allowTrial, why); }

	public boolean ImportFile(File file) { return false; }

	/**
	 * Starts the consent flow when ads are wanted: it fetches consent info and, on success, loads
	 * the form if one is available. A fetch failure is only logged, and adsConsentInitialized
	 * stays true.
	 */
	public void InitAdsConsent() {
		if(!WantAds()) return;

		adsConsentInitialized = true;

		ConsentRequestParameters params;
		params = new ConsentRequestParameters.Builder().build();

		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		ConsentInformation.OnConsentInfoUpdateSuccessListener onUpdateSuccess =
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						if (consentInformation.isConsentFormAvailable()) {
							loadConsentForm();
						}
					}
				};

		ConsentInformation.OnConsentInfoUpdateFailureListener onUpdateFailure =
				new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(FormError formError) {
						Log.d(TAG, "Error loading ad consent form");
					}
				};

		consentInformation.requestConsentInfoUpdate(this, params, onUpdateSuccess, onUpdateFailure);
	}

	public boolean IsAdSupportedEditionActive() { return false; }

	public int IsEqualizerVisible() {
		return 0;
	}

	/**
	 * Bottom panels and the tuner span the full width and take over from the right pane; other
	 * fragments sit to the left of it.
	 */
	public boolean IsFragmentFullWidth(Fragment f) { return BottomPanelFragment.class.isInstance(f) || TunerFragment.class.isInstance(f); }
	public boolean IsPaused() {
		return paused;
	}
	public boolean IsPurchased() { return HasLevel(1, false, ""); }

	/**
	 * On API 26 and later the fragment manager's own flag is checked first; mStateSaved covers
	 * older versions and stays set from onSaveInstanceState until onResume.
	 */
	public boolean IsStateSaved() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getFragmentManager().isStateSaved())
			return true;

		if(mStateSaved)
			return true;

		return false;
	}

	public boolean IsTutorialRunning() {
		return false;
	}
	
	public void OnBounceRequested(int freezeOrBounce, boolean audioOnly, boolean showUi, boolean applyInserts, boolean fromBeginning) { }

	/**
	 * Null consent info counts as must-show, so callers continue into ShowPrivacyConsent, which
	 * starts loading. In testing mode only status REQUIRED qualifies; otherwise any status but
	 * NOT_REQUIRED does, UNKNOWN included. Both modes also need WantAds.
	 */
	public boolean MustShowPrivacyConsent(boolean forceShowForTesting) {
		Log.d("Ads Banner", "MustShowPrivacyConsent: " + (consentInformation == null ? "null" : Integer.toString(consentInformation.getConsentStatus()) ));
		if (consentInformation == null)
			return true;

		if (forceShowForTesting) {
			return consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED && WantAds();
		}
		return consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED && WantAds();
	}
	
	public void OLoopBrowserClicked() { }
	
	/**
	 * Posted to the main looper so the service controller runs on the UI thread whatever thread
	 * calls this.
	 */
	public void OnAudioDevicesStarted() {
		new Handler(Looper.getMainLooper()).post(() -> BackgroundAudioServiceController.Instance().ShowBackgroundService());
	}
	
	public void OnExportSongRequested() { }

	/**
	 * Slides a newly created fragment view up from below. Mixer stripes are ignored, and so are
	 * bottom panels whose view width is not MATCH_PARENT. Full-width fragments reset the right
	 * pane and span the width, while others wrap their content to the left of the right pane.
	 */
	@Override
	public void OnFragmentViewCreated(final Fragment f, final View fragmentView, final ViewParent container) {
		if(MixerStripeFragment.class.isInstance(f)) return;

		if(BottomPanelFragment.class.isInstance(f)) {
			int newWidth = fragmentView.getLayoutParams().width;

			if(newWidth != ViewGroup.LayoutParams.MATCH_PARENT)
				return;
		}

		Log.i(TAG, "CREATED VIEW FOR FRAGMENT " + f.getTag());

		final View view = (View)container;
		// Default slide distance is 250 dp; full-width fragments replace it with the panel height
		// or, for the tuner, with the screen height.
		int targetHeight = RenderingUtils.DipToPix(250);

		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)(view.getLayoutParams());

		final boolean isFullWidth = IsFragmentFullWidth(f);

		if(isFullWidth) {

			ResetRightPane();

			if(TunerFragment.class.isInstance(f)) {
				targetHeight = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				BottomPanelFragment frag = (BottomPanelFragment) f;
				targetHeight = frag.GetPanelHeightPixels();
			}

			rp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			rp.addRule(RelativeLayout.LEFT_OF, 0);
		} else {
			rp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			rp.addRule(RelativeLayout.LEFT_OF, com.taltabex.studio.R.id.container_rightpane);
		}

		// MATCH_PARENT is -1, so it is turned into the real screen height in pixels before being
		// used as a translation.
		if(ViewGroup.LayoutParams.MATCH_PARENT == targetHeight)
			targetHeight = getResources().getDisplayMetrics().heightPixels;

		final nTrackBaseActivity activity = this;

		view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

		// Starts below its resting place by the target height plus the transport bar height and
		// slides to 0 in 125 ms; height 600 with a 120 transport bar starts at translationY 720.
		fragmentView.setTranslationY(targetHeight + activity.findViewById(com.taltabex.studio.R.id.container_transport).getHeight());
		fragmentView.animate().setDuration(125).translationY(0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The right-pane flags are hidden only once the slide has ended; an
				// IllegalStateException here is logged and ignored.
				try {
					if(isFullWidth)
						ShowRightPanelFlags(false);

					View v = fragmentView;
					// For the tuner, the native surface inside the fragment is told the animation
					// finished, not the fragment's root view.
					if(TunerFragment.class.isInstance(f)) v = v.findViewById(com.taltabex.studio.R.id.tunerSurfaceView);

					if (v instanceof NativeView)
						((NativeView) v).OnAnimationFinished();

				} catch (IllegalStateException e) {
					nTrackLog.i("Activity", "IllegalStateException on OnFragmentViewCreated onAnimationEnd");
				}
			}
		});

		view.bringToFront();
		UpdateButtonsForViews(f);
	}
	
	/**
	 * Shows the right-pane flags again only when a full-width fragment went away and no other
	 * bottom panel, including the one in the right pane, is still visible. Mixer stripes are
	 * ignored.
	 */
	@Override
	public void OnFragmentViewDestroyed(Fragment fragment) {
		Log.i(TAG, "DESTROYED VIEW FOR FRAGMENT " + fragment.getTag());

		boolean isFullWidth = IsFragmentFullWidth(fragment);
		
		if(MixerStripeFragment.class.isInstance(fragment))
			return;

		android.app.FragmentManager fragManager = getFragmentManager();
		
		Fragment f = fragManager.findFragmentByTag("bottomPanelFragIdRight");
				
		boolean hasBottomFrag = (f != null && f.isAdded() && f.isVisible());
		
		if(!AnyBottomPanelVisible(fragment) && !hasBottomFrag && isFullWidth)
			ShowRightPanelFlags(true);

		UpdateButtonsForViews(fragment);
	}

	public void OnLatencyEstimationRefused() { }

	public void OnMIDIKeyboardButtonClicked() { }

	/**
	 * Implemented in native code; rawObjPtr is the value native code passed in, handed back
	 * unchanged.
	 */
	public native void OnPermissionCallback(long rawObjPtr, int permission);

	public native void OnPurchaseRefreshStore(String why);

	public void OnResumeAsyncStuffFinished() { }
	
	public void OnScreenDrumsClicked() { }
	
	public void OnScreenMarginComputed(float verticalMarginPx) {
	}

	@Override
	public void OnSongBeforeClose() {
	}
	
	@Override
	public void OnSongBeforeOpen() {
	}
	
	/**
	 * Turns USB handler events into UI feedback. Most cases post all their work to the main
	 * looper; the open-error case dismisses the settings dialog and checks power on the calling
	 * thread and posts only the alert. Audio and composite devices are activated on a worker
	 * thread. After a successful activation the only feedback is a toast, shown when the power
	 * check passes; otherwise the settings dialog opens.
	 */
	@Override
	public void OnUsbEvent(UsbHandler.UsbDeviceBundle deviceBundle, int event) {
		switch(event) {
			case UsbHandler.DEVICE_UNSUPPORTED: {
				new Handler(Looper.getMainLooper()).post(() -> {
					DismissAudioSettingsDialog();
					UsbHandler.ErrorAlert.Show(this, "Device not supported", usbHandler);
				});
				break;
			}
			case UsbHandler.DEVICE_DISCONNECTED: {
				new Handler(Looper.getMainLooper()).post(() -> {
					DismissAudioSettingsDialog();
					QuickAlert.ShortToast("Usb device disconnected");
				});
				break;
			}
			case UsbHandler.STREAMING_ERROR: {
				new Handler(Looper.getMainLooper()).post(() -> {
					DismissAudioSettingsDialog();
					UsbCurrentAndChargeCheck(deviceBundle, false);
					UsbHandler.ErrorAlert.Show(this, "Streaming error", usbHandler);
				});
				break;
			}
			case UsbHandler.DEVICE_OPEN_ERROR: {
				DismissAudioSettingsDialog();
				UsbCurrentAndChargeCheck(deviceBundle, false);
				new Handler(Looper.getMainLooper()).post(() -> UsbHandler.ErrorAlert.Show(this, "Device open error", usbHandler));
				break;
			}
			case UsbHandler.DEVICE_OPEN_AUDIO_SUCCESS:
			case UsbHandler.DEVICE_OPEN_COMPOSITE_SUCCESS: {
				Log.i(TAG, "AUDIOSET - usb event, audio or audio/midi device connected");

				// Vendor and product ids identify the device to AutomaticallyActivateDevice on the
				// worker thread.
				final int usbDeviceVendorId = deviceBundle.device.getVendorId();
				final int usbDeviceProductId = deviceBundle.device.getProductId();
				PerformActionOnThread.Perform(
						() -> AudioDevice.AutomaticallyActivateDevice(usbDeviceVendorId, usbDeviceProductId),
						wasActivated -> {
							if(wasActivated) {
								if(UsbCurrentAndChargeCheck(deviceBundle, true))
									QuickAlert.ShortToast("Using USB audio device!");
								return;
							}
							QuickAlert.ShortToast("Audio device connected");
							ShowAudioSettingsDialog(true);
							UsbCurrentAndChargeCheck(deviceBundle, false);
						},
						nString.get(0xFFEE));
				break;
			}
			case UsbHandler.DEVICE_OPEN_MIDI_SUCCESS: {
				new Handler(Looper.getMainLooper()).post(() -> {
					QuickAlert.ShortToast("Midi device connected");
					UsbCurrentAndChargeCheck(deviceBundle, false);
				});
				break;
			}
			default:
				Log.e(TAG, "Unknown usb event!");
				break;
		}
	}

	/**
	 * Posted so the onboarding dialog is created on the main thread.
	 */
	public void OpenTunerOnboarding(int presetOnboardingConfig) {
		nTrackBaseActivity parentActivity = this;
		new Handler(Looper.getMainLooper()).post(() -> TunerOnboarding.CreateDialog(parentActivity, presetOnboardingConfig));
	}

	public boolean PurchaseSubscription(ProductOfferId subscriptionId) { return false; }

	/**
	 * new Handler() binds to the calling thread's looper, so this must run on a thread that has
	 * one. The static flag survives recreate and is consumed by the next doOnResume.
	 */
	public void RecreateActivity() {

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				activityRestartedForVulkanFailure = true;
				recreate();
				OnActivityRecreated();
			}
		});
	}

	public void RemoveActivityDestroyListener(ActivityDestroyListener listener) {
		activityDestroyListeners.remove(listener);
	}
	
	/**
	 * Requests this edition's wanted permissions with retry enabled. Whatever the result, audio
	 * starts on a worker thread unless the device is locked, and OnResumeAsyncStuffFinished
	 * follows in both cases.
	 */
	public void RequestPermissions() {
		nTrackLog.i("AUDIOSTART", "Requesting permission");
		boolean isTuner = DiapasonApp.IsTunerStatic();

		GetApplication().GetPermissionManager().requestPermissions(this, new PermissionManager.requestPermissionResultListener() {
			@Override
			public Activity getActivity() {
				return nTrackBaseActivity.this;
			}

			@Override
			public boolean wantRetry() {
				return true;
			}

			@Override
			public void onPermissionResult(int result, boolean fromCallback) {

				boolean deviceLocked = DiapasonApp.isDeviceLocked(nTrackBaseActivity.this);

				if(!deviceLocked) {
					PerformActionOnThread.Perform(
							() -> {
								AudioDevice.Start();
								return true;
							},
							success -> OnResumeAsyncStuffFinished(),
							nString.get(0xFFEE));
				} else
					OnResumeAsyncStuffFinished();
			}
		}, GetWantedPermissions(isTuner), true, true);
	}

	/**
	 * Tuner editions allow any orientation; all others are locked to user landscape by
	 * SetupWindow.
	 */
	public boolean RequireLandscapeOriantation() {
		return DiapasonApp.IsTunerStatic() ? false : true;
	}

	boolean ResetRightPane() {
		return false;
	}

	public void RestoreSnapshots(String prefix) {
	}
	
	/**
	 * startService throws IllegalStateException when the app may not start a background service,
	 * and that case is ignored.
	 */
	public void SetupNotificationSystem() {
		try {
			startService(new Intent(this, SongtreeRegistrationIntentService.class));
		} catch(IllegalStateException e) {

		}
	}
	
	/**
	 * Called with false from onCreate and with true on resume and focus gain; requestWindowFeature
	 * is only valid before content is set, so it runs only in the first case.
	 */
	public void SetupWindow(boolean isFocusChange) {

		if(!isFocusChange)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(RequireLandscapeOriantation())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		
		if(getWindow() == null) return;
		
		// Adding flags that are already set changes nothing, so repeated calls on focus changes
		// just reapply the same window state.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		
		RenderingUtils.CheckFullscreen(getWindow());
		ActivateImmersiveMode();
	}

	public void ShareSong() { }

	/**
	 * Tuner editions have no audio settings dialog. A visible dialog is refreshed in place;
	 * otherwise the existing or new instance has Toggle called with this activity.
	 */
	public void ShowAudioSettingsDialog(boolean updateOnly) {
		if(DiapasonApp.IsTunerStatic()) {
			return;
		}

		Log.i(TAG, "AUDIOSET - Show audio settings dialog");
		AudioSettingsDialog dialog = (AudioSettingsDialog) Find("audio_settings_dialog");
		if (dialog == null) {
			Log.i(TAG, "AUDIOSET - dialog null, create");
			dialog = AudioSettingsDialog.newInstance(usbHandler, updateOnly);
		}

		if (dialog.isVisible()) {
			Log.i(TAG, "AUDIOSET - dialog visible, just refresh");
			dialog.Update(updateOnly);
		} else {
				dialog.Toggle(this);
		}		
	}

	public native void ColorPickerResult(long rawObjPtr, int colorValue);

	/**
	 * Builds and shows a dialog with 20 hues in fast-chooser mode, where the OK and Cancel row is
	 * hidden and tapping a color reports it to native code at once through ColorPickerResult. The
	 * incoming colorValue is highlighted only if it exactly equals one of the palette entries.
	 */
	public void ShowColorPicker(final long rawObjPtr, int colorValue){

		final int red = Color.red(colorValue);
		final int green = Color.green(colorValue);
		final int blue = Color.blue(colorValue);

		ColorPaletteBuilder builder = new ColorPaletteBuilder();
		View paletteLayout = LayoutInflater.from(this).inflate(com.taltabex.studio.R.layout.color_palette_layout, null, false);
		builder.dialogView = paletteLayout;
		RelativeLayout baseLayout = (RelativeLayout) paletteLayout.findViewById(com.taltabex.studio.R.id.colorpicker_base);
		builder.paletteView = (RecyclerView) paletteLayout.findViewById(com.taltabex.studio.R.id.color_palette);
		builder.buttonsLayout = (LinearLayout) paletteLayout.findViewById(com.taltabex.studio.R.id.buttons_layout);
		builder.positiveButton = (AppCompatButton) paletteLayout.findViewById(com.taltabex.studio.R.id.positive);
		builder.negativeButton = (AppCompatButton) paletteLayout.findViewById(com.taltabex.studio.R.id.negative);
		builder.activityRef = new WeakReference<>(this);
		builder.roundButtons = true;
		builder.marginBottom = 5;
		builder.marginRight = 5;
		builder.marginTop = 5;
		builder.marginLeft = 5;
		builder.title = getString(com.taltabex.studio.R.string.colorpicker_dialog_title);
		builder.negativeText = getString(com.taltabex.studio.R.string.colorpicker_dialog_cancel);
		builder.positiveText = getString(com.taltabex.studio.R.string.colorpicker_dialog_ok);
		builder.defaultColor = 0;
		builder.columns = 5;

		// Palette of 20 hues at fixed saturation and value.
		ArrayList<String> hueColors = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			// Hue steps by 18 degrees: i=5 gives 90 and i=19 gives 342.
			hueColors.add(ColorFromHsv(i / 20.0f * 360.0f, 0.75f, 1.0f));
		}
		// The loaded title is replaced by an empty string, so the title view later receives empty
		// text.
		builder.title = "";
		builder.colors = new ArrayList<>();
		for (int i = 0; i < hueColors.size(); i++) {
			ArrayList paletteColors = builder.colors;
			int parsedColor = Color.parseColor(hueColors.get(i));
			paletteColors.add(new PaletteColor(parsedColor));
		}
		builder.fillHeight = true;
		// prepare() runs while columns is 9; the grid layout below is built after it is set back
		// to 5.
		builder.columns = 9;

		FastColorListener colorListener = new FastColorListener() {
			@Override
			public void onCancel() { }

			@Override
			public void setOnFastChooseColorListener(int position, int color) {
				int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
				// Repacks the channels as alpha, blue, green, red from high byte to low, swapping
				// red and blue relative to Android's ARGB int; pure red 0xFFFF0000 becomes
				// 0xFF0000FF.
				int newColor = (255 & 0xFF) << 24 | (blue & 0xFF) << 16 | (green & 0xFF) << 8 | (red & 0xFF);

				ColorPickerResult(rawObjPtr, newColor);
			}
		};
		builder.fastChooser = true;
		builder.buttonsLayout.setVisibility(View.GONE);
		builder.listener = colorListener;
		builder.prepare();
		builder.defaultColor = colorValue;
		builder.columns = 5;

		AppCompatButton negativeButton = builder.negativeButton;
		AppCompatButton positiveButton = builder.positiveButton;
		int marginTop = builder.marginTop;
		int marginRight = builder.marginRight;
		int marginLeft = builder.marginLeft;
		int marginBottom = builder.marginBottom;
		View dialogView = builder.dialogView;
		RecyclerView paletteView = builder.paletteView;
		Reference activityRef = builder.activityRef;
		if (activityRef != null) {
			Activity activity = (Activity) activityRef.get();
			if (activity != null) {
				ArrayList colors = builder.colors;
				// Resource default colors are a fallback used only when no palette was built; the
				// loop above always adds 20 colors.
				if (colors == null || colors.isEmpty()) {
					Context context = (Context) activityRef.get();
					if (context != null) {
						builder.defaultColorArray = context.getResources().obtainTypedArray(com.taltabex.studio.R.array.default_colors);
						builder.colors = new ArrayList<>();
						for (int i = 0; i < builder.defaultColorArray.length(); i++) {
							ArrayList defaultColors = builder.colors;
							int defaultColor = builder.defaultColorArray.getColor(i, 0);
							defaultColors.add(new PaletteColor(defaultColor));
						}
					}
				}

				AppCompatTextView titleView = (AppCompatTextView) dialogView.findViewById(com.taltabex.studio.R.id.title);
				String title = builder.title;
				if (title != null) {
					titleView.setText(title);
					titleView.setPadding(DisplayUnits.dpToPx(0.0f, activity), DisplayUnits.dpToPx(0.0f, activity),
							DisplayUnits.dpToPx(0.0f, activity), DisplayUnits.dpToPx(0.0f, activity));
				}

				// Feature id 1 passed below is Window.FEATURE_NO_TITLE.
				PaletteDialog paletteDialog = new PaletteDialog(activity, 0);
				paletteDialog.contentView = dialogView;
				paletteDialog.getDelegate().requestWindowFeature(1);
				builder.dialogRef = new WeakReference<>(paletteDialog);
				paletteView.setLayoutManager(new GridLayoutManager(activity, builder.columns));

				boolean fastChooser = builder.fastChooser;
				ArrayList adapterColors = builder.colors;
				// The two adapter setups differ only in that the fast chooser also gets the
				// listener and the dialog reference it needs to report a pick.
				if (fastChooser) {
					FastColorListener fastListener = builder.listener;
					WeakReference paletteDialogRef = builder.dialogRef;
					PaletteAdapter adapter = new PaletteAdapter();
					adapter.selectedPosition = -1;
					adapter.tickColor = -1;
					adapter.buttonMarginLeft = 0;
					adapter.buttonMarginRight = 0;
					adapter.buttonMarginTop = 3;
					adapter.buttonMarginBottom = 3;
					adapter.buttonWidth = -1;
					adapter.buttonHeight = -1;
					adapter.colors = adapterColors;
					adapter.dialogRef = paletteDialogRef;
					adapter.listener = fastListener;
					builder.adapter = adapter;
				} else {
					PaletteAdapter adapter = new PaletteAdapter();
					adapter.selectedPosition = -1;
					adapter.tickColor = -1;
					adapter.buttonMarginLeft = 0;
					adapter.buttonMarginRight = 0;
					adapter.buttonMarginTop = 3;
					adapter.buttonMarginBottom = 3;
					adapter.buttonWidth = -1;
					adapter.buttonHeight = -1;
					adapter.colors = adapterColors;
					builder.adapter = adapter;
				}

				if (builder.fillHeight) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.BELOW, titleView.getId());
					params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					paletteView.setLayoutParams(params);
				}
				paletteView.setAdapter(builder.adapter);

				// Margins are in dp and are converted to pixels for each palette button; with all
				// four set to 5 this block always runs.
				if (marginBottom != 0 || marginLeft != 0 || marginRight != 0 || marginTop != 0) {
					PaletteAdapter adapter = builder.adapter;
					int leftPx = DisplayUnits.dpToPx(marginLeft, activity);
					int topPx = DisplayUnits.dpToPx(marginTop, activity);
					int rightPx = DisplayUnits.dpToPx(marginRight, activity);
					int bottomPx = DisplayUnits.dpToPx(marginBottom, activity);
					adapter.buttonMarginLeft = leftPx;
					adapter.buttonMarginRight = rightPx;
					adapter.buttonMarginTop = topPx;
					adapter.buttonMarginBottom = bottomPx;
				}

				// A colorValue of 0 means no preselection. The match compares the full int
				// including alpha, so only an opaque input can equal a palette color.
				int selectedColor = builder.defaultColor;
				if (selectedColor != 0) {
					PaletteAdapter adapter = builder.adapter;
					ArrayList itemColors = adapter.colors;
					for (int i = 0; i < itemColors.size(); i++) {
						PaletteColor item = (PaletteColor) itemColors.get(i);
						if (item.color == selectedColor) {
							item.selected = true;
							adapter.selectedPosition = i;
							adapter.notifyItemChanged(i);
						}
					}
				}

				positiveButton.setText(builder.positiveText);
				negativeButton.setText(builder.negativeText);
				positiveButton.setOnClickListener(new PaletteButtonClickListener(builder, 0));
				negativeButton.setOnClickListener(new PaletteButtonClickListener(builder, 1));

				Reference shownDialogRef = builder.dialogRef;
				if (shownDialogRef != null) {
					Dialog shownDialog = (Dialog) shownDialogRef.get();
					// Not shown while the activity is finishing, to avoid adding a window to a
					// dying activity. copyFrom keeps the dialog's other window attributes, and
					// only the size becomes wrap content, applied after show when the window
					// exists.
					if (shownDialog != null && !activity.isFinishing()) {
						shownDialog.show();
						WindowManager.LayoutParams params = new WindowManager.LayoutParams();
						params.copyFrom(shownDialog.getWindow().getAttributes());
						params.width = WindowManager.LayoutParams.WRAP_CONTENT;
						params.height = WindowManager.LayoutParams.WRAP_CONTENT;
						shownDialog.getWindow().setAttributes(params);
					}
				}
			}
		}
	}

	/**
	 * Builds the dialog once and reuses it. Yes runs the framework back behavior; No dismisses the
	 * dialog and discards it.
	 */
	public void ShowExitConfirmationDialog() {
		if(exitDialog == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setMessage("Are you sure you want to exit " + getApplicationName() + "?");

			alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					DoBack();
				}
			});

			alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					exitDialog = null;
				}
			});

			
			exitDialog = alertDialogBuilder.create();
		}


		if(!exitDialog.isShowing())
			exitDialog.show();
	}

	public abstract void ShowEffectBox(int trid);

	/**
	 * Edits the fade-in mode when sd is 0 and the fade-out mode otherwise, for one item; the
	 * spinner starts at the current mode and Ok writes the chosen index back.
	 */
	public void ShowFadeOptions(final int sd, final int rawChanId_, final int item_)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(sd == 0)
			builder.setTitle("Fade in mode");
		else
			builder.setTitle("Fade out mode");

		final Spinner spin = new Spinner(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		spin.setLayoutParams(params);
		String arr[] = new String[modeIDs.length];
		for(int i = 0; i < modeIDs.length; i++)
		{
			arr[i] = getString(modeIDs[i]);
		}
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, arr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
		spin.setSelection(Song.GetFadeMode(sd, rawChanId_, item_));

		builder.setView(spin);

		// Set up the buttons
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Song.SetFadeMode(spin.getSelectedItemPosition(), sd, rawChanId_, item_);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	public void ShowFileBrowser(long fileBrowserResultPtr, int prendinome_tipo) {
		ShowFileBrowser(fileBrowserResultPtr, prendinome_tipo, 0);
	}

	/**
	 * Wraps the native pointer in a OneTimeLongRef, requests storage permissions without retry,
	 * and opens the browser whatever the permission result.
	 */
	public void ShowFileBrowser(long fileBrowserResultPtr, final int prendinome_tipo, final int wantDirectory) {

		final OneTimeLongRef fileBrowserPtrRef = new OneTimeLongRef();
		fileBrowserPtrRef.ptr = fileBrowserResultPtr;

		ArrayList list = DiapasonApp.GetStoragePermissions();
		nTrackLog.i("FileBrowser", "ShowFileBrowser: " + Long.toString(fileBrowserPtrRef.ptr));
		final nTrackBaseActivity theActivity = this;
		GetApplication().GetPermissionManager().requestPermissions(this, new PermissionManager.requestPermissionResultListener() {
			@Override
			public Activity getActivity() {
				return theActivity;
			}

			@Override
			public boolean wantRetry() {
				return false;
			}

			@Override
			public void onPermissionResult(int result, boolean fromCallback) {
				DoShowFileBrowser(fileBrowserPtrRef, prendinome_tipo, wantDirectory);
			}
		}, (String[])list.toArray(new String[list.size()]), false, false);
	}

	public void ShowFragmentInRightPane(Fragment testFrag, String tag, int panelWidth, int panelHeight, int posX, int posY, boolean maximizeWidth) {
	}
	
	public void ShowHeavyEffectWarning(String unitName) {
		SkippableAlert.Show(this, unitName + " adds a some latency to the song. Convolverb is not recommended when recording, use it for mixing. For a no-latency reverb that doesn't use much CPU use the standard Reverb.", "Warning", "fxcpuwarning", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}, null);
	}

	/**
	 * The default modulo of 1 leaves the interval to ShowInterstitialsEveryTimes.
	 */
	public void ShowInterstitialAd(AdsCommon.InterstitialClosedListener listener) {
		ShowInterstitialAd(listener, 1);
	}
	/**
	 * Decides whether to show an interstitial. There is none when ads are off or a tutorial runs,
	 * and none within 240000 ms of the previous one. Otherwise one is shown only on every Nth call
	 * that gets this far, with N the larger of ShowInterstitialsEveryTimes and modulo, so N=3
	 * shows on calls 3, 6 and 9. Whenever no ad is shown, the listener is called at once so the
	 * caller's flow continues.
	 */
	public void ShowInterstitialAd(AdsCommon.InterstitialClosedListener listener, int modulo) {

		if(!WantAds() || IsTutorialRunning()) {
			if(listener != null)
				listener.OnInterstitialClosed();
			return;
		}

		// Uses wall-clock time, so changing the device clock moves the throttle window.
		long now = System.currentTimeMillis();
		if(lastInterstitialShownMs != 0 && (now - lastInterstitialShownMs) < INTERSTITIAL_MIN_INTERVAL_MS) {
			Log.i(TAG, "Skipping interstitial (throttled) - only " +
				((now - lastInterstitialShownMs) / 1000) + "s since last show");
			if(listener != null)
				listener.OnInterstitialClosed();
			return;
		}

		// The counter grows only on calls that passed the ads, tutorial and time checks above.
		if(++adsInterstitialsCheckCounter % Math.max(ShowInterstitialsEveryTimes(), modulo) == 0) {
			if(ads != null) {
				lastInterstitialShownMs = now;
				ads.ShowInterstitial(listener);
			} else {
				Log.i(TAG, "Ads object is null, can't show interstitial");
				// Notify the listener that ad is closed (never opened) so we can continue.
				if(listener != null)
					listener.OnInterstitialClosed();
			}
		} else {
			Log.i(TAG, "Not showing interstitial");
			// Notify the listener that ad is closed (never opened) so we can continue.
			if(listener != null)
				listener.OnInterstitialClosed();
		}
	}
	
	public void ShowLatencyEstimationDialog(boolean forceShowEvenIfDidntShowEarlier) { }

	public void ShowMetronomeDialog() {
	}

	/**
	 * Requests the tuner permission set without retry. When the answer came from the system
	 * callback, audio starts on a worker thread after a 100 ms pause before native code is told.
	 * For live input the headphones dialog is shown first, and native code is told from its
	 * continuation.
	 */
	public void ShowMicPermissionPrompt(final long callback, final boolean forLiveInput) {
		nTrackLog.i("AUDIOSTART", "Requesting mic permission");

		GetApplication().GetPermissionManager().requestPermissions(this, new PermissionManager.requestPermissionResultListener() {
			@Override
			public void onPermissionResult(int result, boolean fromCallback) {
				if(fromCallback) {
					PerformActionOnThread.Perform(() -> {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
							AudioDevice.Start();
							return true;
					}, wasSet -> {
							if(forLiveInput) {
								UseHeadphonesDialog.Show(nTrackBaseActivity.this, () -> OnPermissionCallback(callback, result), forLiveInput);
							} else {
								OnPermissionCallback(callback, result);
							}
					}, nString.get(0xFFEE));
				} else {
					if(forLiveInput) {
						UseHeadphonesDialog.Show(nTrackBaseActivity.this, () -> OnPermissionCallback(callback, result), forLiveInput);
					} else {
						OnPermissionCallback(callback, result);
					}
				}
			}

			@Override
			public Activity getActivity() {
				return nTrackBaseActivity.this;
			}

			@Override
			public boolean wantRetry() {
				return false;
			}
		}, GetWantedPermissions(true), false, true);
	}

	public boolean ShowMixerStripe(boolean showAsDialog) { return true; }
	
	public void ShowNewTrackNameDialog() { }

	/**
	 * Onboarding is due only in tuner editions, when audio permission is missing and onboarding is
	 * not already in progress.
	 */
	public boolean ShowOnboarding() {
		return DiapasonApp.IsTunerStatic() && !PermissionManager.isAudioPermissionGranted(this) && !TunerOnboarding.isOgoning;
	}

	/**
	 * Shows the consent form if it has loaded. Otherwise it starts loading once and sets
	 * scheduleShowConsent, so loadConsentForm shows the form when it arrives. After dismissal
	 * loadConsentForm runs again, which refreshes the form and starts ads when the status is no
	 * longer REQUIRED.
	 */
	public void ShowPrivacyConsent() {
		if (isFinishing()) return;

		if (consentForm == null) {
			if(!adsConsentInitialized) {
				adsConsentInitialized = true;
				loadConsentForm();
			}

			scheduleShowConsent = true;
			return;
		}
		consentFormShown = true;
		consentForm.show(this,
				new ConsentForm.OnConsentFormDismissedListener() {
					@Override
					public void onConsentFormDismissed(FormError formError) {
						loadConsentForm();
					}
				});
	}

	public void ShowRightPanelFlags(boolean visible) {
	}

	public void ShowSubscriptionInvite(int reason, String sku) { }

	/**
	 * Adds the take mode dialog on the back stack, refreshes it if visible, and only logs when it
	 * is added but not yet visible, so it is never added twice under the same tag.
	 */
	public void ShowTakeMode() {
		TakeModeDialog dialog = (TakeModeDialog) Find("take_mode_selection");
		if(dialog == null) {
			Log.i(TAG, "AUDIOSET - dialog null, create");
			dialog = TakeModeDialog.newInstance();
		}

		if (dialog.isVisible()) {
			Log.i(TAG, "AUDIOSET - dialog visible, just refresh");
			dialog.Update(true);
		} else if(!dialog.isAdded()) {
			Log.i(TAG, "AUDIOSET - Dialog not added, add");
			android.app.FragmentTransaction frTransaction = getFragmentManager().beginTransaction();
			frTransaction.addToBackStack("take_mode_selection");

			dialog.show(frTransaction, "take_mode_selection");
		} else{
			Log.e(TAG, "AUDIOSET - dialog already added but not visible yet");
		}
	}

	/**
	 * Songtree editions have native code delete the files as well; other editions call the same
	 * native method with filesAlso false.
	 */
	public void ShowWavefilesDeletionDialog(long rawObjPtr, String[] filesToDelete) {
		if(DiapasonApp.IsSongtree()) {
			NativeDeleteWavefiles(rawObjPtr, true);
			return;
		}

		int numFiles = filesToDelete.length;
		NativeDeleteWavefiles(rawObjPtr, false);
	}

	/**
	 * Native code receives success as the inverse of canceled.
	 */
	public void ShownTrackLogin(final long callbackObject) {
		SongtreeLoginDialog.CreateAndShow(this, new SongtreeLoginDialog.SongActionContinuation()
		{
			@Override
			public void OnLoginResult(boolean canceled) {
				LoginResultCallback(callbackObject, !canceled);
			}
		}, false, true);
	}

	/**
	 * consentShown tells the banner whether the consent form was displayed in this activity.
	 */
	public void StartAds(boolean consentShown) {
		if (ads != null && WantAds()) {
			ads.Create(this, (FrameLayout) findViewById(com.taltabex.studio.R.id.ads_container),
					GetApplication().GetCachePath(), consentShown);
		}
	}

	public void StartSongtreeCommunity() { }

	public native void ToggleLoopBrowser();

	public native void ToggleScreenDrums();

	public void ToggleEqualizer() {
	}

	public void UpdateButtonsForViews(Fragment obj) { }

	public void UpdateMessagesFromAudio(int selType) { }

	/**
	 * Warns and returns false when the device's max current is above 100 or the battery is under
	 * 25 percent, using one combined alert when both hold; it returns true only when neither does.
	 * A device at 500 with 20 percent battery gets the combined alert.
	 */
	public boolean UsbCurrentAndChargeCheck(UsbHandler.UsbDeviceBundle deviceBundle, boolean checkShort) {
		int maxCurrent = usbHandler.GetDeviceMaxCurrent(deviceBundle);
		float battLevel = GetBatteryLevel();

		if(maxCurrent > 100 && battLevel < 25.0) {
			QuickAlert.Simple(HICURRENT + "\n" + LOWCHARGE);
			return false;
		}

		if(maxCurrent > 100) {
			QuickAlert.Toast(HICURRENT);
			return false;
		}

		if(battLevel < 25.0) {
			QuickAlert.Toast(LOWCHARGE);
			return false;
		}

		return true;
	}

	/**
	 * True only when USB audio is supported, a handler exists and finds an audio device, and the
	 * audio engine reports a USB device active.
	 */
	public boolean UsingUsb() {
		if (UsbHandler.IsUsbSupported()) {
			if (usbHandler != null && usbHandler.FindAudioDevice() != null) {
				if (AudioDevice.IsUsbDeviceActive()) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean ActivateImmersiveMode() {
		Window window = getWindow();
		return WindowHelper.ActivateImmersiveMode(window);
	}

	private void DoAndroidCreateWindowHostCustom(long createInfo, int whichWindow) {

        if (whichWindow == 998) {
            NativeWindowHost nativeWindowHost = new NativeWindowHost();
            nativeWindowHost.Display(this, whichWindow, createInfo);
        }
    }

    /**
     * Skips this class's preference-driven onBackPressed and runs the framework back behavior
     * directly.
     */
    private void DoBack() {
        super.onBackPressed();
    }

    /**
     * Creates the USB handler and subscribes to its events. An attach intent that launched the
     * activity is handled first; otherwise the handler tries to open the first audio device it
     * finds, which may prompt for USB permission.
     */
    private void SetupUsb() {
        if (UsbHandler.IsUsbSupported()) {
            usbHandler = new UsbHandler();
            usbHandler.Setup(this);
            usbHandler.AddListener(this);
            Log.d(TAG, "AUDIOSET - setup usb");
            if (usbHandler.RecognizeAndHandleUsbAttachIntent(getIntent())) {
                Log.i(TAG, "AUDIOSET - Recorder started to handle usb attach event... and we did it!");
                return;
            }
            Log.i(TAG, "AUDIOSET - setup usb, find audio device and try opening it...");
            if (!usbHandler.TryOpeningDevice(usbHandler.FindAudioDevice()))
                Log.i(TAG, "AUDIOSET - No device or no permission. In the second case you should see a dialog soon...");
        }
    }

	public native void LoginResultCallback(long callbackObject, boolean loggedInSuccesfully);

	public native void FileBrowserResult(long fileBrowserResultPtr, int wasAccepted, Object namesForJni[], int separateStemsMode);

	private native void StartNativeAudioTimers();
	private native void StopNativeAudioTimers();

	private native void NativeOnCreate();
	
	public native void NativeOnPause();
	private native void NativeOnDestroy();
	
	public native void CheckDeleteSuiteSounds();

	private native void NativeDeleteWavefiles(long rawObjPtr, boolean filesAlso);
	
	public native void NativeGetAvailableEffectsAndShowSelectionDialog(int trid);

	public native void NativeUpdateAdSupportedEditionActive(boolean adsAreActive);
	
	public native void NativeUpdatePurchasedLevel(int pl);

	public abstract boolean WantAds();

	/**
	 * When creation failed, shows the library error alert if native loading was the cause and a
	 * generic error dialog otherwise, then returns false.
	 */
	public boolean checkCreateOk() {
		if(!CreateOk()) {
			if(GotLibraryError())
				LibraryErrorAlert.Show(this);
			else
				showCreateErrorMessage();
			return false;
		}
		return true;
	}

	/**
	 * Saves the temporary song on a worker thread unless this is a tuner edition or, with the
	 * legacy storage preference at 1, storage permission has not been granted. The popup menu is
	 * dismissed in every case.
	 */
	public void continuePausing() {
		boolean savedToInternalStorage = CommonUtilities.GetLegacyStoragePreference() == 1 ?
				DiapasonApp.GetStoragePermissionGranted() : true;

		if(!DiapasonApp.IsTunerStatic() && savedToInternalStorage) {
			PerformActionOnThread.Perform(new PerformActionOnThread.Action() {
				@Override
				public boolean Run() {
					Song.CheckSaveTempSong(true);
					return true;
				}
			}, new PerformActionOnThread.Result() {
				@Override
				public void Continue(boolean success) {}
			}, nString.get(57918));
		}

		nTrackPopupMenu.DismissInstanceOnPause();
	}

    /**
     * Resume sequence: make sure the start-audio preference exists, run tuner onboarding or
     * request permissions and start audio, report a GPU-triggered restart, start the native
     * timers, then queue a startup task that registers the headphone receiver, starts or resumes
     * ads and checks consent 3 s later.
     */
    public void doOnResume() {
        if (!CreateOk()) return;

		RenderingUtils.EnableGlobalNativeRendering(true);

		if (PrefManager.LoadInt(PreferenceShowStartAudio, -1) == -1)
			PrefManager.SaveInt(PreferenceShowStartAudio, 0);

		final Activity thisactivity = this;

		if(ShowOnboarding()) {
			OpenTunerOnboarding(0);
        } else {
			RequestPermissions();
            TunerOnboarding.SetTunerOnboardingCheckDone();
        }

		// Consumes the static flag set before recreation by turning GPU drawing off in the
		// preferences and telling the user once.
		if(activityRestartedForVulkanFailure) {
			activityRestartedForVulkanFailure = false;
			PrefManager.SaveBool("UseGraphicsAcceleration", false);
			QuickAlert.Simple("n-Track was restarted because of a problem reported by the GPU. GPU drawing is now disabled, you can reenable it with 'Use GPU for drawing' in the Settings");
		}

		PerformActionOnThread.Serialize(() -> StartNativeAudioTimers());

		NativeUtility.EnqueStartupTask(new Runnable() {
			@Override
			public void run() {
				// The startup task runs later; if the activity paused first it returns, so the
				// receiver is never registered after onPause has unregistered it.
				if (paused)
					return;

				IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
				if (headphonesReceiver == null)
					headphonesReceiver = new HeadphonesBroadcastReceiver();
				headphonesReceiverRegisteredElapsedMs = SystemClock.elapsedRealtime();
				nTrackUtils.RegisterReceiver(thisactivity, headphonesReceiver, filter, Context.RECEIVER_EXPORTED);

				CheckStartAds();
				if (ads != null)
					ads.Resume();

				// Consent is checked 3000 ms later and skipped while tuner onboarding is in
				// progress.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					if (!TunerOnboarding.isOgoning)
						CheckShowAdsConsent(true);
				}, 3000);
				AdsCommon.Instance().OnResume(thisactivity);
			}
		}, -3000);
    }
	
	/**
	 * Uses the label resource when there is one, otherwise the literal non-localized label.
	 */
	public String getApplicationName() {
	    ApplicationInfo applicationInfo = getApplicationInfo();
	    int stringId = applicationInfo.labelRes;
	    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
	}

	/**
	 * Needs consent info first; without it InitAdsConsent fetches it, and its success path calls
	 * back here. Once the form has loaded, status REQUIRED shows it if a show was scheduled and
	 * clears the schedule, while any other status starts ads when they are wanted. A load failure
	 * clears adsConsentInitialized so a later ShowPrivacyConsent tries again.
	 */
	public void loadConsentForm() {
		if (consentInformation == null) {
			InitAdsConsent();
			return;
		}

		UserMessagingPlatform.OnConsentFormLoadSuccessListener onLoadedListener = new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
			@Override
			public void onConsentFormLoadSuccess(ConsentForm form) {
				consentForm = form;
				if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
					if (scheduleShowConsent) {
						ShowPrivacyConsent();
					}
					scheduleShowConsent = false;
				} else{
					if(WantAds()) {
						StartAds(consentFormShown);
					}
				}
			}
		};

		UserMessagingPlatform.OnConsentFormLoadFailureListener onFailureListener = new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
			@Override
			public void onConsentFormLoadFailure(FormError formError) {
				adsConsentInitialized = false;
				Log.d("Ads", "Error loading consent form");
			}
		};

		UserMessagingPlatform.loadConsentForm(this, onLoadedListener, onFailureListener);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		CheckScreenChanged();
	}

    /**
     * A density change may recreate the activity; margins are recomputed in either case.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

		// Log and handle density changes
		nTrackLog.d("DisplayMetrics", "onConfigurationChanged");
		CheckScreenChanged();

		ComputeScreenMargin();
    }

    /**
     * Behavior comes from the preference: exit, confirm first, undo the last song edit, or ignore
     * the press. Unknown values exit like the default.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "On back pressed");
		
		int back_button_behaviour = PrefManager.LoadInt(BACK_BUTTON_PREF, 0);
		switch(back_button_behaviour) {
		case BACK_BUTTON_EXIT: {
			super.onBackPressed();
			return;
		}
		case BACK_BUTTON_ASK: {
			ShowExitConfirmationDialog();
			return;
		}
		case BACK_BUTTON_UNDO: {
			Song.Undo();
			return;
		}
		case BACK_BUTTON_NOTHING: {
			return;
		}
		default: super.onBackPressed();
		}
    }

    /**
     * SetupWindow(false) requests the no-title feature, which has to happen before any content
     * view is set, so it comes before onCreateFinish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "AUDIOSET - n-Track Base Activity OnCreate");
        super.onCreate(savedInstanceState);

		BackgroundAudioServiceController.Instance().SetActivity(this);

		AdsCommon.InitSdks(this, new AdsInterfaceImpl());

		if(ShowOnboarding()) {
			TunerOnboarding.SetOrientation(this);
		}

		QuickAlert.SetContext(this);
		
		SetupWindow(false);
		onCreateFinish();
    }

	/**
	 * If native libraries failed, marks creation as failed and skips native setup, the song
	 * listener and USB; later lifecycle methods check CreateOk.
	 */
	public void onCreateFinish() {
		if(GotLibraryError()) {
			setCreateFailed();
			return;
		}

		NativeOnCreate();
		Song.AddListener(this);

		SetupUsb();

		lastDip = RenderingUtils.GetDip();
		ComputeScreenMargin();
	}

    /**
     * Clears the onboarding flag and the QuickAlert context even after a failed creation, but USB
     * dismissal, native teardown, the song listener and the destroy listeners run only after a
     * successful one.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
		TunerOnboarding.isOgoning = false;

		Log.d(TAG, " n-Track Activity OnDestroy");

		QuickAlert.ClearContext(this);

		if(!CreateOk()) {
        	return;
    	}

		if (usbHandler != null) {
			usbHandler.Dismiss(this);
		}
    	
		NativeOnDestroy();
		Song.RemoveListener(this);

		for(int i = 0, n = activityDestroyListeners.size(); i < n; ++i) {
			activityDestroyListeners.get(i).OnActivityDestroyed(this);
		}
		activityDestroyListeners.clear();
    }
    
    /**
     * A USB attach intent delivered to a running activity is handled the same way as one received
     * at launch.
     */
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
		if (usbHandler != null && UsbHandler.IsUsbSupported()) {
			Log.d(TAG, "AUDIOSET - onNewIntent");
			usbHandler.RecognizeAndHandleUsbAttachIntent(intent);
		}
    }
    
    /**
     * The headphone receiver is unregistered and cleared first, even when creation failed. Unless
     * background audio is allowed, audio and native timers stop on a worker thread and
     * continuePausing runs afterwards; otherwise it runs at once.
     */
    @Override
    public void onPause() {
		if(headphonesReceiver != null)
			unregisterReceiver(headphonesReceiver);

		headphonesReceiver = null;
    	paused = true;
    	super.onPause();
    	Log.d(TAG, " n-Track Activity OnPause");

		if(!CreateOk()) {
        	return;
    	}

    	NativeOnPause();

		if(!AudioDevice.AllowBackgroundAudio()) {
			PerformActionOnThread.Perform(() -> {
				AudioDevice.Stop();
				StopNativeAudioTimers();
				return true;
			}, success -> continuePausing(), nString.get(0xFFEE));
		} else {
			continuePausing();
		}

		if (ads != null) {
			ads.Pause();
		}

		RenderingUtils.EnableGlobalNativeRendering(false);

		AdsCommon.Instance().OnPause(this);
    }

    /**
     * Both flags are cleared before anything else, so work started during resume sees a running
     * activity with unsaved state.
     */
    @Override
    public void onResume() {
		mStateSaved = false;
    	paused = false;

		super.onResume();
		
		SetupWindow(true);

		Log.d(TAG, " n-Track Activity OnResume");

		doOnResume();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mStateSaved = true;
		super.onSaveInstanceState(outState);
	}

	/**
	 * Ads are destroyed on stop; doOnResume calls CheckStartAds, which creates them again once
	 * consent allows.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(ads != null)
			ads.Destroy();
	}
    
   @Override
	public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
		 if (hasFocus) {
			 SetupWindow(true);
		 }
	}
    
    public void setCreateFailed() { createOk = false; }

    /**
     * Non-cancelable error dialog; its Close button dismisses it and finishes the activity.
     */
    public void showCreateErrorMessage() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("There was an error starting the application. Please contact us at support@company.example with the details of your device and Android version. Thanks.");

        builder.setCancelable(false);


        builder.setNeutralButton(com.taltabex.studio.R.string.close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        if(dialog != null){
                            try{
                                dialog.dismiss();
                                finish();
                            }
                            catch(IllegalArgumentException ex){
                            }
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showStartAudioView() { }

	/**
	 * Set and registered only by doOnResume's startup task, and unregistered and cleared in
	 * onPause.
	 */
	HeadphonesBroadcastReceiver headphonesReceiver;

	/**
	 * Restarts the audio engine on a worker thread for each headset plug change, except events
	 * within 2500 ms of registration and when native library loading failed.
	 */
	public class HeadphonesBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long nowMs = SystemClock.elapsedRealtime();
			if(headphonesReceiverRegisteredElapsedMs > 0
					&& (nowMs - headphonesReceiverRegisteredElapsedMs) < 2500) {
				Log.i(TAG, "Ignoring early headphones event (<5s from receiver creation)");
				return;
			}
			if(NativeLibraries.libraryLoadingError)
				return;

			PerformActionOnThread.Perform(
					() -> {
						AudioDevice.RestartAudioEngine();
						return true;
					},
					success -> { }, nString.get(0xFFEE));
		}
	}

	/**
	 * Mutable holder for the native result pointer, so the file browser callback that reports can
	 * zero it.
	 */
	public class OneTimeLongRef {
		long ptr;
	}

	private native void OnActivityRecreated();

	/**
	 * Callback shape used by DoAndroidCreateWindowHost to defer adding a bottom panel until after
	 * the old panel's removal.
	 */
	public interface MyFunctionalInterface {
		void performAction();
	}
}
