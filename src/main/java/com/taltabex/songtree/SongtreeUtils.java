/*
 * Coordinates uploading the current song and linking it to a parent song.
 * UploadCurrentSong(SongInfo, ...) stores the song info, privacy flag, solo flag and listener in
 * static fields, then starts the native upload. UploadSong hands those stored values to
 * SongtreeApi.UploadSong, so it depends on an earlier accepted call. Parent song info and its
 * downloaded file path persist in PrefManager, and the SetupChildSong overloads write or read them
 * before calling the native SetupChildSong.
 */
package com.taltabex.songtree;

import android.content.Intent;
import android.util.Log;

import com.taltabex.common.NativeLibraries;
import com.taltabex.common.PrefManager;
import com.taltabex.common.nTrackLog;

public class SongtreeUtils {
	/**
	 * Shared by UploadCurrentSong and UploadSong; these stay set after an upload ends and are
	 * overwritten by the next accepted call.
	 */
	static private SongInfo currentSongInfo = null;
	static private SongtreeApi.RequestListener uploadRequestListener = null;
	static private boolean isPrivate = false;
	static private boolean parentIsSolo = false;
	
	final static public String PARENT_SONGINFO_KEY = "songtree_parent_song_info_json_object";
	final static public String PARENT_PATH_KEY = "songtree_parent_downloaded_filename_path";
	final static public String PARENT_AVATAR_KEY = "songtree_parent_downloaded_avatar_path";
	final static public String PARENT_FILENAME_KEY = "songtree_parent_converted_filename_without_path";
	
	static public boolean UploadCurrentSong(SongInfo songInfo, boolean is_private, boolean is_solo,  SongtreeApi.RequestListener api_request_listener) {
		// A second request while an upload is in progress returns false before the stored fields
		// are touched, so the running upload keeps its info and listener.
		if(IsUploadInProgress())
			return false;
		
		currentSongInfo = songInfo;
		uploadRequestListener  = api_request_listener;
		isPrivate = is_private;
		parentIsSolo = is_solo;
		
		Log.d("","SNG - upload current song (java). par:" + songInfo.parentid + " name:" + songInfo.name);
		UploadCurrentSong();
		return true;
	}
	static public void UploadSong(String path, String snt_file, String genreList) {
		// snt_file is not passed on; only path and genreList are added to the stored state.
		SongtreeApi.UploadSong(currentSongInfo, isPrivate, parentIsSolo, path, genreList, uploadRequestListener);
	}
	static native private boolean UploadCurrentSong();
	
	static native private boolean IsUploadInProgress();
	
	static public native void OnUploadCompleted(boolean success);
	
	static public native String CollectStateInfo();

	static public native void SelectUserTrackTake(int index);
	static public native void AddAndSelectEmptyTake();
	static public native int GetNumUserTrackTakes();
	static public native int GetSelectedUserTrackTake();
	static public native boolean SetupChildSong(int songid_parent, boolean is_solo_track, String path, boolean importAsTrack, boolean openSongtreeWizard);
	static public native boolean IsSelectedTakeEmpty();
	static public native void ResetChannelState(int index);
	static public native void ClearOverdubTrack();
	static public native void CheckRestoreNonEmtpyTake();
	static public native int GetSongtreeParentIdFromSong();
	static public native void SetTakeMode(boolean onoff);
	static public native boolean AnyAudioOnTrack(int trackIndex);
	static public native void redrawTimeLine();
	static public native void BlockVerticalZoom(boolean block);
	static public native boolean IsSongTooShort();
	static public native boolean IsSongOverdubbingAParent();

