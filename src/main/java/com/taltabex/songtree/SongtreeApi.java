/*
 * Client for a song-sharing web service: each nested request class builds a request URL (or a
 * multipart POST body), runs it asynchronously through the inherited base, then parses the JSON
 * reply and reports the outcome through one callback on a RequestListener. The static helper
 * methods near the end are the usual entry points; they construct a request, attach the caller's
 * listener and an optional wait-dialog text, and call Exec. Login state (token, registration flag,
 * status, avatar path) lives in preferences through PrefManager, while server lists of genres and
 * instruments are cached in static fields. SetupAppProperties should run first, since request URLs
 * embed the device id it computes and image paths use the cache directory it sets.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltabex.PostRequest;
import com.taltabex.common.FileUtils;
import com.taltabex.common.HttpRequest;
import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nTrackSubscriptionInfo;
import com.taltabex.songtree.dummy.CoverArtistItemsList;
import com.taltabex.songtree.notifications.SongtreeNotifications;
import com.taltabex.studio.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DelayedTask;

public class SongtreeApi {
	public static final String API_VERSION = "1.2";
	/**
	 * Sent to OnMessageSent when the server flags the message as blocked, and to
	 * OnSongInvitationSent when an invitation reply is the error sentinel; callers compare the int
	 * result against this value.
	 */
	public static final int MessageSendResultBlocked = -999;

    /**
     * Mapped to the numeric rating parameter in PostRatingRequest, where each constant becomes a
     * different rating value.
     */
    public static enum SongRating {
        Like,
        Dislike,
        Clear
    }

    /**
     * The ordinal of each constant is passed to SongtreeUrl.Search as an int, so reordering or
     * inserting constants changes the number sent; only TopArtists adds time-window and genre
     * parameters in SearchRequest.
     */
    public static enum SearchAction {
		User,
		Song,
		Following,
		Followers,
		Likers,
		UsersInstrument,
		TopArtists
	}

	/**
	 * Selects the isread filter in GetNotificationsRequest: Read adds isread=1, Unread adds
	 * isread=0 and All adds nothing, so both kinds come back.
	 */
	public static enum NotificationState {
		Read,
		Unread,
		All
	}

	/**
	 * Filled from the optional contest_song field of the server-setup reply; stays empty when the
	 * field is absent or setup has not completed.
	 */
	public static String contestSongId = "";

	/**
	 * Shared record for both genre and instrument lists. name is filled by every parser; priority
	 * is set only from the available-instruments array and songCount only from the in-use arrays,
	 * so the other fields keep their zero defaults.
	 */
	public static class InstrumentInfo {
		public String name;
		public int priority = 0;
		public int songCount = 0;
	};

	/**
	 * Eight caches, one per combination of list kind (instrument or genre), catalogue (loops or
	 * normal songs) and scope (everything available or only in use). Null means not fetched yet or
	 * the last parse failed; GetGenreList and GetInstrumentList go to the server whenever the
	 * matching slot is null.
	 */
	private static ArrayList<InstrumentInfo> cachedInstruments = null;
	private static ArrayList<InstrumentInfo> cachedGenres = null;
	private static ArrayList<InstrumentInfo> cachedInstrumentsInUse = null;
	private static ArrayList<InstrumentInfo> cachedGenresInUse = null;
	private static ArrayList<InstrumentInfo> cachedLoopsInstruments = null;
	private static ArrayList<InstrumentInfo> cachedLoopsGenres = null;
	private static ArrayList<InstrumentInfo> cachedLoopsInstrumentsInUse = null;
	private static ArrayList<InstrumentInfo> cachedLoopsGenresInUse = null;
    /**
     * Last parsed cover search results for artist and song lookups, overwritten by each
     * ArtistCoverRequest reply and set to null by a failed parse.
     */
    private static ArrayList<CoverArtistItemsList.CoverArtistItem> cachedArtistCover = null;
    private static ArrayList<CoverArtistItemsList.CoverArtistItem> cachedSongCover = null;

	/**
	 * Drops only the in-use lists, so the next in-use request goes to the server while the full
	 * lists stay cached. Because one list reply refills both slots of its catalogue, that refetch
	 * also refreshes the matching full list.
	 */
	public static void ClearFilterLists() {
		cachedInstrumentsInUse = null;
		cachedGenresInUse = null;
		cachedLoopsInstrumentsInUse = null;
		cachedLoopsGenresInUse = null;
	}

	/**
	 * Empty until SetCountryCode is called; login, upload and push-id requests append it as
	 * countrycode, so with no code set the parameter is sent with an empty value.
	 */
	static String countryCode = "";

	public static void SetCountryCode(String cc){
		countryCode = cc;
	}

	public static String GetCountryCode(){
		return countryCode;
	}

	/**
	 * Base for every request. Its lifecycle hooks show and hide the optional wait dialog, register
	 * the request with its listener while it runs, and route the reply to OnTaskExecuted, which
	 * subclasses override to parse and call one specific listener callback; the base version
	 * forwards the raw text to OnGenericRequestResult.
	 */
	public static class SongtreeAsyncRequest extends HttpRequest.AsyncString {
		/**
		 * Starts as a no-op listener and SetListener replaces a null argument with a fresh one, so
		 * callbacks in subclasses are invoked without null checks.
		 */
		protected RequestListener listener = new RequestListener();
		/**
		 * When non-null, a wait dialog with this text is shown in onPreExecute and hidden on
		 * completion or cancellation.
		 */
		protected String msg = null;
		/**
		 * Passed to execute by Exec. Most subclasses put the URL in element 0, the download
		 * requests use further elements for paths, and upload requests use a two-element dummy
		 * whose content is ignored.
		 */
		protected String[] arguments;
		/**
		 * Opaque caller data; the request itself never reads it, but a listener callback can fetch
		 * it through RequestListener.GetCurrentPayload.
		 */
		protected Object payload;

		/**
		 * Returns this so calls can be chained, as in new
		 * X().SetListener(l).SetRequest(url).Exec().
		 */
		public SongtreeAsyncRequest SetListener(RequestListener listener) {
			if (listener == null)
				this.listener = new RequestListener();
			else
				this.listener = listener;
			return this;
		}

		public SongtreeAsyncRequest SetMsg(String msg) {
			this.msg = msg;
			return this;
		}

		public SongtreeAsyncRequest SetRequest(String... args) {
			this.arguments = args;
			return this;
		}

		public SongtreeAsyncRequest SetPayload(Object payload) {
			this.payload = payload;
			return this;
		}

		/**
		 * Copies references, not contents: the clone shares the listener, argument array and
		 * payload with the source. Subclass constructors that build their own URL have it replaced
		 * here by the source's arguments.
		 */
		public void CopyDataFrom(SongtreeAsyncRequest req) {
			this.listener = req.listener;
			this.msg = req.msg;
			this.arguments = req.arguments;
			this.payload = req.payload;
		}

		/**
		 * Base clone for requests created directly from this class; subclasses override it so the
		 * clone keeps its concrete type and constructor state, which
		 * RequestListener.CloneCurrentRequest relies on to rerun the request being handled.
		 */
		public SongtreeAsyncRequest Clone() {
            SongtreeAsyncRequest req = new SongtreeAsyncRequest();
            req.CopyDataFrom(this);
            return req;
        }

		/**
		 * Returns false and sends nothing when the argument array is empty; otherwise starts the
		 * asynchronous run with those arguments and returns true.
		 */
		public boolean Exec() {
			if (this.arguments.length == 0)
				return false;

			this.execute(this.arguments);
			return true;
		}

		/**
		 * Called only from onPostExecute after the null check, so overrides may treat response as
		 * non-null.
		 */
		public void OnTaskExecuted(String response) {
			this.listener.OnGenericRequestResult(this.arguments, response);
		}

		/**
		 * A null response is taken as cancellation; the listener is told and the request is
		 * deregistered, the same steps onCancelled takes.
		 */
		private boolean CheckIfCancelled(String response) {
			if(response == null) {
				this.listener.OnRequestCancelled(this);
				this.listener.RemoveRequest(this);
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * Cancellation path: the wait dialog is hidden only when one was shown, and the listener
		 * drops the request so CancelAllRequests will not reach it again.
		 */
		@Override
		public void onCancelled(String response) {
			if (this.msg != null)
				QuickAlert.HideWait();
			this.listener.OnRequestCancelled(this);
			this.listener.RemoveRequest(this);
		}

		/**
		 * Runs before the background work; registering here is what lets
		 * RequestListener.CancelAllRequests reach this request while it is in flight.
		 */
		@Override
		public void onPreExecute() {
			if (this.msg != null)
				QuickAlert.ShowWait(this.msg);
			this.listener.AddRequest(this);
		}

		/**
		 * currentRequest is set only for the duration of OnTaskExecuted, so CloneCurrentRequest
		 * and GetCurrentPayload return this request only while one of its callbacks runs.
		 * Deregistration comes last, so the request still counts as ongoing during its own
		 * callbacks.
		 */
		@Override
		public void onPostExecute(String response) {
			if (this.msg != null)
				QuickAlert.HideWait();
			// a null response means the task was cancelled
			if(CheckIfCancelled(response)) {
				return;
			}
			this.listener.SetCurrentRequest(this);
			this.OnTaskExecuted(response);
			this.listener.SetCurrentRequest(null);
			this.listener.RemoveRequest(this);
		}
	}
	
	/**
	 * True only when the response equals the error sentinel string shared across this class; the
	 * initiator text does not affect the result. The response must be non-null, which the null
	 * check in onPostExecute ensures for OnTaskExecuted.
	 */
	private static boolean GotResponseError(String response, String initiator) {
		return response.equals("nTrack_html_response_error");
	}

	/**
	 * Shared by password, third-party and device-only logins. On a valid result it stores the
	 * token, the fully-registered flag and the server status in preferences before the listener
	 * runs, so callbacks already see the new login state.
	 */
	public static class LoginRequest extends SongtreeAsyncRequest {
		/**
		 * True for the device-only login from SimpleLogin; a successful login of that kind is
		 * stored as not fully registered.
		 */
		private boolean simpleLogin;

		public LoginRequest(boolean simpleLogin) {
			this.simpleLogin = simpleLogin;
		}

		@Override
		public LoginRequest Clone() {
			LoginRequest clone = new LoginRequest(this.simpleLogin);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * A null LoginResult reaches the listener both on the error sentinel and when
		 * FromJSONString yields null; an invalid result is passed on without touching stored
		 * state.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "login request")) {
				this.listener.OnLoginRequestCompleted(null);
				return;
			}
			LoginResult r = LoginResult.FromJSONString(response);

			if (r != null) {
				if (r.valid) {
					SetUserToken(r.token);
					SetUserFullyRegistered(!simpleLogin);
					SetSongtreeStatus(r.songtree_status);
					Log.d("A", "Simple login: " + simpleLogin + " full reg: " + IsUserFullyRegistered());
				}
			}

			this.listener.OnLoginRequestCompleted(r);
		}
	}

	/**
	 * On a valid result it stores the token and marks the user fully registered; unlike
	 * LoginRequest it does not update the stored status.
	 */
	public static class RegisterRequest extends SongtreeAsyncRequest {
		private String email;
		/**
		 * When non-empty, replaces the token in the parsed result, so a device-only session that
		 * registers keeps its existing token afterwards.
		 */
		private String simpleSessionToken;

		public RegisterRequest(String email, String simpleSessionToken) {
			this.email = email;
			this.simpleSessionToken = simpleSessionToken;
		}

		@Override
		public RegisterRequest Clone() {
			RegisterRequest clone = new RegisterRequest(this.email, this.simpleSessionToken);
			clone.CopyDataFrom(this);
			return clone;
		}

		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "register request")) {
				this.listener.OnRegisterRequestCompleted(email, null);
				return;
			}
			LoginResult r = LoginResult.FromJSONString(response);

			if(r != null && !simpleSessionToken.isEmpty()){
				r.token = simpleSessionToken;
			}

			if (r != null) {
				if (r.valid) {
					SetUserToken(r.token);
					SetUserFullyRegistered(true);
				}
			}

			this.listener.OnRegisterRequestCompleted(email, r);
		}
	}

	public static class CheckScreenNameRequest extends SongtreeAsyncRequest {
		private String reqName;

		/**
		 * The name is URL-encoded for the request, while reqName keeps the raw text so the
		 * callback and Clone see what the caller passed.
		 */
		public CheckScreenNameRequest(String name) {
			try {
				this.reqName = name;
				this.SetRequest(SongtreeUrl.CheckScreenName(URLEncoder.encode(name, "UTF-8")));
			}
			catch (UnsupportedEncodingException x) {
				DelayedTask.reportError("UTF-8 is unknown");
				throw null;
			}
		}

		@Override
		public CheckScreenNameRequest Clone() {
            CheckScreenNameRequest clone = new CheckScreenNameRequest(this.reqName);
			clone.CopyDataFrom(this);
			return clone;
		}
		
		/**
		 * valid comes from result == 1 and hasError from a non-zero error_code, which optInt reads
		 * as 0 when missing. The error sentinel and malformed JSON both report (false, false).
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "check screen name request")) {
				this.listener.OnScreenNameChecked(false, false, reqName);
				return;
			}
			try{
				JSONObject obj = new JSONObject(response);
				boolean valid = obj.getInt("result") == 1;
				boolean hasError = obj.optInt("error_code") != 0;

				this.listener.OnScreenNameChecked(valid, hasError, this.reqName);
			}
			catch (JSONException e) {
				e.printStackTrace();
				this.listener.OnScreenNameChecked(false, false, this.reqName);
			}
		}
	}

	/**
	 * Paged fetch of notifications; start and pageSize are echoed back in the callback so the
	 * listener can tell which page arrived.
	 */
	public static class GetNotificationsRequest extends SongtreeAsyncRequest {
		private int pageSize, start;
		private NotificationState which;
		private String token;

		public GetNotificationsRequest(NotificationState which, int start, int pageSize, String token) {
			this.which = which;
			this.pageSize = pageSize;
			this.start = start;
			this.token = token;

			// Example: Unread with start 20 and pageSize 10 yields
			// ...&isread=0&devid=...&pagingStart=20&pageSize=10, while All leaves isread out.
			String read = which == NotificationState.Read ? "&isread=1" : which == NotificationState.Unread ? "&isread=0": "";
			// The URL uses the stored user token from GetUserToken, not the token argument; the
			// argument is kept so Clone can rebuild the request.
			String request = SongtreeUrl.GetNotification() + "?action=get&token=" + SongtreeApi.GetUserToken() + read + "&devid=" + SongtreeApi.GetDeviceUniqueId() + "&pagingStart=" + this.start + "&pageSize=" + this.pageSize;

			this.SetRequest(request);
		}

		@Override
		public GetNotificationsRequest Clone() {
            GetNotificationsRequest clone = new GetNotificationsRequest(this.which, this.start, this.pageSize, token);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * A result of 0 or any JSON error gives a null list; otherwise entries that
		 * NotificationInfo.FromJSONString cannot parse are skipped, so the list may be shorter
		 * than the array, and an empty array gives an empty list.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "get notifications")) {
				this.listener.OnNotificationsReceived(start, pageSize, null);
				return;
			}

			ArrayList<NotificationInfo> notifications = new ArrayList<>();
			try {
				JSONObject obj = new JSONObject(response);
				if (obj.getInt("result") == 0) {
					Log.e("Notifications error", "Cannot retrieve notifications list");
					this.listener.OnNotificationsReceived(start, pageSize, null);
					return;
				}
				JSONArray notificationInfoArray = obj.getJSONArray("notifications");
				int numSongs = notificationInfoArray.length();
				for (int i = 0; i < numSongs; i++) {
					NotificationInfo nI = NotificationInfo.FromJSONString(notificationInfoArray.getString(i));
					if (null != nI) {
						notifications.add(nI);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				this.listener.OnNotificationsReceived(start, pageSize, null);
				return;
			}

			this.listener.OnNotificationsReceived(start, pageSize, notifications);
		}

	}

	public static class GetMessagesFeedRequest extends SongtreeAsyncRequest {
		private String token;

		public GetMessagesFeedRequest(String token) {
			this.token = token;

			String request = SongtreeUrl.GetApi() + "/api/getmessages.php?action=get_feed&kind=message&token=" + this.token;

			this.SetRequest(request);
		}

		@Override
		public GetMessagesFeedRequest Clone() {
            GetMessagesFeedRequest clone = new GetMessagesFeedRequest(this.token);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * There is no result check here: a missing messages array raises JSONException and yields
		 * null, while unparsable entries are dropped.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "get feeds")) {
				this.listener.OnMessagesFeedsReceived(null);
				return;
			}

			ArrayList<MessagesFeedInfo> feedsList = new ArrayList<>();
			try {
				JSONObject result = new JSONObject(response);
				JSONArray feedsInfoArray = result.getJSONArray("messages");

				int numFeeds = feedsInfoArray.length();
				for (int i = 0; i < numFeeds; i++) {
					MessagesFeedInfo feedInfo = MessagesFeedInfo.FromJSONString(feedsInfoArray.getString(i));
					if (null != feedInfo)
						feedsList.add(feedInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				this.listener.OnMessagesFeedsReceived(null);
				return;
			}
			this.listener.OnMessagesFeedsReceived(feedsList);
		}
	}

	public static class GetMessagesConversationRequest extends SongtreeAsyncRequest {
		private String token;
		private int senderId;
		private int numberOfMessages;
		private int pagingStart;

		/**
		 * numberOfMessages and pagingStart become pageSize and pagingStart in the URL; senderId
		 * picks the other member of the conversation.
		 */
		public GetMessagesConversationRequest(String token, int senderId, int numberOfMessages, int pagingStart) {
			this.token = token;
			this.senderId = senderId;
			this.numberOfMessages = numberOfMessages;
			this.pagingStart = pagingStart;

			String request = SongtreeUrl.GetApi() + "/api/getmessages.php?action=get_messages&kind=message&pageSize=" + this.numberOfMessages + "&pagingStart=" + this.pagingStart +  "&senderid=" + this.senderId + "&token=" + this.token;

			this.SetRequest(request);
		}

		@Override
		public GetMessagesConversationRequest Clone() {
			GetMessagesConversationRequest clone = new GetMessagesConversationRequest(this.token, this.senderId, this.numberOfMessages, this.pagingStart);
			clone.CopyDataFrom(this);
			return clone;
		}

		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "get messages")) {
				this.listener.OnMessagesReceived(null);
				return;
			}

			ArrayList<MessageInfo> messagesList = new ArrayList<>();
			try {
				JSONObject result = new JSONObject(response);
				JSONArray messagesInfoArray = result.getJSONArray("messages");

				int numSongs = messagesInfoArray.length();
				for (int i = 0; i < numSongs; i++) {
					MessageInfo messageInfo = MessageInfo.FromJSONString(messagesInfoArray.getString(i));
					if (null != messageInfo) {
						messagesList.add(messageInfo);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				this.listener.OnMessagesReceived(null);
				return;
			}

			this.listener.OnMessagesReceived(messagesList);
		}
	}

	public static class GetSendMessageRequest extends SongtreeAsyncRequest {
		private String message;
		private String token;
		private int receiverid;
		private String url;

		/**
		 * Only the message text is URL-encoded; the token and receiver id are appended as they
		 * are.
		 */
		public GetSendMessageRequest(String message, String token, int receiverid) {
			this.message = message;
			this.token = token;
			this.receiverid = receiverid;
			this.url = "/api/postmessage.php?kind=message";

			String encodedMessage;
			try {
				encodedMessage = URLEncoder.encode(message, "UTF-8");
			} catch (UnsupportedEncodingException x) {
				DelayedTask.reportError("UTF-8 is unknown");
				throw null;
			}

			String request = SongtreeUrl.GetApi() + this.url + "&message=" + encodedMessage + "&receiverid=" + this.receiverid + "&token=" + this.token;

			this.SetRequest(request);
		}

		@Override
		public GetSendMessageRequest Clone() {
			GetSendMessageRequest clone = new GetSendMessageRequest(this.message, this.token, this.receiverid);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * Reports 0 on the error sentinel or bad JSON. A non-zero blocked field overrides the
		 * server result: result 1 with blocked 1 reaches the listener as MessageSendResultBlocked
		 * (-999), while result 1 with no blocked field reaches it as 1.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "send messages")) {
				this.listener.OnMessageSent(0);
				return;
			}

			int messageProcessingStatus = 0;
			int blocked = 0;

			try {
				JSONObject result = new JSONObject(response);
				messageProcessingStatus = result.getInt("result");
				blocked = result.optInt("blocked");
			} catch (JSONException e) {
				e.printStackTrace();
				this.listener.OnMessageSent(0);
				return;
			}

			if(blocked == 0){
				this.listener.OnMessageSent(messageProcessingStatus);
			}else{
				messageProcessingStatus = SongtreeApi.MessageSendResultBlocked;
				this.listener.OnMessageSent(messageProcessingStatus);
			}
		}
	}

	public static class DeleteMessageRequest extends SongtreeAsyncRequest {
		private long id;

		/**
		 * The URL is supplied by the caller through SetRequest, as DeleteChat does; the id is only
		 * echoed back to the listener.
		 */
		public DeleteMessageRequest(long id) {
			this.id = id;
		}

		@Override
		public DeleteMessageRequest Clone() {
			DeleteMessageRequest clone = new DeleteMessageRequest(this.id);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * The response is not inspected; OnMessageDeleted fires on any non-cancelled completion,
		 * including the error sentinel.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			this.listener.OnMessageDeleted(this.id);
		}
	}

	public static class FlushNotificationsRequest extends SongtreeAsyncRequest {
		@Override
		public FlushNotificationsRequest Clone() {
			FlushNotificationsRequest clone = new FlushNotificationsRequest();
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * The error check's result is discarded, so this request gives its listener no callback at
		 * all.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			SongtreeApi.GotResponseError(response, "flush notifications");
		}
	}

	public static class RefreshPushIdRequest extends SongtreeAsyncRequest {
		@Override
		public RefreshPushIdRequest Clone() {
			RefreshPushIdRequest clone = new RefreshPushIdRequest();
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * Failure only shows a toast; there is no listener callback, and RefreshPushId sets no
		 * listener.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if(SongtreeApi.GotResponseError(response, "notification id refresh"))
				QuickAlert.Toast("Error refreshing notifications system!");
		}
	}

	public static class UnsubscribePushIdRequest extends SongtreeAsyncRequest {
		@Override
		public UnsubscribePushIdRequest Clone() {
			UnsubscribePushIdRequest clone = new UnsubscribePushIdRequest();
			clone.CopyDataFrom(this);
			return clone;
		}

		@Override
		public void OnTaskExecuted(String response) {
			if(SongtreeApi.GotResponseError(response, "notification id unsubscribe"))
				QuickAlert.Toast("Error disabling notifications!");
		}
	}

	public static class UserInfoRequest extends SongtreeAsyncRequest {
		int requestedId;
		String token;
		int avatarSize;

		/**
		 * reqId 0 sends an empty id to SongtreeUrl.GetUserInfo; avatarSize -1 leaves the size out,
		 * otherwise a square is asked for, so 200 adds &avatarsize=200x200.
		 */
		public UserInfoRequest(int reqId, String token, int avatarSize) {
			this.requestedId = reqId;
			this.token = token;
			this.avatarSize = avatarSize;

			String reqIdStr = reqId == 0 ? "" : Integer.toString(reqId);
			String url = SongtreeUrl.GetUserInfo(token, reqIdStr);
			if (avatarSize != -1) {
                url += "&avatarsize=" + avatarSize + "x" + avatarSize;
            }
			SetRequest(url);
		}

		@Override
		public UserInfoRequest Clone() {
            UserInfoRequest clone = new UserInfoRequest(this.requestedId, this.token, this.avatarSize);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * When a specific id was requested and the parsed record carries id 0, the requested id is
		 * written in so the listener can match the reply to its request.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "user info request")) {
				this.listener.OnUserInfoReceived(requestedId, null);
				return;
			}

			UserInfo data = UserInfo.FromJSONString(response);

			if(requestedId != 0 && data.id == 0){
				data.id = requestedId;
			}

			this.listener.OnUserInfoReceived(requestedId, data);
		}
	}

	public static class PhotosRequest extends SongtreeAsyncRequest {
		private int userid;
		private String token;

		public PhotosRequest(String token, int userid) {
			this.userid = userid;
			this.token = token;

			String url = SongtreeUrl.GetUserPhotos(userid, token);
			SetRequest(url);
		}

		@Override
		public PhotosRequest Clone() {
			PhotosRequest clone = new PhotosRequest(this.token, this.userid);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * name and url are required; if either is missing the JSON exception makes this return
		 * null and the caller skips the entry. id defaults to 0, is_main to false and url_fullres
		 * to an empty string.
		 */
		public SearchResult FromJsonToImage(JSONObject obj) {
			SearchResult r = new SearchResult();

			try {
				r.json = obj;
				r.name = obj.getString("name");
				r.avatar = obj.getString("url");
				r.id = obj.optInt("id", 0);
				r.avatarFullres = obj.optString("url_fullres");
				r.isMainImage = obj.optInt("is_main", 0) != 0;

			} catch (JSONException e) {
				return null;
			}
			return r;
		}

		/**
		 * JSON null entries and entries without the required fields are skipped; a reply that is
		 * not an object with an images array gives a null list rather than an empty one.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "search request")) {
				this.listener.OnPhotosResponse(token, userid, null);
				return;
			}

			ArrayList<SearchResult> results = new ArrayList<>();
			try{
				JSONObject resObj = new JSONObject(response);
				JSONArray resA = resObj.getJSONArray("images");
				final int len = resA.length();

				for(int i = 0; i < len; i++) {
					if(!resA.isNull(i)) {
						JSONObject subObj = resA.getJSONObject(i);
						SearchResult res = FromJsonToImage(subObj);
						if(res != null)
							results.add(res);
					}
				}
			}
			catch (JSONException e) {
				results = null;
			}
			this.listener.OnPhotosResponse(token, userid, results);
		}
	}

	/**
	 * Downloads one image to the path given as the second argument; when the URL is empty or the
	 * text null it skips the network and reports success with no file.
	 */
	public static class GetImageRequest extends SongtreeAsyncRequest {
		/**
		 * Assigned in doInBackground and read in OnTaskExecuted, which runs after the background
		 * step completes.
		 */
		private File destFile = null;
        private int id = 0;
        /**
         * none selects the three-argument OnImageReceived; any other value selects the overload
         * that also passes this tag back.
         */
        private SongListItem.Image image = SongListItem.Image.none;
		private static final String NO_IMAGE = "songtree_no_such_image_available";

		public GetImageRequest(int id) {
			this.id = id;
		}

		public GetImageRequest(int id, SongListItem.Image image){
			this.id = id;
			this.image = image;
		}

		@Override
		public GetImageRequest Clone() {
            GetImageRequest clone = new GetImageRequest(this.id, this.image);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * Three outcomes: NO_IMAGE reports received with a null path, the download's success
		 * marker reports received with the written file's path, and every other response,
		 * including the error sentinel, reports not received.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "Avatar download")) {
				this.listener.OnImageReceived(false, null, id);
				return;
			}
			if (response.equals(NO_IMAGE)) {
				this.listener.OnImageReceived(true, null, id);
				return;
			}

			if (response.equals("nTrack_htm_response_success")) {
                if(this.image == SongListItem.Image.none)
                    this.listener.OnImageReceived(true, this.destFile.getAbsolutePath(), id);
                else {
					this.listener.OnImageReceived(true, this.destFile.getAbsolutePath(), id, image);
				}
				return;
			}

			this.listener.OnImageReceived(false, null, id);
		}

		/**
		 * params[0] is the image URL and params[1] the destination path; fewer than two arguments
		 * return the error sentinel. The result of HttpRequest.RetrieveFile passes unchanged to
		 * OnTaskExecuted.
		 */
		@Override
		public String doInBackground(String... params) {
			if (params.length < 2) {
                return "nTrack_html_response_error";
            }

			String url = params[0];
			String destFileStr = params[1];
			if (url == null || url.isEmpty() || url.equals("null")) {
                return NO_IMAGE;
            }

			this.destFile = new File(destFileStr);
			return HttpRequest.RetrieveFile(url, this.destFile);
		}

	}

	/**
	 * Two-step download run in the background: first the song's info record, then the audio file,
	 * whose local name comes from that record.
	 */
	public static class DownloadSongRequest extends SongtreeAsyncRequest {
		private File destFile = null;
		private SongInfo sInfo = null;

		@Override
		public DownloadSongRequest Clone() {
            DownloadSongRequest clone = new DownloadSongRequest();
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * On success the listener gets both the parsed info and the written file; on any failure
		 * both are null.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			boolean downloadError = SongtreeApi.GotResponseError(response, "File download");
			if (downloadError)
				this.listener.OnSongDownloaded(null, null);
			else
				this.listener.OnSongDownloaded(sInfo, destFile);
		}

		/**
		 * params are the info URL, the file URL and the destination directory. Each early exit
		 * returns the error sentinel: too few arguments, failed info fetch, unparsable info or no
		 * original file name.
		 */
		@Override
		public String doInBackground(String... params) {
			if (params.length < 3)
				return "nTrack_html_response_error";

			String infoUrl = params[0];
			String fileUrl = params[1];
			String destFileStr = params[2];

			String sInfoStr = HttpRequest.RetrieveString(infoUrl);
			if ("nTrack_html_response_error".equals(sInfoStr))
				return "nTrack_html_response_error";

			sInfo = SongtreeApi.ParseSongInfo(sInfoStr);
			if (sInfo == null)
				return "nTrack_html_response_error";

			if (sInfo.originalFilename == null)
				return "nTrack_html_response_error";

			// Plain concatenation, so the directory string must end with a separator:
			// "/sdcard/songs/" plus "take1.sng" gives "/sdcard/songs/take1.sng", while
			// "/sdcard/songs" would give "/sdcard/songstake1.sng".
			destFileStr = new StringBuilder(destFileStr).append(sInfo.originalFilename).toString();

			this.destFile = new File(destFileStr);
			return HttpRequest.RetrieveFile(fileUrl, this.destFile);
		}

	}

	public static class SongTreeRequest extends SongtreeAsyncRequest {
		@Override
		public SongTreeRequest Clone() {
            SongTreeRequest clone = new SongTreeRequest();
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * ParseSongList returns null for a result other than 1 or bad JSON, and that null is
		 * passed on unchanged.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "song tree request")) {
				this.listener.OnSongTreeReceived(null);
				return;
			}
			List<SongInfo> songs = SongtreeApi.ParseSongList(response);

			this.listener.OnSongTreeReceived(songs);
		}
	}

	/**
	 * Parameter bag for SongListRequest; the defaults ask for the first 20 songs of all types
	 * ranked by song rank, unfiltered, with avatar size 500.
	 */
	public static class SongListParams {
		public SongType type = SongType.All;
		public SongSort sort = SongSort.Rank;
		public SongFilter filter = SongFilter.None;
		public String filterValue = "";
		public int pagingStart = 0;
		public int pageSize = 20;
		public int avatarSize = 500;

		public void setAvatarSize(int avatarSize) {
			this.avatarSize = avatarSize;
		}
	}

	/**
	 * Turns SongListParams into query parameters; the same params object is kept and handed back
	 * with the result so the listener knows which page and filter it belongs to.
	 */
	public static class SongListRequest extends SongtreeAsyncRequest {

		SongListParams pars;

		public SongListRequest(SongListParams pars) {
			this.pars = pars;
			String sortBy = "";
			// Sort values not listed here fall through to upload_date.
			switch (pars.sort) {
			case Rating:
				sortBy =  "rating";
				break;
			case PlayCount:
				sortBy = "playcount";
				break;
            case Rank:
                sortBy = "songrank";
                break;
			default:
				sortBy = "upload_date";
				break;
			}

			String url = SongtreeUrl.GetSongsList(sortBy, pars.pagingStart, pars.pageSize, pars.avatarSize);

			// Genre, Instrument and LookingForInstrument values are encoded with Uri.encode, the
			// last one lowercased first; Artist, CoverArtist and Reposts values are appended as
			// given, so they must already be URL-safe.
			switch (pars.filter) {
			case Genre:
				url += "&filter_genre=" + Uri.encode(pars.filterValue);
				break;
			case Instrument:
				url += "&filter_instrument=" + Uri.encode(pars.filterValue);
				break;
			case Artist:
				url += "&artistfocus=" + pars.filterValue;
				break;
			case MySongs:
				// MySongs also asks for hidden songs, so the owner's own list includes them.
				url += "&filter_artist=myself";
                url += "&show_hidden=1";
				break;
			case Following:
				url += "&filter_artist=following";
				break;
			case LookingForInstrument:
				url += "&filter_want_inst=" + Uri.encode(pars.filterValue.toLowerCase());
				break;
			case CoverArtist:
				url += "&filter_original_artist=" + pars.filterValue;
				break;
            case Reposts:
                url += "&filter_repost=" + pars.filterValue;
                break;
            case Liked:
                url += "&filter_liked=1";
                break;
            case Bookmarked:
                url += "&filter_liked=2";
                break;
			case None:
			default:
				break;
			}

			// WantVocals is expressed through the want_inst filter rather than filter_type.
			switch (pars.type) {
			case Normal:
				url += "&filter_type=normal";
				break;
			case Loops:
				url += "&filter_type=loop";
				break;
			case WantVocals:
				url += "&filter_want_inst=vocals";
				break;
			case All:
			default:
				break;
			}

			// Logged-in users send their token; without one, the locally saved genre opt-out list
			// from the Song filter tag preference is sent instead, URL-encoded.
			if (SongtreeApi.HaveUserToken()) {
				url += "&token=" + SongtreeApi.GetUserToken();
			}else{
                String tags = PrefManager.LoadString("Song filter tag");
				try {
					url += "&filter_genre_optout_list=" + URLEncoder.encode(tags, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					DelayedTask.reportError("UTF-8 is unknown");
                    throw null;
				}
			}

			this.SetRequest(url);
		}

		@Override
		public SongListRequest Clone() {
            SongListRequest clone = new SongListRequest(pars);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * The count passed on is the size of the returned page, or 0 when parsing failed.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "song list request")) {
				this.listener.OnSongListReceived(null, pars, 0);
				return;
			}
			List<SongInfo> songs = SongtreeApi.ParseSongList(response);
			if (songs == null)
				this.listener.OnSongListReceived(null, pars, 0);
			else
				this.listener.OnSongListReceived(songs, pars, songs.size());
		}
	}

	/**
	 * Search over users, songs and relations; the action decides both how the URL is built and
	 * which parser reads each result.
	 */
	public static class SearchRequest extends SongtreeAsyncRequest {
		public enum TimeWindowSearch{
			Overall,
			Month,
			Week,
		}

		public enum Genre{
			Overall,
			Acoustic,
			Alternative,
			Ambient,
			Blues,
			Classical,
			Country,
			Dance,
			Electronic,
			Folk,
			Funky,
			Fusion,
			Gospel,
			Heavy_Metal,
			Hip_Hop,
			Indie,
			Jazz,
			Pop,
			Punk,
			RnB,
			Rap,
			Reggae,
			Religious,
			Rock,
			Soul,
			Soundtrack,
		}

		private String query;
		private String query2;
		private SearchAction action;
		private TimeWindowSearch timeWindow;
		private String timeWindowString;
		private Genre genre;

		/**
		 * Plain searches use no time window, no window string and no genre filter.
		 */
		public SearchRequest(SearchAction action, String query, String query2) {
			construct(action, query, query2, TimeWindowSearch.Overall, null, Genre.Overall);
		}

		public SearchRequest(SearchAction action, String query, String query2, TimeWindowSearch timeWindow, String timeWindowString, Genre genre) {
			construct(action, query, query2, timeWindow, timeWindowString, genre);
		}

		/**
		 * Both query strings are URL-encoded first, so neither may be null. Only TopArtists adds a
		 * time window and genre; for other actions those fields are stored only so Clone can
		 * rebuild the request.
		 */
		private void construct(SearchAction action, String query, String query2, TimeWindowSearch timeWindow, String timeWindowString, Genre genre){
			this.action = action;
			this.query = query;
			this.query2 = query2;
			this.timeWindow = timeWindow;
			this.timeWindowString = timeWindowString;
			this.genre = genre;

			String encQuery, encQuery2;
			try {
				encQuery = URLEncoder.encode(query, "UTF-8");
				encQuery2 = URLEncoder.encode(query2, "UTF-8");
			} catch (UnsupportedEncodingException x) {
				DelayedTask.reportError("UTF-8 is unknown");
				return;
			}

			String request = null;
			switch (this.action) {
				case TopArtists:
					// Month and Week default to the last period; a non-null timeWindowString is
					// appended verbatim instead, so it must include its own leading & and
					// name=value pair.
					switch (timeWindow){
						case Overall:
							request = SongtreeUrl.Search(this.action.ordinal(), encQuery, encQuery2, -1);
							break;
						case Month:
							request = SongtreeUrl.Search(this.action.ordinal(), encQuery, encQuery2, -1);
							if (timeWindowString == null){
								request += "&month=last";
							}else {
								request += timeWindowString;
							}
							break;
						case Week:
							request = SongtreeUrl.Search(this.action.ordinal(), encQuery, encQuery2, -1);
							if (timeWindowString == null){
								request += "&week=last";
							}else {
								request += timeWindowString;
							}
							break;
					}
					// Genre names are written already percent-encoded: spaces as %20 and the
					// ampersand of R&B as %26, because a bare & would split the parameter in two.
					switch (genre){
						case Overall:
							//do nothing
							break;
						case Acoustic:
							request += "&genre=acoustic";
							break;
						case Alternative:
							request += "&genre=alternative";
							break;
						case Ambient:
							request += "&genre=ambient";
							break;
						case Blues:
							request += "&genre=blues";
							break;
						case Classical:
							request += "&genre=classical";
							break;
						case Country:
							request += "&genre=country";
							break;
						case Dance:
							request += "&genre=dance";
							break;
						case Electronic:
							request += "&genre=electronic";
							break;
						case Folk:
							request += "&genre=folk";
							break;
						case Funky:
							request += "&genre=funky";
							break;
						case Fusion:
							request += "&genre=fusion";
							break;
						case Gospel:
							request += "&genre=gospel";
							break;
						case Heavy_Metal:
							request += "&genre=heavy%20metal";
							break;
						case Hip_Hop:
							request += "&genre=hip%20hop";
							break;
						case Indie:
							request += "&genre=indie";
							break;
						case Jazz:
							request += "&genre=jazz";
							break;
						case Pop:
							request += "&genre=pop";
							break;
						case Punk:
							request += "&genre=punk";
							break;
						case RnB:
							request += "&genre=R%26B";
							break;
						case Rap:
							request += "&genre=rap";
							break;
						case Reggae:
							request += "&genre=reggae";
							break;
						case Religious:
							request += "&genre=religious";
							break;
						case Rock:
							request += "&genre=rock";
							break;
						case Soul:
							request += "&genre=soul";
							break;
						case Soundtrack:
							request += "&genre=soundtrack";
							break;
					}
					break;
				case Song:
				case Following:
				case Followers:
				case User:
				case Likers:
				case UsersInstrument:
					request = SongtreeUrl.Search(this.action.ordinal(), encQuery, encQuery2, -1);
					break;

			}

			this.SetRequest(request);
		}

		@Override
		public SearchRequest Clone() {
            SearchRequest clone = new SearchRequest(this.action, this.query, this.query2, this.timeWindow, this.timeWindowString, this.genre);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * Song searches are parsed with FromSongJson and every other action with FromJson. JSON
		 * null entries and entries that parse to null are skipped; a reply without a
		 * search_results array gives a null list.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "search request")) {
				this.listener.OnSearchResponse(action, query, query2, null);
				return;
			}

			ArrayList<SearchResult> results = new ArrayList<>();
			try{
				JSONObject resObj = new JSONObject(response);
				JSONArray resA = resObj.getJSONArray("search_results");
				final int len = resA.length();

				for(int i = 0; i < len; i++) {
					if(!resA.isNull(i)) {
						JSONObject subObj = resA.getJSONObject(i);
						SearchResult res = null;
						switch (action) {
							case Song:
								res = SearchResult.FromSongJson(subObj);
								break;
							case Following:
							case Followers:
							case Likers:
							case User:
							case UsersInstrument:
							case TopArtists:
								res = SearchResult.FromJson(subObj);
                                if(i == 99) // skip ahead once 100 results are reached
                                    i += 101;
								break;
						}
						if(res != null)
							results.add(res);
					}
				}
			}
			catch (JSONException e) {
				results = null;
			}
			this.listener.OnSearchResponse(action, query, query2, results);
		}
	}

	/**
	 * Fetches one song record; reqId is kept so an invalid reply can still be tied to the song
	 * that was asked for.
	 */
	public static class SongInfoRequest extends SongtreeAsyncRequest {

		private int reqId;

		public SongInfoRequest(int id) {
			this.reqId = id;
			// The first size argument goes through DipToPix, so the pixel value sent grows with
			// screen density.
			String requestUrl = SongtreeUrl.GetSongInfo(id, RenderingUtils.DipToPix(350), 100, 30);
			if (SongtreeApi.HaveUserToken()) {
				requestUrl += "&token=" + SongtreeApi.GetUserToken();
			}
			this.SetRequest(requestUrl);
		}

		@Override
		public SongInfoRequest Clone() {
            SongInfoRequest clone = new SongInfoRequest(this.reqId);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * ParseSongInfo returns an empty SongInfo when the songs array is empty, and this override
		 * then stamps it with the requested id; a null from a parse failure is passed through.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "songinfo request")) {
				this.listener.OnSongInfoRetrieved(null);
				return;
			}

			SongInfo song = SongtreeApi.ParseSongInfo(response);
			if(song != null && !song.valid)
				song.id = this.reqId;

			this.listener.OnSongInfoRetrieved(song);
		}
	}

	/**
	 * Multipart POST of a zipped song with its metadata. The URL and all fields are fixed at
	 * construction, and doInBackground builds and sends the body without reading the execute
	 * arguments.
	 */
	public static class SongUploadRequest extends SongtreeAsyncRequest {
		String url = "";
		String token = "";
		String filename = "";
		String log = "";
		SongInfo songInfo = null;
		boolean isPrivate = false;
		boolean parentIsSolo = false;
		String countrycode = "";

		public SongUploadRequest(String url, String token, String filename, SongInfo songInfo, boolean isPrivate, boolean parentIsSolo, String log, String countrycode) {
			Log.d("api", "UPLOAD - create request");
			this.url = url;
			this.token = token;
			this.filename = filename;
			this.log = log;
			this.songInfo = songInfo;
			this.isPrivate = isPrivate;
			this.parentIsSolo = parentIsSolo;
			// Dummy arguments that only satisfy the non-empty check in Exec; doInBackground
			// ignores them.
			this.arguments = new String[] { "not", "used" };
			this.countrycode = countrycode;
		}
		/**
		 * Returns null when songInfo is null; UploadSong refuses null info before creating the
		 * request. Free-text fields (artist, song name, notes, instrument, original artist) carry
		 * a UTF-8 text content type so non-ASCII characters survive, while the other fields use
		 * the library default.
		 */
		private HttpEntity PrepareRequest() {
			MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            reqEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			if(songInfo == null)
				return null;

			ContentType textContentType = ContentType.create("text/plain", Charset.forName("UTF-8"));

			reqEntity.addTextBody("post_type", "song");
			reqEntity.addTextBody("uploadformat", "sngzip");
			reqEntity.addTextBody("artistname", this.songInfo.screenname, textContentType);
			reqEntity.addTextBody("songname", this.songInfo.name, textContentType);
			reqEntity.addTextBody("notes", this.songInfo.notes, textContentType);
			reqEntity.addTextBody("genre", this.songInfo.genre);
			reqEntity.addTextBody("parentid", Integer.toString(this.songInfo.parentid));
			reqEntity.addTextBody("musickey", this.songInfo.musickey);
			reqEntity.addTextBody("bpm", this.songInfo.bpm);
			reqEntity.addTextBody("instrument", this.songInfo.instrument, textContentType);
			reqEntity.addTextBody("input_format", "aac");
			reqEntity.addTextBody("countrycode", this.countrycode);
			// 1 marks the upload as private, 0 as public.
			reqEntity.addTextBody("song_status", this.isPrivate ? "1" : "0");
			reqEntity.addTextBody("parentissolo", this.parentIsSolo ? "1" : "0");
			reqEntity.addTextBody("devid", SongtreeApi.GetDeviceUniqueId());
			reqEntity.addTextBody("debug_info", this.log);
			if (songInfo.originalArtist != null)
				reqEntity.addTextBody("original_artist", songInfo.originalArtist, textContentType);

			reqEntity.addPart("file", new FileBody(new File(this.filename)));

			return reqEntity.build();

		}

		@Override
		public SongUploadRequest Clone() {
            SongUploadRequest clone = new SongUploadRequest(this.url, this.token, this.filename, this.songInfo, this.isPrivate, this.parentIsSolo, this.log, this.countrycode);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * success requires result == 1 and songid defaults to 0 when absent; the raw reply is
		 * passed as the message, or a short description when the reply is the error sentinel or
		 * not JSON.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			Log.d("api", "UPLOAD - task executed");
			if (SongtreeApi.GotResponseError(response, "song upload request")) {
				this.listener.OnSongUploaded(false, 0, "remote server response error");
				return;
			}
			try {
				JSONObject obj = new JSONObject(response);
				int result = obj.getInt("result");
				boolean success = result == 1;
				int songId = obj.optInt("songid");

				this.listener.OnSongUploaded(success, songId, response);
			}
			catch (JSONException e) {
				this.listener.OnSongUploaded(false, 0, "response parsing error");
			}
		}

		@Override
		public String doInBackground(String... params) {
			HttpEntity entity = PrepareRequest();
			String out = HttpRequest.Post(url, entity);
			return out;
		}
	}
	
	/**
	 * Multipart POST of an image file with the user token; replaceMain sends replace_main=1,
	 * otherwise 0.
	 */
	public static class AvatarUploadRequest extends SongtreeAsyncRequest {
		String url;
		String token;
		String filename;
		boolean replaceMain;
		
		public AvatarUploadRequest(String url, boolean replaceMain, String token, String filename) {
			this.url = url;
			this.token = token;
			this.filename = filename;
			this.arguments = new String[] { "not", "used" };
			this.replaceMain = replaceMain;
		}
		
		private HttpEntity PrepareRequest() {
			MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            reqEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addTextBody("token", token);
			reqEntity.addTextBody("replace_main", replaceMain ? "1" : "0");
			reqEntity.addPart("file", new FileBody(new File(this.filename)));

			return reqEntity.build();
			
		}
		
		@Override
		public AvatarUploadRequest Clone() {
            AvatarUploadRequest clone = new AvatarUploadRequest(this.url, this.replaceMain, this.token, this.filename);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * On the error sentinel the listener gets a freshly constructed RequestResult rather than
		 * null, so callbacks can read it without a null check.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "avatar upload request")) {
				this.listener.OnAvatarUploaded(new RequestResult());
				return;
			}

			RequestResult r = RequestResult.FromJSONString(response);
			this.listener.OnAvatarUploaded(r);
		}

		@Override
		public String doInBackground(String... params) {
			HttpEntity entity = PrepareRequest();
			String out = HttpRequest.Post(url, entity);
			return out;
		}
	}

	public static class AvatarEditRequest extends SongtreeAsyncRequest {
		String url;
		String token;
		String action;
		int imageId;
		int songid;


		/**
		 * songid is added only for update_avatar; the other actions pass -1, which is then not
		 * sent.
		 */
		public AvatarEditRequest(String url, String action, String token, int imageid, int songid) {
			this.url = url;
			this.action = action;
			this.arguments = new String[] { "not", "used" };
			this.imageId = imageid;
			this.token = token;
			this.songid = songid;

			String request = this.url + "?action=" + action + "&imageid=" + imageid + "&token=" + this.token;
			if(action.equals("update_avatar"))
				request += "&songid=" + songid;
			this.SetRequest(request);
		}

		@Override
		public AvatarEditRequest Clone() {
            AvatarEditRequest clone = new AvatarEditRequest(this.url, this.action, this.token, this.imageId, this.songid);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * The parsed result is discarded; the listener receives the raw reply, or an empty string
		 * on the error sentinel, with an empty params array.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "avatar edit request")) {
				this.listener.OnGenericRequestResult(new String[] { }, "");
				return;
			}

			RequestResult.FromJSONString(response);
			this.listener.OnGenericRequestResult(new String[] { }, response);
		}
	}

	public static class SetWantInstRequest extends SongtreeAsyncRequest {
		String url;
		String action;
		String pattern;
		String token;
		int songid;


		/**
		 * Only the pattern is URL-encoded. The generic result is delivered first and
		 * OnRequestFinished second; it reports true for any non-sentinel reply, whatever the
		 * reply's JSON says.
		 */
		public SetWantInstRequest(String url, String action, String token, String pattern, int songid) {
			this.url = url;
			this.action = action;
			this.arguments = new String[] { "not", "used" };
			this.pattern = pattern;
			this.token = token;
			this.songid = songid;
			try{
				String request = this.url + "?action=" + action + "&want_inst=" + URLEncoder.encode(this.pattern, "UTF-8") + "&token=" + this.token + "&songid=" + Integer.toString(songid);
				this.SetRequest(request);
			}catch (UnsupportedEncodingException x) {
				DelayedTask.reportError("UTF-8 is unknown");
				throw null;
			}
		}

		@Override
		public SetWantInstRequest Clone() {
            SetWantInstRequest clone = new SetWantInstRequest(this.url, this.action, this.token, this.pattern, this.songid);
			clone.CopyDataFrom(this);
			return clone;
		}

		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "set want inst")) {
				this.listener.OnGenericRequestResult(new String[] { }, "");
				this.listener.OnRequestFinished(false);
				return;
			}

			RequestResult.FromJSONString(response);
			this.listener.OnGenericRequestResult(new String[] { }, response);
			this.listener.OnRequestFinished(true);
		}
	}

	public static class GetCommentsRequest extends SongtreeAsyncRequest {
		@Override
		public GetCommentsRequest Clone() {
            GetCommentsRequest clone = new GetCommentsRequest();
			clone.CopyDataFrom(this);
			return clone;
		}

		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "get comment request")) {
				this.listener.OnCommentsReceived(null);
				return;
			}

			List<CommentInfo> comments = SongtreeApi.ParseCommentsList(response);
			this.listener.OnCommentsReceived(comments);
		}
	}

	public static class PostCommentRequest extends SongtreeAsyncRequest {
		@Override
		public PostCommentRequest Clone() {
            PostCommentRequest clone = new PostCommentRequest();
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * success requires result == 1; messageId defaults to 0 when the field is missing.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "post comment request")) {
				this.listener.OnCommentPosted(false, 0);
				return;
			}

			try {
				JSONObject obj = new JSONObject(response);
				int result = obj.getInt("result");
				boolean success = result == 1;
				int messageId = obj.optInt("messageId");

				this.listener.OnCommentPosted(success, messageId);
			}
			catch (JSONException e) {
				e.printStackTrace();
				this.listener.OnCommentPosted(false, 0);
			}
		}
	}

	public static class PostRatingRequest extends SongtreeAsyncRequest {
		int songId = 0;
		SongRating rate = SongRating.Like;
		String token;

		public PostRatingRequest(int songId, SongRating rating, String token) {
			this.songId = songId;
			this.rate = rating;
			this.token = token;
			// Example: Like sends rating=5, Dislike sends rating=0 and Clear sends rating=-1.
			int ratingValue = rate == SongRating.Like ? 5 : rate == SongRating.Dislike ? 0 : -1;
			String request = SongtreeUrl.GetRating() + "?action=rate&token=" + this.token + "&songid=" + this.songId + "&rating=" + ratingValue;

			this.SetRequest(request);
		}

		@Override
		public PostRatingRequest Clone() {
            PostRatingRequest clone = new PostRatingRequest(this.songId, this.rate, this.token);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * votes is null on the error sentinel; otherwise it is whatever VoteInfo.FromJSONString
		 * returns.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "post rating request")) {
				this.listener.OnRatingPosted(rate, null);
				return;
			}

            VoteInfo v = VoteInfo.FromJSONString(response);
            this.listener.OnRatingPosted(rate, v);
			
		}
	}

    public static class PostRepostRequest extends SongtreeAsyncRequest {
        int songId;
        int isrepost;
        String token;

        public PostRepostRequest(int songId, int isrepost, String token) {
            this.songId = songId;
            this.token = token;
            this.isrepost = isrepost;
            String request = SongtreeUrl.GetRating() + "?action=repost&token=" + this.token + "&songid=" + this.songId + "&isrepost=" + isrepost;

            this.SetRequest(request);
        }

        @Override
        public PostRepostRequest Clone() {
            PostRepostRequest clone = new PostRepostRequest(this.songId, this.isrepost, this.token);
            clone.CopyDataFrom(this);
            return clone;
        }

        /**
         * The reply is not parsed: any non-sentinel response echoes the requested isrepost value
         * back, and the sentinel reports -1.
         */
        @Override
        public void OnTaskExecuted(String response) {
            if (SongtreeApi.GotResponseError(response, "post rating request")) {
                this.listener.OnRepostPosted(-1);
                return;
            }

            this.listener.OnRepostPosted(isrepost);
        }
    }

	public static class BookmarkSongRequest extends SongtreeAsyncRequest {
		int songId;
		boolean bookmark;
		String token;

		/**
		 * bookmark true sends favorite=1 and false sends favorite=0; song lists select bookmarked
		 * songs through filter_liked=2.
		 */
		public BookmarkSongRequest(int songId, boolean bookmark, String token) {
			this.songId = songId;
			this.bookmark = bookmark;
			this.token = token;
			String request = SongtreeUrl.GetRating() + "?action=favorite&token=" + this.token + "&songid=" + this.songId + "&favorite=" + (this.bookmark ? "1" : "0");
			this.SetRequest(request);
		}

		@Override
		public BookmarkSongRequest Clone() {
            BookmarkSongRequest clone = new BookmarkSongRequest(this.songId, this.bookmark, this.token);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * optInt makes a missing result count as failure; the requested bookmark state is echoed
		 * back with every outcome.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "bookmark song request")) {
				this.listener.OnSongBookmarked(false, this.bookmark);
				return;
			}

			try {
				JSONObject obj = new JSONObject(response);
				int result = obj.optInt("result");
				boolean success = result == 1;
				this.listener.OnSongBookmarked(success, this.bookmark);
			} catch (JSONException e) {
				this.listener.OnSongBookmarked(false, this.bookmark);
			}
		}
	}
	
	public static class HideSongRequest extends SongtreeAsyncRequest {
		private boolean hide;
		private int id;
		
		public HideSongRequest(int id, boolean hide) {
			this.hide = hide;
			this.id = id;
		}

		@Override
		public HideSongRequest Clone() {
            HideSongRequest clone = new HideSongRequest(this.id, this.hide);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * Success means result == 1; the id and the requested hide state are echoed back with it,
		 * and any JSON error counts as failure.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "hide song request")) {
				this.listener.OnSongHidden(id, hide, false);
				return;
			}

            boolean success = false;
            try {
                JSONObject obj = new JSONObject(response);
                int result = obj.getInt("result");
                success = result == 1;
            }
            catch (JSONException e) {
                success = false;
            }
			this.listener.OnSongHidden(id, hide, success);
		}
	}
	
	public static class DeleteSongRequest extends SongtreeAsyncRequest {
		private int id;

		public DeleteSongRequest(int id) {
			this.id = id;
		}

		@Override
		public DeleteSongRequest Clone() {
            DeleteSongRequest clone = new DeleteSongRequest(this.id);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * Success means result == 1, with JSON errors counting as failure; the song id is echoed
		 * back either way.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "delete song request")) {
				this.listener.OnSongDeleted(id, false);
				return;
			}

            boolean success = false;
            try {
                JSONObject obj = new JSONObject(response);
                int result = obj.getInt("result");
                success = result == 1;
            }
            catch (JSONException e) {
                success = false;
            }
			this.listener.OnSongDeleted(id, success);
		}
	}
	
	public static class UpdateProfileRequest extends SongtreeAsyncRequest {
		@Override
		public UpdateProfileRequest Clone() {
            UpdateProfileRequest clone = new UpdateProfileRequest();
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * Success means result == 1; the sentinel and JSON errors both report false.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "update profile request")) {
				this.listener.OnProfileUpdated(false);
				return;
			}

            boolean success = false;
            try {
                JSONObject obj = new JSONObject(response);
                int result = obj.getInt("result");
                success = result == 1;
            }
            catch (JSONException e) {
                success = false;
            }
			this.listener.OnProfileUpdated(success);
		}
	}
	
	public static class FollowUserRequest extends SongtreeAsyncRequest {
		@Override
		public FollowUserRequest Clone() {
            FollowUserRequest clone = new FollowUserRequest();
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * Success means result == 1; the sentinel and JSON errors both report false.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "follow user request")) {
				this.listener.OnFollowUserSet(false);
				return;
			}

            boolean success = false;
            try {
                JSONObject obj = new JSONObject(response);
                int result = obj.getInt("result");
                success = result == 1;
            }
            catch (JSONException e) {
                success = false;
            }
			this.listener.OnFollowUserSet(success);
		}
	}
	
	public static class SongInvitationRequest extends SongtreeAsyncRequest {
		@Override
		public SongInvitationRequest Clone() {
            SongInvitationRequest clone = new SongInvitationRequest();
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * Three failure paths: the error sentinel reports MessageSendResultBlocked, a JSON error
		 * reports -666, and otherwise the server's result is passed on with success meaning result
		 * == 1.
		 */
		@Override
		public void OnTaskExecuted(String response) {
            Log.i("", "INVITE resp: " + response);
			if (SongtreeApi.GotResponseError(response, "song invitation request")) {
				this.listener.OnSongInvitationSent(false, SongtreeApi.MessageSendResultBlocked);
				return;
			}

            int result = 0;
            try {
				JSONObject obj = new JSONObject(response);
				result = obj.getInt("result");
				boolean success = result == 1;
				this.listener.OnSongInvitationSent(success, result);
			}
			catch (JSONException e) {
				this.listener.OnSongInvitationSent(false, -666);
            }

		}
	}
	
	public static class GenreListRequest extends SongtreeAsyncRequest {
		private boolean inUse;
		private boolean loops;

		public GenreListRequest(boolean inUse, boolean loops) {
			this.inUse = inUse;
			this.loops = loops;
		}

		@Override
		public GenreListRequest Clone() {
            GenreListRequest clone = new GenreListRequest(this.inUse, this.loops);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * The reply carries both the available and the in-use arrays, so it is parsed twice and
		 * both cache slots of this catalogue are refreshed whatever inUse asked for; the listener
		 * gets the slot matching inUse. A parse failure stores null, which sends the next
		 * GetGenreList call back to the server.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "genres list request")) {
				this.listener.OnGenresListReceived(null, this.inUse, this.loops);
				return;
			}

            if(loops) {
                cachedLoopsGenres = ParseGenresListFromResponse(response, false);
                cachedLoopsGenresInUse = ParseGenresListFromResponse(response, true);
                listener.OnGenresListReceived(inUse ? cachedLoopsGenresInUse : cachedLoopsGenres, inUse, loops);
            }
            else{
                cachedGenres = ParseGenresListFromResponse(response, false);
                cachedGenresInUse = ParseGenresListFromResponse(response, true);
                listener.OnGenresListReceived(inUse ? cachedGenresInUse : cachedGenres, inUse, loops);
            }
		}
	}
	
	public static class InstrumentListRequest extends SongtreeAsyncRequest {
		private boolean inUse;
		private boolean loops;

		public InstrumentListRequest(boolean inUse, boolean loops) {
			this.inUse = inUse;
			this.loops = loops;
		}

		@Override
		public InstrumentListRequest Clone() {
            InstrumentListRequest clone = new InstrumentListRequest(this.inUse, this.loops);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * Same caching as GenreListRequest: both slots of the chosen catalogue are refilled from
		 * one reply, and a parse failure leaves null so the next call refetches.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "instrument list request")) {
				this.listener.OnInstrumentsListReceived(null, this.inUse, this.loops);
				return;
			}

            if(loops) {
                cachedLoopsInstruments = ParseInstrumentListFromResponse(response, false);
                cachedLoopsInstrumentsInUse = ParseInstrumentListFromResponse(response, true);
                listener.OnInstrumentsListReceived(inUse ? cachedLoopsInstrumentsInUse : cachedLoopsInstruments, inUse, loops);
            }
            else{
                cachedInstruments = ParseInstrumentListFromResponse(response, false);
                cachedInstrumentsInUse = ParseInstrumentListFromResponse(response, true);
                listener.OnInstrumentsListReceived(inUse ? cachedInstrumentsInUse : cachedInstruments, inUse, loops);
            }
		}
	}
	
	public static class PlayCountIncreaseRequest extends SongtreeAsyncRequest {
		private int songId;
		
		public PlayCountIncreaseRequest(int id) {
			this.songId = id;
			String url = SongtreeUrl.GetPlaycount() + "?songid=" + this.songId;
			if (SongtreeApi.HaveUserToken())
				url += "&token=" + SongtreeApi.GetUserToken();
			url += "&devid=" + SongtreeApi.GetDeviceUniqueId();
			SetRequest(url);
		}

		@Override
		public PlayCountIncreaseRequest Clone() {
            PlayCountIncreaseRequest clone = new PlayCountIncreaseRequest(this.songId);
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * -1 signals failure; a result of 1 without a playcount field reports 0.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "playcount increase request")) {
				this.listener.OnSongPlaycountIncreased(this.songId, -1);
				return;
			}
			try {
				JSONObject obj = new JSONObject(response);
				int result = obj.getInt("result");
				int playCount = obj.optInt("playcount", 0);
				if (result == 1)
					this.listener.OnSongPlaycountIncreased(this.songId, playCount);
				else
					this.listener.OnSongPlaycountIncreased(this.songId, -1);
			} catch (JSONException e) {
				this.listener.OnSongPlaycountIncreased(this.songId, -1);
			}
		}
	}
	
	public static class SetupServersRequest extends SongtreeAsyncRequest {
		@Override
		public SetupServersRequest Clone() {
			SetupServersRequest clone = new SetupServersRequest();
			clone.CopyDataFrom(this);
			return clone;
		}

		/**
		 * Empty server strings leave the current URLs in place. Only a non-empty upload URL marks
		 * the servers as downloaded, which makes later SetupServers calls skip the network. The
		 * badges object is required: without it the JSON exception reports failure, though URLs
		 * applied above stay applied.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "Setup servers"))  {
				this.listener.OnServerSetupCompleted(false);
				return;
			}

			String api, web, upload;
			try {
				JSONObject obj = new JSONObject(response);
				api = obj.getString("api");
				web = obj.getString("web");
				upload = obj.getString("upload");

                contestSongId = obj.optString("contest_song", "");

                if (api.length() > 0)
					SongtreeUrl.SetApiString(api);
				if (web.length() > 0)
					SongtreeUrl.SetWebString(web);
				if (upload.length() > 0) {
					SongtreeUrl.SetUploadString(upload);
					SongtreeUrl.SetServerDownloaded(true);
				}

				JSONObject badges = obj.getJSONObject("badges");
				SongtreeBadges.Set(badges);

				if (this.listener != null) {
					this.listener.OnServerSetupCompleted(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				this.listener.OnServerSetupCompleted(false);
			}
		}
	}
	
	public static class SubscriptionInfoRequest extends SongtreeAsyncRequest {
		String token;
		String amazonUserId;

		public SubscriptionInfoRequest(String token, String amazonUserId) {
			this.token = token;
			this.amazonUserId = amazonUserId;
			String url = SongtreeUrl.GetSubscriptionInfo(token, amazonUserId);
			SetRequest(url);
		}

		@Override
		public SubscriptionInfoRequest Clone() {
            SubscriptionInfoRequest clone = new SubscriptionInfoRequest(this.token, this.amazonUserId);
			clone.CopyDataFrom(this);
			return clone;
		}
		
		/**
		 * Any reply other than the error sentinel is reported as valid; the parsed info may still
		 * be null if FromJSONString yields null.
		 */
		@Override
		public void OnTaskExecuted(String response) {
			if (SongtreeApi.GotResponseError(response, "user info request")) {
				this.listener.OnSubscriptionInfoResponse(false, null);
				return;
			}

			nTrackSubscriptionInfo data = nTrackSubscriptionInfo.FromJSONString(response);
			this.listener.OnSubscriptionInfoResponse(true, data);
		}
	}

	/**
	 * Search for cover artists or cover songs; the CoverRequestType picks which cache the parsed
	 * result replaces and is echoed to the listener, with the count argument 0 on every path.
	 */
	public static class ArtistCoverRequest extends SongtreeAsyncRequest {

		private SongtreeUploadDialog.CoverRequestType CoverRequestType;

		public ArtistCoverRequest(SongtreeUploadDialog.CoverRequestType type) {
			CoverRequestType = type;
		}

		@Override
		public void OnTaskExecuted(String response) {
			Log.d("COVER", "ArtistCoverRequest: OnTaskExecuted");
			if (SongtreeApi.GotResponseError(response, "Cover Artists list request")) {
				this.listener.OnCoverArtistListRecieved(null, CoverRequestType, 0);
				return;
			}
			switch (CoverRequestType){
				case Artist:
					cachedArtistCover = ParseCoverArtistsList(response, CoverRequestType);
					this.listener.OnCoverArtistListRecieved(cachedArtistCover, CoverRequestType, 0);
					break;
				case Song:
					cachedSongCover = ParseCoverArtistsList(response, CoverRequestType);
					this.listener.OnCoverArtistListRecieved(cachedSongCover, CoverRequestType, 0);
					break;
			}
		}
	}

    public static class SetGenresOptoutRequest extends SongtreeAsyncRequest {
        private String pipeSepList;

        /**
         * A URL is built only when a user token is stored; the pipe-separated list is URL-encoded,
         * so "rock|jazz" is sent as rock%7Cjazz.
         */
        public SetGenresOptoutRequest(String pipeSeparatedGenres) {
            this.pipeSepList = pipeSeparatedGenres;

            String url = SongtreeUrl.GetApi() + "/api/update_profile.php?action=set_genre_optout";
            if (SongtreeApi.HaveUserToken()) {
                url += "&token=" + SongtreeApi.GetUserToken();
                url += "&devid=" + SongtreeApi.GetDeviceUniqueId();
                try {
                    url += "&genres_optout=" + URLEncoder.encode(pipeSeparatedGenres, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return;
                }
                SetRequest(url);
            }
        }

        @Override
        public SetGenresOptoutRequest Clone() {
            SetGenresOptoutRequest clone = new SetGenresOptoutRequest(pipeSepList);
            clone.CopyDataFrom(this);
            return clone;
        }

        /**
         * Nothing is reported on the error sentinel; any other reply calls OnGenreOptoutSet.
         */
        @Override
        public void OnTaskExecuted(String response) {
            if (SongtreeApi.GotResponseError(response, "set genres")) {
                return;
            }
            else{
                if(null != this.listener)
                    this.listener.OnGenreOptoutSet();
            }
        }
    }

	/**
	 * Implemented in native code, so the native library must be loaded before SetupAppProperties
	 * calls it.
	 */
	private static native void SetAppInfo(String appId, String appVersion, String appAlias);

	public static native void NotifyNativeListener(long nativeListener, boolean success);

	/**
	 * Order matters: the image cache directory and device id are set before anything builds URLs
	 * or cache paths. The alias starts as Songtree and takes the app label when a label resource
	 * exists; if the package lookup fails, appId may already be set while the version keeps its
	 * error marker and the alias gets one.
	 */
	public static void SetupAppProperties(Context context) {
		String appAlias = "Songtree";
		SetImageCacheDir(context.getCacheDir().getAbsolutePath());

		deviceUniqueId = GenerateUniqueDeviceId(context);

		String appId = "app_id_error";
		String appVersion = "app_version_error";

		try {
			appId = context.getPackageName();
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			int labelRes = context.getApplicationInfo().labelRes;
			String label = labelRes == 0 ? null : context.getString(labelRes);
			if (label != null)
                appAlias = label;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Songtree", "app package properties retrieval exception");
            appAlias = "app_name_error";
		}
		SetAppInfo(appId, appVersion, appAlias);
	}

	/**
	 * Holds this literal until SetupAppProperties replaces it; requests built earlier send it as
	 * devid.
	 */
	private static String deviceUniqueId = "[empty]";
	private static final String INSTALLATION_ID_PREF = "songtree_installation_identifier_pref";

	/**
	 * Tries three sources in turn: the platform's ANDROID_ID, then Build.SERIAL, then a random
	 * UUID generated once and kept in private shared preferences so it survives restarts. An
	 * IllegalArgumentException from the settings lookup counts as no value.
	 */
	private static String GenerateUniqueDeviceId(Context context) {
		String deviceId = null;
		try {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (IllegalArgumentException e) {
		}
		if (deviceId == null || deviceId.isEmpty())  {
			deviceId = Build.SERIAL;
		}
		if (deviceId == null || deviceId.isEmpty()) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("songtree_id_pref", Context.MODE_PRIVATE);
            deviceId = sharedPreferences.getString(INSTALLATION_ID_PREF, "");
			if (deviceId.isEmpty()) {
				deviceId = UUID.randomUUID().toString();
                sharedPreferences.edit().putString(INSTALLATION_ID_PREF, deviceId).apply();
			}
		}
		return deviceId;
	}

	public static String GetDeviceUniqueId() {
		return SongtreeApi.deviceUniqueId;
	}

	private static String imageCacheDir;

	public static void SetImageCacheDir(String dir) {
		SongtreeApi.imageCacheDir = dir;
	}
	
	/**
	 * The push id is unsubscribed with the current token first, because the token is cleared right
	 * after; then token, registration flag, avatar path and status are reset, so HaveUserToken
	 * returns false.
	 */
	public static void ClearUserToken() {
		String pid = SongtreeNotifications.GetGcmToken();
		SongtreeApi.UnsubscribePushId(SongtreeApi.GetUserToken(), pid);
		SetUserToken("");
		SetUserFullyRegistered(false);
		SetUserAvatar("");
        SetSongtreeStatus(0);
	}
	
	public static void SetCurrentLoginIsFornTrack(boolean b) {
		SongtreeUrl.SetCurrentLoginIsFornTrack(b);
	}

	private static final String FORCE_SERVER = "";
	/**
	 * Returns true and calls the listener synchronously when servers were already downloaded;
	 * otherwise sends the request and returns false, with the listener called when the reply
	 * arrives.
	 */
	public static boolean SetupServers(RequestListener listener) {
		Log.d("api", "NOTIFY - setup server request");
		if (SongtreeUrl.ServerIsDownloaded()) {
			Log.d("api", "NOTIFY - server already set-up!");
			if (listener != null)
				listener.OnServerSetupCompleted(true);
			return true;
		}
		// The server list request carries the device id as devid.
		String request = SongtreeUrl.GetServerList() + "&devid=" + SongtreeApi.GetDeviceUniqueId();
		new SetupServersRequest().SetListener(listener).SetRequest(request).Exec();
		return false;
	}
	
	/**
	 * A successful password login is stored as fully registered, because LoginRequest is created
	 * with simpleLogin false.
	 */
	public static void Login(String email, String password, RequestListener listener) {
		String request = SongtreeUrl.GetLogin(email, password, SongtreeApi.GetDeviceUniqueId(), SongtreeNotifications.GetGcmToken(), 100.0f, SongtreeApi.GetCountryCode());
        request += "&countrycode=" + SongtreeApi.GetCountryCode();
		Log.d("x", "NOTIFY - login");
		SongtreeApi.LoginRequest r = new SongtreeApi.LoginRequest(false);
		r.SetMsg("Logging in...").SetListener(listener).SetRequest(request).Exec();
	}

	/**
	 * Any stored token is passed along as existingToken, empty when logged out; createAccount
	 * switches to the account-creating URL, the only one that also carries the newsletter choice.
	 */
	public static void LoginWithFacebook(String email, String accessToken, String screenName, boolean sendNewsletter, boolean createAccount, RequestListener listener) {
		String existingToken = SongtreeApi.HaveUserToken() ? SongtreeApi.GetUserToken() : "";
        String request = createAccount ? SongtreeUrl.GetThirdPartyLoginCreateAccount(email, "facebook", accessToken, screenName, SongtreeApi.GetDeviceUniqueId(), SongtreeNotifications.GetGcmToken(), 100.0f, existingToken, SongtreeApi.GetCountryCode(), sendNewsletter) :
                SongtreeUrl.GetThirdPartyLogin(email, "facebook", accessToken, screenName, SongtreeApi.GetDeviceUniqueId(), SongtreeNotifications.GetGcmToken(), 100.0f, existingToken, SongtreeApi.GetCountryCode());
        request += "&countrycode=" + SongtreeApi.GetCountryCode();
		SongtreeApi.LoginRequest r = new SongtreeApi.LoginRequest(false);
		r.SetMsg("Logging in through Facebook...").SetListener(listener).SetRequest(request).Exec();
	}

	/**
	 * Same flow as the other third-party login with the provider name google; the listener comes
	 * before the flags in this signature.
	 */
	public static void LoginWithGoogle(String email, String idToken, String screenName, RequestListener listener, boolean sendNewsletter, boolean createAccount) {
		String existingToken = SongtreeApi.HaveUserToken() ? SongtreeApi.GetUserToken() : "";
        String request = createAccount ? SongtreeUrl.GetThirdPartyLoginCreateAccount(email, "google", idToken, screenName, SongtreeApi.GetDeviceUniqueId(), SongtreeNotifications.GetGcmToken(), 50.0f, existingToken, SongtreeApi.GetCountryCode(), sendNewsletter) :
                        SongtreeUrl.GetThirdPartyLogin(email, "google", idToken, screenName, SongtreeApi.GetDeviceUniqueId(), SongtreeNotifications.GetGcmToken(), 50.0f, existingToken, SongtreeApi.GetCountryCode());

        request += "&countrycode=" + SongtreeApi.GetCountryCode();

        // These two fixed parameters are added only on this login path.
        request += "&authmode=googlesignin&google_alt_id=1";

		SongtreeApi.LoginRequest r = new SongtreeApi.LoginRequest(false);
		r.SetMsg("Logging in through Google...").SetListener(listener).SetRequest(request).Exec();
	}
	
	/**
	 * Device-only account creation: the caller's id is URL-encoded and sent alongside this
	 * install's own device id, and success is stored as not fully registered.
	 */
	public static void SimpleLogin(String deviceid, RequestListener listener) {
		try{
			String request = SongtreeUrl.GetSimpleLogin(URLEncoder.encode(deviceid, "UTF-8"), SongtreeApi.GetDeviceUniqueId(), SongtreeNotifications.GetGcmToken());
			SongtreeApi.LoginRequest r = new SongtreeApi.LoginRequest(true);
			r.SetMsg("Creating account...").SetListener(listener).SetRequest(request).Exec();
		}catch (UnsupportedEncodingException x) {
			DelayedTask.reportError("UTF-8 is unknown");
		}
	}
	/**
	 * screenname and password are URL-encoded here; email is passed to GetRegister as given.
	 */
	public static void Register(String email, String screenname, String password, String simpleSessionToken, RequestListener listener, boolean sendNewsletter) {
		try {
			String request = SongtreeUrl.GetRegister(email, URLEncoder.encode(screenname, "UTF-8"), URLEncoder.encode(password, "UTF-8"), SongtreeApi.GetDeviceUniqueId(), simpleSessionToken, SongtreeNotifications.GetGcmToken(), SongtreeApi.GetCountryCode(), sendNewsletter);
            request += "&countrycode=" + SongtreeApi.GetCountryCode();

			SongtreeApi.RegisterRequest r = new SongtreeApi.RegisterRequest(email, simpleSessionToken);
			r.SetMsg("Registering...").SetListener(listener).SetRequest(request).Exec();
		}catch (UnsupportedEncodingException x) {
			DelayedTask.reportError("UTF-8 is unknown");
		}
	}

	public static void CheckScreenName(String screenname, RequestListener listener) {
		new SongtreeApi.CheckScreenNameRequest(screenname).SetListener(listener).Exec();
	}

	public static void GetSongsList(SongListParams pars, RequestListener listener) {
		new SongtreeApi.SongListRequest(pars).SetListener(listener).Exec();
	}

	public static void GetSongTree(int songId, RequestListener listener) {
		String request = SongtreeUrl.GetSongTree(songId);
		if (SongtreeApi.HaveUserToken())
			request += "&token=" + SongtreeApi.GetUserToken();
		new SongtreeApi.SongTreeRequest().SetListener(listener).SetRequest(request).Exec();
	}
	
	/**
	 * Convenience form that uses the untagged OnImageReceived callback.
	 */
	public static boolean GetImage(String url, int id, RequestListener listener) {
		return SongtreeApi.GetImage(url, id, listener, SongListItem.Image.none);
	}

    /**
     * Returns true only when the image is already cached, and the listener is then called
     * synchronously with its path. For an empty or null URL the listener hears received with no
     * file and false is returned; otherwise a download to the cache path starts and false is
     * returned, with the callback arriving later.
     */
    public static boolean GetImage(String url, int id, RequestListener listener, SongListItem.Image img) {
        if (url == null || url.isEmpty() || url.equals("null")) {
            if (listener != null) {
                if(img == SongListItem.Image.none)
                    listener.OnImageReceived(true, null, id);
                else
                    listener.OnImageReceived(true, null, id, img);
            }
			return false;
        }
		String targetName = GetImageCachedPath(url, id);
		File f = new File(targetName);
		if (f.exists() ) {
			if (listener != null) {
				if(img == SongListItem.Image.none)
					listener.OnImageReceived(true, targetName, id);
				else
					listener.OnImageReceived(true, targetName, id, img);
			}
		}
		else {
			new SongtreeApi.GetImageRequest(id, img).SetListener(listener).SetRequest(url, targetName).Exec();
			return false;
		}
		return true;
	}

	/**
	 * Prefixing the image id keeps two URLs with the same file name apart: if the URL's file-name
	 * part is cover.jpg and the id is 42, the path is the cache directory followed by
	 * /42_cover.jpg.
	 */
	public static String GetImageCachedPath(String url, int imageId) {
		if (url == null || url.isEmpty() || url.equals("null"))
			return "";

		String fileName = FileUtils.getFileNameWithoutPath(url);
        fileName = SongtreeApi.imageCacheDir + "/" + imageId + "_" + fileName;
		return fileName;
	}

	/**
	 * Uses id 0, which sends an empty id.
	 */
	public static void GetUserInfo(String token, int avatarsize, RequestListener listener) {
		new SongtreeApi.UserInfoRequest(0, token, avatarsize).SetListener(listener).Exec();
	}

	/**
	 * Returns the running request so the caller can keep a handle on it.
	 */
	public static UserInfoRequest GetUserInfo(int reqId, String token, int avatarsize, RequestListener listener) {
		UserInfoRequest req = new SongtreeApi.UserInfoRequest(reqId, token, avatarsize);
		req.SetListener(listener).Exec();
		return req;
	}
	
	public static void GetUserPhotos(String token, int userid, RequestListener listener) {
		new SongtreeApi.PhotosRequest(token, userid).SetListener(listener).Exec();
	}
	
	public static SubscriptionInfoRequest GetSubscriptionInfo(String token, String amazonUserId, RequestListener listener) {
		SubscriptionInfoRequest req = new SongtreeApi.SubscriptionInfoRequest(token, amazonUserId);
		req.SetListener(listener).Exec();
		return req;
	}

	public static void Search(SearchAction action, String query, String query2, RequestListener listener) {
		new SongtreeApi.SearchRequest(action, query, query2).SetListener(listener).Exec();
	}

	public static void SearchTopArtist(SearchAction action, String query, String query2, RequestListener listener, SearchRequest.TimeWindowSearch timeWindow, String timeWindowString, SearchRequest.Genre genre) {
        new SongtreeApi.SearchRequest(action, query, query2, timeWindow, timeWindowString, genre).SetListener(listener).Exec();
    }

	public static void GetNotifications(NotificationState which, int start, int count, String token, RequestListener listener) {
		new SongtreeApi.GetNotificationsRequest(which, start, count, token).SetListener(listener).Exec();
	}

	public static void GetMessagesFeed(String token, RequestListener listener) {
		new SongtreeApi.GetMessagesFeedRequest(token).SetListener(listener).Exec();
	}

	public static void GetMessages(String token, int senderId, RequestListener listener, int numberOfMessages, int pagingStart) {
		new SongtreeApi.GetMessagesConversationRequest(token, senderId, numberOfMessages, pagingStart).SetListener(listener).Exec();
	}

	/**
	 * The chat is identified by the other member's id, which is also the value OnMessageDeleted
	 * receives.
	 */
	public static void DeleteChat(String token, long otherMemberId, RequestListener listener) {
		String request = SongtreeUrl.GetApi() + "/api/delete_message.php?action=delete_chat&other_memberid=" + Long.toString(otherMemberId) + "&token=" + token;
		new SongtreeApi.DeleteMessageRequest(otherMemberId).SetListener(listener).SetRequest(request).Exec();
	}

	public static void SendMessage(String messageText, String token, int receiverId, RequestListener listener) {
		new SongtreeApi.GetSendMessageRequest(messageText, token, receiverId).SetListener(listener).Exec();
	}

	/**
	 * songId must be a decimal integer string, or Integer.parseInt throws NumberFormatException;
	 * destDir must end with a path separator, since the file name is appended directly.
	 */
	public static void DownloadSong(String songId, String fileUrl, String destDir, RequestListener listener) {
		String infoUrl = SongtreeUrl.GetSongInfo(Integer.parseInt(songId), RenderingUtils.DipToPix(80), 100, 30);
		new SongtreeApi.DownloadSongRequest().SetMsg("Downloading song...").SetListener(listener).SetRequest(infoUrl, fileUrl, destDir).Exec();
	}

	public static void GetComments(int songId, RequestListener listener) {
		String request = SongtreeUrl.GetComments(songId);

		new SongtreeApi.GetCommentsRequest().SetListener(listener).SetRequest(request).Exec();
	}

	/**
	 * msgId is forwarded to SongtreeUrl.PostComment with the encoded text; the token is appended
	 * unencoded.
	 */
	public static void PostComment(int songId, String token, String text, int msgId, RequestListener listener) {
		try {
			String request = SongtreeUrl.PostComment(songId, URLEncoder.encode(text, "UTF-8"), msgId);
			request += "&token=" + token;

			new SongtreeApi.PostCommentRequest().SetListener(listener).SetRequest(request).Exec();
		}catch (UnsupportedEncodingException x) {
			DelayedTask.reportError("UTF-8 is unknown");
		}
	}

	public static void PostRating(int songId, SongRating rating, String token, RequestListener listener) {
		new SongtreeApi.PostRatingRequest(songId, rating, token).SetListener(listener).Exec();
	}

    public static void PostRepost(int songId, int isRepost, String token, RequestListener listener) {
        new SongtreeApi.PostRepostRequest(songId, isRepost, token).SetListener(listener).Exec();
    }

    public static void IncreasePlaycount(int songId, RequestListener listener) {
		new SongtreeApi.PlayCountIncreaseRequest(songId).SetListener(listener).Exec();
    }

	public static void BookmarkSong(int songId, boolean bookmark, String token, RequestListener listener) {
		new SongtreeApi.BookmarkSongRequest(songId, bookmark, token).SetListener(listener).Exec();
	}

	/**
	 * hide maps to status 1 and unhide to 0.
	 */
	public static void HideSong(int songId, boolean hide, String token, RequestListener listener) {
		String request = SongtreeUrl.GetUpdateStatus(songId, hide ? 1 : 0) + "&token=" + token;

		SongtreeApi.HideSongRequest r = new SongtreeApi.HideSongRequest(songId, hide);
		r.SetListener(listener).SetRequest(request).Exec();
	}
	
	public static void DeleteSong(int songId, String token, RequestListener listener) {
		String request = SongtreeUrl.GetDeleteTrack() + "?action=delete_song&songid=" + songId + "&token=" + token;

		SongtreeApi.DeleteSongRequest r = new SongtreeApi.DeleteSongRequest(songId);
		r.SetListener(listener).SetRequest(request).Exec();
	}

	/**
	 * Null arguments are left out of the URL, so only the given fields are sent; non-null values
	 * are URL-encoded.
	 */
	public static void UpdateProfile(String screenname, String profileDescription, String websiteUrl, String token, RequestListener listener) {
		String request = SongtreeUrl.GetProfileUpdate() + "?action=update_profile";

		try{
			if (screenname != null) request += "&screenname=" + URLEncoder.encode(screenname, "UTF-8");
			if (profileDescription != null) request += "&description=" + URLEncoder.encode(profileDescription, "UTF-8");
			if (websiteUrl != null) request += "&websiteurl=" + URLEncoder.encode(websiteUrl, "UTF-8");
			request += "&token=" + token;
			
			SongtreeApi.UpdateProfileRequest r = new SongtreeApi.UpdateProfileRequest();
			r.SetListener(listener).SetRequest(request).Exec();
		}catch (UnsupportedEncodingException x) {
			DelayedTask.reportError("UTF-8 is unknown");
		}
	}
	
	public static void SetFollowUser(int userId, boolean follow, String token, RequestListener listener) {
		String request = SongtreeUrl.SetFollowUser(userId, follow);
		request += "&token=" + token;

		SongtreeApi.FollowUserRequest r = new SongtreeApi.FollowUserRequest();
		r.SetListener(listener).SetRequest(request).Exec();
	}

	public static void SetGenresOptout(String pipeSeparatedGenres, RequestListener listener) {
		new SongtreeApi.SetGenresOptoutRequest(pipeSeparatedGenres).SetListener(listener).Exec();
	}
	
	/**
	 * All three text fields are URL-encoded and the stored token is used; a wait dialog stays up
	 * until the reply.
	 */
	public static void SendSongInvitation(int songId, String screenname, String email, String message, RequestListener listener) {
		try{
			String request = SongtreeUrl.SendInvitation(songId, URLEncoder.encode(screenname, "UTF-8"), URLEncoder.encode(email, "UTF-8"), URLEncoder.encode(message, "UTF-8"));
			request += "&token=" + SongtreeApi.GetUserToken();

			Log.i("", "INVITE: song " + songId);
			SongtreeApi.SongInvitationRequest r = new SongtreeApi.SongInvitationRequest();
			r.SetRequest(request).SetListener(listener).SetMsg("Sending invitations").Exec();
		}catch (UnsupportedEncodingException x) {
			DelayedTask.reportError("UTF-8 is unknown");
		}
	}

	/**
	 * The URL uses the stored user token; the token argument is not read.
	 */
	public static void FlushNotifications(String token, String notification, RequestListener listener) {
		String request = SongtreeUrl.GetNotification() + "?action=flush&token=" + SongtreeApi.GetUserToken() + "&notification_id=" + notification + "&devid=" + SongtreeApi.GetDeviceUniqueId();

		new FlushNotificationsRequest().SetListener(listener).SetRequest(request).Exec();
	}

	/**
	 * Sent without a listener, so failures only show a toast.
	 */
	public static void RefreshPushId(String token, String pid) {
		String pushId = SongtreeUrl.GetRefreshPushId(token, pid, SongtreeApi.GetDeviceUniqueId()) + "&countrycode=" + SongtreeApi.GetCountryCode();
		Log.d("x", "NOTIFY - refresh push id request");
		new RefreshPushIdRequest().SetRequest(pushId).Exec();
	}
	
	public static void UnsubscribePushId(String token, String pid) {
		String pushId = SongtreeUrl.GetUnsubscribePushId(token, pid, SongtreeApi.GetDeviceUniqueId());
		Log.d("x", "NOTIFY - unsubscribe push id");
		new UnsubscribePushIdRequest().SetRequest(pushId).Exec();
	}

	/**
	 * The upload URL is built before the null check, but a null songInfo only triggers
	 * OnSongUploaded(false, 0, ...) and sends nothing. The stored token is used, and the same
	 * country code goes both into the URL and into the countrycode form field.
	 */
	public static void UploadSong(SongInfo songInfo, boolean isPrivate, boolean parentIsSolo, String tmpZipFileName, String log, RequestListener listener) {
		String url = SongtreeUrl.GetUploadSong(SongtreeApi.GetUserToken(), SongtreeApi.GetCountryCode());
		if (songInfo == null) {
			if(listener != null)
				listener.OnSongUploaded(false, 0, "no valid song info");
			return;
		}
		new SongUploadRequest(url, SongtreeApi.GetUserToken(), tmpZipFileName, songInfo, isPrivate, parentIsSolo, log, SongtreeApi.GetCountryCode()).SetListener(listener).SetMsg("Uploading Song...").Exec();
	}
	
	/**
	 * The stored user token is sent; the token argument is not read.
	 */
	public static void UploadAvatar(String imageFile, boolean replaceMain, String token, RequestListener listener) {
		String url = SongtreeUrl.GetApi() + "/api/upload_graphic.php";
		new AvatarUploadRequest(url, replaceMain, SongtreeApi.GetUserToken(), imageFile).SetListener(listener).SetMsg("Uploading Avatar...").Exec();
	}
	
	/**
	 * Uses the stored token; -1 as songid means no song parameter is sent.
	 */
	public static void DeleteAvatar(Context parent, int imageid, String token, RequestListener listener) {
		String url = SongtreeUrl.GetApi() + "/api/upload_graphic.php";
		new AvatarEditRequest(url, "delete", SongtreeApi.GetUserToken(), imageid, -1).SetListener(listener).SetMsg(parent.getString(R.string.deleting_avatar)).Exec();
	}

	/**
	 * Uses the stored token and sends no song parameter.
	 */
	public static void SetAvatarMain(Context parent, int imageid, String token, RequestListener listener) {
		String url = SongtreeUrl.GetApi() + "/api/update_profile.php";
		new AvatarEditRequest(url, "set_profile_image", SongtreeApi.GetUserToken(), imageid, -1).SetListener(listener).SetMsg(parent.getString(R.string.setting_avatar)).Exec();
	}

	/**
	 * update_avatar is the one action that also sends the song id.
	 */
	public static void SetSongAvatar(Context parent, int songid, int imageid, String token, RequestListener listener) {
		String url = SongtreeUrl.GetApi() + "/api/update_song.php";
		new AvatarEditRequest(url, "update_avatar", SongtreeApi.GetUserToken(), imageid, songid).SetListener(listener).SetMsg(parent.getString(R.string.setting_avatar)).Exec();
	}

	/**
	 * The pattern is encoded inside SetWantInstRequest; the stored token is used.
	 */
	public static void SetInstrumentsWanted(Context parent,int songid, String pattern, String token, RequestListener listener) {
		String url = SongtreeUrl.GetApi() + "/api/update_song.php";
		new SetWantInstRequest(url, "update_want_inst", SongtreeApi.GetUserToken(), pattern, songid).SetListener(listener).SetMsg(parent.getString(R.string.pick_inst_title)).Exec();
	}

    /**
     * In Artist mode, with the invite flag set the artist query goes to search.php with action
     * search_original_artist, adding want_vocals=1 when asked; otherwise it goes to
     * search_cover.php. The avatar size is added only in Artist mode, so 64 and 64 give
     * &avatarsize=64x64. Song mode sends both the artist and the song name.
     */
    public static void GetArtistList(RequestListener listener, SongtreeUploadDialog.CoverRequestType type, String artistName, String songName, boolean inviteNTrackUsers, int sizeX, int sizeY, boolean wantVocals) {
		String url = null;
		String query1 = "";
		String query2 = "";
		try {
			query1 = URLEncoder.encode(artistName, "UTF-8");
			query2 = URLEncoder.encode(songName, "UTF-8");
		} catch (UnsupportedEncodingException x) {
			DelayedTask.reportError("UTF-8 is unknown");
			return;
		}
		switch (type) {
			case Artist:
				if (inviteNTrackUsers){
					url = SongtreeUrl.GetApi() + "/api/search.php?action=search_original_artist&query=" + query1;
					if (wantVocals) {
						url = url.concat("&want_vocals=1");
					}
				}else {
					url = SongtreeUrl.GetApi() + "/api/search_cover.php?action=search_cover_artist&artist=" + query1;
				}
				url += "&avatarsize=" + Integer.toString(sizeX) + "x" + Integer.toString(sizeY);
				break;
			case Song:
				url = SongtreeUrl.GetApi() + "/api/search_cover.php?action=search_cover_song&artist=" + query1 + "&song=" + query2;
				break;
			default:
				url = "";
				break;
		}

		new ArtistCoverRequest(type).SetListener(listener).SetRequest(url).Exec();
	}

	/**
	 * Missing fields fall back to null for the name and avatar URLs and 0 for id and count; JSON
	 * null entries are skipped, and a reply without a search_results array gives null.
	 */
	public static ArrayList<CoverArtistItemsList.CoverArtistItem> ParseCoverArtistsList(String json, SongtreeUploadDialog.CoverRequestType type) {
		ArrayList<CoverArtistItemsList.CoverArtistItem> res = new ArrayList<>();
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray array = obj.getJSONArray("search_results");
			for (int i = 0; i < array.length();i++){
				if (!array.isNull(i)){
					CoverArtistItemsList.CoverArtistItem item = new CoverArtistItemsList.CoverArtistItem();
					item.name = array.getJSONObject(i).optString("name", null);
					item.id = array.getJSONObject(i).optInt("id");
					item.numItems = array.getJSONObject(i).optInt("count");
					item.avatar_url = array.getJSONObject(i).optString("avatar_url_small", null);
					item.avatar_url_big = array.getJSONObject(i).optString("avatar_url", null);
					res.add(item);
				}
			}
			return res;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A cache hit with a listener answers synchronously. A null listener always goes to the
	 * server, which then only refreshes the caches. The four branches test the same slot
	 * GetCachedGenreList would return.
	 */
	public static void GetGenreList(RequestListener listener, boolean inUse, boolean loops) {
		boolean foundGenres = true;
		if (inUse && loops){
			if(cachedLoopsGenresInUse == null) {
				foundGenres = false;
			}
		}else if (inUse && !loops){
			if(cachedGenresInUse == null) {
				foundGenres = false;
			}
		}else if (!inUse && loops){
			if(cachedLoopsGenres == null) {
				foundGenres = false;
			}
		}else{
			if(cachedGenres == null) {
				foundGenres = false;
			}
		}


		if (foundGenres && listener != null)
			listener.OnGenresListReceived(GetCachedGenreList(inUse, loops), inUse, loops);
		else {
			String request = SongtreeUrl.GetGenreList(loops);

			new GenreListRequest(inUse, loops).SetListener(listener).SetRequest(request).Exec();
		}
	}

	/**
	 * Same rule as GetGenreList: synchronous answer on a cache hit with a listener, otherwise a
	 * server request that refills both slots of the chosen catalogue.
	 */
	public static void GetInstrumentList(RequestListener listener, boolean inUse, boolean loops) {
		boolean foundInstruments = true;
        if (inUse && loops){
            if(cachedLoopsInstrumentsInUse == null) {
                foundInstruments = false;
            }
        }else if (inUse && !loops){
            if(cachedInstrumentsInUse == null) {
                foundInstruments = false;
            }
        }else if (!inUse && loops){
            if(cachedLoopsInstruments == null) {
                foundInstruments = false;
            }
        }else{
            if(cachedInstruments == null) {
                foundInstruments = false;
            }
        }
		if (foundInstruments && listener != null)
			listener.OnInstrumentsListReceived(GetCachedInstrumentList(inUse, loops), inUse, loops);
		else {
			String request = SongtreeUrl.GetInstrumentList(loops);

			new InstrumentListRequest(inUse, loops).SetListener(listener).SetRequest(request).Exec();
		}
	}

	private static ArrayList<InstrumentInfo> GetCachedGenreList(boolean inUse, boolean loops){
		if (inUse && loops){
			return cachedLoopsGenresInUse;
		}else if (inUse && !loops){
			return cachedGenresInUse;
		}else if (!inUse && loops){
			return cachedLoopsGenres;
		}else{
			return cachedGenres;
		}
	}

	private static ArrayList<InstrumentInfo> GetCachedInstrumentList(boolean inUse, boolean loops){
		if (inUse && loops){
			return cachedLoopsInstrumentsInUse;
		}else if (inUse && !loops){
			return cachedInstrumentsInUse;
		}else if (!inUse && loops){
			return cachedLoopsInstruments;
		}else{
			return cachedInstruments;
		}
	}

	/**
	 * The available array holds plain strings; the inuse array holds objects with genre and
	 * songcount, and entries whose genre reads as the text null are left out. Any JSON error,
	 * including a missing array, gives null for the whole list.
	 */
	public static ArrayList<InstrumentInfo> ParseGenresListFromResponse(String json, boolean inUse) {
		ArrayList<InstrumentInfo> res = new ArrayList<>();
		try {
			JSONObject obj = new JSONObject(json);
			if(!inUse) {
				JSONArray array = obj.getJSONArray("available");
				for (int i = 0; i < array.length(); i++) {
					if(!array.isNull(i)){
						InstrumentInfo info = new InstrumentInfo();
						info.name = array.getString(i);
						res.add(info);
					}
				}
			}else{
				JSONArray array = obj.getJSONArray("inuse");
				for (int i = 0; i < array.length(); i++) {
					if(!array.isNull(i)){
						JSONObject genreItem = array.getJSONObject(i);
						String genre = genreItem.getString("genre");
                        if(!genre.equals("null")) {
                            InstrumentInfo info = new InstrumentInfo();
                            info.name = genre;
                            info.songCount = genreItem.optInt("songcount");
                            res.add(info);
                        }
					}
				}
			}
			return res;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Available entries are objects with name and priority, skipped when name is JSON null; inuse
	 * entries are read from the instrument key with a songcount. Missing priority or songcount
	 * becomes 0.
	 */
	public static ArrayList<InstrumentInfo> ParseInstrumentListFromResponse(String json, boolean inUse) {
		ArrayList<InstrumentInfo> res = new ArrayList<>();
		try {
			JSONObject obj = new JSONObject(json);
			if(!inUse) {
				JSONArray array = obj.getJSONArray("available");
				for (int i = 0; i < array.length(); i++) {
					if(!array.isNull(i)) {
						if (!array.getJSONObject(i).isNull("name")) {
							InstrumentInfo info = new InstrumentInfo();
							info.name = array.getJSONObject(i).getString("name");
							info.priority = array.getJSONObject(i).optInt("priority");
							res.add(info);
						}
					}
				}
			}else{
				JSONArray array = obj.getJSONArray("inuse");
				for (int i = 0; i < array.length(); i++) {
					if(!array.isNull(i)){
						JSONObject instrumentItem = array.getJSONObject(i);
						InstrumentInfo info = new InstrumentInfo();
						info.name = instrumentItem.getString("instrument");
						info.songCount = instrumentItem.optInt("songcount");
						res.add(info);
					}
				}
			}
			return res;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Three outcomes: null when the reply is unusable, an empty SongInfo when the songs array is
	 * empty, otherwise the first song; SongInfoRequest tells the empty case apart through its
	 * valid flag.
	 */
	public static SongInfo ParseSongInfo(String json) {
		List<SongInfo> songs = ParseSongList(json);
		if (songs == null)
			return null;
		else if (songs.isEmpty())
			return new SongInfo();
		else
			return songs.get(0);
	}

	/**
	 * A result other than 1 shows an info alert and returns null, while a JSON error returns null
	 * without an alert; unparsable entries are skipped.
	 */
	public static List<CommentInfo> ParseCommentsList(String json) {
		ArrayList<CommentInfo> songs = new ArrayList<>();

		try {
			JSONObject obj = new JSONObject(json);
			if(obj.getInt("result") == 1) {
				JSONArray messagesArray = obj.getJSONArray("messages");

				int numMessages = messagesArray.length();
				for (int i = 0; i < numMessages; i++) {
					CommentInfo song = CommentInfo.FromJSONString(messagesArray.getString(i));
					if (song != null) {
						songs.add(song);
					}
				}
			}else{
				QuickAlert.Info("Comments list error", "Comments list is empty.");
				return null;
			}
		} catch(JSONException e) {
			e.printStackTrace();
			return null;
		}

		return songs;
	}

	/**
	 * The result field must be 1, otherwise null is returned, as on any JSON error; entries that
	 * SongInfo.FromJSONString rejects are dropped.
	 */
	public static List<SongInfo> ParseSongList(String json) {
		ArrayList<SongInfo> songs = new ArrayList<>();

		try {
			JSONObject obj = new JSONObject(json);
			if(obj.getInt("result") == 1) {
				JSONArray songsArray = obj.getJSONArray("songs");

				int numSongs = songsArray.length();
				for (int i = 0; i < numSongs; i++) {
					SongInfo song = SongInfo.FromJSONString(songsArray.getString(i));
					if (song != null) {
						songs.add(song);
					}
				}
			}else{
				Log.e("Songtree Api", "Error, invalid song list!");
				return null;
			}
		} catch(JSONException e) {
			e.printStackTrace();
			return null;
		}

		return songs;
	}
	
	/**
	 * Example: "a=1&b&c=2=3&a=4" gives {a=4}, since b and c do not split into exactly two parts
	 * and the later a replaces the earlier one. Values are not URL-decoded.
	 */
	public static Hashtable<String, String> ParseParString(String par) {
        String[] tokens = par.split("&");
        Hashtable<String, String> out = new Hashtable<>();
        for (int i = 0; i < tokens.length; ++i) {
        	String[] subTokens = tokens[i].split("=");
        	if (2 == subTokens.length) {
        		out.put(subTokens[0], subTokens[1]);
        	}
        }
        return out;
	}
	
	/**
	 * The generic post fields are merged last, so any devid or token among them replaces the
	 * values put first.
	 */
	public static Hashtable<String, String> GetStandardParameters() {
		Hashtable<String, String> pars = new Hashtable<>();
        pars.put("devid", SongtreeApi.GetDeviceUniqueId());
        pars.put("token", SongtreeApi.GetUserToken());
        pars.putAll(SongtreeApi.ParseParString(SongtreeUrl.GetGenericPostFields()));
        return pars;
	}

	/**
	 * Returns the running request so the caller can keep a handle on it.
	 */
	public static SongInfoRequest RetrieveSongInfo(int id, RequestListener listener) {
		SongInfoRequest req = new SongInfoRequest(id);
		req.SetListener(listener).Exec();
		return req;
	}
	
	/**
	 * Uses the base request class, so the raw reply goes to OnGenericRequestResult.
	 */
	public static void SetOfficialRemix(int remixId, int originalSongId, String token, RequestListener listener) {
		String request = SongtreeUrl.SetSongRemix(remixId, originalSongId, token);
		new SongtreeAsyncRequest().SetListener(listener).SetRequest(request).Exec();
	}

	public static void SetRemixAsked(int songId, String token, RequestListener listener) {
		String request = SongtreeUrl.SetRemixAsked(songId, token);
		new SongtreeAsyncRequest().SetListener(listener).SetRequest(request).Exec();
	}

    /**
     * Sent as a form POST through the shared request queue rather than the async base class.
     * listener must be non-null: success, bad JSON and network errors are each posted to the main
     * thread and call OnRequestCompleted, which receives true only for result 1.
     */
    public static void RegisterAdSupported(Context c, boolean enabled, final SimpleListener listener) {
        Hashtable<String, String> params = SongtreeApi.GetStandardParameters();
        params.put("enable", enabled ? "1" : "0");
        params.put("action", "adsupported");

        String url = SongtreeUrl.GetApi() + "/api/song_login.php";

        PostRequest request = new PostRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    final int result;
                    try {
                        JSONObject obj = new JSONObject(s);
                        result = obj.getInt("result");
                        Log.i("SongtreeAPI", "Ad supported request error: " + Integer.toString(result));

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.OnRequestCompleted(result == 1);
                            }
                        });
                    } catch (JSONException e) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.OnRequestCompleted(false);
                            }
                        });
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("SongtreeAPI", "Ad supported request error: " + volleyError.toString());
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(()->listener.OnRequestCompleted(false));
                }
            }, new HashMap<>(params)
        );

        PostRequest.getRequestQueue(c).add(request);
    }
	
	/**
	 * ClearUserToken writes an empty string here, which makes HaveUserAvatar return false.
	 */
	public static void SetUserAvatar(String fileName) {
		PrefManager.SaveString(USER_AVATAR_PREF_KEY, fileName);
	}
	
	public static String GetUserAvatar() {
		return PrefManager.LoadString(USER_AVATAR_PREF_KEY, "");
	}
	
	public static boolean HaveUserAvatar() {
        return GetUserAvatar().length() != 0;
	}

	/**
	 * An empty stored token, the default and what ClearUserToken writes, means logged out.
	 */
	public static boolean HaveUserToken() {
		String s = GetUserToken();
		return s.length() != 0;
	}
	
	public static void SetUserToken(String s) {
		PrefManager.SaveString(USER_TOKEN_PREF_KEY, s);
	}
	
	public static String GetUserToken() {
		return PrefManager.LoadString(USER_TOKEN_PREF_KEY, "");
	}

	private static final String USER_TOKEN_PREF_KEY = "songtree_user_token_preferences_key";
	private static final String USER_AVATAR_PREF_KEY = "songtree_user_avatar_file_path_preferences_key";
	private static final String USER_REGISTERED_PREF_KEY = "songtree_user_fully_registered_preferences_key";
    private static final String USER_STATUS_PREF_KEY = "songtree_user_status_preferences_key";

	/**
	 * Base listener: almost every callback is an empty default that callers override as needed;
	 * OnSongUploaded also notifies SongtreeUtils. It tracks its requests in flight so
	 * CancelAllRequests can stop them, and exposes the request whose callback is running.
	 */
	public static class RequestListener {
		/**
		 * Filled by onPreExecute and emptied on completion or cancellation; one listener may own
		 * several requests at once.
		 */
		private Set<SongtreeAsyncRequest> ongoingRequests = new HashSet<>();
		private SongtreeAsyncRequest currentRequest = null;
		
		public void SetCurrentRequest(SongtreeAsyncRequest req) {
			this.currentRequest = req;
		}
		
		public void AddRequest(SongtreeAsyncRequest req) {
			this.ongoingRequests.add(req);
		}
		
		public void RemoveRequest(SongtreeAsyncRequest req) {
			this.ongoingRequests.remove(req);
		}
		
		/**
		 * Cancelled requests report back through OnRequestCancelled from their own cancellation
		 * hooks.
		 */
		public void CancelAllRequests() {

			Log.d("", "REQUESTDEBUG - cancel all requests. " + ongoingRequests.size());
			for (SongtreeAsyncRequest req : ongoingRequests) {
				req.cancel(false);
			}
		}
		
		/**
		 * Only useful inside a callback, since currentRequest is set just around OnTaskExecuted;
		 * returns a fresh request of the same concrete type, ready for Exec.
		 */
		public SongtreeAsyncRequest CloneCurrentRequest() {
			if(null == this.currentRequest)
				return null;
			else
				return this.currentRequest.Clone();
		}
		
		public Object GetCurrentPayload() {
			if(null == this.currentRequest)
				return null;
			else
				return this.currentRequest.payload;
		}
		
		public void OnLoginRequestCompleted(LoginResult r) {
		}

		public void OnRegisterRequestCompleted(String email, LoginResult r) {
		}

		public void OnRequestFinished(boolean success) {
		}

		public void OnScreenNameChecked(boolean valid, boolean hasError, String screenName) {
		}

		public void OnNotificationsReceived(int start, int pageSize, ArrayList<NotificationInfo> notifications) {
		}

		public void OnMessagesReceived(ArrayList<MessageInfo> messages) {
		}

		public void OnMessagesFeedsReceived(ArrayList<MessagesFeedInfo> messageFeeds) {
		}

		public void OnMessageDeleted(long msgId) {
		}

		public void OnMessageSent(int result) {
		}

		public void OnCommentsReceived(List<CommentInfo> comments) {
		}

		public void OnCommentPosted(boolean success, int messageId){
		}

		public void OnRatingPosted(SongRating rate, VoteInfo votes) {
		}

        public void OnRepostPosted(int isrepost) {
        }

        public void OnSongPlaycountIncreased(int songId, int playcount) {
		}

		public void OnSongBookmarked(boolean success, boolean bookmark) {
		}

		public void OnUserInfoReceived(int id, UserInfo user) {
		}
		
		public void OnPhotosResponse(String token, int userid, List<SearchResult> searchResults) {
		}

		public void OnImageReceived(boolean received, String imagefile, int imageId) {
		}

		public void OnImageReceived(boolean received, String imagefile, int imageId, SongListItem.Image image) {
		}

		public void OnSongHidden(int songId, boolean hidden, boolean success) {
		}

		public void OnSongDeleted(int songId, boolean deleted) {
		}

		public void OnSubscriptionInfoResponse(boolean valid, nTrackSubscriptionInfo info) {
		}

		/**
		 * Unlike the other defaults this one does work, so overrides that still want the shared
		 * completion handling must call super.
		 */
		public void OnSongUploaded(boolean success, int id, String response) {
			SongtreeUtils.OnUploadCompleted(success);
		}
		
		public void OnAvatarUploaded(RequestResult r) {
		}
		
		public void OnGenericRequestResult(String[] params, String response) {
		}

		public void OnRequestCancelled(SongtreeAsyncRequest req) {
		}
		
		public void OnServerSetupCompleted(boolean success) {
		}
		
		public void OnSearchResponse(SearchAction action, String detail, String detail2, List<SearchResult> searchResults) {
		}
		
		public void OnSongTreeReceived(List<SongInfo> songs) {
		}
		
		public void OnSongInvitationSent(boolean success, int result) {
		}

		public void OnSongInfoRetrieved(SongInfo info) {
		}

		public void OnFollowUserSet(boolean success) {
		}
		
		public void OnSongListReceived(List<SongInfo> list, SongListParams params, int totalCount) {
		}

		public void OnProfileUpdated(boolean success) {
		}
		
		public void OnGenresListReceived(ArrayList<InstrumentInfo> result, boolean inUse, boolean loops){

		}

        public void OnCoverArtistListRecieved(ArrayList<CoverArtistItemsList.CoverArtistItem> result, SongtreeUploadDialog.CoverRequestType type, int count) {
        }

		public void OnInstrumentsListReceived(ArrayList<InstrumentInfo> result, boolean inUse, boolean loops){
		}
		
		public void OnSongDownloaded(SongInfo sInfo, File destFile) {
		}

        public void OnGenreOptoutSet() {
        }
	}

	/**
	 * Callback for RegisterAdSupported, always invoked on the main thread.
	 */
	public static interface SimpleListener {
		public void OnRequestCompleted(boolean success);
	}

	/**
	 * Written true by password, third-party and registration logins, false by device-only login
	 * and ClearUserToken.
	 */
	private static void SetUserFullyRegistered(boolean r) {
		PrefManager.SaveBool(USER_REGISTERED_PREF_KEY, r);
	}

	public static boolean IsUserFullyRegistered() {
		return PrefManager.LoadBool(USER_REGISTERED_PREF_KEY, false);
	}

    /**
     * Set from the login result and reset to 0 by ClearUserToken; 0 is also the default when
     * nothing is stored.
     */
    public static void SetSongtreeStatus(int status) {
        PrefManager.SaveInt(USER_STATUS_PREF_KEY, status);
    }

    public static int GetSongtreeStatus() {
        return PrefManager.LoadInt(USER_STATUS_PREF_KEY, 0);
    }
}
