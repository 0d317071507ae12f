/*
 * Static bindings to the native audio engine's transport: playback, recording, loop, count-in,
 * metronome and time format. TogglePlay is the only method with Java logic. It starts playback
 * only after AudioDevice reports audio focus, and it stops playback when playback is already
 * running.
 */
package com.taltabex.studio;

import com.taltabex.common.AudioDevice;

public class Transport {

	public static native void SetMetronome(boolean value);

	public static native void SetMetronomeOnPlay(boolean value);

	public static native boolean GetMetronomeOnPlay();

	public static native int GetTracksCount();

	public static native void CheckResyncDevices();

	public static native boolean IsRecording();

	public static native boolean IsPlaying();

	public static native void SetLoop(boolean value);

	public static native boolean GetCountin();
	public static native boolean GetLoop();

	public static native void SetCountin(boolean value);

	public static native int GetCountinPosition();

	public static native void Rewind();

	public static native void StartAudioEngine();

	public static native void StartRecord();

	public static native void StopPlayback();
	/**
	 * Private, so other classes start playback through TogglePlay and its focus check.
	 */
	private static native void TogglePlayback();
	public static native void StopPlaybackImmediately();
	

	/**
	 * Stop playback if playing, otherwise start it if we have audio focus.
	 * @return True if action performed and acted upon
	 */
	public static boolean TogglePlay() {
		// Returns false only when a start was wanted and audio focus is missing. A stop always
		// counts as acted upon.
		if (!Transport.IsPlaying())
		{
			if (!AudioDevice.AudioFocusOk())
				return false;
			else
			TogglePlayback();
		}
		else
			Transport.StopPlayback();
		
		return true;
	}

	public static native boolean ToggleTimeFormatMBT();

}
