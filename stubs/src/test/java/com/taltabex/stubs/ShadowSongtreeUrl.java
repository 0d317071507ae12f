/*
 * Builds each community address as a base plus a fixed path and query string, and keeps the last
 * api, web and upload bases and the two flags in static fields that the Resetter clears between
 * tests. The base is taken again on each call: a stored base that is neither null nor empty wins,
 * else the setting is read afresh with one trailing slash removed, so a Set*String call changes
 * only the addresses built after it. The server list address always uses the setting, upload
 * addresses use the upload base, the song page uses the web base, and the rest use the api base.
 * Parameters that pass through Enc are UTF-8 URL-encoded, with null sent as an empty value.
 */
package com.taltabex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stand-in for the engine's community address builder behind com.taltabex.songtree.SongtreeUrl
 * (native methods of the C++ engine, which is not part of this project). Every address is built
 * from ONE setting: the system property "songtree.server" or else the environment variable
 * SONGTREE_SERVER (e.g. http://127.0.0.1:PORT, the SongtreeServer of this folder). Without the
 * setting the addresses are empty and every request goes through the app's own error path.
 * Like the engine, it keeps the api/web/upload bases the app sets after the server list arrives.
 * The paths and parameter names are those SongtreeServer answers to.
 */
@Implements(className = "com.taltabex.songtree.SongtreeUrl")
public class ShadowSongtreeUrl {
	private static boolean serverDownloaded = false;
	private static String api = null;
	private static String web = null;
	private static String upload = null;
	private static boolean loginForNtrack = false;

	@Resetter
	public static void reset() {
		serverDownloaded = false;
		api = web = upload = null;
		loginForNtrack = false;
	}

	/** The one setting; "" when it is missing. */
	static String Server() {
		String s = System.getProperty("songtree.server");
		if (s == null || s.isEmpty())
			s = System.getenv("SONGTREE_SERVER");
		if (s == null)
			return "";
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	private static String Enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	// A base the app has set, or else the setting.
	private static String Base(String set) {
		return set != null && !set.isEmpty() ? set : Server();
	}

	private static String Api() { return Base(api); }

	@Implementation public static void SetServerDownloaded(boolean success) { serverDownloaded = success; }
	@Implementation public static boolean ServerIsDownloaded() { return serverDownloaded; }

	@Implementation public static String GetServerList() { return Server() + "/api/serverlist.php?v=1"; }

	@Implementation public static void SetApiString(String url) { api = url; }
	@Implementation public static String GetApi() { return Api(); }
	@Implementation public static void SetUploadString(String url) { upload = url; }
	@Implementation public static String GetUpload() { return Base(upload); }
	@Implementation public static void SetWebString(String url) { web = url; }
	@Implementation public static String GetWeb() { return Base(web); }
	@Implementation public static String GetSongtreeBaseUrl() { return GetWeb(); }

	// The screen name arrives URL-encoded.
	@Implementation public static String CheckScreenName(String screenName) { return Api() + "/api/check_screenname.php?screenname=" + screenName; }
	@Implementation public static String GetGenericPostFields() { return "app=android"; }
	@Implementation public static String GetInstrumentList(boolean loops) { return Api() + "/api/instruments.php?loops=" + (loops ? 1 : 0); }
	@Implementation public static String GetGenreList(boolean loops) { return Api() + "/api/genres.php?loops=" + (loops ? 1 : 0); }
	@Implementation public static String GetSubscriptionInfo(String token, String amazonUserId) { return Api() + "/api/subscription.php?token=" + Enc(token) + "&amazon_user_id=" + Enc(amazonUserId); }
	@Implementation public static void SetCurrentLoginIsFornTrack(boolean forNtrack) { loginForNtrack = forNtrack; }

	@Implementation public static String GetLogin() { return Api() + "/api/song_login.php"; }

	@Implementation
	public static String GetLogin(String email, String password, String deviceid, String pushid, float timezone, String locale) {
		return Api() + "/api/song_login.php?action=login&email=" + Enc(email) + "&password=" + Enc(password) + "&devid=" + Enc(deviceid)
				+ "&pushid=" + Enc(pushid) + "&timezone=" + timezone + "&locale=" + Enc(locale) + "&fortrack=" + (loginForNtrack ? 1 : 0);
	}

	// Screen name and password arrive URL-encoded.
	@Implementation
	public static String GetRegister(String email, String screenname, String password, String deviceid, String simpleSessionToken, String pushid, String locale, boolean sendNewsletter) {
		return Api() + "/api/song_login.php?action=register&email=" + Enc(email) + "&screenname=" + screenname + "&password=" + password
				+ "&devid=" + Enc(deviceid) + "&session_token=" + Enc(simpleSessionToken) + "&pushid=" + Enc(pushid) + "&locale=" + Enc(locale)
				+ "&newsletter=" + (sendNewsletter ? 1 : 0);
	}

	// The device name arrives URL-encoded.
	@Implementation
	public static String GetSimpleLogin(String deviceName, String deviceid, String pushid) {
		return Api() + "/api/song_login.php?action=simple_login&devicename=" + deviceName + "&devid=" + Enc(deviceid) + "&pushid=" + Enc(pushid);
	}

	@Implementation
	public static String GetRefreshPushId(String token, String pushid, String deviceid) {
		return Api() + "/api/push.php?action=refresh&token=" + Enc(token) + "&pushid=" + Enc(pushid) + "&devid=" + Enc(deviceid);
	}

	@Implementation
	public static String GetUnsubscribePushId(String token, String pushid, String deviceid) {
		return Api() + "/api/push.php?action=unsubscribe&token=" + Enc(token) + "&pushid=" + Enc(pushid) + "&devid=" + Enc(deviceid);
	}

	@Implementation
	public static String GetThirdPartyLogin(String email, String authprovider, String token, String screenname, String deviceid, String pushid, float timezone, String existingToken, String locale) {
		return Api() + "/api/song_login.php?action=thirdparty&email=" + Enc(email) + "&authprovider=" + Enc(authprovider) + "&authtoken=" + Enc(token)
				+ "&screenname=" + Enc(screenname) + "&devid=" + Enc(deviceid) + "&pushid=" + Enc(pushid) + "&timezone=" + timezone
				+ "&existing_token=" + Enc(existingToken) + "&locale=" + Enc(locale) + "&fortrack=" + (loginForNtrack ? 1 : 0);
	}

	@Implementation
	public static String GetThirdPartyLoginCreateAccount(String email, String authprovider, String token, String screenname, String deviceid, String pushid, float timezone, String existingToken, String locale, boolean sendNewsletter) {
		return GetThirdPartyLogin(email, authprovider, token, screenname, deviceid, pushid, timezone, existingToken, locale) + "&create_account=1&newsletter=" + (sendNewsletter ? 1 : 0);
	}

	@Implementation public static String GetPlaycount() { return Api() + "/api/playcount.php"; }
	@Implementation public static String GetRating() { return Api() + "/api/rating.php"; }

	@Implementation
	public static String GetSongInfo(int songid, int avatarSize, int a, int b) {
		return Api() + "/api/songs.php?action=info&songid=" + songid + "&avatarsize=" + avatarSize;
	}

	@Implementation
	public static String GetSongsList(String sort, int pagingStart, int pageSize, int avatarSize) {
		return Api() + "/api/songs.php?action=list&sort=" + Enc(sort) + "&pagingStart=" + pagingStart + "&pageSize=" + pageSize + "&avatarsize=" + avatarSize;
	}

	// The two texts arrive URL-encoded.
	@Implementation
	public static String Search(int searchAction, String query, String query2, int limit) {
		return Api() + "/api/search.php?action=search&kind=" + searchAction + "&query=" + query + "&query2=" + query2 + "&limit=" + limit;
	}

	@Implementation
	public static String GetUploadSong(String token, String countrycode) {
		return GetUpload() + "/api/upload_song.php?token=" + Enc(token) + "&countrycode=" + Enc(countrycode);
	}

	@Implementation public static String GetSongTree(int songid) { return Api() + "/api/songs.php?action=tree&songid=" + songid; }

	@Implementation
	public static String GetUserInfo(String token, String userid) {
		return Api() + "/api/userinfo.php?token=" + Enc(token) + "&userid=" + Enc(userid);
	}

	@Implementation
	public static String GetSongPage(int songid, String screenname, String songName) {
		return GetWeb() + "/song.php?songid=" + songid + "&artist=" + Enc(screenname) + "&name=" + Enc(songName);
	}

	@Implementation public static String GetNotification() { return Api() + "/api/notifications.php"; }
	@Implementation public static String SetFollowUser(int userid, boolean follow) { return Api() + "/api/follow.php?userid=" + userid + "&follow=" + (follow ? 1 : 0); }
	@Implementation public static String GetProfileUpdate() { return Api() + "/api/update_profile.php"; }
	@Implementation public static String GetDeleteTrack() { return Api() + "/api/update_song.php"; }
	@Implementation public static String GetUpdateStatus(int songid, int hide) { return Api() + "/api/update_song.php?action=update_status&songid=" + songid + "&hide=" + hide; }

	@Implementation
	public static String SetSongRemix(int remixId, int originalSongId, String token) {
		return Api() + "/api/update_song.php?action=set_remix&remixid=" + remixId + "&songid=" + originalSongId + "&token=" + Enc(token);
	}

	@Implementation public static String GetUserPhotos(int userid, String token) { return Api() + "/api/photos.php?userid=" + userid + "&token=" + Enc(token); }

	// The three texts arrive URL-encoded.
	@Implementation
	public static String SendInvitation(int songid, String screenname, String email, String message) {
		return Api() + "/api/invite.php?songid=" + songid + "&screenname=" + screenname + "&email=" + email + "&message=" + message;
	}

	@Implementation
	public static String SetRemixAsked(int songid, String token) {
		return Api() + "/api/update_song.php?action=remix_asked&songid=" + songid + "&token=" + Enc(token);
	}

	@Implementation public static String GetComments(int songid) { return Api() + "/api/comments.php?action=get&songid=" + songid; }

	// The comment arrives URL-encoded.
	@Implementation
	public static String PostComment(int songid, String comment, int replyTo) {
		return Api() + "/api/comments.php?action=post&songid=" + songid + "&message=" + comment + "&reply_to=" + replyTo;
	}
}
