package com.taltabex.studio;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Asks during the tutorial whether to stop it or go on. The answer goes to the engine:
 * OnTutorialFinishResume(1, state) stops the tutorial, OnTutorialFinishResume(0, state) resumes it.
 */
public class ShowSkipFinishTutorial {
	public static native void OnTutorialFinishResume(int finish, int tutorialState);

	public static void Create(Activity activity, final int tutorialState) {
		if (activity.isFinishing())
			return;
		new AlertDialog.Builder(activity)
				.setTitle("Tutorial")
				.setMessage("Do you want to end the tutorial?")
				.setCancelable(false)
				.setPositiveButton("End tutorial", (dialog, which) -> OnTutorialFinishResume(1, tutorialState))
				.setNegativeButton("Continue", (dialog, which) -> OnTutorialFinishResume(0, tutorialState))
				.show();
	}
}
