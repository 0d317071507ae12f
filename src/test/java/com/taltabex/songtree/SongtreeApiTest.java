/*
 * Runs the SongtreeApi client end to end against a SongtreeServer that is started on a free port
 * before each test and stopped after it. Each request gets a Rec listener; call starts the request
 * and spins in until until the named callback has fired, and first takes that callback's first
 * argument. The helpers register, upload, list and myId all build on call and act through the
 * static session token kept by SongtreeApi. A test therefore switches member by calling register
 * again or SetUserToken, and the order of those calls decides who each request is sent as.
 */
package com.taltabex.songtree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.taltabex.common.PrefManager;
import com.taltabex.stubs.SongtreeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The community client's requests (SongtreeApi), answered by the replacement server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SongtreeApiTest {
	/**
	 * Started before each test and stopped after it, so a test that stops it must leave a running
	 * one here for stopServer.
	 */
	SongtreeServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take any free port; getPort then gives the one in use, which
		// useServer writes into the address.
		server = new SongtreeServer(0);
		server.start();
		useServer(server);
	}

	/**
	 * Points the app at the server. Robolectric keeps static state between tests here: the address
	 * stand-in's bases and the app's cached in-use catalogues are cleared by hand.
	 */
	static void useServer(SongtreeServer server) {
		// The songtree.server property carries the base address the requests are pointed at;
		// stopServer clears it so no later test reaches a closed port.
		System.setProperty("songtree.server", "http://127.0.0.1:" + server.getPort());
		com.taltabex.stubs.ShadowSongtreeUrl.reset();
		// Without this, a catalogue cached by an earlier test would answer GetGenreList at once
		// and hide this test's uploads.
		SongtreeApi.ClearFilterLists();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("songtree.server");
	}

	/**
	 * Runs the main looper until the condition holds (requests finish on background threads); a
	 * condition that throws, e.g. on a page not built yet, counts as not holding.
	 */
	public static void until(BooleanSupplier done) {
		// A fixed 15 second limit. On timeout the last exception thrown by the condition becomes
		// the cause, so a failing check shows why it never held.
		long end = System.currentTimeMillis() + 15000;
		RuntimeException last = null;
		while (true) {
			try {
				if (done.getAsBoolean()) return;
			} catch (RuntimeException e) {
				last = e;
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out", last);
			// Idling the main looper delivers the callbacks the background threads posted; the
			// short sleep gives those threads time between polls.
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Records what each callback received. */
	static class Rec extends SongtreeApi.RequestListener {
		/**
		 * Keyed by callback name; a repeated callback replaces the earlier arguments, so only the
		 * latest call of each kind is kept.
		 */
		final Map<String, Object[]> got = new HashMap<>();
		/**
		 * Varargs keep the arguments in order so callers can index them; for example, upload gives
		 * success at 0, the song id at 1 and the response text at 2.
		 */
		void put(String k, Object... v) { got.put(k, v); }
		@Override public void OnServerSetupCompleted(boolean s) { put("setup", s); }
		@Override public void OnLoginRequestCompleted(LoginResult r) { put("login", r); }
		@Override public void OnRegisterRequestCompleted(String email, LoginResult r) { put("register", r); }
		/**
		 * Only the validity and error flags are kept, not the name: a free name gives {true,
		 * false} and a taken one {true, true}.
		 */
		@Override public void OnScreenNameChecked(boolean valid, boolean hasError, String n) { put("name", valid, hasError); }
		@Override public void OnSongUploaded(boolean s, int id, String resp) { put("upload", s, id, resp); }
		@Override public void OnSongListReceived(List<SongInfo> l, SongtreeApi.SongListParams p, int n) { put("list", l); }
		@Override public void OnSongInfoRetrieved(SongInfo i) { put("info", i); }
		@Override public void OnRatingPosted(SongtreeApi.SongRating r, VoteInfo v) { put("rate", v); }
		@Override public void OnRepostPosted(int r) { put("repost", r); }
		@Override public void OnSongBookmarked(boolean s, boolean b) { put("bookmark", s, b); }
		@Override public void OnNotificationsReceived(int st, int ps, ArrayList<NotificationInfo> n) { put("notes", n); }
		@Override public void OnMessagesFeedsReceived(ArrayList<MessagesFeedInfo> f) { put("feed", f); }
		@Override public void OnMessagesReceived(ArrayList<MessageInfo> m) { put("msgs", m); }
		@Override public void OnMessageSent(int r) { put("sent", r); }
		@Override public void OnMessageDeleted(long id) { put("deleted", id); }
		@Override public void OnFollowUserSet(boolean s) { put("follow", s); }
		@Override public void OnSearchResponse(SongtreeApi.SearchAction a, String d, String d2, List<SearchResult> r) { put("search", r); }
		@Override public void OnUserInfoReceived(int id, UserInfo u) { put("user", u); }
		@Override public void OnProfileUpdated(boolean s) { put("profile", s); }
		@Override public void OnAvatarUploaded(RequestResult r) { put("avatar", r); }
		@Override public void OnPhotosResponse(String t, int u, List<SearchResult> r) { put("photos", r); }
		@Override public void OnImageReceived(boolean ok, String f, int id) { put("image", ok, f); }
		@Override public void OnGenericRequestResult(String[] p, String resp) { put("generic", resp); }
		@Override public void OnSongDownloaded(SongInfo s, File f) { put("download", s, f); }
		@Override public void OnGenresListReceived(ArrayList<SongtreeApi.InstrumentInfo> r, boolean inUse, boolean loops) { put("genres", r); }
		@Override public void OnInstrumentsListReceived(ArrayList<SongtreeApi.InstrumentInfo> r, boolean inUse, boolean loops) { put("instruments", r); }
		/**
		 * Has no arguments, so the entry is an empty array; callers only wait for its key.
		 */
		@Override public void OnGenreOptoutSet() { put("optout"); }
		@Override public void OnSongInvitationSent(boolean s, int r) { put("invite", s, r); }
		@Override public void OnSongPlaycountIncreased(int id, int n) { put("plays", n); }
		@Override public void OnCommentPosted(boolean s, int id) { put("comment", s); }
		@Override public void OnCommentsReceived(List<CommentInfo> c) { put("comments", c); }
		@Override public void OnSongHidden(int id, boolean h, boolean s) { put("hidden", s); }
		@Override public void OnSongDeleted(int id, boolean d) { put("songdeleted", d); }
		@Override public void OnSongTreeReceived(List<SongInfo> s) { put("tree", s); }
		@Override public void OnRequestFinished(boolean s) { put("finished", s); }
	}

	/** Starts a request and waits for the callback named key; gives its arguments. */
	static Object[] call(String key, Consumer<Rec> request) {
		// A fresh Rec for each request keeps one request's answers from being mistaken for
		// another's.
		Rec r = new Rec();
		request.accept(r);
		// Polls until the named callback is recorded; a request whose callback never fires fails
		// at the 15 second limit.
		until(() -> r.got.containsKey(key));
		return r.got.get(key);
	}

	/**
	 * Unchecked cast to whatever type the caller assigns to; a wrong type shows as a
	 * ClassCastException at the assignment.
	 */
	@SuppressWarnings("unchecked")
	static <T> T first(String key, Consumer<Rec> request) { return (T) call(key, request)[0]; }

	/** Registers a member; the session token is kept as the app keeps it. */
	static LoginResult register(String name) {
		SongtreeApi.ClearUserToken();
		return first("register", l -> SongtreeApi.Register(name + "@example.org", name, "pw-" + name, "", l, false));
	}

	/**
	 * A member id of -1 with the current token asks for the signed-in member's own record, and its
	 * id is read from the result.
	 */
	static int myId() { return SongtreeApiTest.<UserInfo>first("user", l -> SongtreeApi.GetUserInfo(SongtreeApi.GetUserToken(), -1, l)).id; }

	/** Uploads a song the way the engine does: the app stores the form, the engine calls back with the packed file. */
	static Object[] tryUpload(String name, String genre, String instrument, int parent, boolean isPrivate) throws Exception {
		// The same as the full form, with no covered artist.
		return tryUpload(name, genre, instrument, parent, isPrivate, null);
	}

	static Object[] tryUpload(String name, String genre, String instrument, int parent, boolean isPrivate, String coverOf) throws Exception {
		SongInfo s = new SongInfo();
		s.originalArtist = coverOf;
		s.name = name; s.screenname = "me"; s.notes = "notes of " + name; s.genre = genre; s.instrument = instrument;
		s.musickey = "C"; s.bpm = "120"; s.parentid = parent;
		// The temp file is the packed song; its text, "audio of " plus the name, is what
		// downloadSongForOverdub reads back.
		File f = File.createTempFile("song", ".zip");
		Files.write(f.toPath(), ("audio of " + name).getBytes("UTF-8"));
		// UploadCurrentSong must run first so the form and listener are held when UploadSong
		// brings the path; the empty strings are passed as given.
		return call("upload", r -> { SongtreeUtils.UploadCurrentSong(s, isPrivate, false, r); SongtreeUtils.UploadSong(f.getPath(), "", ""); });
	}

	static int upload(String name, String genre, String instrument, int parent, boolean isPrivate) throws Exception {
		Object[] r = tryUpload(name, genre, instrument, parent, isPrivate);
		// Fails the test on a refused upload instead of returning an id that means nothing.
		assertEquals(true, r[0]);
		return (Integer) r[1];
	}

	static List<SongInfo> list(SongFilter filter, String value) {
		SongtreeApi.SongListParams p = new SongtreeApi.SongListParams();
		p.filter = filter;
		p.filterValue = value;
		// The other SongListParams fields keep their defaults, so sort and paging are left to the
		// server.
		return first("list", l -> SongtreeApi.GetSongsList(p, l));
	}

	static List<String> names(List<SongInfo> songs) {
		List<String> n = new ArrayList<>();
		for (SongInfo s : songs) n.add(s.name);
		return n;
	}

	@Test
	public void serverListSetsTheAddressesOrReportsFailure() throws Exception {
		assertEquals(true, call("setup", SongtreeApi::SetupServers)[0]);
		assertTrue(SongtreeUrl.ServerIsDownloaded());
		// The API base becomes exactly the local server address, with no path added.
		assertEquals("http://127.0.0.1:" + server.getPort(), SongtreeUrl.GetApi());

		// The reset drops the addresses the first call stored, so the second SetupServers has to
		// ask again and meets the stopped server.
		com.taltabex.stubs.ShadowSongtreeUrl.reset();
		server.stop();
		assertEquals(false, call("setup", SongtreeApi::SetupServers)[0]);
		assertFalse(SongtreeUrl.ServerIsDownloaded());
		// A new server is started because stopServer calls stop on this field after the test.
		server = new SongtreeServer(0);
		server.start();
	}

	@Test
	public void registerLoginAndTheirRefusals() {
		// Before registering, the name check gives (valid, hasError) as {true, false}; after
		// registering it gives {true, true}.
		Object[] free = call("name", l -> SongtreeApi.CheckScreenName("ann lee", l));
		assertArrayEquals(new Object[] { true, false }, free);
		LoginResult ann = register("ann lee");
		assertTrue(ann.valid);
		assertEquals(ann.token, SongtreeApi.GetUserToken());
		assertTrue(SongtreeApi.IsUserFullyRegistered());
		assertArrayEquals(new Object[] { true, true }, call("name", l -> SongtreeApi.CheckScreenName("ann lee", l)));

		// The same address with another name is refused with EMAIL_ALREADY_REGISTERED, and the
		// current token stays ann's.
		LoginResult again = first("register", l -> SongtreeApi.Register("ann lee@example.org", "other", "x", "", l, false));
		assertEquals(LoginResult.EMAIL_ALREADY_REGISTERED, again.errorCode);
		assertEquals(ann.token, SongtreeApi.GetUserToken());

		SongtreeApi.ClearUserToken();
		assertFalse(SongtreeApi.HaveUserToken());
		assertFalse(SongtreeApi.IsUserFullyRegistered());
		LoginResult wrong = first("login", l -> SongtreeApi.Login("ann lee@example.org", "bad", l));
		assertEquals(LoginResult.WRONG_PASSWORD, wrong.errorCode);
		assertEquals(LoginResult.UNKNOWN_EMAIL, SongtreeApiTest.<LoginResult>first("login", l -> SongtreeApi.Login("nobody@example.org", "x", l)).errorCode);
		assertFalse(SongtreeApi.HaveUserToken());
		// The password matches the "pw-" plus name rule of the register helper.
		LoginResult ok = first("login", l -> SongtreeApi.Login("ann lee@example.org", "pw-ann lee", l));
		assertTrue(ok.valid);
		assertEquals(ok.token, SongtreeApi.GetUserToken());

		// device-only account, then completed with an e-mail: the session token is kept
		SongtreeApi.ClearUserToken();
		// SimpleLogin gives a device-only session: valid, but not fully registered until Register
		// is called with its token and the last flag true.
		LoginResult device = first("login", l -> SongtreeApi.SimpleLogin("phone", l));
		assertTrue(device.valid);
		assertFalse(SongtreeApi.IsUserFullyRegistered());
		LoginResult full = first("register", l -> SongtreeApi.Register("dev@example.org", "dev", "pw", device.token, l, true));
		assertTrue(full.valid);
		assertEquals(device.token, SongtreeApi.GetUserToken());
		assertTrue(SongtreeApi.IsUserFullyRegistered());

		// third-party login: an unknown address is refused until the account is created
		SongtreeApi.ClearUserToken();
		// With the fifth argument false the unknown address is refused; with it true the account
		// is created and the login is valid.
		assertFalse(SongtreeApiTest.<LoginResult>first("login", l -> SongtreeApi.LoginWithFacebook("fb@example.org", "fbtoken", "Fb Name", false, false, l)).valid);
		assertTrue(SongtreeApiTest.<LoginResult>first("login", l -> SongtreeApi.LoginWithFacebook("fb@example.org", "fbtoken", "Fb Name", false, true, l)).valid);
		SongtreeApi.ClearUserToken();
		// The address created by the first third-party login is accepted by the other provider's
		// login too, with both flags false.
		assertTrue(SongtreeApiTest.<LoginResult>first("login", l -> SongtreeApi.LoginWithGoogle("fb@example.org", "gtoken", "G", l, false, false)).valid);
		assertTrue(SongtreeApi.HaveUserToken());
	}

	@Test
	public void songListsFilterSortAndPage() throws Exception {
		register("ann");
		int rock = upload("Rock one", "Rock", "Guitar", 0, false);
		upload("Jazz two", "Jazz", "Piano", 0, false);
		// This song is private: it counts in the owner's MySongs list of 3 but is left out of the
		// public lists below.
		upload("Secret", "Rock", "Bass", 0, true);
		assertEquals(3, list(SongFilter.MySongs, "").size());

		register("bob");
		upload("Bob cover", "Pop", "Vocals", rock, false);
		// The unfiltered list comes newest first and without the private Secret, so Bob's cover,
		// uploaded last, leads.
		assertEquals(List.of("Bob cover", "Jazz two", "Rock one"), names(list(SongFilter.None, "")));
		assertEquals(List.of("Jazz two"), names(list(SongFilter.Genre, "Jazz")));
		assertEquals(List.of("Rock one"), names(list(SongFilter.Instrument, "Guitar")));
		// MySongs follows the session token, which is now bob's.
		assertEquals(List.of("Bob cover"), names(list(SongFilter.MySongs, "")));

		SongtreeApi.SongListParams page = new SongtreeApi.SongListParams();
		page.sort = SongSort.Date;
		// Date sort with pagingStart 1 and pageSize 1 skips the newest song, Bob cover, and gives
		// the second, Jazz two, so paging starts from 0.
		page.pagingStart = 1;
		page.pageSize = 1;
		assertEquals(List.of("Jazz two"), names(first("list", l -> SongtreeApi.GetSongsList(page, l))));

		// without a session the genres the visitor opted out of are left out
		SongtreeApi.ClearUserToken();
		// The preference holds the opted-out genres joined by |; with Rock and Pop out, only Jazz
		// two remains.
		PrefManager.SaveString("Song filter tag", "Rock|Pop");
		assertEquals(List.of("Jazz two"), names(list(SongFilter.None, "")));

		// uploads need a session; a missing form is refused before any request
		assertEquals(false, tryUpload("Anon", "Rock", "Bass", 0, false)[0]);
		// The third argument of the upload callback carries the refusal text.
		assertEquals("no valid song info", call("upload", l -> SongtreeApi.UploadSong(null, false, false, "x", "", l))[2]);
	}

	@Test
	public void votesBookmarksRepostsAndSongInfo() throws Exception {
		register("ann");
		int song = upload("Tune", "Rock", "Guitar", 0, false);
		register("bob");
		String bob = SongtreeApi.GetUserToken();
		int bobId = myId();

		// Rating, bookmark and repost are sent with bob's token passed explicitly.
		// RetrieveSongInfo takes no token and still reports bob's like and repost while his
		// session is current.
		VoteInfo like = first("rate", l -> SongtreeApi.PostRating(song, SongtreeApi.SongRating.Like, bob, l));
		assertTrue(like.valid);
		assertEquals(1, like.numLikes);
		assertArrayEquals(new Object[] { true, true }, call("bookmark", l -> SongtreeApi.BookmarkSong(song, true, bob, l)));
		assertEquals(1, call("repost", l -> SongtreeApi.PostRepost(song, 1, bob, l))[0]);

		SongInfo info = first("info", l -> SongtreeApi.RetrieveSongInfo(song, l));
		assertTrue(info.valid);
		assertEquals(SongtreeApi.SongRating.Like, info.myLike);
		assertTrue(info.isRepostedByMe);
		assertEquals(1, info.repostCount);
		assertEquals(List.of("Tune"), names(list(SongFilter.Liked, "")));
		assertEquals(List.of("Tune"), names(list(SongFilter.Bookmarked, "")));
		// The Reposts filter takes the member id as text, not a token.
		assertEquals(List.of("Tune"), names(list(SongFilter.Reposts, "" + bobId)));

		// Clear undoes the like, so the count drops from 1 to 0.
		assertEquals(0, SongtreeApiTest.<VoteInfo>first("rate", l -> SongtreeApi.PostRating(song, SongtreeApi.SongRating.Clear, bob, l)).numLikes);

		// An unknown id still calls back, with valid false and the requested id kept.
		SongInfo missing = first("info", l -> SongtreeApi.RetrieveSongInfo(9999, l));
		assertFalse(missing.valid);
		assertEquals(9999, missing.id);
		// A token the server does not know gives an invalid VoteInfo rather than no callback.
		assertFalse(SongtreeApiTest.<VoteInfo>first("rate", l -> SongtreeApi.PostRating(song, SongtreeApi.SongRating.Like, "badtoken", l)).valid);
	}

	@Test
	public void notificationsAndPrivateMessages() throws Exception {
		register("ann");
		int ann = myId();
		String annToken = SongtreeApi.GetUserToken();
		register("bob");
		String bob = SongtreeApi.GetUserToken();
		assertEquals(true, call("follow", l -> SongtreeApi.SetFollowUser(ann, true, bob, l))[0]);
		assertEquals(1, call("sent", l -> SongtreeApi.SendMessage("hi & bye", bob, ann, l))[0]);

		// Switches the session to ann as well as passing her token to each request below.
		SongtreeApi.SetUserToken(annToken);
		ArrayList<NotificationInfo> notes = first("notes", l -> SongtreeApi.GetNotifications(SongtreeApi.NotificationState.Unread, 0, 20, annToken, l));
		// There are two unread notes, newest first: the message sent after the follow comes before
		// the follow.
		assertEquals(2, notes.size());
		assertEquals(NotificationInfo.Action.PrivateMessage, notes.get(0).action);
		assertEquals(NotificationInfo.Action.NewFollower, notes.get(1).action);
		// No listener is given, so completion is seen by polling GetNotifications until the unread
		// list is empty.
		SongtreeApi.FlushNotifications(annToken, "0", null);
		until(() -> SongtreeApiTest.<ArrayList<NotificationInfo>>first("notes", l -> SongtreeApi.GetNotifications(SongtreeApi.NotificationState.Unread, 0, 20, annToken, l)).isEmpty());

		ArrayList<MessagesFeedInfo> feed = first("feed", l -> SongtreeApi.GetMessagesFeed(annToken, l));
		assertEquals(1, feed.size());
		assertEquals("bob", feed.get(0).screenname);
		ArrayList<MessageInfo> chat = first("msgs", l -> SongtreeApi.GetMessages(annToken, feed.get(0).senderid, l, 10, 0));
		assertEquals("hi & bye", chat.get(0).message);
		// Deleting the chat with that sender leaves the feed empty afterwards.
		call("deleted", l -> SongtreeApi.DeleteChat(annToken, feed.get(0).senderid, l));
		assertTrue(SongtreeApiTest.<ArrayList<MessagesFeedInfo>>first("feed", l -> SongtreeApi.GetMessagesFeed(annToken, l)).isEmpty());

		// without a session the lists come back empty-handed, a message to nobody is not sent
		SongtreeApi.ClearUserToken();
		// With no session and an empty token, the notes callback gets null, not an empty list.
		assertNull(first("notes", l -> SongtreeApi.GetNotifications(SongtreeApi.NotificationState.All, 0, 20, "", l)));
		// A message to the unknown id 9999 returns 0 where a sent one returned 1.
		assertEquals(0, call("sent", l -> SongtreeApi.SendMessage("x", bob, 9999, l))[0]);
	}

	@Test
	public void searchProfilesAndFollowers() throws Exception {
		register("ann");
		int ann = myId();
		upload("Blue song", "Blues", "Guitar", 0, false);
		register("bob");
		String bob = SongtreeApi.GetUserToken();
		call("follow", l -> SongtreeApi.SetFollowUser(ann, true, bob, l));

		// The name part "an" finds only ann among the two members.
		List<SearchResult> users = first("search", l -> SongtreeApi.Search(SongtreeApi.SearchAction.User, "an", "", l));
		assertEquals(1, users.size());
		assertEquals("ann", users.get(0).name);
		List<SearchResult> songs = first("search", l -> SongtreeApi.Search(SongtreeApi.SearchAction.Song, "blue", "", l));
		assertEquals(1, songs.size());
		// The followers search takes the member id as text; bob's follow above makes him the first
		// result.
		List<SearchResult> followers = first("search", l -> SongtreeApi.Search(SongtreeApi.SearchAction.Followers, "" + ann, "", l));
		assertEquals("bob", followers.get(0).name);
		// Top artists for the week in Blues: ann, owner of the one Blues upload, comes first.
		List<SearchResult> top = first("search", l -> SongtreeApi.SearchTopArtist(SongtreeApi.SearchAction.TopArtists, "", "", l,
				SongtreeApi.SearchRequest.TimeWindowSearch.Week, null, SongtreeApi.SearchRequest.Genre.Blues));
		assertEquals("ann", top.get(0).name);

		// Setting the description and link with a null screen name succeeds, and the text, &
		// included, is read back below.
		assertEquals(true, call("profile", l -> SongtreeApi.UpdateProfile(null, "I play & sing", "http://x.example", bob, l))[0]);
		// Asking for the screen name ann, which already belongs to a member, is refused with
		// false.
		assertEquals(false, call("profile", l -> SongtreeApi.UpdateProfile("ann", null, null, bob, l))[0]);
		UserInfo me = first("user", l -> SongtreeApi.GetUserInfo(bob, -1, l));
		assertEquals("I play & sing", me.description);
		// Looking up another member by id with the viewer's token shows whether the viewer follows
		// them, and their count of original songs: ann's one upload.
		UserInfo annInfo = first("user", l -> SongtreeApi.GetUserInfo(ann, bob, 100, l));
		assertTrue(annInfo.following);
		assertEquals(1, annInfo.originalsongs);
	}

	@Test
	public void picturesUploadListAndCache() throws Exception {
		register("ann");
		String token = SongtreeApi.GetUserToken();
		int song = upload("Pic song", "Rock", "Guitar", 0, false);
		File png = File.createTempFile("avatar", ".png");
		Files.write(png.toPath(), new byte[] { 1, 2, 3 });
		// The true flag makes the picture the main one, as isMainImage shows below.
		assertTrue(SongtreeApiTest.<RequestResult>first("avatar", l -> SongtreeApi.UploadAvatar(png.getPath(), true, token, l)).success);

		List<SearchResult> photos = first("photos", l -> SongtreeApi.GetUserPhotos(token, 0, l));
		assertEquals(1, photos.size());
		assertTrue(photos.get(0).isMainImage);
		// The downloaded picture's path comes as the second callback argument; 7 is an id handed
		// back through the callback.
		Object[] got = call("image", l -> SongtreeApi.GetImage(photos.get(0).avatar, 7, l));
		assertEquals(true, got[0]);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File((String) got[1]).toPath()));
		Rec cached = new Rec();
		// Returns true when the picture is served from the cache, calling the listener before it
		// returns, so no wait is needed.
		assertTrue(SongtreeApi.GetImage(photos.get(0).avatar, 7, cached));   // answered at once from the cache
		assertEquals(got[1], cached.got.get("image")[1]);
		// The literal text "null" as the address gives success with no file.
		assertArrayEquals(new Object[] { true, null }, call("image", l -> SongtreeApi.GetImage("null", 8, l)));
		// A file the server does not have gives false.
		assertEquals(false, call("image", l -> SongtreeApi.GetImage(SongtreeUrl.GetApi() + "/files/none.png", 9, l))[0]);

		android.content.Context c = RuntimeEnvironment.getApplication();
		int image = photos.get(0).id;
		// SetSongAvatar and DeleteAvatar answer through OnGenericRequestResult, whose response
		// text is parsed with RequestResult.FromJSONString.
		assertTrue(RequestResult.FromJSONString((String) call("generic", l -> SongtreeApi.SetSongAvatar(c, song, image, token, l))[0]).success);
		assertEquals(image, SongtreeApiTest.<SongInfo>first("info", l -> SongtreeApi.RetrieveSongInfo(song, l)).imageid);
		assertTrue(RequestResult.FromJSONString((String) call("generic", l -> SongtreeApi.DeleteAvatar(c, image, token, l))[0]).success);
		// After the only picture is deleted, the photo list is empty.
		assertTrue(SongtreeApiTest.<List<SearchResult>>first("photos", l -> SongtreeApi.GetUserPhotos(token, 0, l)).isEmpty());
	}

	@Test
	public void downloadSongForOverdub() throws Exception {
		register("ann");
		int song = upload("Base", "Rock", "Drums", 0, false);
		SongInfo info = first("info", l -> SongtreeApi.RetrieveSongInfo(song, l));
		String dir = RuntimeEnvironment.getApplication().getCacheDir().getPath() + "/";
		// The song id is given as text, with the file name from the song info and a target folder
		// ending in a slash.
		Object[] got = call("download", l -> SongtreeApi.DownloadSong("" + song, info.filename, dir, l));
		assertEquals(song, ((SongInfo) got[0]).id);
		assertEquals("audio of Base", new String(Files.readAllBytes(((File) got[1]).toPath()), "UTF-8"));
		// An unknown id still calls back, with a null song and a null file.
		assertArrayEquals(new Object[] { null, null }, call("download", l -> SongtreeApi.DownloadSong("9999", info.filename, dir, l)));
	}

	@Test
	public void ownerEditsCommentsAndTree() throws Exception {
		register("ann");
		String ann = SongtreeApi.GetUserToken();
		int song = upload("Root", "Rock", "Drums", 0, false);
		android.content.Context c = RuntimeEnvironment.getApplication();
		// The wanted instruments are joined by |. The filter value Bass finds the song stored with
		// bass, and the song info gives them back split in order.
		assertEquals(true, call("finished", l -> SongtreeApi.SetInstrumentsWanted(c, song, "vocals|bass", ann, l))[0]);
		assertEquals(List.of("Root"), names(list(SongFilter.LookingForInstrument, "Bass")));
		assertArrayEquals(new String[] { "vocals", "bass" }, SongtreeApiTest.<SongInfo>first("info", l -> SongtreeApi.RetrieveSongInfo(song, l)).instrumentsWanted);

		register("bob");
		String bob = SongtreeApi.GetUserToken();
		int child = upload("Child", "Rock", "Bass", song, false);
		assertEquals(true, call("comment", l -> SongtreeApi.PostComment(song, bob, "nice & tight", 0, l))[0]);
		List<CommentInfo> comments = first("comments", l -> SongtreeApi.GetComments(song, l));
		assertEquals("nice & tight", comments.get(0).message);
		// GetSongTree from the child gives the chain with the root first.
		assertEquals(List.of("Root", "Child"), names(first("tree", l -> SongtreeApi.GetSongTree(child, l))));
		assertEquals(false, call("hidden", l -> SongtreeApi.HideSong(song, true, bob, l))[0]);   // not bob's song

		SongtreeApi.SetUserToken(ann);
		// Hiding works only with the owner's session. After it, a visitor's unfiltered list leaves
		// out Root but keeps its child.
		assertEquals(true, call("hidden", l -> SongtreeApi.HideSong(song, true, ann, l))[0]);
		SongtreeApi.ClearUserToken();
		assertEquals(List.of("Child"), names(list(SongFilter.None, "")));
		SongtreeApi.SetUserToken(ann);
		// Deleting with the owner's session leaves ann's MySongs list empty.
		assertEquals(true, call("songdeleted", l -> SongtreeApi.DeleteSong(song, ann, l))[0]);
		assertTrue(list(SongFilter.MySongs, "").isEmpty());
	}

	@Test
	public void cataloguesOptoutInvitesAndPlayCount() throws Exception {
		register("ann");
		int song = upload("Tune", "Jazz", "Piano", 0, false);
		// With both flags false the full genre catalogue comes back, not only the genres in use.
		ArrayList<SongtreeApi.InstrumentInfo> genres = first("genres", l -> SongtreeApi.GetGenreList(l, false, false));
		assertTrue(genres.size() > 5);
		// With inUse true, only genres that have songs are listed, each with its count: Jazz with
		// 1.
		ArrayList<SongtreeApi.InstrumentInfo> used = first("genres", l -> SongtreeApi.GetGenreList(l, true, false));
		assertEquals("Jazz", used.get(0).name);
		assertEquals(1, used.get(0).songCount);
		Rec again = new Rec();
		SongtreeApi.GetGenreList(again, true, false);   // the cached list comes at once
		// The list answered from the cache equals the one fetched before.
		assertEquals(used, again.got.get("genres")[0]);
		ArrayList<SongtreeApi.InstrumentInfo> instruments = first("instruments", l -> SongtreeApi.GetInstrumentList(l, false, false));
		// The instrument catalogue comes with falling priority, at least over its first two
		// entries.
		assertTrue(instruments.get(0).priority > instruments.get(1).priority);

		// Opting out of Jazz, the only genre uploaded, empties this member's unfiltered list.
		call("optout", l -> SongtreeApi.SetGenresOptout("Jazz", l));
		assertTrue(list(SongFilter.None, "").isEmpty());

		register("bob");
		assertArrayEquals(new Object[] { false, 0 }, call("invite", l -> SongtreeApi.SendSongInvitation(song, "ann", "", "play on it", l)));   // a screen name is no member id
		// Each call returns the new play count, 1 and then 2; an unknown song gives -1.
		assertEquals(1, call("plays", l -> SongtreeApi.IncreasePlaycount(song, l))[0]);
		assertEquals(2, call("plays", l -> SongtreeApi.IncreasePlaycount(song, l))[0]);
		assertEquals(-1, call("plays", l -> SongtreeApi.IncreasePlaycount(9999, l))[0]);
	}

	@Test
	public void commentMentionNotifiesTheMember() throws Exception {
		register("bob");
		String bob = SongtreeApi.GetUserToken();
		register("ann");
		int song = upload("Tune", "Jazz", "Piano", 0, false);
		// An @name in the comment text is what gives bob the MentionComment note checked below.
		call("comment", l -> SongtreeApi.PostComment(song, SongtreeApi.GetUserToken(), "play on it @bob", 0, l));
		SongtreeApi.SetUserToken(bob);
		ArrayList<NotificationInfo> notes = first("notes", l -> SongtreeApi.GetNotifications(SongtreeApi.NotificationState.Unread, 0, 20, bob, l));
		assertEquals(NotificationInfo.Action.MentionComment, notes.get(0).action);
	}

	@Test
	public void remixAdoptionSubscriptionAndAdSupport() throws Exception {
		register("ann");
		String ann = SongtreeApi.GetUserToken();
		int song = upload("Root", "Rock", "Drums", 0, false);
		register("bob");
		int remix = upload("Remix", "Rock", "Bass", song, false);
		// Bob marks his remix as asked, so ann's own user info then lists its id in remixToAsk.
		call("generic", l -> SongtreeApi.SetRemixAsked(remix, SongtreeApi.GetUserToken(), l));

		SongtreeApi.SetUserToken(ann);
		UserInfo me = first("user", l -> SongtreeApi.GetUserInfo(ann, -1, l));
		assertArrayEquals(new String[] { "" + remix }, me.remixToAsk);
		// Adopting the remix sets the parent's remixAdopted to the remix id and empties ann's
		// request list.
		assertTrue(RequestResult.FromJSONString((String) call("generic", l -> SongtreeApi.SetOfficialRemix(remix, song, ann, l))[0]).success);
		assertEquals(remix, SongtreeApiTest.<SongInfo>first("info", l -> SongtreeApi.RetrieveSongInfo(song, l)).remixAdopted);
		assertEquals(0, SongtreeApiTest.<UserInfo>first("user", l -> SongtreeApi.GetUserInfo(ann, -1, l)).remixToAsk.length);

		// A one-slot array lets the anonymous listener hand its result to the polling loop; only
		// this callback is overridden.
		Object[] sub = new Object[1];
		SongtreeApi.GetSubscriptionInfo(ann, "", new SongtreeApi.RequestListener() {
			@Override public void OnSubscriptionInfoResponse(boolean valid, com.taltabex.common.nTrackSubscriptionInfo info) { sub[0] = info; }
		});
		until(() -> sub[0] != null);
		assertFalse(((com.taltabex.common.nTrackSubscriptionInfo) sub[0]).anySubscriptions);   // the stand-in never reports a purchase

		Boolean[] ads = new Boolean[1];
		// RegisterAdSupported takes a one-argument callback instead of a RequestListener.
		SongtreeApi.RegisterAdSupported(RuntimeEnvironment.getApplication(), true, ok -> ads[0] = ok);
		until(() -> ads[0] != null);
		assertTrue(ads[0]);
	}
}
