package com.taltabex.common;

import android.media.AudioManager;

import unnamed.AudioFocusAction;
import unnamed.TaggedResult;

/**
 * Starts or stops the audio drivers as the system grants or takes away audio focus, and records
 * whether focus is held. Each change is handed to PerformActionOnThread with an action object and
 * a result object. The static run and done helpers expose the private driver steps and the empty
 * result handlers to code outside the instance. Each driver step updates the focus flag before
 * touching the drivers and always reports true. The matching done handlers discard that result.
 */
public class nTrackAudioFocusListener implements AudioManager.OnAudioFocusChangeListener
{
	/**
	 * False until a focus gain is handled, and only changed through SetHasAudioFocus.
	 */
	private boolean hasAudioFocus = false;

	public static boolean runGainFocusAction(nTrackAudioFocusListener listener)
	{
		return listener.startDriversOnFocusGain();
	}

	public static void onGainFocusDone(boolean result)
	{
		ignoreFocusGainResult(result);
	}

	public static void onLossFocusDone(boolean result)
	{
		ignoreFocusLossResult(result);
	}

	public static boolean runLossFocusAction(nTrackAudioFocusListener listener)
	{
		return listener.stopDriversOnFocusLoss();
	}

	private boolean startDriversOnFocusGain()
    {
        // The flag is set before the drivers start, so DoesHaveAudioFocus already reads true while
        // the start is in progress.
        SetHasAudioFocus(true);
        AudioDevice.DoStartAudioDrivers();
        return true;
    }
	
	private static void ignoreFocusGainResult(boolean result)
    {
    }
	
	private boolean stopDriversOnFocusLoss()
    {
        // Focus is marked lost before the drivers stop.
        SetHasAudioFocus(false);
        AudioDevice.DoStopAudioDrivers();
        return true;
    }
	
	private static void ignoreFocusLossResult(boolean result)
    {
    }

	public boolean DoesHaveAudioFocus() {	return hasAudioFocus; }
	
	public void SetHasAudioFocus(boolean has)
	{
		hasAudioFocus = has;
	}

	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
			// All three loss kinds are handled alike, so even a duckable transient loss stops the
			// drivers instead of lowering volume.
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Focus lost: stop the audio drivers
				nTrackLog.i("AUDIOSTART", "nTrackAudioFocusListener.onAudioFocusChange stop: " + Integer.toString(focusChange));
				// Stopping uses action mode 1 with result tag 15, and starting uses mode 0 with
				// tag 14. The third argument is a localized string from nString.
				PerformActionOnThread.Perform(new AudioFocusAction(this, 1), new TaggedResult(15), nString.get(65518));
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				nTrackLog.i("AUDIOSTART", "nTrackAudioFocusListener.onAudioFocusChange start: " + Integer.toString(focusChange));
				PerformActionOnThread.Perform(new AudioFocusAction(this, 0), new TaggedResult(14), nString.get(65518));
				break;
			// Any other focus code is only logged, and the focus flag stays as it was.
			default:
				nTrackLog.i("AUDIOSTART", "nTrackAudioFocusListener.onAudioFocusChange Unhandled audio focus event: " + Integer.toString(focusChange));
		}
	}
}
