package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's current song names and files (Song.GetName, GetDefaultName,
 * GetAbsolutePathAndFilename and GetTempSongFullPath, native methods of the C++ engine, which is
 * not part of this project). The engine stand-in always holds one new, never saved song that still
 * has the default name and no file yet (""); everything else about the song keeps the plain
 * 0/false/null answers.
 */
@Implements(className = "com.taltabex.studio.Song")
public class ShadowSong {
	public static final String DEFAULT_NAME = "Untitled";

	@Implementation
	public static String GetName() {
		return DEFAULT_NAME;
	}

	@Implementation
	public static String GetDefaultName() {
		return DEFAULT_NAME;
	}

	@Implementation
	public static String GetAbsolutePathAndFilename() {
		return "";
	}

	@Implementation
	public static String GetTempSongFullPath() {
		return "";
	}
}
