/*
 * Hosts the bottom transport panel and drives recording, the action menu and the tool-mode popup
 * around a native transport object. The native object is created in onCreate, created again in
 * onCreateView after an earlier onDestroyView has freed it, and freed together with the native
 * panel view in onDestroyView. Recording passes from OnRecClicked to StartRecording, which asks
 * for permissions, and then to DoStartRecording. Its checks for audio focus, latency, disk space
 * and the USB time limit can each stop with a dialog before Transport.StartRecord. Without a
 * subscription, USB recording is capped by a static time budget that LimitUsbRecording schedules
 * against, CancelDelayedStop charges and RecStopDelayed uses up.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.PerformActionOnThread;
import com.taltabex.common.PermissionManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.CustomTypefaceSpan;

import unnamed.TemperamentCallback;
import unnamed.ThreadAction;
import unnamed.AdSplashCallback;

public class TransportFragment
		extends
		Fragment
		implements
		View.OnClickListener,
		MetronomeFragment.MetronomeListener,
		BottomPanelView.ParentFragment {

	private static final String TAG = "Transport";
	TextView displayedTimeView;
	private ToolModeSelector toolModeSelector = null;

    public enum TransportButton {
        TransportButtonRec,
        TransportButtonPlay,
        TransportButtonStop,
        TransportButtonRewind,
        TransportButtonLoop
    }
	private ActionMenu actionMenu = null;

	private View fragmentView = null;
	/**
	 * Set in onCreate, set again in onCreateView when the view is recreated, and reset to 0 right
	 * after NativeDestroy in onDestroyView.
	 */
	private long transportNativePtr = 0;
	private boolean firstMetronomeClick = true;
	private boolean secondMetronomeClick = false;
	public static final String REDO_LONGPRESS_MSG_SHOWED = "ntrack_showed_redo_longpress";

	private native long NativeCreate();

	private native void NativeDestroy(long ptr);

	private View FindView(int id) {
		if (fragmentView == null)
			return null;

		return fragmentView.findViewById(id);
	}


	private nTrackBaseActivity GetStudioActivity() {
		return (nTrackBaseActivity) getActivity();
	}


	private void InitCheckButtons() {
	}


	/**
	 * Reads the checked state stored as a Boolean tag on the button. A missing tag counts as
	 * unchecked.
	 */
	public boolean IsButtonChecked(int buttonId) {
		ImageButton view = (ImageButton) FindView(buttonId);

		Boolean checked = (Boolean) view.getTag();
		if (checked == null) {
			Log.d(TAG, "Checked tag is null");
			return false;
		}

		return checked;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Tells the native side the main menu opened, passing the new song item's rect for the tutorial
	 */
	private native void OnMainMenuOpen(int a, int b, int c, int d);


	private void ShowButtonsAccordingToScreenSize() {

		RenderingUtils.IsScreenLarge();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onCreate already made a native object for the first view. This creates one only after
		// onDestroyView has freed the previous object and reset the pointer to 0.
		if (transportNativePtr == 0)
			transportNativePtr = NativeCreate();
		
		BottomPanelView bottomView = new BottomPanelView(getActivity(), 997, //
				this, 0, 0);


		fragmentView = bottomView;
		bottomView.creator = new AdSplashCallback(16, this);
		
		// -1 is MATCH_PARENT for the width. The height is 65 dp on large screens and 50 dp
		// otherwise.
		bottomView.setLayoutParams(new LinearLayout.LayoutParams(-1, RenderingUtils.DipToPix(RenderingUtils.IsScreenLarge() ? 65 : 50)));

		return fragmentView;
	}
	

	public void UpdateButtonsForViews(Fragment fileExplorer, boolean show) {
		// show=true becomes hideMode=false, and -1 is passed as the view id.
		DoUpdateButtonsForViews(-1, !show);
	}

    public native void DoUpdateButtonsForViews(int viewId, boolean hideMode);

    /**
     * Any nonzero value opens the menu. Zero dismisses the menu built by an earlier open.
     */
    public void OpenCloseMainMenu(int enable) {
		if (enable!=0)
			ShowActionMenu();
		else
			actionMenu.Dismiss();
	}

	public void ShowMenuAtCenterToast(boolean atCenter) {
		String atCenterToast = //
		"Show menu in the center\n(long-touch to reset)";
		String atToolbarToast = "Toolbar's menus back to default position";

		String toastTxt = atCenter ? atCenterToast : atToolbarToast;

		// The toast is shown only while the fragment is attached to an activity.
		if (getActivity() != null) {
			QuickAlert.ShortToast(toastTxt);
		}
	}

	public void AskToAddAudioTrack() {
		GetStudioActivity().AskToAddAudioTrack();

	}

	public void AskToAddStepSequencerTrack() {
		GetStudioActivity().AskToAddStepSequencerTrack(false);

	}

	public void AskToAddMIDITrack() {
		GetStudioActivity().AskToAddMIDITrack(0);
	}

	private void ShowActionMenu() {

		// The menu is built once per view and then reused. onDestroyView drops it, so the next
		// open builds a menu on the new view.
		if (actionMenu == null)
			actionMenu = new ActionMenu(this, fragmentView);

		actionMenu.Show();


		// Posted to the view's message queue, so the callback runs after this method returns and
		// after Show has run.
		getView().post(
				new TemperamentCallback(15, this));

	}

	@Override
	public void onDestroy() {

		// Charges any pending USB auto-stop before the fragment goes away, so the elapsed time is
		// not lost from the static budget.
		CancelDelayedStop();

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		transportNativePtr = NativeCreate();
	}

	@Override
	public void onDestroyView() {
		MetronomeFragment.RemoveMetronomeListener(this);

		// The popups hold the old view, so they are dropped here and rebuilt on demand for the
		// next view.
		toolModeSelector = null;
		actionMenu = null;
		fragmentView = null;

		if (lowMemoryAlert != null)
			if (lowMemoryAlert.isShowing()) {
				lowMemoryAlert.dismiss();
				lowMemoryAlert = null;
			}

		// The native panel view is torn down before NativeDestroy frees the transport object.
		// Resetting the pointer to 0 then lets onCreateView create a new one.
		if (getView() instanceof BottomPanelView)
			((BottomPanelView) getView()).DestroyNativeView();

		NativeDestroy(transportNativePtr);
		transportNativePtr = 0;
		super.onDestroyView();
	}



	/**
	 * Static entry point used as the thread action's result callback in OnRecClicked. doLatencyEst
	 * becomes StartRecording's isNewDialog.
	 */
	public static void disableKeyboardAndStartRecording(
			TransportFragment fragment, boolean doLatencyEst, boolean fromLongTouch) {

		fragment.DisableRestoreKeyboardAfterLatencyEstimation();
		fragment.StartRecording(doLatencyEst);
	}

	/**
	 * Passes the new song item's rect of the open action menu to the native side
	 */
	public static void notifyMainMenuOpen(TransportFragment fragment) {
		// Does nothing until the action menu exists. The four ints of the rect are passed in
		// order.
		ActionMenu menu = fragment.actionMenu;
		if (menu == null)
			return;

		int[] rect = menu.GetNewSongRectForTutorial();
		fragment.OnMainMenuOpen(rect[0], rect[1], rect[2], rect[3]);
	}

	public static long createChildWindow(TransportFragment fragment) {
		return fragment.CreateNativeChildWindow();
	}

	private native void DisableRestoreKeyboardAfterLatencyEstimation();


    public class RecStopDelayed implements Runnable  {
		private RecStopDelayed() {
		}

		/**
		 * Runs on the handler when the USB budget runs out. It stops at once and offers the
		 * subscription. It zeroes the budget, so UsbRecTimeOver refuses recording while the USB
		 * device stays active without a subscription. It clears the handler and runnable, so
		 * CancelDelayedStop becomes a no-op and LimitUsbRecording can schedule again.
		 */
		@Override
		public void run() {

			Log.d(TAG, "     AUTOSTOP - stopping playback!!!");
			Transport.StopPlaybackImmediately();

			ShowUsbLimitationMessage();

			remainingRecordTime = 0;
			usbStopHandler = null;
			recStop = null;

		}
	}


	/**
	 * Budget floor in ms. Recording is refused once the budget is at or below it, and a scheduled
	 * stop never waits less than it.
	 */
	private final static long LOW_TIME_THRESHOLD = 1000;
	private final static long DEMO_MAX_REC_TIME_MS = 31000;

	/**
	 * Static, so every instance of this fragment in the process shares the remaining USB time and
	 * it survives view recreation. It starts at 31000 ms.
	 */
	private static long remainingRecordTime = DEMO_MAX_REC_TIME_MS;
	private static long recStartTime = 0;

	/**
	 * Non-null together only while an auto-stop is pending.
	 */
	Handler usbStopHandler = null;
	RecStopDelayed recStop = null;
	AlertDialog lowMemoryAlert = null;


	/**
	 * Asks the engine to resync devices and always reports true.
	 */
	public static boolean checkResyncDevices() {
		Transport.CheckResyncDevices();
		return true;


	}

	private void ShowUsbLimitationMessage() {
		String message = "USB recording time is limited.";
		GetStudioActivity().ShowSubscriptionInvite(
				2, //
				message);

	}



	@Override
	public void OnMetronomeStateChanged(boolean on) {
	}


	private void ShowToolModeMenu(int x, int y) {

		// Built lazily on the current view. onDestroyView clears it so the popup is rebuilt on the
		// next view.
		if (toolModeSelector == null) {

			toolModeSelector = new ToolModeSelector(getActivity(),
					fragmentView);

			}

			toolModeSelector.Show(true, x, y);
		
	}


	public void SetCountin(boolean value) {

			Transport.SetCountin(value);
		
	}

	public void SetMetronome(boolean value) {

			Transport.SetMetronome(value);
		
	}

	public native void NativeUpdateDisplayedTime(long currentBarPosition);

	public void SetDisplayedTime(String text, boolean showFlexIcon) {
		if (showFlexIcon == true) {

			// Character 0 is the icon glyph from fa_arrows_h. Both spans cover only that
			// character, giving it the icon typeface at 80% size while the time text keeps the
			// view's own font.
			SpannableStringBuilder cs = new SpannableStringBuilder(getString(R.string.fa_arrows_h)+ " " + text);
			Typeface fontAwe = Font.Awesome(getActivity());
			cs.setSpan(new CustomTypefaceSpan("", fontAwe), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			cs.setSpan(new RelativeSizeSpan(0.8f), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			// Without a time view, the text is dropped.
			if (displayedTimeView != null) {
				displayedTimeView.setText(cs);
			}
		} else {
			if (displayedTimeView != null) {
				displayedTimeView.setText(text);
			}
		}
	}

	/**
	 * Charges the elapsed recording time against the budget and cancels the pending stop. With no
	 * stop pending, nothing changes. Example: a budget of 31000 ms and a stop after 12000 ms leave
	 * 19000 ms for the next take.
	 */
	public void CancelDelayedStop() {

		if (usbStopHandler == null || recStop == null)
			return;

		long recEnd = System.currentTimeMillis();
		long diff = recEnd - recStartTime;

		remainingRecordTime -= diff;

		Log.d(TAG, "AUTOSTOP - canceld delayed stop. remaining time: " //
				+ remainingRecordTime);

		usbStopHandler.removeCallbacks(recStop);

		usbStopHandler = null;
		recStop = null;
	}


		/**
		 * A long click and a plain click both open the metronome dialog.
		 */
		private void OnMetronomeButtonLongClick() {

			{

			GetStudioActivity().ShowMetronomeDialog();
			
			}
		
	}

	private void OnMetronomeButtonClicked() {

				GetStudioActivity().ShowMetronomeDialog();
	}


	public boolean OnPlayClicked() {
		return Transport.TogglePlay();
	}

	/**
	 * There are three cases. When idle, recording starts after a thread action whose result is
	 * passed on as fromLongTouch. While playing, recording starts at once on this thread. While
	 * recording, playback stops. Each case first leaves a Crashlytics breadcrumb, noting the
	 * latency prompt when isNewDialog is set.
	 */
	public boolean OnRecClicked(boolean isNewDialog) {


		if (!Transport.IsRecording()) {
			if (!Transport.IsPlaying()) {
				
				String msg = "Record from Java Transport while NOT playing";
				if (isNewDialog)
					msg  += " with latency prompt";
				CrashlyticsLog(msg);
				
				PerformActionOnThread.Perform(new ThreadAction(3), result -> disableKeyboardAndStartRecording(this, isNewDialog, result), nString.get(65518));
			} else {
				
				String msg = "Record from Java Transport while playing";
				if (isNewDialog)
					msg  += " with latency prompt";
				
				CrashlyticsLog(msg);
				
				DisableRestoreKeyboardAfterLatencyEstimation();
				StartRecording(isNewDialog);
			}

		} else {
			String msg = "Stop (recording) from Java Transport";
			if (isNewDialog)
				msg  += " with latency prompt";
			
			CrashlyticsLog(msg);
			Transport.StopPlayback();
		}
		return true;
	}

	/**
	 * Requests the wanted permissions, then starts recording.
	 */
	public void StartRecording(boolean isNewDialog) {

		PermissionManager pm = GetStudioActivity().GetApplication()
				.GetPermissionManager();

		PermissionManager.requestPermissionResultListener cb = new PermissionManager.requestPermissionResultListener() {
			@Override
			public boolean wantRetry() {
				return true;
			}
			
			@Override
			public Activity getActivity() {
				return GetStudioActivity();
			}
			@Override
			public void onPermissionResult(int result, boolean fromCallback) {
				// Only result 1 proceeds to DoStartRecording. Any other result leaves recording
				// unstarted.
				if (result == 1)
					DoStartRecording(isNewDialog);
			}
		};

		pm.requestPermissions(GetStudioActivity(), cb,
				GetStudioActivity().GetWantedPermissions(true), 
				false,
				true);


	}

    /**
     * The checks run in order, and the first that fails shows its dialog and returns false: audio
     * focus, the latency estimator when isNewDialog asks for it, disk space, then the USB budget.
     * True means recording started, or will start once the headphones dialog finishes. During a
     * tutorial that dialog is skipped.
     */
    public boolean DoStartRecording(boolean isNewDialog) {
		if (!AudioDevice.AudioFocusOk()) {
			AudioDevice.AudioFocusErrorDialog(false);
			return false;
		}
		if (isNewDialog && NeedToShowLatencyEstimator()) {

			if (GetStudioActivity() != null) {

				GetStudioActivity().ShowLatencyEstimationDialog(true);

			}

			return false;
		} else {

			// The low-space alert starts recording itself if the user answers Yes, so this path
			// returns false either way.
			if (CheckShowAlertLowMemory())
				return false;

			if (UsbRecTimeOver()) {
				ShowUsbLimitationMessage();
				return false;
			}


			if (!IsTutorialRunning()) {
				UseHeadphonesDialog.Show((nTrackBaseActivity) getActivity(),//
						new UseHeadphonesDialog.Listener() {
							@Override
							public void OnFinished() {
								Transport.StartRecord();
							}
						},
						false)
						;
			} else {
				Transport.StartRecord();
			}
			return true;
	}
	}



	/**
	 * Example: with USB active, no subscription and a budget of 800 ms, the budget is at or below
	 * 1000, so recording is refused. With a subscription the budget is ignored.
	 */
	public boolean UsbRecTimeOver() {
		return AudioDevice.IsUsbDeviceActive()
				&& !GetStudioActivity().HasLevelTwo(false, null)
				&& remainingRecordTime <= LOW_TIME_THRESHOLD;
	}

	/**
	 * Schedules the auto-stop only for USB recording without a subscription and only when no stop
	 * is pending. The start time is stored for CancelDelayedStop. The delay is the budget raised
	 * to at least 1000 ms; for example, 400 becomes 1000.
	 */
	public boolean LimitUsbRecording() {

		if (AudioDevice.IsUsbDeviceActive()) {

			boolean hasSubscription = GetStudioActivity().HasLevelTwo(false, null);

			if (!hasSubscription && usbStopHandler == null && recStop == null) {
				Log.d(TAG, " AUTOSTOP - actually scheduling auto-stop...");
				recStop = new RecStopDelayed();
				usbStopHandler = new Handler();
				recStartTime = System.currentTimeMillis();
				remainingRecordTime = Math.max(remainingRecordTime,
						LOW_TIME_THRESHOLD);
				usbStopHandler.postDelayed(recStop, remainingRecordTime);

				return false;
			}

		}
		return false;
	}

	/**
	 * Returns false when free space exceeds what 600 seconds of recording need. Otherwise it shows
	 * the time left and returns true. For example, space for 125 seconds reads as 2 minutes and 5
	 * seconds, while space for 45 seconds gives the seconds-only message.
	 */
	public boolean CheckShowAlertLowMemory() {
		final long reserveForMoreThan10Minutes = AudioDevice
				.CalculateMinSpace(600);
		if (reserveForMoreThan10Minutes < CalcAvailableSpace())
			return false;

		int minutes;
		int seconds;
		final long spaceOneSecond = AudioDevice.CalculateMinSpace(1);
		int timeLeftInSeconds = (int) (CalcAvailableSpace() / spaceOneSecond);

		minutes = timeLeftInSeconds / 60;
		seconds = timeLeftInSeconds % 60;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (minutes > 0)
			builder.setMessage(//
					"You cannot record more than " + minutes + " minutes and "//
							+ seconds + " seconds." + //
							" Please free up some space on your device's memory." + //
							" Record anyway?");
		else
			builder.setMessage(//
					"You cannot record more than " //
							+ seconds //
							+ " seconds." //
							+ " Please free up some space on your device's memory." //
							+ " Record anyway?");
		builder.setTitle("Disk space running out");
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Yes starts recording directly, past the USB and headphones checks that follow in
				// DoStartRecording. No only closes the dialog.
				Transport.StartRecord();

			}
		});

		builder.setCancelable(true);

		// Kept in a field so onDestroyView can dismiss it if it is still showing.
		lowMemoryAlert = builder.create();

		lowMemoryAlert.show();

		return true;


	}

	/**
	 * Measures space on the song's path, falling back to the app's storage path when the song path
	 * is empty or the root. A bad path or a null yields Integer.MAX_VALUE instead of throwing.
	 */
	private long CalcAvailableSpace() {
		try
		{
			String absPath = Song.GetAbsPath();
			if (absPath.isEmpty() || absPath.equals("/")) {
				DiapasonApp activity = (DiapasonApp) this.GetStudioActivity().getApplication();
				absPath = activity.GetStoragePath();
			}

		
			StatFs stat = new StatFs(absPath);
			return stat.getAvailableBytes();
		}
		catch(IllegalArgumentException e)
		{
			Log.i(TAG, "Illegal argument in CalcAvailableSpace");
			return Integer.MAX_VALUE;
		}
		catch(NullPointerException e)
		{
			Log.i(TAG, "NullPointerException in CalcAvailableSpace");
			return Integer.MAX_VALUE;
		}

	}

	
	

	/**
	 * True only when no USB device is active, latency compensation is dirty and no tutorial is
	 * running.
	 */
	public boolean NeedToShowLatencyEstimator() {

		if (AudioDevice.IsUsbDeviceActive()
				|| !LatencyCompensation.IsDirty()
				|| IsTutorialRunning())
			return false;
		else
			return true;
	}
	
	private native boolean IsTutorialRunning();

	/**
	 * Set color filter to dim or undim a button
	 */
	public void SetButtonColorFilter(ImageButton button, boolean dim) {
		if (button == null)
			return;

		// SRC_IN keeps the image's alpha and paints it in the near-black color at alpha 220 of
		// 255. Undimming removes the filter entirely.
		if (dim) {
			button.setColorFilter(Color.argb(220, 10, 10, 10),
					PorterDuff.Mode.SRC_IN);
		}

		else
			button.clearColorFilter();
	}



	/**
	 * Adds a line to the Crashlytics log that is attached to later crash reports.
	 */
	public void CrashlyticsLog(String msg) {
		FirebaseCrashlytics.getInstance().log(msg);
	}

	public native long CreateNativeChildWindow();

	@Override
	public void ClosePanel() {
		
	}


}
