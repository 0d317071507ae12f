/*
 * Answers the app's requests from one synchronized handler, so they run one at a time against the
 * in-memory maps. Handle merges the URL query, a form-encoded body and the non-file multipart
 * fields into one parameter map. It answers /files/, /song.php and the help page itself and hands
 * every other path to Route. Route's handlers return JSON, or null for an unknown path or action,
 * which becomes a 404 with result 0; an exception while building the answer becomes a 500.
 * Members, songs, pictures, comments, messages and notifications take their ids from the one
 * nextId counter, so no two records share an id.
 */
package com.taltabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the community's web service (its server is not part of this project): a small
 * working server on 127.0.0.1 that answers the requests of com.taltabex.songtree.SongtreeApi, at
 * the addresses ShadowSongtreeUrl builds. It keeps members, songs, votes, reposts, bookmarks,
 * comments, private messages, notifications, pictures and follows in memory: registering or
 * logging in gives a session token, and the lists show what was uploaded, voted or posted.
 * Third-party logins (Facebook, Google) can not be checked against those providers here: the
 * provider token is taken as given. The subscription request always answers "no subscription".
 * The app has no requests that upload loops, block members or give them badges: the loop lists
 * stay empty, every member can get messages and no member has artist tags.
 */
public class SongtreeServer {
	private final HttpServer http;
	private String base;

	static class User {
		int id;
		String email, password, screenname, description = "", websiteurl = "";
		boolean registered = true;
		int mainImage = 0;
		String genresOptout = "";
		Set<Integer> following = new HashSet<>();
	}

	static class Song {
		int id, memberId, parentid, status, imageid, remixAdopted, playCount;
		boolean hidden, deleted, remixAsked;
		String name, notes, genre, instrument, musickey, bpm, originalArtist, wantInst = "";
		String date, file;
		Map<Integer, Integer> ratings = new HashMap<>();   // member id -> 5 like, 0 dislike (as the app sends them)
		Map<Integer, String> reposts = new HashMap<>();    // member id -> repost date
		Set<Integer> favorites = new HashSet<>();
	}

	static class Image { int id, owner; String file; }
	static class Comment { int id, songId, senderId; String text; }
	static class Message { int id, senderId, receiverId; String text, date; }
	static class Notice { int id, userId; boolean read; JSONObject json; }

	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<Integer, Song> songs = new LinkedHashMap<>();
	private final Map<Integer, Image> images = new LinkedHashMap<>();
	private final List<Comment> comments = new ArrayList<>();
	private final List<Message> messages = new ArrayList<>();
	private final List<Notice> notices = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private int nextId = 1;

	private static final String[] GENRES = { "Acoustic", "Alternative", "Ambient", "Blues", "Classical", "Country", "Dance", "Electronic", "Folk", "Funky", "Hip Hop", "Jazz", "Pop", "Rock", "Soul" };
	private static final String[] INSTRUMENTS = { "Vocals", "Guitar", "Bass", "Drums", "Keyboards", "Piano", "Violin", "Saxophone", "Other" };

