/*
 * Opens the community screen through the CommunityTest helpers, against a fresh SongtreeServer for
 * each test. It drives the pages the way a member would: clicks, typed text and tab choices, then
 * waits with await for the asynchronous results. Server data is prepared with the SongtreeApiTest
 * helpers, which share the static session token with the screens, so switching tokens in the
 * middle of a test changes what the pages send. Toasts, preferences, views and notifications
 * fetched back from the server are what the tests check.
 */
package com.taltabex.songtree;

import static com.taltabex.songtree.CommunityTest.await;
import static com.taltabex.songtree.CommunityTest.content;
import static com.taltabex.songtree.CommunityTest.items;
import static com.taltabex.songtree.CommunityTest.open;
import static com.taltabex.songtree.CommunityTest.page;
import static com.taltabex.songtree.CommunityTest.songNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.taltabex.common.PrefManager;
import com.taltabex.studio.R;
import com.taltabex.stubs.SongtreeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Community pages reached from menus and profiles: invite, ranking, photos, genre choice, account menu. */
@RunWith(RobolectricTestRunner.class)
public class SongtreePagesTest {
	SongtreeServer server;
	/**
	 * Set by each test from CommunityTest.open.
	 */
	Activity activity;

	@Before
	public void startServer() throws Exception {
		server = new SongtreeServer(0);
		server.start();
		SongtreeApiTest.useServer(server);
	}

	@After
	public void stopServer() { server.stop(); System.clearProperty("songtree.server"); }

	@Test
	public void inviteTakesAFriendsAddressAndSends() throws Exception {
		SongtreeApiTest.register("bob");
		String bob = SongtreeApi.GetUserToken();
		SongtreeApiTest.register("ann");
		int song = SongtreeApiTest.upload("Rock song", "Rock", "Guitar", 0, false);
		SongInfo info = SongtreeApiTest.first("info", l -> SongtreeApi.RetrieveSongInfo(song, l));
		activity = open();
		// The song list is the first page shown; waiting for it makes sure the content exists
		// before DoShowInviteView is called.
		await(() -> page(activity) instanceof SongListView);
		content(activity).DoShowInviteView(info);
		// await gives back what the supplier returned once it is ready, so the page is waited for
		// and cast in one step.
		InviteView invite = await(() -> page(activity) instanceof InviteView ? (InviteView) page(activity) : null);

		TextView input = invite.findViewById(R.id.invite_input_text);
		SearchFilterView found = invite.findViewById(R.id.invite_search_filter);
		input.setText("bob");
		await(() -> items(found).size() > 1);   // the "Artists" heading, then bob
		// Position 1 is bob, below the heading at 0; the click adds him as the first recipient.
		found.performItemClick(null, 1, 0);
		View add = invite.findViewById(R.id.invite_add_mail);
		input.setText("friend@example");   // not an address yet
		// friend@example keeps the add button hidden, while the longer address with a multi-part
		// domain shows it.
		assertEquals(View.GONE, add.getVisibility());
		input.setText("friend@mail.example.co.uk");
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		// Adding the address clears the input for the next one.
		assertEquals("", input.getText().toString());
		// each recipient shows as a button as large as its name
		ViewGroup recipients = invite.findViewById(R.id.invite_recipients);
		// Measured at an exact width of 320 px with free height; the friend's button is child 1,
		// after bob's.
		recipients.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		TextView friend = (TextView) recipients.getChildAt(1);
		assertTrue(friend.getMeasuredWidth() > friend.getPaint().measureText("friend@mail.example.co.uk"));

		SongtreeApi.ClearUserToken();
		// Without a session the click only shows the log-in toast; after ann logs in again, the
		// same button sends.
		invite.findViewById(R.id.invite_send_button).performClick();
		assertEquals("Log-in to send invitations", ShadowToast.getTextOfLatestToast());
		SongtreeApiTest.first("login", l -> SongtreeApi.Login("ann@example.org", "pw-ann", l));
		invite.findViewById(R.id.invite_send_button).performClick();
		await(() -> "Invitations sent!".equals(ShadowToast.getTextOfLatestToast()));
		SongtreeApi.SetUserToken(bob);
		// Bob's unread notes show an Invite from ann, so the click reached the server.
		List<NotificationInfo> notes = SongtreeApiTest.first("notes", l -> SongtreeApi.GetNotifications(SongtreeApi.NotificationState.Unread, 0, 20, bob, l));
		assertEquals(NotificationInfo.Action.Invite, notes.get(0).action);
		assertEquals("ann", notes.get(0).messageSenderScreenName);
	}

	@Test
	public void rankFromTheProfileOpensTheTopArtists() throws Exception {
		SongtreeApiTest.register("ann");
		SongtreeApiTest.upload("Rock song", "Rock", "Guitar", 0, false);
		activity = open();
		await(() -> page(activity) instanceof SongListView);
		content(activity).ShowMyProfile();
		UserProfileView profile = await(() -> page(activity) instanceof UserProfileView ? (UserProfileView) page(activity) : null);
		await(() -> CommunityTest.texts(profile).contains("ann"));
		// Tapping the rank opens the top artists results, where ann, the only uploader, ranks 1.
		profile.findViewById(R.id.user_rank_container).performClick();
		ResultsView ranks = await(() -> page(activity) instanceof ResultsView ? (ResultsView) page(activity) : null);
		SearchResult first = (SearchResult) await(() -> items(ranks).isEmpty() ? null : items(ranks).get(0));
		assertEquals("ann", first.name);
		assertEquals(1, first.coolRank);
	}

