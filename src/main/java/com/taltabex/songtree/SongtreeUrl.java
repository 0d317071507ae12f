/*
 * Declares JNI bindings for server strings and request strings built in native code. Every method
 * except TestJavaWrap is native, so the native library must be loaded first, or calls throw
 * UnsatisfiedLinkError. TestJavaWrap exercises the bindings by writing values through the Set
 * methods and logging what the Get methods return.
 */
package com.taltabex.songtree;

import android.util.Log;

public class SongtreeUrl {

	/**
	 * Sets the api, upload and web strings and the downloaded flag to fixed test values first, so
	 * the values logged afterwards under the tag "ST URL" can be compared with known input.
	 */
	public static void TestJavaWrap() {
		SongtreeUrl.SetApiString("TEST_API");
		SongtreeUrl.SetUploadString("TEST_UPLOAD");
		SongtreeUrl.SetWebString("TEST_STRING");
		SongtreeUrl.SetServerDownloaded(true);
		
		Log.d("ST URL", "Songtree URL api test:");
		Log.d("ST URL", "ServerIsDownloaded: " + SongtreeUrl.ServerIsDownloaded());
		Log.d("ST URL", SongtreeUrl.GetServerList());
		Log.d("ST URL", SongtreeUrl.GetApi());
		Log.d("ST URL", SongtreeUrl.GetUpload());
		Log.d("ST URL", SongtreeUrl.GetWeb());
		Log.d("ST URL", SongtreeUrl.GetSongtreeBaseUrl());
		Log.d("ST URL", SongtreeUrl.GetLogin());
		Log.d("ST URL", SongtreeUrl.GetProfileUpdate());
		Log.d("ST URL", SongtreeUrl.GetRating());
		Log.d("ST URL", SongtreeUrl.GetPlaycount());
		Log.d("ST URL", SongtreeUrl.GetDeleteTrack());
		Log.d("ST URL", SongtreeUrl.GetNotification());


		// Logs the string built from three placeholder arguments given for the userid, licenseKey
		// and licenseSecret parameters.
		Log.d("ST URL", SongtreeUrl.GetSimpleLogin("TEST_SCREENAME", "FAKE_DEVID", "FAKE_PUSHID"));


	}

	/**
	 * TestJavaWrap sets this to true before logging ServerIsDownloaded.
	 */
	public static native void SetServerDownloaded(boolean success);
	public static native boolean ServerIsDownloaded();

	
	public static native String GetServerList();
	
	public static native void SetApiString(String url);
	public static native String GetApi();
	
	public static native void SetUploadString(String upload);
	public static native String GetUpload();

	public static native void SetWebString(String web);
	public static native String GetWeb();
	
	public static native String GetSongtreeBaseUrl();
	
	public static native String CheckScreenName(String screenName);
	public static native String GetGenericPostFields();
	public static native String GetInstrumentList(boolean requireUser);
	public static native String GetGenreList(boolean requireUser);
	public static native String GetSubscriptionInfo(String songid, String userid);
	public static native void SetCurrentLoginIsFornTrack(boolean forNtrack);
	/**
	 * GetLogin is overloaded, so the native side must bind each version by its signature, either
	 * through the long mangled JNI names or by registering natives with explicit signatures.
	 */
	public static native String GetLogin();
	public static native String GetLogin(String userid, String secret, String deviceid, String pushid, float timezone, String locale);
	public static native String GetRegister(String userid, String email, String password1, String password2, String firstname, String lastname, String invitation, boolean send_welcome);
	public static native String GetSimpleLogin(String userid, String licenseKey, String licenseSecret);
	public static native String GetRefreshPushId(String userid, String secret, String pushid);
	public static native String GetUnsubscribePushId(String userid, String secret, String pushid);
	public static native String GetThirdPartyLogin(String email, String authprovider, String token, String screenname, String deviceid, String pushid, float timezone, String existingToken, String locale);
	public static native String GetThirdPartyLoginCreateAccount(String email, String authprovider, String token, String screenname, String deviceid, String pushid, float timezone, String existingToken, String locale, boolean send_welcome);
	public static native String GetPlaycount();
	public static native String GetRating();
	/**
	 * The mine and freeeditable flags cross JNI as plain ints, not booleans.
	 */
	public static native String GetSongInfo(int songid, int songtypeid, int mine, int freeeditable);
	public static native String GetSongsList(String songids_to_skip, int genre, int instrument, int freeeditable);
	public static native String Search(int userid, String searchtext, String mapicon, int sortfield);
	public static native String GetUploadSong(String deviceid, String genres);
	public static native String GetSongTree(int freeeditable);
	public static native String GetUserInfo(String user_id, String userid);
	public static native String GetSongPage(int songid, String deviceid, String friendid);
	public static native String GetNotification();
	public static native String SetFollowUser(int userid, boolean follow);
	public static native String GetProfileUpdate();
	public static native String GetDeleteTrack();
	public static native String GetUpdateStatus(int status, int songid);
	public static native String GetDeleteChat();
	public static native String SetSongRemix(int songid, int response, String artwork_type);
	public static native String GetUserPhotos(int length, String userid);
	public static native String SendInvitation(int from_id, String subject, String to, String text);
	public static native String SetRemixAsked(int asked, String songid);
	public static native String GetComments(int songid);
	public static native String PostComment(int songid, String comment, int has_emoji);
	
	public static native String GetUploadArtwork(String fileName);
}
