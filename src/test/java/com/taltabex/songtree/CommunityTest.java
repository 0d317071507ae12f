/*
 * Runs the community screens end to end in Robolectric against a local SongtreeServer that each
 * test starts and stops. Tests seed users, songs, follows, messages and comments through
 * SongtreeApiTest, then clear or set the user token to choose whether a session exists before
 * open() shows the fullscreen community activity. Server replies arrive asynchronously, so checks
 * go through await, which polls a supplier until it gives a value, and settle, which pumps the
 * main looper for a short while. page() returns the current content view, and find, items,
 * songNames and texts read what it shows.
 */
package com.taltabex.songtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltabex.common.CommonUtilities;
import com.taltabex.studio.R;
import com.taltabex.stubs.SongtreeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The community screens (song list, player, likes, menu pages) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	SongtreeServer server;
	Activity activity;

	@Before
	public void startServer() throws Exception {
		// Port 0 is passed at construction; the error-box test reads the port the server ended up
		// with through getPort.
		server = new SongtreeServer(0);
		server.start();
		SongtreeApiTest.useServer(server);
	}

	@After
	public void stopServer() { server.stop(); System.clearProperty("songtree.server"); }

	/**
	 * Opens the community screen; the player service is bound as the system would bind it. A
	 * release build carries its Facebook app id in the manifest; here it is set for the login dialog.
	 */
	static Activity open() {
		com.facebook.FacebookSdk.setApplicationId("1234");
		// The intent carries the player service's init action; Robolectric hands back the binder
		// registered below when the app binds with this intent, so the activity connects to a
		// SongtreePlayerService set up here.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SongtreePlayerService.class).setAction("songtree_player_service_intent_action_INIT");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(i,
				new ComponentName(RuntimeEnvironment.getApplication(), SongtreePlayerService.class), Robolectric.setupService(SongtreePlayerService.class).onBind(i));
		return Robolectric.buildActivity(CommunityActivityFullscreen.class).setup().get();
	}

	static CommunityContentFragment content(Activity a) {
		// The content fragment is reached through the community fragment's tag, so this works only
		// after open() has attached that fragment.
		return ((SongtreeCommunityFragment) a.getFragmentManager().findFragmentByTag("songtree_fragment")).GetContentFragment();
	}

	/** Waits until the supplier gives something (not null, not false). */
	static <T> T await(Supplier<T> s) {
		// A one-element array holds the latest value because a lambda cannot assign a local; the
		// value returned is the one from the poll that ended the wait, so a Boolean supplier
		// yields TRUE and any other supplier yields its object.
		Object[] got = new Object[1];
		SongtreeApiTest.until(() -> { got[0] = s.get(); return got[0] != null && !Boolean.FALSE.equals(got[0]); });
		@SuppressWarnings("unchecked") T t = (T) got[0];
		return t;
	}

	static void settle() {
		// Pumps the main looper for about 300 ms in 5 ms steps, so callbacks posted from other
		// threads during that time also run; an interrupt just ends that sleep early.
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); try { Thread.sleep(5); } catch (InterruptedException e) { } }
	}

	/** The page shown in the content area. */
	static View page(Activity a) { return a.findViewById(R.id.content_view); }

	/**
	 * Depth-first search that checks the root first and returns the first view of the class, or
	 * null when there is none.
	 */
	static <T extends View> T find(View root, Class<T> cls) {
		if (cls.isInstance(root)) return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T t = find(((ViewGroup) root).getChildAt(i), cls);
				if (t != null) return t;
			}
		return null;
	}

	static List<Object> items(View root) {
		List<Object> out = new ArrayList<>();
		// Expects a ListView under root; with none, the getAdapter call throws. A null adapter
		// gives an empty list, and null items are skipped.
		ListView list = find(root, ListView.class);
		Adapter ad = list.getAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++) if (ad.getItem(i) != null) out.add(ad.getItem(i));
		return out;
	}

	static List<String> songNames(View root) {
		List<String> n = new ArrayList<>();
		// Only SongInfo entries count, so any other rows in the adapter are left out of the names.
		for (Object o : items(root)) if (o instanceof SongInfo) n.add(((SongInfo) o).name);
		return n;
	}

	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		// A view that is not visible contributes nothing, nor do its children, so text in hidden
		// views never satisfies a contains check.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Uploads a song whose file the media player opens: its length and how long it takes to prepare, in ms. */
	static int playableSong(String name, int duration, int preparationDelay) throws Exception {
		// The song is uploaded and then read back to get the file name the server stored;
		// registering that name with a duration and a preparation delay lets ShadowMediaPlayer
		// prepare and play it.
		int id = SongtreeApiTest.upload(name, "Rock", "Guitar", 0, false);
		SongInfo info = SongtreeApiTest.first("info", l -> SongtreeApi.RetrieveSongInfo(id, l));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.filename), new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
		return id;
	}

	static boolean loginShown(Activity a) {
		// Settling first lets a dialog added through a posted fragment transaction attach before
		// the tag lookup.
		settle();
		return a.getFragmentManager().findFragmentByTag(SongtreeLoginDialog.THE_TAG) != null;
	}

	@Test
	public void songListShowsTheServerSongsAndFilters() throws Exception {
		SongtreeApiTest.register("ann");
		SongtreeApiTest.upload("Rock song", "Rock", "Guitar", 0, false);
		SongtreeApiTest.upload("Jazz song", "Jazz", "Piano", 0, false);
		SongtreeApiTest.upload("Soul song", "R&B", "Bass Guitar", 0, false);
		// With the token cleared, the list still has to load all three songs, so browsing works
		// without a session.
		SongtreeApi.ClearUserToken();
		activity = open();
		await(() -> songNames(page(activity)).size() == 3);

		SongListView list = (SongListView) page(activity);
		list.ShowListBookmarked();   // needs a session
		assertEquals("Log-in to show your favourite songs", ShadowToast.getTextOfLatestToast());
		list.ShowListByGenre("Jazz", false);
		await(() -> songNames(list).equals(List.of("Jazz song")));
		assertTrue(texts(list).contains("Filtered by genre: Jazz"));
		list.ShowListByGenre("Blues", false);
		await(() -> texts(list).contains("Sorry, no songs belonging to this genre yet!"));
		assertTrue(songNames(list).isEmpty());
		list.ShowListByGenre("R&B", false);   // names with "&" and spaces reach the server whole
		await(() -> songNames(list).equals(List.of("Soul song")));
		list.ShowListByInstrument("Bass Guitar", false);
		await(() -> songNames(list).equals(List.of("Soul song")));
	}

	@Test
	public void playingFromTheListCountsAPlayAndLikeAsksForLogin() throws Exception {
		SongtreeApiTest.register("ann");
		int song = playableSong("Rock song", 60000, 0);
		SongtreeApi.ClearUserToken();
		activity = open();
		// The supplier returns null until the page holds one song, which keeps await polling; then
		// the list view itself is returned.
		SongListView list = await(() -> songNames(page(activity)).size() == 1 ? (SongListView) page(activity) : null);
		View item = await(() -> find(list, SongListItem.class));
		item.findViewById(R.id.si_play).performClick();

		AudioPlayerView panel = activity.findViewById(R.id.audio_player_panel);
		await(() -> panel.getVisibility() == View.VISIBLE && texts(panel).contains("Rock song"));
		// Starting playback from the row must make the server count exactly one play.
		await(() -> SongtreeApiTest.<SongInfo>first("info", l -> SongtreeApi.RetrieveSongInfo(song, l)).playCount == 1);

		panel.findViewById(R.id.like).performClick();   // no session: the login dialog opens
		assertTrue(loginShown(activity));
		// Google's and Facebook's logins start their libraries' activities, as on a device.
		shadowOf(activity.getApplication()).checkActivities(true);
		View login = activity.getFragmentManager().findFragmentByTag(SongtreeLoginDialog.THE_TAG).getView();
		login.findViewById(R.id.songtree_login_google_btn).performClick();
		assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		login.findViewById(R.id.songtree_login_facebook_btn).performClick();
		assertEquals("com.facebook.FacebookActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Once logged in through the API, the same like button is expected to reach the server:
		// the song's likes become 1 and the button turns Checked.
		SongtreeApiTest.first("login", l -> SongtreeApi.Login("ann@example.org", "pw-ann", l));
		panel.findViewById(R.id.like).performClick();
		await(() -> SongtreeApiTest.<SongInfo>first("info", l -> SongtreeApi.RetrieveSongInfo(song, l)).numLikes == 1);
		await(() -> ((com.taltabex.common.CounterTextButton) panel.findViewById(R.id.like)).GetState() == com.taltabex.common.Tristate.State.Checked);
	}

	@Test
	public void seekingASongOfUnknownLengthBeforeItIsReadyStillPlaysIt() throws Exception {
		SongtreeApiTest.register("ann");
		// A duration of -1 registers the media with no known length.
		int song = playableSong("Rock song", -1, 0);
		activity = open();
		await(() -> page(activity) instanceof SongListView);
		content(activity).ShowSongFocus(song);
		SongDetailView detail = await(() -> page(activity) instanceof SongFocusView ? ((SongFocusView) page(activity)).GetSongDetailView() : null);
		View wave = detail.findViewById(R.id.waveform);
		await(() -> detail.GetSongInfo() != null && wave.getWidth() > 0);
		// a tap on the waveform starts the song and asks for a seek before the player is prepared
		wave.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, wave.getWidth() / 4f, wave.getHeight() / 2f, 0));
		wave.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, wave.getWidth() / 4f, wave.getHeight() / 2f, 0));
		AudioPlayerView panel = activity.findViewById(R.id.audio_player_panel);   // shown when playback starts
		await(() -> panel.getVisibility() == View.VISIBLE && texts(panel).contains("Rock song"));
	}

	@Test
	public void playingAnotherSongWhileTheFirstIsStillLoadingPlaysTheOneAskedFor() throws Exception {
		SongtreeApiTest.register("ann");
		// A 60000 ms preparation delay keeps the first song loading for longer than any wait in
		// this test.
		playableSong("Slow song", 60000, 60000);
		playableSong("Quick song", 60000, 0);
		activity = open();
		SongListView list = await(() -> songNames(page(activity)).size() == 2 ? (SongListView) page(activity) : null);
		Adapter rows = find(list, ListView.class).getAdapter();
		SongListItem slow = null, quick = null;
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof SongInfo) {
				// getView builds a row for each SongInfo item directly from the adapter, so both
				// rows exist whether or not the list has laid them out.
				SongListItem item = (SongListItem) rows.getView(i, null, find(list, ListView.class));
				if (item.GetSongInfo().name.startsWith("Slow")) slow = item; else quick = item;
			}
		slow.findViewById(R.id.si_play).performClick();   // still loading when the next tap comes
		quick.findViewById(R.id.si_play).performClick();
		AudioPlayerView panel = activity.findViewById(R.id.audio_player_panel);
		await(() -> panel.getVisibility() == View.VISIBLE && texts(panel).contains("Quick song"));
		// The first song's play button must be back at Normal, not left showing a load or playback
		// that was replaced.
		assertEquals(com.taltabex.common.Tristate.State.Normal, ((com.taltabex.common.TristateImageButton) slow.findViewById(R.id.si_play)).GetState());
	}

	@Test
	public void notificationsPageNeedsLoginThenListsTheNews() throws Exception {
		SongtreeApiTest.register("ann");
		// Ann's id and token are read while her session is current, since registering bob replaces
		// the token.
		int ann = SongtreeApiTest.myId();
		String annToken = SongtreeApi.GetUserToken();
		SongtreeApiTest.register("bob");
		// Bob follows ann, which should leave ann one NewFollower notification.
		SongtreeApiTest.call("follow", l -> SongtreeApi.SetFollowUser(ann, true, SongtreeApi.GetUserToken(), l));
		SongtreeApi.ClearUserToken();
		activity = open();
		await(() -> page(activity) instanceof SongListView);

		activity.findViewById(R.id.menu_notification_btn).performClick();
		assertTrue(loginShown(activity));
		// Without a session the notifications page must not replace the song list.
		assertFalse(page(activity) instanceof NotificationsView);

		SongtreeApi.SetUserToken(annToken);
		activity.findViewById(R.id.menu_notification_btn).performClick();
		NotificationsView notes = await(() -> page(activity) instanceof NotificationsView ? (NotificationsView) page(activity) : null);
		await(() -> items(notes).size() == 1);
		assertEquals(NotificationInfo.Action.NewFollower, ((NotificationInfo) items(notes).get(0)).action);
		View row = await(() -> find(notes, NotificationInfoView.class));
		assertTrue(texts(row).contains("bob is now following you"));
		row.performClick();   // opens the follower's profile
		UserProfileView profile = await(() -> page(activity) instanceof UserProfileView ? (UserProfileView) page(activity) : null);
		await(() -> texts(profile).contains("bob"));
	}

	@Test
	public void inboxOpensTheConversationAndSends() throws Exception {
		SongtreeApiTest.register("ann");
		int ann = SongtreeApiTest.myId();
		String annToken = SongtreeApi.GetUserToken();
		SongtreeApiTest.register("bob");
		String bobToken = SongtreeApi.GetUserToken();
		SongtreeApiTest.call("sent", l -> SongtreeApi.SendMessage("hello ann", bobToken, ann, l));
		SongtreeApi.SetUserToken(annToken);
		activity = open();
		await(() -> page(activity) instanceof SongListView);

		// LoadMessagesPage has to report true for the inbox to be requested.
		assertTrue(content(activity).LoadMessagesPage());
		MessagesListView inbox = await(() -> page(activity) instanceof MessagesListView ? (MessagesListView) page(activity) : null);
		MessagesFeedInfo feed = (MessagesFeedInfo) await(() -> items(inbox).size() == 1 ? items(inbox).get(0) : null);
		assertEquals("hello ann", feed.message);
		View row = await(() -> find(inbox, MessagesFeedInfoView.class));
		row.performClick();

		MessagesConversationView chat = await(() -> page(activity) instanceof MessagesConversationView ? (MessagesConversationView) page(activity) : null);
		await(() -> items(chat).size() == 1);
		MessageInfoView bubble = await(() -> find(chat, MessageInfoView.class));
		MessageInfoView[] tapped = {null};
		// The bubble's listener is replaced with one that records its argument, so the check shows
		// a click hands the listener the bubble itself.
		bubble.SetListener(m -> tapped[0] = m);
		bubble.performClick();
		assertEquals(bubble, tapped[0]);
		((TextView) chat.findViewById(R.id.edit_text_chat)).setText("hi bob");
		chat.findViewById(R.id.send_message).performClick();
		SongtreeApi.SetUserToken(bobToken);
		// Read with bob's token, the conversation must hold two messages: bob's greeting and the
		// reply sent from the chat box.
		await(() -> SongtreeApiTest.<ArrayList<MessageInfo>>first("msgs", l -> SongtreeApi.GetMessages(bobToken, ann, l, 10, 0)).size() == 2);
	}

	@Test
	public void longPressOnTheInboxFooterOpensNoMenu() throws Exception {
		SongtreeApiTest.register("ann");
		activity = open();
		await(() -> page(activity) instanceof SongListView);
		server.stop();   // the inbox can not load and shows its footer
		assertTrue(content(activity).LoadMessagesPage());
		MessagesListView inbox = await(() -> page(activity) instanceof MessagesListView ? (MessagesListView) page(activity) : null);
		ListView list = find(inbox, ListView.class);
		// After the failed load the footer is the list's only child, so there are no message rows.
		View footer = await(() -> list.getFooterViewsCount() == 1 && list.getChildCount() == 1 ? list.getChildAt(0) : null);
		// Returning false means no context menu was shown for the footer.
		assertFalse(list.showContextMenuForChild(footer));
	}

	@Test
	public void searchFindsAMemberAndOpensTheProfileToFollow() throws Exception {
		SongtreeApiTest.register("annabel");
		int ann = SongtreeApiTest.myId();
		SongtreeApiTest.upload("Annabel's tune", "Pop", "Vocals", 0, false);
		SongtreeApiTest.register("bob");
		activity = open();
		await(() -> page(activity) instanceof SongListView);

		activity.findViewById(R.id.topbar_search).performClick();
		SearchView search = await(() -> page(activity) instanceof SearchView ? (SearchView) page(activity) : null);
		// Only the partial name is typed; the wait picks the result whose name is the full member
		// name.
		find(search, android.widget.EditText.class).setText("annab");
		SearchResult found = (SearchResult) await(() -> {
			for (Object o : items(search)) if (o instanceof SearchResult && "annabel".equals(((SearchResult) o).name)) return o;
			return null;
		});
		ListView results = find(search, ListView.class);
		// The position is found by identity in the adapter, so a click on the row holding that
		// exact result opens its profile.
		results.performItemClick(results, indexOf(results, found), 0);

		UserProfileView profile = await(() -> page(activity) instanceof UserProfileView ? (UserProfileView) page(activity) : null);
		await(() -> texts(profile).contains("annabel") && songNames(profile).equals(List.of("Annabel's tune")));
		profile.findViewById(R.id.follow_button).performClick();
		// Polled with bob's token, so following turns true once his follow of annabel reaches the
		// server.
		await(() -> SongtreeApiTest.<UserInfo>first("user", l -> SongtreeApi.GetUserInfo(ann, SongtreeApi.GetUserToken(), -1, l)).following);
		await(() -> profile.findViewById(R.id.follow_button).isSelected());
	}

	static int indexOf(ListView list, Object item) {
		// Compares by reference and returns -1 when the item is not in the adapter.
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) == item) return i;
		return -1;
	}

	@Test
	public void genreGridFiltersTheSongList() throws Exception {
		SongtreeApiTest.register("ann");
		SongtreeApiTest.upload("Rock song", "Rock", "Guitar", 0, false);
		SongtreeApiTest.upload("Jazz song", "Jazz", "Piano", 0, false);
		activity = open();
		await(() -> page(activity) instanceof SongListView);
		activity.findViewById(R.id.menu_genre_btn).performClick();
		SongFilterView grid = await(() -> page(activity) instanceof SongFilterView ? (SongFilterView) page(activity) : null);
		android.widget.GridView g = find(grid, android.widget.GridView.class);
		await(() -> g.getAdapter() != null && g.getAdapter().getCount() == 2);
		// The grid's order is not fixed, so item 0's name decides; with two genres, Jazz is at
		// index 0 or else 1.
		int jazz = ((SongtreeApi.InstrumentInfo) g.getAdapter().getItem(0)).name.equals("Jazz") ? 0 : 1;
		g.performItemClick(null, jazz, 0);
		await(() -> page(activity) instanceof SongListView && songNames(page(activity)).equals(List.of("Jazz song")));
	}

	@Test
	public void songPageShowsCommentsAndPostsOne() throws Exception {
		SongtreeApiTest.register("ann");
		int song = SongtreeApiTest.upload("Rock song", "Rock", "Guitar", 0, false);
		SongtreeApiTest.call("comment", l -> SongtreeApi.PostComment(song, SongtreeApi.GetUserToken(), "first!", 0, l));
		SongtreeApi.ClearUserToken();
		activity = open();
		await(() -> page(activity) instanceof SongListView);
		content(activity).ShowSongFocus(song);
		SongFocusView focus = await(() -> page(activity) instanceof SongFocusView ? (SongFocusView) page(activity) : null);
		CommentsView comments = focus.GetCommentsView();
		await(() -> items(comments).size() == 1 && ((CommentInfo) items(comments).get(0)).message.equals("first!"));

		// The comments view's child 1 is used as the input row, whose child 0 is the text field
		// and child 1 the send button.
		ViewGroup input = (ViewGroup) comments.getChildAt(1);
		TextView field = (TextView) input.getChildAt(0);
		field.setText("second");
		input.getChildAt(1).performClick();   // no session: refused
		// Without a session the post is refused and the list still holds only the seeded comment.
		assertEquals(1, items(comments).size());
		SongtreeApiTest.first("login", l -> SongtreeApi.Login("ann@example.org", "pw-ann", l));
		input.getChildAt(1).performClick();
		await(() -> items(comments).size() == 2);
		// A successful post clears the input field.
		assertEquals("", field.getText().toString());
	}

	@Test
	public void aTapOnANodeOfTheSongTreeLoadsThatSong() throws Exception {
		SongtreeApiTest.register("ann");
		int root = SongtreeApiTest.upload("Root", "Rock", "Guitar", 0, false);
		int overdub = SongtreeApiTest.upload("Overdub", "Rock", "Bass", root, false);
		activity = open();
		await(() -> page(activity) instanceof SongListView);
		content(activity).ShowSongFocus(root);
		SongFocusView focus = await(() -> page(activity) instanceof SongFocusView ? (SongFocusView) page(activity) : null);
		TreeView tree = focus.GetSongDetailView().GetTreeView();
		await(() -> focus.GetSongDetailView().GetSongInfo() != null && tree.getWidth() > 0);
		// the overdub's node: second row of two, centred
		float x = tree.getWidth() / 2f, y = tree.getHeight() * 0.75f;
		// The tap and settle are repeated until the song changes, since the tree may not accept
		// taps at first; assertTrue requires the tree to consume each down event.
		await(() -> {
			assertTrue(tree.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0)));
			tree.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
			settle();
			return focus.GetSongDetailView().GetSongInfo().id == overdub;
		});
	}

	@Test
	public void errorBoxRetriesWhenTheServerComesBack() throws Exception {
		// The port is kept so the replacement server comes back at the address the app already
		// uses.
		int port = server.getPort();
		server.stop();
		activity = open();
		View box = activity.findViewById(R.id.error_msg_box);
		await(() -> box.getVisibility() == View.VISIBLE);
		server = new SongtreeServer(port);
		server.start();
		SongtreeApiTest.register("ann");
		SongtreeApiTest.upload("Late song", "Rock", "Guitar", 0, false);
		box.findViewById(R.id.error_retry_button).performClick();
		await(() -> page(activity) instanceof SongListView && songNames(page(activity)).equals(List.of("Late song")));
		// After a successful retry the error box is hidden again.
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void coverListOpensTheCoversOfAnArtist() throws Exception {
		SongtreeApiTest.register("ann");
		// Only this upload is given an artist name, so the cover list should have exactly one row.
		SongtreeApiTest.tryUpload("Yesterday", "Pop", "Vocals", 0, false, "The Beatles");
		SongtreeApiTest.upload("Own song", "Pop", "Guitar", 0, false);
		activity = open();
		await(() -> songNames(page(activity)).size() == 2);
		content(activity).ShowCoversList(false);
		androidx.recyclerview.widget.RecyclerView covers = await(() -> activity.findViewById(R.id.cover_list));
		View row = await(() -> covers.getChildCount() == 1 ? covers.getChildAt(0) : null);
		assertTrue(texts(row).contains("The Beatles"));
		row.performClick();
		await(() -> page(activity) instanceof SongListView && songNames(page(activity)).equals(List.of("Yesterday")));
	}

	@Test
	public void coverListShowsWhenTheArtistsCanNotBeLoaded() throws Exception {
		activity = open();
		await(() -> page(activity) instanceof SongListView);
		server.stop();
		// The server is stopped before covers are requested: the progress bar has to hide and the
		// list stay visible although the load fails.
		content(activity).ShowCoversList(false);
		View progress = await(() -> activity.findViewById(R.id.cover_progress_bar));
		await(() -> progress.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cover_list).getVisibility());
	}

	/** The Songtree edition's wizard, which its community screen opens with: Sing, then one of two. */
	static void singOn(Activity a, int choice) {
		// The explicit type argument makes await return a View, so performClick can be called on
		// its result.
		CommunityTest.<View>await(() -> a.findViewById(R.id.find_bases)).performClick();
		SongtreeStudioWizard sing = await(() -> {
			SongtreeStudioWizard w = (SongtreeStudioWizard) content(a).getFragmentManager().findFragmentByTag(SongtreeStudioWizard.WizardFragmentTag);
			// The wizard is accepted only in sing mode and once its view exists, so the choice
			// button can be found.
			return w.wizardMode == SongtreeStudioWizard.WizardMode.WizardModeSingCoverOrOriginal && w.getView() != null ? w : null;
		});
		sing.getView().findViewById(choice).performClick();
	}

	@Test
	public void wizardsSingChoicesFindWhatWantsVocals() throws Exception {
		SongtreeApiTest.register("ann");
		// Element 1 of tryUpload's result is taken as the new song's id.
		int duet = (Integer) SongtreeApiTest.tryUpload("Duet", "Pop", "Piano", 0, false, "Adele")[1];
		SongtreeApiTest.tryUpload("Solo", "Rock", "Guitar", 0, false, "Queen");
		// Marks that song as wanting vocals, which makes it the one both sing choices should find.
		SongtreeApiTest.call("finished", l -> SongtreeApi.SetInstrumentsWanted(RuntimeEnvironment.getApplication(), duet, "vocals", SongtreeApi.GetUserToken(), l));
		// ReflectionHelpers sets the static flavor field on CommonUtilities to "songtree", so
		// open() shows the Songtree edition's screen.
		ReflectionHelpers.setStaticField(CommonUtilities.class, "flavor", "songtree");

		activity = open();
		singOn(activity, R.id.find_cover);   // on the original
		await(() -> page(activity) instanceof SongListView && songNames(page(activity)).equals(List.of("Duet")));

		activity = open();
		singOn(activity, R.id.find_bases);   // on a cover
		androidx.recyclerview.widget.RecyclerView covers = await(() -> activity.findViewById(R.id.cover_list));
		View row = await(() -> covers.getChildCount() > 0 ? covers.getChildAt(0) : null);
		// Only the song with an artist that wants vocals should be listed, so the cover list holds
		// one row.
		assertEquals(1, covers.getChildCount());
		assertTrue(texts(row).contains("Adele"));
	}
}
