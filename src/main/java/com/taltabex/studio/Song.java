/*
 * Gives Java static access to the native song engine and keeps one list of listeners for the whole
 * process, which are told before a song opens or closes. Format lists the save formats and says
 * which are mixdowns, which are compressed and which are Pro-only, and what file extension each
 * one gets.
 */
package com.taltabex.studio;

import android.content.Context;

import java.util.ArrayList;

/**
 * Static Java side of the native song. All state lives in native code.
 */
public class Song {

	public interface SongEventListener {
		void OnSongBeforeOpen();
		void OnSongBeforeClose();
	}

	// The ordinal is passed to the native save: the order must match the engine's.
	public enum Format {
		SONG, PACKED_SONG, WAVE, WAVE24, MP3, M4A, FWAVE, FWAVE64, SEPARATED_TRACKS, MIDIFILE, DAWPROJECT;

		/**
		 * WAVE24, FWAVE, FWAVE64, MIDIFILE and DAWPROJECT count as Pro; SONG, PACKED_SONG, WAVE,
		 * MP3, M4A and SEPARATED_TRACKS do not.
		 */
		public boolean IsPro() {
			return this == WAVE24 || this == FWAVE || this == FWAVE64 || this == MIDIFILE || this == DAWPROJECT;
		}

		public boolean IsMixdown() {
			return this == WAVE || this == WAVE24 || this == MP3 || this == M4A || this == FWAVE || this == FWAVE64;
		}

		public boolean IsCompressedMixdown() {
			return this == MP3 || this == M4A;
		}

		/**
		 * Extensions have no leading dot, and every WAVE variant and SEPARATED_TRACKS fall through
		 * to the default, so WAVE24 and FWAVE64 both give "wav".
		 */
		public String toExtension() {
			switch (this) {
				case SONG: return "sng";
				case PACKED_SONG: return "sgw";
				case MP3: return "mp3";
				case M4A: return "m4a";
				case MIDIFILE: return "mid";
				case DAWPROJECT: return "dawproject";
				default: return "wav";
			}
		}
	}

	/**
	 * Static, so one list serves every caller; AddListener skips a listener that equals one
	 * already present, and removing a listener that is absent does nothing.
	 */
	static ArrayList<SongEventListener> listeners = new ArrayList<>();

	public static void AddListener(SongEventListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static void RemoveListener(SongEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Walks a copy, so a listener may unregister itself from inside its callback; listeners run in
	 * the order they were added.
	 */
	public static void CallListenersOnSongBeforeOpen() {
		for (SongEventListener l : new ArrayList<>(listeners))
			l.OnSongBeforeOpen();
	}

	public static void CallListenersOnSongBeforeClose() {
		for (SongEventListener l : new ArrayList<>(listeners))
			l.OnSongBeforeClose();
	}

	public static native void Open(String path, boolean addToRecent, Context context);

	public static native void Close(boolean force);

	public static native void Close(boolean force, boolean createNew);

	/**
	 * format is a Format ordinal, e.g. Format.MP3.ordinal() is 4 and Format.DAWPROJECT.ordinal()
	 * is 10.
	 */
	public static native void Save(String path, int format, boolean overwrite, boolean temp);

	public static native void SaveOverwrite();

	public static native void CheckSaveTempSong(boolean force);

	public static native void CheckSongFolderCreated();

	public static native boolean HasEverBeenSaved();

	public static native boolean IsModified();

	public static native boolean IsSongFolder(String path);

	public static native boolean IsUploadableToSongtree();

	public static native void delete(String path, boolean inTrashFolder);

	public static native String GetName();

	public static native String GetDefaultName();

	public static native String GetAbsPath();

	public static native String GetAbsolutePathAndFilename();

	public static native String GetTempSongFullPath();

	public static native void Undo();

	public static native int NumTracks();

	public static native void AddTrack();

	public static native void AddMIDIWithInstrument(String instrument, int a, int b);

	public static native void AddStepSequencerWithInstrument(String instrument, int a, int b);

	public static native void AddInstrument(String path);

	public static native void ImportAudioFile(String path, int separateStems);

	public static native void ImportMIDIFile(String path);

	public static native void RenameSelectedTrack(String name);

	public static native String GetSelectedTrackName();

	public static native void ConsolidateCurrentSong();

	public static native int GetFadeMode(int sd, int rawChanId, int item);

	public static native void SetFadeMode(int mode, int sd, int rawChanId, int item);
}
