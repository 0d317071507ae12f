package com.taltabex.studio;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Asks whether the modified song is saved before it is closed. Cancel leaves the song open and
 * calls no listener method.
 */
public class AskSaveDialog {
	public interface AskSaveListener {
		void OnSaveSongRequested();

		void OnDiscardSongRequested();
	}

	public static void CreateAndShow(Context context, final AskSaveListener listener) {
		new AlertDialog.Builder(context)
				.setTitle("Save song")
				.setMessage("The song has been modified. Save the changes?")
				.setPositiveButton("Save", (dialog, which) -> listener.OnSaveSongRequested())
				.setNeutralButton("Don't save", (dialog, which) -> listener.OnDiscardSongRequested())
				.setNegativeButton("Cancel", null)
				.show();
	}
}