	@Test
	public void photosTabListsTheMembersPictures() throws Exception {
		SongtreeApiTest.register("ann");
		File png = File.createTempFile("pic", ".png");
		Files.write(png.toPath(), new byte[] { 1, 2, 3 });
		SongtreeApiTest.call("avatar", l -> SongtreeApi.UploadAvatar(png.getPath(), true, SongtreeApi.GetUserToken(), l));
		int image = SongtreeApiTest.<List<SearchResult>>first("photos", l -> SongtreeApi.GetUserPhotos(SongtreeApi.GetUserToken(), 0, l)).get(0).id;
		activity = open();
		await(() -> page(activity) instanceof SongListView);
		content(activity).ShowMyProfile();
		UserProfileView profile = await(() -> page(activity) instanceof UserProfileView ? (UserProfileView) page(activity) : null);
		await(() -> CommunityTest.texts(profile).contains("ann"));
		// Picks the Photos tab directly; the profile's photosList is read after the tab is chosen.
		profile.OnSectionTabSelected(ProfileSections.Photos);
		PhotosListView photos = profile.photosList;
		// results and mainImageId fill in after the photo request, and the picture's view is
		// tagged with its id.
		await(() -> photos.results != null && photos.results.size() == 1);
		assertEquals(image, photos.mainImageId);
		await(() -> photos.findViewWithTag(image) != null);
	}

	@Test
	public void genreChoiceHidesTheOtherGenres() throws Exception {
		SongtreeApiTest.register("ann");
		SongtreeApiTest.upload("Rock song", "Rock", "Guitar", 0, false);
		SongtreeApiTest.upload("Jazz song", "Jazz", "Piano", 0, false);
		activity = open();
		// Both songs are listed before any genre choice applies.
		await(() -> songNames(page(activity)).size() == 2);

		SelectGenreFragment.CreateAndShow(activity, true);
		DialogFragment dialog = await(() -> (DialogFragment) activity.getFragmentManager().findFragmentByTag(SelectGenreFragment.THE_TAG));
		View root = await(dialog::getView);
		assertEquals(View.INVISIBLE, root.findViewById(R.id.genre_submit).getVisibility());   // nothing chosen yet
		((ToggleButton) root.findViewById(R.id.button4)).performClick();   // jazz and classical
		root.findViewById(R.id.genre_submit).performClick();
		// The saved preference lists the genres to leave out: jazz stays out of it and rock is in
		// it.
		assertFalse(PrefManager.LoadString(SelectGenreFragment.SONG_FILTER_TAG).contains("jazz"));
		assertTrue(PrefManager.LoadString(SelectGenreFragment.SONG_FILTER_TAG).contains("rock"));

		// the member's choice is kept by the server too: the list keeps only jazz
		SongListView list = content(activity).ShowSongList(SongSort.Date, SongFilter.None, "", SongType.All, true);
		await(() -> songNames(list).equals(List.of("Jazz song")));
	}

	@Test
	public void accountMenuLogsOut() throws Exception {
		SongtreeApiTest.register("ann");
		activity = open();
		// The top bar shows the member's name once the session is read.
		TextView name = await(() -> activity.findViewById(R.id.topbar_user_name));
		await(() -> "ann".contentEquals(name.getText()));
		activity.findViewById(R.id.topbar_user).performClick();
		DialogFragment menu = await(() -> (DialogFragment) activity.getFragmentManager().findFragmentByTag("only_one_songtree_account_menu_at_a_time"));
		View root = await(menu::getView);
		// With a session, the log-in button is hidden in the account menu.
		assertEquals(View.GONE, root.findViewById(R.id.login_btn).getVisibility());
		root.findViewById(R.id.logout_btn).performClick();
		// Logging out clears the token, and the top bar then stops showing ann.
		await(() -> !SongtreeApi.HaveUserToken());
		await(() -> !"ann".contentEquals(name.getText()));
	}

	@Test
	public void accountMenuCompletesTheRegistrationOfADeviceAccount() throws Exception {
		SongtreeApi.ClearUserToken();
		SongtreeApiTest.first("login", l -> SongtreeApi.SimpleLogin("phone", l));
		activity = open();
		CommunityTest.<View>await(() -> activity.findViewById(R.id.topbar_user)).performClick();
		DialogFragment menu = await(() -> (DialogFragment) activity.getFragmentManager().findFragmentByTag("only_one_songtree_account_menu_at_a_time"));
		// The menu of a device-only account offers to complete the registration, which opens the
		// login dialog.
		CommunityTest.<View>await(menu::getView).findViewById(R.id.complete_registration_btn).performClick();
		DialogFragment login = await(() -> (DialogFragment) activity.getFragmentManager().findFragmentByTag(SongtreeLoginDialog.THE_TAG));
		View root = await(login::getView);
		((TextView) root.findViewById(R.id.songtree_registration_email)).setText("dev@example.org");
		((TextView) root.findViewById(R.id.songtree_registration_password)).setText("pw-dev");
		root.findViewById(R.id.songtree_registration_ok_btn).performClick();
		// After OK the account becomes fully registered, and the new address and password then log
		// in.
		await(SongtreeApi::IsUserFullyRegistered);
		assertTrue(SongtreeApiTest.<LoginResult>first("login", l -> SongtreeApi.Login("dev@example.org", "pw-dev", l)).valid);
	}
}
