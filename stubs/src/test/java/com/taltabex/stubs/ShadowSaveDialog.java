package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's starting folders of the save dialog
 * (SaveDialog.GetSaveSongRequesterInitialFolder and GetSaveSongMixdownsFolder, native methods of
 * the C++ engine, which is not part of this project). The engine stand-in has no song folder yet,
 * so it answers "" and the dialog uses the app's documents folder, as for a song never saved.
 */
@Implements(className = "com.taltabex.studio.SaveDialog")
public class ShadowSaveDialog {
	@Implementation
	protected String GetSaveSongRequesterInitialFolder() {
		return "";
	}

	@Implementation
	protected String GetSaveSongMixdownsFolder() {
		return "";
	}
}