	public SongtreeServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::Handle);
	}

	public void start() {
		http.start();
		base = "http://127.0.0.1:" + getPort();
	}

	public void stop() { http.stop(0); }

	public int getPort() { return http.getAddress().getPort(); }

	// ---------------------------------------------------------------- plumbing

	private synchronized void Handle(HttpExchange ex) throws IOException {
		byte[] out;
		int code = 200;
		String type = "application/json; charset=utf-8";
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = ParseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = ReadAll(ex.getRequestBody());
			Map<String, byte[]> parts = new HashMap<>();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("multipart/form-data"))
				parts = ParseMultipart(body, ct);
			else if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
				q.putAll(ParseQuery(new String(body, StandardCharsets.UTF_8)));
			for (Map.Entry<String, byte[]> p : parts.entrySet())
				if (!p.getKey().equals("file"))
					q.put(p.getKey(), new String(p.getValue(), StandardCharsets.UTF_8));

			if (path.startsWith("/files/")) {
				out = files.get(path.substring(7));
				type = "application/octet-stream";
				if (out == null) { code = 404; out = new byte[0]; }
			} else if (path.equals("/song.php")) {
				Song s = songs.get(Int(q.get("songid")));
				out = ("<html><body>" + (s == null ? "No such song" : Html(s.name)) + "</body></html>").getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else if (path.equals("/app/apphelp.html")) {
				out = "<html><body>Help</body></html>".getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				Object r = Route(path, q, parts.get("file"));
				if (r == null) { code = 404; r = new JSONObject().put("result", 0); }
				out = r.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			out = ("{\"result\":0,\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(out); }
	}

	private static byte[] ReadAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
		return b.toByteArray();
	}

	private static Map<String, String> ParseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String kv : raw.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return q;
	}

	private static Map<String, byte[]> ParseMultipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new HashMap<>();
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = IndexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headersEnd = IndexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = IndexOf(body, delim, start);
			if (headersEnd < 0 || next < 0) break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
				int dataStart = headersEnd + 4, dataEnd = next - 2;   // the part ends with CRLF before the delimiter
				byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
				System.arraycopy(body, dataStart, data, 0, data.length);
				parts.put(name, data);
			}
			pos = next;
		}
		return parts;
	}

	private static int IndexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static int Int(String s) {
		try { return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
	}

	private static String Str(String s) { return s == null ? "" : s; }

	private static String Html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;"); }

	private static String Now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	private static JSONObject Ok() throws JSONException { return new JSONObject().put("result", 1); }

	private static JSONObject Fail(int code, String description) throws JSONException {
		return new JSONObject().put("result", 0).put("error_code", code).put("error_description", description);
	}

	private User Session(Map<String, String> q) {
		Integer id = sessions.get(Str(q.get("token")));
		return id == null ? null : users.get(id);
	}

	private String NewSession(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, u.id);
		return token;
	}

	private User ByEmail(String email) {
		for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	private User ByName(String name) {
		for (User u : users.values()) if (u.screenname.equalsIgnoreCase(name)) return u;
		return null;
	}

	/** The members a text names as @screenname. */
	private List<User> Mentioned(String text) {
		List<User> mentioned = new ArrayList<>();
		for (String word : text.split("\\s+")) {
			User u = word.startsWith("@") ? ByName(word.substring(1)) : null;
			if (u != null) mentioned.add(u);
		}
		return mentioned;
	}

	private String FileUrl(String name) { return name == null || name.isEmpty() ? "" : base + "/files/" + name; }

	private String Avatar(User u) {
		Image img = images.get(u.mainImage);
		return img == null ? "" : FileUrl(img.file);
	}

	private void Notify(int userId, String action, JSONObject fields) throws JSONException {
		if (userId == 0) return;
		Notice n = new Notice();
		n.id = nextId++;
		n.userId = userId;
		n.json = fields.put("id", n.id).put("action", action).put("timestamp", Now());
		notices.add(n);
	}

	// ---------------------------------------------------------------- routes

	Object Route(String path, Map<String, String> q, byte[] file) throws JSONException {
		String action = Str(q.get("action"));
		switch (path) {
			case "/api/serverlist.php": return ServerList();
			case "/api/song_login.php": return Login(action, q);
			case "/api/check_screenname.php": return Ok().put("error_code", ByName(Str(q.get("screenname"))) != null ? -105 : 0);
			case "/api/userinfo.php": return UserInfo(q);
			case "/api/photos.php": return Photos(q);
			case "/api/songs.php": return Songs(action, q);
			case "/api/search.php": return action.equals("search") ? Search(q) : CoverArtists(Str(q.get("query")), q.containsKey("want_vocals"));
			case "/api/search_cover.php": return action.equals("search_cover_song") ? CoverSongs(Str(q.get("artist")), Str(q.get("song"))) : CoverArtists(Str(q.get("artist")), false);
			case "/api/notifications.php": return Notifications(action, q);
			case "/api/getmessages.php": return GetMessages(action, q);
			case "/api/postmessage.php": return PostMessage(q);
			case "/api/delete_message.php": return DeleteChat(q);
			case "/api/comments.php": return Comments(action, q);
			case "/api/rating.php": return Rating(action, q);
			case "/api/playcount.php": return PlayCount(q);
			case "/api/update_song.php": return UpdateSong(action, q);
			case "/api/update_profile.php": return UpdateProfile(action, q);
			case "/api/follow.php": return Follow(q);
			case "/api/invite.php": return Invite(q);
			case "/api/push.php": return Session(q) != null ? Ok() : Fail(-1, "not logged in");
			case "/api/upload_song.php": return UploadSong(q, file);
			case "/api/upload_graphic.php": return action.equals("delete") ? DeleteImage(q) : UploadImage(q, file);
			case "/api/genres.php": return Catalogue(GENRES, "genre", q);
			case "/api/instruments.php": return Catalogue(INSTRUMENTS, "instrument", q);
			case "/api/subscription.php":
				return new JSONObject().put("anySubscriptions", false).put("isExpired", 1).put("isAutorenewing", 0).put("paymentState", 0).put("accountLevel", 0);
			default: return null;
		}
	}

	private JSONObject ServerList() throws JSONException {
		JSONObject badges = new JSONObject()
				.put("virtuoso", new JSONObject().put("category", 3).put("level", 2).put("text", "Virtuoso"))
				.put("singer", new JSONObject().put("category", 0).put("level", 1).put("text", "Singer"))
				.put("guitarist", new JSONObject().put("category", 0).put("level", 1).put("text", "Guitarist"))
				.put("newcomer", new JSONObject().put("category", 2).put("level", 0).put("text", "Newcomer"));
		return new JSONObject().put("api", base).put("web", base).put("upload", base).put("contest_song", "").put("badges", badges);
	}

	private JSONObject LoginAnswer(User u, String token) throws JSONException {
		return Ok().put("screenname", u.screenname).put("token", token).put("avatar", Avatar(u)).put("songtree_status", 0);
	}

	private User NewUser(String email, String password, String name) {
		User u = new User();
		u.id = nextId++;
		u.email = email;
		u.password = password;
		String n = name == null || name.trim().isEmpty() ? "user" + u.id : name.trim();
		u.screenname = ByName(n) == null ? n : n + u.id;
		users.put(u.id, u);
		return u;
	}

	private JSONObject Login(String action, Map<String, String> q) throws JSONException {
		String email = Str(q.get("email"));
		switch (action) {
			case "login": {
				User u = ByEmail(email);
				if (u == null) return Fail(-1002, "unknown email");
				if (!u.password.equals(Str(q.get("password")))) return Fail(-1004, "wrong password");
				return LoginAnswer(u, NewSession(u));
			}
			case "register": {
				String name = Str(q.get("screenname")), password = Str(q.get("password"));
				if (email.isEmpty() || name.isEmpty() || password.isEmpty()) return Fail(-1, "missing fields");
				if (ByEmail(email) != null) return Fail(-124, "email already registered");
				User session = Session(new HashMap<>(Collections.singletonMap("token", Str(q.get("session_token")))));
				User other = ByName(name);
				if (other != null && other != session) return Fail(-105, "screen name in use");
				if (session != null) {   // a device-only account becomes a full one and keeps its token
					session.email = email;
					session.password = password;
					session.screenname = name;
					session.registered = true;
					return LoginAnswer(session, q.get("session_token"));
				}
				User u = NewUser(email, password, name);
				return LoginAnswer(u, NewSession(u));
			}
			case "simple_login": {
				String device = "device:" + Str(q.get("devid"));
				User u = ByEmail(device);
				if (u == null) {
					u = NewUser(device, UUID.randomUUID().toString(), null);
					u.registered = false;
				}
				return LoginAnswer(u, NewSession(u));
			}
			case "thirdparty": {
				if (Str(q.get("authtoken")).isEmpty() || email.isEmpty()) return Fail(-1, "missing provider token");
				User u = ByEmail(email);
				if (u == null) {
					if (!"1".equals(q.get("create_account"))) return Fail(-1002, "unknown email");
					u = NewUser(email, UUID.randomUUID().toString(), q.get("screenname"));
				}
				return LoginAnswer(u, NewSession(u));
			}
			case "adsupported": return Ok();
			default: return null;
		}
	}

	// ---------------------------------------------------------------- members

	private int Played(User u) {
		int n = 0;
		for (Song s : songs.values()) if (s.memberId == u.id) n += s.playCount;
		return n;
	}

	private JSONObject UserInfo(Map<String, String> q) throws JSONException {
		User me = Session(q);
		String id = Str(q.get("userid"));
		User u = id.isEmpty() ? me : users.get(Int(id));
		if (u == null) return Fail(-1, "no such member");
		int originals = 0, overdubs = 0, overdubbed = 0, descendants = 0, descendantsPlays = 0;
		Map<String, Integer> instruments = new HashMap<>();
		for (Song s : songs.values()) {
			if (s.deleted) continue;
			Song parent = songs.get(s.parentid);
			if (s.memberId == u.id) {
				if (s.parentid == 0) originals++; else overdubs++;
				if (s.instrument != null && !s.instrument.isEmpty()) instruments.merge(s.instrument, 1, Integer::sum);
			}
			if (parent != null && parent.memberId == u.id && s.memberId != u.id) {
				overdubbed++;
				descendants++;
				descendantsPlays += s.playCount;
			}
		}
		JSONArray remix = new JSONArray();
		for (Song s : songs.values()) {
			Song parent = songs.get(s.parentid);
			if (!s.deleted && parent != null && parent.memberId == u.id && s.remixAsked && parent.remixAdopted == 0) remix.put(Integer.toString(s.id));
		}
		JSONObject inst = new JSONObject();
		for (Map.Entry<String, Integer> e : instruments.entrySet()) inst.put(e.getKey(), e.getValue());
		return new JSONObject().put("id", u.id).put("screenname", u.screenname).put("description", u.description)
				.put("websiteurl", u.websiteurl).put("avatar", Avatar(u)).put("can_message", 1)
				.put("playcount", Played(u)).put("totaldescendents", descendants).put("overdubscount", overdubbed)
				.put("overdubbedbyuser", overdubs).put("originalsongs", originals).put("descendentsplaycount", descendantsPlays)
				.put("following", me != null && me.following.contains(u.id) ? 1 : 0).put("songtree_status", 0)
				.put("artist_tags", "").put("instruments", inst).put("coolRank", 0).put("coolFactor", 0)
				.put("remix_to_ask", remix).put("force_invite", 0).put("show_blocking_invite", 0).put("optout_invite_on_upload", 0);
	}

	private JSONObject UserResult(User u) throws JSONException {
		return new JSONObject().put("id", u.id).put("screenname", u.screenname).put("avatar", Avatar(u)).put("avatar_fullres", Avatar(u));
	}

	private JSONObject Photos(Map<String, String> q) throws JSONException {
		int id = Int(q.get("userid"));
		User u = id == 0 ? Session(q) : users.get(id);
		JSONArray list = new JSONArray();
		if (u != null)
			for (Image img : images.values())
				if (img.owner == u.id)
					list.put(new JSONObject().put("name", img.file).put("url", FileUrl(img.file)).put("id", img.id)
							.put("url_fullres", FileUrl(img.file)).put("is_main", img.id == u.mainImage ? 1 : 0));
		return Ok().put("images", list);
	}

	private JSONObject Follow(Map<String, String> q) throws JSONException {
		User me = Session(q);
		User u = users.get(Int(q.get("userid")));
		if (me == null || u == null || u == me) return Fail(-1, "cannot follow");
		if ("1".equals(q.get("follow"))) {
			if (me.following.add(u.id))
				Notify(u.id, "newfollower", new JSONObject().put("follower_id", me.id).put("follower_screenname", me.screenname)
						.put("follower_avatar", Avatar(me)).put("message_whyinvolved", "follower").put("notification_text", me.screenname + " follows you"));
		} else
			me.following.remove(u.id);
		return Ok();
	}

	private JSONObject UpdateProfile(String action, Map<String, String> q) throws JSONException {
		User me = Session(q);
		if (me == null) return Fail(-1, "not logged in");
		switch (action) {
			case "update_profile":
				if (q.containsKey("screenname")) {
					User other = ByName(q.get("screenname"));
					if (other != null && other != me) return Fail(-105, "screen name in use");
					me.screenname = q.get("screenname");
				}
				if (q.containsKey("description")) me.description = q.get("description");
				if (q.containsKey("websiteurl")) me.websiteurl = q.get("websiteurl");
				return Ok();
			case "set_profile_image": {
				Image img = images.get(Int(q.get("imageid")));
				if (img == null || img.owner != me.id) return Fail(-1, "no such picture");
				me.mainImage = img.id;
				return Ok();
			}
			case "set_genre_optout":
				me.genresOptout = Str(q.get("genres_optout"));
				return Ok();
			default: return null;
		}
	}

	private JSONObject UploadImage(Map<String, String> q, byte[] file) throws JSONException {
		User me = Session(q);
		if (me == null || file == null || file.length == 0) return Fail(-1, "no picture");
		Image img = new Image();
		img.id = nextId++;
		img.owner = me.id;
		img.file = "img_" + img.id + ".png";
		files.put(img.file, file);
		images.put(img.id, img);
		if ("1".equals(q.get("replace_main")) || me.mainImage == 0) me.mainImage = img.id;
		return Ok().put("imageid", img.id);
	}

	private JSONObject DeleteImage(Map<String, String> q) throws JSONException {
		User me = Session(q);
		Image img = images.get(Int(q.get("imageid")));
		if (me == null || img == null || img.owner != me.id) return Fail(-1, "no such picture");
		images.remove(img.id);
		files.remove(img.file);
		if (me.mainImage == img.id) me.mainImage = 0;
		for (Song s : songs.values()) if (s.imageid == img.id) s.imageid = 0;
		return Ok();
	}

	// ---------------------------------------------------------------- songs

	private double Rating(Song s) {
		if (s.ratings.isEmpty()) return 0;
		double sum = 0;
		for (int r : s.ratings.values()) sum += r;
		return sum / s.ratings.size();
	}

	private int Likes(Song s, boolean likes) {
		int n = 0;
		for (int r : s.ratings.values()) if (likes ? r > 0 : r <= 0) n++;
		return n;
	}

	private JSONObject SongJson(Song s, User me) throws JSONException {
		User owner = users.get(s.memberId);
		Song parent = songs.get(s.parentid);
		Image img = images.get(s.imageid);
		int children = 0;
		for (Song c : songs.values()) if (c.parentid == s.id && !c.deleted) children++;
		int comms = 0;
		for (Comment c : comments) if (c.songId == s.id) comms++;
		JSONObject o = new JSONObject().put("id", s.id).put("parentid", s.parentid).put("screenname", owner.screenname)
				.put("name", s.name).put("filename", FileUrl(s.file)).put("filename2", FileUrl(s.file)).put("memberId", s.memberId)
				.put("genre", s.genre).put("notes", s.notes).put("dateAdded", s.date).put("theRating", String.valueOf(Rating(s)))
				.put("originalFilename", s.file).put("musickey", s.musickey).put("bpm", s.bpm).put("instrument", s.instrument)
				.put("avatar", img != null ? FileUrl(img.file) : Avatar(owner)).put("member_avatar", Avatar(owner)).put("image", "")
				.put("isremix", parent != null ? 1 : 0).put("remix_adopted", s.remixAdopted).put("reposts", s.reposts.size())
				.put("following", me != null && me.following.contains(s.memberId) ? 1 : 0).put("isdeleted", s.deleted ? 1 : 0)
				.put("want_inst", s.wantInst).put("num_likes", Likes(s, true)).put("num_dislikes", Likes(s, false))
				.put("songtype", 0).put("num_comments", comms).put("playCount", s.playCount)
				.put("descendants", children).put("status", s.status).put("imageid", img != null ? img.id : -1)
				.put("favorite", me != null && s.favorites.contains(me.id) ? 1 : 0).put("artist_tags", "");
		if (s.originalArtist != null) o.put("cov_art_name", s.originalArtist);
		if (me != null && s.ratings.containsKey(me.id)) o.put("mylike", s.ratings.get(me.id));
		if (me != null && s.reposts.containsKey(me.id)) o.put("repostdate", s.reposts.get(me.id));
		return o;
	}

	private boolean Visible(Song s, User me) {
		return !s.deleted && ((!s.hidden && s.status == 0) || (me != null && s.memberId == me.id));
	}

	private JSONObject Songs(String action, Map<String, String> q) throws JSONException {
		User me = Session(q);
		JSONArray list = new JSONArray();
		switch (action) {
			case "info": {
				Song s = songs.get(Int(q.get("songid")));
				if (s != null && Visible(s, me)) list.put(SongJson(s, me));
				return Ok().put("songs", list);
			}
			case "tree": {
				Song s = songs.get(Int(q.get("songid")));
				if (s == null) return Ok().put("songs", list);
				Song root = s;
				while (songs.get(root.parentid) != null) root = songs.get(root.parentid);
				List<Song> tree = new ArrayList<>(Collections.singletonList(root));
				for (int i = 0; i < tree.size(); i++)
					for (Song c : songs.values()) if (c.parentid == tree.get(i).id && Visible(c, me)) tree.add(c);
				for (Song t : tree) list.put(SongJson(t, me));
				return Ok().put("songs", list);
			}
			case "list": return Ok().put("songs", SongList(q, me));
			default: return null;
		}
	}

	private JSONArray SongList(Map<String, String> q, User me) throws JSONException {
		List<Song> found = new ArrayList<>();
		String optout = me != null ? me.genresOptout : Str(q.get("filter_genre_optout_list"));
		Set<String> skip = new HashSet<>();
		for (String g : optout.split("\\|")) if (!g.isEmpty()) skip.add(g.toLowerCase());
		String artist = Str(q.get("filter_artist"));
		for (Song s : songs.values()) {
			boolean mine = me != null && s.memberId == me.id;
			if (s.deleted || (!mine && s.status != 0)) continue;
			if (s.hidden && !(mine && "1".equals(q.get("show_hidden")))) continue;
			if (skip.contains(Str(s.genre).toLowerCase())) continue;
			if (q.containsKey("filter_genre") && !s.genre.equalsIgnoreCase(q.get("filter_genre"))) continue;
			if (q.containsKey("filter_instrument") && !s.instrument.equalsIgnoreCase(q.get("filter_instrument"))) continue;
			if (q.containsKey("artistfocus") && s.memberId != Int(q.get("artistfocus"))) continue;
			if (artist.equals("myself") && !mine) continue;
			if (artist.equals("following") && (me == null || !me.following.contains(s.memberId))) continue;
			if (q.containsKey("filter_want_inst") && !("|" + s.wantInst.toLowerCase() + "|").contains("|" + q.get("filter_want_inst") + "|")) continue;
			if (q.containsKey("filter_original_artist") && (s.originalArtist == null || ArtistId(s.originalArtist) != Int(q.get("filter_original_artist")))) continue;
			if (q.containsKey("filter_repost") && !s.reposts.containsKey(Int(q.get("filter_repost")))) continue;
			if ("1".equals(q.get("filter_liked")) && (me == null || !(s.ratings.getOrDefault(me.id, 0) > 0))) continue;
			if ("2".equals(q.get("filter_liked")) && (me == null || !s.favorites.contains(me.id))) continue;
			if ("loop".equals(q.get("filter_type"))) continue;
			found.add(s);
		}
		String sort = Str(q.get("sort"));
		Comparator<Song> order;
		if (sort.equals("rating")) order = (a, b) -> Double.compare(Rating(b), Rating(a));
		else if (sort.equals("playcount")) order = (a, b) -> b.playCount - a.playCount;
		else if (sort.equals("songrank")) order = (a, b) -> (b.playCount + 10 * Likes(b, true)) - (a.playCount + 10 * Likes(a, true));
		else order = (a, b) -> b.id - a.id;
		found.sort(order.thenComparing((a, b) -> b.id - a.id));
		int start = Int(q.get("pagingStart")), size = q.containsKey("pageSize") ? Int(q.get("pageSize")) : 20;
		JSONArray list = new JSONArray();
		for (int i = start; i < found.size() && i < start + size; i++) list.put(SongJson(found.get(i), me));
		return list;
	}

	private JSONObject UploadSong(Map<String, String> q, byte[] file) throws JSONException {
		User me = Session(q);
		if (me == null) return Fail(-1, "not logged in");
		if (file == null || file.length == 0) return Fail(-2, "no song file");
		Song s = new Song();
		s.id = nextId++;
		s.memberId = me.id;
		s.name = Str(q.get("songname"));
		s.notes = Str(q.get("notes"));
		s.genre = Str(q.get("genre"));
		s.instrument = Str(q.get("instrument"));
		s.musickey = Str(q.get("musickey"));
		s.bpm = Str(q.get("bpm"));
		s.parentid = songs.containsKey(Int(q.get("parentid"))) ? Int(q.get("parentid")) : 0;
		s.status = Int(q.get("song_status"));
		s.originalArtist = q.containsKey("original_artist") && !q.get("original_artist").isEmpty() ? q.get("original_artist") : null;
		s.date = Now();
		s.file = "song_" + s.id + ".zip";
		files.put(s.file, file);
		songs.put(s.id, s);
		Song parent = songs.get(s.parentid);
		if (parent != null && parent.memberId != me.id)
			Notify(parent.memberId, "overdub", new JSONObject().put("newsongid", s.id).put("newsongname", s.name).put("oldsongid", parent.id)
					.put("oldsongname", parent.name).put("newuserid", me.id).put("newscreenname", me.screenname).put("avatar", Avatar(me))
					.put("message_whyinvolved", "yoursong").put("notification_text", me.screenname + " recorded over " + parent.name));
		for (User u : Mentioned(s.notes))
			Notify(u.id, "mention_songnotes", new JSONObject().put("newsongid", s.id).put("newsongname", s.name)
					.put("newuserid", me.id).put("newscreenname", me.screenname).put("notification_text", me.screenname + " mentioned you"));
		return Ok().put("songid", s.id);
	}

	private JSONObject UpdateSong(String action, Map<String, String> q) throws JSONException {
		User me = Session(q);
		Song s = songs.get(Int(q.get("songid")));
		if (me == null || s == null) return Fail(-1, "no such song");
		boolean mine = s.memberId == me.id;
		switch (action) {
			case "update_status":
				if (!mine) return Fail(-3, "not your song");
				s.hidden = "1".equals(q.get("hide"));
				return Ok();
			case "delete_song":
				if (!mine) return Fail(-3, "not your song");
				s.deleted = true;
				return Ok();
			case "update_avatar": {
				Image img = images.get(Int(q.get("imageid")));
				if (!mine || img == null || img.owner != me.id) return Fail(-3, "not your song or picture");
				s.imageid = img.id;
				return Ok();
			}
			case "update_want_inst":
				if (!mine) return Fail(-3, "not your song");
				s.wantInst = Str(q.get("want_inst"));
				return Ok();
			case "set_remix": {   // songid is the original, remixid the remix made official (0 clears it)
				int remix = Int(q.get("remixid"));
				if (!mine) return Fail(-3, "not your song");
				if (remix != 0 && (songs.get(remix) == null || songs.get(remix).parentid != s.id)) return Fail(-4, "not a remix of this song");
				s.remixAdopted = remix;
				return Ok();
			}
			case "remix_asked":
				s.remixAsked = true;
				return Ok();
			default: return null;
		}
	}

	private JSONObject Rating(String action, Map<String, String> q) throws JSONException {
		User me = Session(q);
		Song s = songs.get(Int(q.get("songid")));
		if (me == null || s == null) return Fail(-1, "no such song");
		switch (action) {
			case "rate": {
				int r = Int(q.get("rating"));
				if (r < 0) s.ratings.remove(me.id);   // -1 clears the vote
				else {
					s.ratings.put(me.id, r);
					if (r > 0 && s.memberId != me.id)
						Notify(s.memberId, "rating", new JSONObject().put("voter_id", me.id).put("voter_screenname", me.screenname)
								.put("voter_avatar", Avatar(me)).put("newsongid", s.id).put("newsongname", s.name).put("rate_score", String.valueOf(r))
								.put("message_whyinvolved", "yoursong").put("notification_text", me.screenname + " likes " + s.name));
				}
				return Ok().put("num_likes", Likes(s, true)).put("num_dislikes", Likes(s, false));
			}
			case "repost":
				if ("1".equals(q.get("isrepost"))) {
					s.reposts.put(me.id, Now());
					if (s.memberId != me.id)
						Notify(s.memberId, "repost", new JSONObject().put("reposter_id", me.id).put("reposter_screenname", me.screenname)
								.put("newsongid", s.id).put("newsongname", s.name).put("notification_text", me.screenname + " reposted " + s.name));
				} else
					s.reposts.remove(me.id);
				return Ok().put("reposts", s.reposts.size());
			case "favorite":
				if ("1".equals(q.get("favorite"))) s.favorites.add(me.id); else s.favorites.remove(me.id);
				return Ok();
			default: return null;
		}
	}

	private JSONObject PlayCount(Map<String, String> q) throws JSONException {
		Song s = songs.get(Int(q.get("songid")));
		if (s == null) return Fail(-1, "no such song");
		s.playCount++;
		return Ok().put("playcount", s.playCount);
	}

	private JSONObject Catalogue(String[] names, String key, Map<String, String> q) throws JSONException {
		boolean loops = "1".equals(q.get("loops"));
		JSONArray available = new JSONArray();
		for (int i = 0; i < names.length; i++)
			available.put(key.equals("genre") ? (Object) names[i] : new JSONObject().put("name", names[i]).put("priority", names.length - i));
		Map<String, Integer> inUse = new LinkedHashMap<>();
		for (Song s : songs.values()) {
			if (s.deleted || s.hidden || s.status != 0 || loops) continue;
			String v = key.equals("genre") ? s.genre : s.instrument;
			if (v != null && !v.isEmpty()) inUse.merge(v, 1, Integer::sum);
		}
		JSONArray used = new JSONArray();
		for (Map.Entry<String, Integer> e : inUse.entrySet()) used.put(new JSONObject().put(key, e.getKey()).put("songcount", e.getValue()));
		return Ok().put("available", available).put("inuse", used);
	}

	// ---------------------------------------------------------------- search and covers

	private final List<String> coverArtists = new ArrayList<>();

	private int ArtistId(String name) {
		for (int i = 0; i < coverArtists.size(); i++) if (coverArtists.get(i).equalsIgnoreCase(name)) return i + 1;
		coverArtists.add(name);
		return coverArtists.size();
	}

	private JSONObject CoverArtists(String query, boolean wantVocals) throws JSONException {
		Map<String, Integer> count = new LinkedHashMap<>();
		for (Song s : songs.values()) {
			if (s.deleted || s.hidden || s.status != 0 || s.originalArtist == null) continue;
			if (wantVocals && !s.wantInst.toLowerCase().contains("vocals")) continue;
			if (!s.originalArtist.toLowerCase().contains(query.toLowerCase())) continue;
			count.merge(s.originalArtist, 1, Integer::sum);
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Integer> e : count.entrySet())
			list.put(new JSONObject().put("name", e.getKey()).put("id", ArtistId(e.getKey())).put("count", e.getValue()).put("avatar_url_small", "").put("avatar_url", ""));
		return Ok().put("search_results", list);
	}

	private JSONObject CoverSongs(String artist, String song) throws JSONException {
		Map<String, Integer> count = new LinkedHashMap<>();
		for (Song s : songs.values())
			if (!s.deleted && s.originalArtist != null && s.originalArtist.equalsIgnoreCase(artist) && s.name.toLowerCase().contains(song.toLowerCase()))
				count.merge(s.name, 1, Integer::sum);
		JSONArray list = new JSONArray();
		int i = 1;
		for (Map.Entry<String, Integer> e : count.entrySet())
			list.put(new JSONObject().put("name", e.getKey()).put("id", i++).put("count", e.getValue()).put("avatar_url_small", "").put("avatar_url", ""));
		return Ok().put("search_results", list);
	}

	// kind: User 0, Song 1, Following 2, Followers 3, Likers 4, UsersInstrument 5, TopArtists 6
	private JSONObject Search(Map<String, String> q) throws JSONException {
		User me = Session(new HashMap<>(Collections.singletonMap("token", Str(q.get("query2")))));
		String text = Str(q.get("query")).toLowerCase();
		JSONArray list = new JSONArray();
		int kind = Int(q.get("kind"));
		User who = text.isEmpty() ? me : users.get(Int(text));
		switch (kind) {
			case 0:
				for (User u : users.values()) if (u.registered && u.screenname.toLowerCase().contains(text)) list.put(UserResult(u));
				break;
			case 1:
				for (Song s : songs.values())
					if (Visible(s, null) && (s.name.toLowerCase().contains(text) || Str(s.notes).toLowerCase().contains(text))) list.put(SongJson(s, null));
				break;
			case 2:
				if (who != null) for (int id : who.following) list.put(UserResult(users.get(id)));
				break;
			case 3:
				if (who != null) for (User u : users.values()) if (u.following.contains(who.id)) list.put(UserResult(u));
				break;
			case 4: {
				Song s = songs.get(Int(text));
				if (s != null) for (Map.Entry<Integer, Integer> r : s.ratings.entrySet()) if (r.getValue() > 0) list.put(UserResult(users.get(r.getKey())));
				break;
			}
			case 5:
				for (User u : users.values()) {
					for (Song s : songs.values())
						if (s.memberId == u.id && !s.deleted && Str(s.instrument).equalsIgnoreCase(text)) { list.put(UserResult(u)); break; }
				}
				break;
			case 6: {
				List<User> ranked = new ArrayList<>();
				String genre = Str(q.get("genre"));
				for (User u : users.values()) {
					boolean has = false;
					for (Song s : songs.values()) if (s.memberId == u.id && !s.deleted && (genre.isEmpty() || Str(s.genre).equalsIgnoreCase(genre))) has = true;
					if (has) ranked.add(u);
				}
				ranked.sort((a, b) -> Played(b) - Played(a));
				String week = new SimpleDateFormat("w").format(new Date()), month = new SimpleDateFormat("M").format(new Date()), year = new SimpleDateFormat("yyyy").format(new Date());
				for (int i = 0; i < ranked.size(); i++)
					list.put(UserResult(ranked.get(i)).put("coolRank", i + 1).put("coolFactor", Played(ranked.get(i))).put("deltaPos", 0)
							.put("week", week).put("month", month).put("year", year));
				break;
			}
		}
		return Ok().put("search_results", list);
	}

	private JSONObject Invite(Map<String, String> q) throws JSONException {
		User me = Session(q);
		Song s = songs.get(Int(q.get("songid")));
		if (me == null || s == null) return Fail(-1, "no such song");
		Set<User> to = new HashSet<>();   // the app sends member ids and addresses, each list separated by '|'
		boolean address = false;   // an outside address: the mail would go out from here
		for (String id : Str(q.get("screenname")).split("\\|")) to.add(users.get(Int(id)));
		for (String mail : Str(q.get("email")).split("\\|")) {
			address |= mail.contains("@");
			to.add(ByEmail(mail));
		}
		to.remove(null);
		if (to.isEmpty() && !address) return Fail(-2, "no member or address to invite");
		for (User u : to)
			Notify(u.id, "invite", new JSONObject().put("newsongid", s.id).put("newsongname", s.name).put("message_senderid", me.id).put("message_sender_screenname", me.screenname)
					.put("message_sender_avatar", Avatar(me)).put("message_text", Str(q.get("message"))).put("notification_text", me.screenname + " invites you to play on " + s.name));
		return Ok();
	}

	// ---------------------------------------------------------------- notifications, messages, comments

	private JSONObject Notifications(String action, Map<String, String> q) throws JSONException {
		User me = Session(q);
		if (me == null) return Fail(-1, "not logged in");
		if (action.equals("flush")) {
			int id = Int(q.get("notification_id"));
			for (Notice n : notices) if (n.userId == me.id && (id == 0 || n.id == id)) n.read = true;
			return Ok();
		}
		List<Notice> mine = new ArrayList<>();
		for (Notice n : notices)
			if (n.userId == me.id && (!q.containsKey("isread") || n.read == "1".equals(q.get("isread")))) mine.add(n);
		Collections.reverse(mine);
		int start = Int(q.get("pagingStart")), size = q.containsKey("pageSize") ? Int(q.get("pageSize")) : 20;
		JSONArray list = new JSONArray();
		for (int i = start; i < mine.size() && i < start + size; i++)
			list.put(new JSONObject(mine.get(i).json.toString()).put("isread", mine.get(i).read ? 1 : 0).put("myscreenname", me.screenname));
		return Ok().put("notifications", list);
	}

	private JSONObject GetMessages(String action, Map<String, String> q) throws JSONException {
		User me = Session(q);
		if (me == null) return Fail(-1, "not logged in");
		JSONArray list = new JSONArray();
		if (action.equals("get_feed")) {
			Map<Integer, Message> last = new LinkedHashMap<>();
			for (Message m : messages) {
				if (m.senderId != me.id && m.receiverId != me.id) continue;
				int other = m.senderId == me.id ? m.receiverId : m.senderId;
				last.remove(other);
				last.put(other, m);
			}
			List<Integer> order = new ArrayList<>(last.keySet());
			Collections.reverse(order);
			for (int other : order) {
				User u = users.get(other);
				Message m = last.get(other);
				list.put(new JSONObject().put("senderid", other).put("screenname", u.screenname).put("message", m.text).put("date", m.date).put("sender_avatar", Avatar(u)));
			}
		} else {
			int other = Int(q.get("senderid"));
			List<Message> chat = new ArrayList<>();
			for (Message m : messages)
				if ((m.senderId == me.id && m.receiverId == other) || (m.senderId == other && m.receiverId == me.id)) chat.add(m);
			int start = Int(q.get("pagingStart")), size = q.containsKey("pageSize") ? Int(q.get("pageSize")) : 20;
			int from = Math.max(0, chat.size() - start - size), to = Math.max(0, chat.size() - start);
			List<Message> page = new ArrayList<>(chat.subList(from, to));
			Collections.reverse(page);   // newest first: the app turns each page round
			for (Message m : page)
				list.put(new JSONObject().put("id", m.id).put("receiverid", m.receiverId).put("date", m.date).put("message", m.text));
		}
		return Ok().put("messages", list);
	}

	private JSONObject PostMessage(Map<String, String> q) throws JSONException {
		User me = Session(q);
		User to = users.get(Int(q.get("receiverid")));
		if (me == null || to == null || to == me) return Fail(-1, "no such member");
		Message m = new Message();
		m.id = nextId++;
		m.senderId = me.id;
		m.receiverId = to.id;
		m.text = Str(q.get("message"));
		m.date = Now();
		messages.add(m);
		Notify(to.id, "priv_msg", new JSONObject().put("message_senderid", me.id).put("message_sender_screenname", me.screenname)
				.put("message_sender_avatar", Avatar(me)).put("message_text", m.text).put("notification_text", me.screenname + ": " + m.text));
		return Ok().put("blocked", 0);
	}

	private JSONObject DeleteChat(Map<String, String> q) throws JSONException {
		User me = Session(q);
		if (me == null) return Fail(-1, "not logged in");
		int other = Int(q.get("other_memberid"));
		messages.removeIf(m -> (m.senderId == me.id && m.receiverId == other) || (m.senderId == other && m.receiverId == me.id));
		return Ok();
	}

	private JSONObject Comments(String action, Map<String, String> q) throws JSONException {
		Song s = songs.get(Int(q.get("songid")));
		if (s == null) return Fail(-1, "no such song");
		if (action.equals("post")) {
			User me = Session(q);
			String text = Str(q.get("message")).trim();
			if (me == null || text.isEmpty()) return Fail(-1, "cannot comment");
			Comment c = new Comment();
			c.id = nextId++;
			c.songId = s.id;
			c.senderId = me.id;
			c.text = text;
			comments.add(c);
			if (s.memberId != me.id)
				Notify(s.memberId, "comment", new JSONObject().put("message_senderid", me.id).put("message_sender_screenname", me.screenname)
						.put("newsongid", s.id).put("newsongname", s.name).put("message_text", text).put("message_whyinvolved", "yoursong")
						.put("notification_text", me.screenname + " commented on " + s.name));
			for (User u : Mentioned(text))
				Notify(u.id, "mention_comment", new JSONObject().put("message_senderid", me.id).put("message_sender_screenname", me.screenname)
						.put("message_sender_avatar", Avatar(me)).put("newsongid", s.id).put("newsongname", s.name).put("message_text", text)
						.put("notification_text", me.screenname + " mentioned you"));
			return Ok().put("messageId", c.id);
		}
		JSONArray list = new JSONArray();
		for (Comment c : comments)
			if (c.songId == s.id) {
				User u = users.get(c.senderId);
				list.put(new JSONObject().put("senderid", c.senderId).put("screenname", u.screenname).put("avatar", Avatar(u)).put("message", c.text));
			}
		return Ok().put("messages", list);
	}
}
