package com.taltabex.studio;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.widget.CheckBox;

import com.taltabex.common.PrefManager;
import com.taltabex.common.nTrackBaseActivity;

/**
 * Advises headphones before recording or monitoring the live input, so that the speaker does not
 * feed back into the microphone. The listener always runs once the advice is closed or skipped.
 */
public class UseHeadphonesDialog {
	public interface Listener {
		void OnFinished();
	}

	static final String DONT_SHOW_PREF = "use_headphones_dialog_dont_show";

	public static void Show(nTrackBaseActivity activity, final Listener listener, boolean forLiveInput) {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		if (PrefManager.LoadBool(DONT_SHOW_PREF, false) || activity.isFinishing()
				|| (audioManager != null && (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()))) {
			listener.OnFinished();
			return;
		}
		final CheckBox dontShow = new CheckBox(activity);
		dontShow.setText("Don't show again");
		new AlertDialog.Builder(activity)
				.setTitle("Use headphones")
				.setMessage(forLiveInput
						? "Listening to the live input through the speaker causes feedback. Please plug in headphones."
						: "For best results plug in headphones while recording, so the microphone doesn't pick up the playback.")
				.setView(dontShow)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					if (dontShow.isChecked())
						PrefManager.SaveBool(DONT_SHOW_PREF, true);
					listener.OnFinished();
				})
				.show();
	}
}