	// with parameter: import song from filename
	static public boolean SetupChildSong(SongInfo info, String filename, boolean select_take) {
		// If the native libraries failed to load, returns false before anything is saved.
		if(NativeLibraries.libraryLoadingError)
			return false;
		try {
			Log.i("","SNG - setup child song java. parent id:" + info.id + " name: " + info.name + " path: " + filename + " origFileName: " + info.originalFilename);

			// Parent info and path are saved before the native call and cleared again if it
			// returns false, leaving empty values that LoadParentSongInfo reads as no parent.
			SaveParentSongInfo(info);
			SaveParentPath(filename);
			// Passes true for importAsTrack, while SetupChildSong(boolean) passes false for the
			// same stored path.
			boolean ok = SetupChildSong(info.id, info.soloTrack != 0, filename, true, select_take);
			if (!ok) {
				Log.e("", "SNG - setup child song native failed. clearing parent info!");
				SaveParentSongInfo(null);
				SaveParentPath("");
			}
			Log.w("","   SNG - setup child song java over");
			return ok;
		} catch(java.lang.UnsatisfiedLinkError e) {
			nTrackLog.d("Songtree", "UnsatisfiedLinkError in SetupChildSong");
			return false;
		}
	}

	// with intent passed from caller
	static public boolean SetupParentSong(Intent i,boolean select_take) {
		// The return value reports whether the intent carried parent data, not whether setup
		// succeeded; without that data, setup falls back to the parent saved in preferences.
		if(i != null && i.hasExtra("Songtree_intent_extra_song_json_info")) {
			String json = i.getStringExtra("Songtree_intent_extra_song_json_info");
			String filename = i.getStringExtra("Songtree_intent_extra_song_filename");
			SongInfo parentSong = SongInfo.FromJSONString(json);

			SetupChildSong(parentSong, filename,select_take);
			return true;
		} else {
			SetupChildSong(select_take);
			return false;
		}
	}

	static public boolean SetupChildSong(boolean select_take) {
		SongInfo parent_info = LoadParentSongInfo();
		String filename = LoadParentPath();
		// Cleared song info (ClearParentInfo or SaveParentSongInfo(null)) or an empty path counts
		// as no parent, and the native setup then gets id 0, not solo, and an empty path.
		if(parent_info == null || filename == null ||  filename.isEmpty() ) {
			Log.d("stut", "UPLOAD - Setup child song, no parent");
			return SetupChildSong(0, false, "", false, select_take);
		}
		Log.d("stut", "LATEN - setup child song, with parent, NO import: " + filename + " par id: " + parent_info.id);
		return SetupChildSong(parent_info.id, parent_info.soloTrack != 0, filename, false, select_take);
	}

	static public void SaveParentSongInfo(SongInfo parentSong) {
		// null is stored as an empty string, which LoadParentSongInfo and LoadParentIdInt turn
		// back into no parent.
		PrefManager.SaveString(PARENT_SONGINFO_KEY, parentSong == null ? "" :  parentSong.json);
	}
	static public void SaveParentDownloadedAvatar(String path) {
		PrefManager.SaveString(PARENT_AVATAR_KEY, path);
	}
	static public void SaveParentPath(String path) {
		PrefManager.SaveString(PARENT_PATH_KEY, path);
	}
	static public void ClearParentInfo() {
		// Clears only the song info; the path and avatar keys keep their values.
		PrefManager.SaveString(PARENT_SONGINFO_KEY, "");
	}
	static public SongInfo LoadParentSongInfo() {
		String json = PrefManager.LoadString(PARENT_SONGINFO_KEY, "");
		return json.isEmpty() ? null : SongInfo.FromJSONString(json);
	}
	static public String LoadParentId() {
		return Integer.toString(LoadParentIdInt());
	}
	/**
	 * Example: with nothing stored the JSON is empty, so this returns 0 and LoadParentId returns
	 * "0".
	 */
	static public int LoadParentIdInt() {
		String json = PrefManager.LoadString(PARENT_SONGINFO_KEY, "");
		SongInfo song = json.isEmpty() ? null : SongInfo.FromJSONString(json);
		return song == null ? 0 : song.id;
	}
	static public String LoadParentPath() {
		return PrefManager.LoadString(PARENT_PATH_KEY, "");
	}
	static public String LoadParentDownloadedAvatar() {
		return PrefManager.LoadString(PARENT_AVATAR_KEY, "");
	}

}
