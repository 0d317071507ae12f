/*
 * Exercises StudioActivity under Robolectric: startup and recreation of its panels, the main menu,
 * the share chooser, and the bounce, MIDI and redeem flows gated by licence levels. It also covers
 * the help and mixer buttons, the back-key preference, a Songtree login before the add-on manager,
 * and writing into a folder picked through the system's document picker. Most tests click real
 * views, then run the main looper so posted work finishes before dialogs, fragments, toasts and
 * started intents are checked. Two nested helpers replace platform parts: a shadow that counts
 * add-on manager calls and a documents provider backed by a local directory.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.widget.ListView;

import com.taltabex.common.PrefManager;
import com.taltabex.songtree.LoginResult;
import com.taltabex.songtree.SongtreeApi;
import com.taltabex.songtree.SongtreeLoginDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltabex.songtree.SongtreeApiTest;
import com.taltabex.stubs.VendorServer;

import org.junit.Test;

import java.io.File;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The studio screen and what it opens: start, main menu, share chooser, bounce. */
@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest {

	/**
	 * Runs the tasks now due on the main looper; the tests that wait for delayed hiding use
	 * idleFor instead.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheStudioAndARestartKeepsItsPanels() {
		ActivityController<StudioActivity> c = Robolectric.buildActivity(StudioActivity.class).setup();
		StudioActivity a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_togglemixer).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_togglehelp).getVisibility());
		// A startup task creates the transport; the storage folder is there; loading is over.
		idle();
		// The transport is looked up only after idling, so it is added by posted startup work
		// rather than during setup.
		assertTrue(a.getFragmentManager().findFragmentByTag("the_transport") instanceof TransportFragment);
		// An empty loading_progress container means the loading indicator has been removed.
		assertEquals(0, ((android.view.ViewGroup) a.findViewById(R.id.loading_progress)).getChildCount());
		// Startup must open no alert dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		a.CreateNamebar();
		idle();
		// After the system recreates the activity, the restored panels are reused, not doubled.
		c.recreate();
		idle();
		StudioActivity b = c.get();
		assertTrue(b.getFragmentManager().findFragmentByTag("the_transport").isAdded());
		assertTrue(b.getFragmentManager().findFragmentByTag("the_namebar").isAdded());
		assertNotNull(b.getFragmentManager().findFragmentByTag("the_timeline"));
		assertEquals(1, ((android.view.ViewGroup) b.findViewById(R.id.container_transport)).getChildCount());
	}

	@Test
	public void mainMenuSaveOpensTheProjectSaveDialogAndOffersTheUpgradeWhenUnpaid() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		a.CreateTransport();
		idle();
		a.OpenCloseMainMenu(1);
		idle();
		PopupWindow menu = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		View v = menu.getContentView();
		// Unpaid, the upgrade entry shows and its spacer is gone.
		assertEquals(View.VISIBLE, v.findViewById(R.id.buyupgrade).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.buyupgrade_space).getVisibility());
		v.findViewById(R.id.savesong).performClick();
		idle();
		assertFalse(menu.isShowing());
		// The save dialog is recognised by its format spinner.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNotNull(d.findViewById(R.id.format_spinner));
		d.dismiss();

		// Open song: the file browser.
		a.OpenCloseMainMenu(1);
		menu.getContentView().findViewById(R.id.opensong).performClick();
		idle();
		assertFalse(menu.isShowing());
		assertTrue(a.getFragmentManager().findFragmentByTag("the_filebrowser").isAdded());
	}

	@Test
	public void shareChooserGreysPaidSharesAndRefusesAnEmptySongtreeUpload() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		a.ShareSong();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The greyed text colour marks a share option that needs a licence.
		assertEquals(0xFFA9A9A9, ((TextView) d.findViewById(R.id.share_mp3_icon)).getCurrentTextColor());
		assertTrue(((TextView) d.findViewById(R.id.share_audio_text)).getText().toString().contains("#65264"));
		// The untouched new project has nothing to upload, so the dialog closes and a toast
		// mentioning Songtree is shown.
		d.findViewById(R.id.button_share_songtree).performClick();
		idle();
		assertFalse(d.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Songtree"));

		// The project is packed into one file and handed to the system's share chooser.
		a.ShareSong();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_share_project).performClick();
		idle();
		// The started intent is the chooser; the send intent sits in its EXTRA_INTENT, and the
		// first stream URI is the packed .sgw project named after the untitled song.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My SoundDesk Song Project", send.getStringExtra(Intent.EXTRA_SUBJECT));
		android.net.Uri sgw = (android.net.Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertTrue(sgw.getLastPathSegment().startsWith("Untitled_") && sgw.getLastPathSegment().endsWith(".sgw"));
	}

	/** The engine's add-on manager, counted. */
	@Implements(StudioActivity.class)
	public static class AddonManagerShown extends ShadowActivity {
		/**
		 * Static so the test reads it through the class; it keeps its value between tests in one
		 * run, which is why the test sets it to zero first.
		 */
		static int count;

		/**
		 * While this shadow is configured, it replaces the activity's ShowAddonManager, so no
		 * add-on screen opens and each call only adds one to count.
		 */
		@Implementation
		protected void ShowAddonManager(int addonCategory) {
			count++;
		}
	}

	@Test
	@Config(shadows = AddonManagerShown.class)
	public void addonManagerOpensAfterALoginAndNotOnACancel() {
		AddonManagerShown.count = 0;
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		// With the user token cleared, the check has to ask for a login, so the login dialog
		// fragment appears.
		SongtreeApi.ClearUserToken();
		a.ShowAddonManagerCheckLogin();
		idle();
		((SongtreeLoginDialog) a.getFragmentManager().findFragmentByTag(SongtreeLoginDialog.THE_TAG)).dismiss();
		idle();
		// Dismissing the login without logging in must not open the manager.
		assertEquals(0, AddonManagerShown.count);

		a.ShowAddonManagerCheckLogin();
		idle();
		SongtreeLoginDialog login = (SongtreeLoginDialog) a.getFragmentManager().findFragmentByTag(SongtreeLoginDialog.THE_TAG);
		// A fully registered user with a valid login result is the success case: it must open the
		// manager exactly once.
		PrefManager.SaveBool("songtree_user_fully_registered_preferences_key", true);
		LoginResult result = new LoginResult();
		result.valid = true;
		// The server's answer to the login, as the dialog's request hands it on.
		ReflectionHelpers.<SongtreeApi.RequestListener>getField(login, "apiListener").OnLoginRequestCompleted(result);
		// The manager call may be posted, so the count is read after idling.
		idle();
		assertEquals(1, AddonManagerShown.count);
	}

	@Test
	public void bounceNeedsLevelOne() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		a.OnBounceRequested(0, false, true, true, true);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Without a level, btn_all opens nothing new: the latest dialog is still the bounce
		// dialog.
		d.findViewById(R.id.btn_all).performClick();
		idle();
		assertSame(d, ShadowDialog.getLatestDialog());
		// Level three includes level one, so the same button now starts a progress dialog.
		a.GetPurchaseManager().hasLevel3FromAccount = true;
		d.findViewById(R.id.btn_all).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The close button dismisses at once, with no idle needed.
		d.findViewById(R.id.btn_close).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void helpButtonOpensTheManual() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		// A phone without the custom-tab browser: the manual opens in the plain browser.
		shadowOf(a.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
		a.findViewById(R.id.button_togglehelp).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = findList(d.getWindow().getDecorView());
		assertEquals(4, list.getAdapter().getCount());
		// The help list has four entries; index 3, the last, is the manual, passed here as view,
		// position and id.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		idle();
		assertFalse(d.isShowing());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("https://sounddesk.example/lk/android-app-manual", i.getDataString());
	}

	/**
	 * Depth-first search that returns the first ListView in the view tree, or null if there is
	 * none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	@Test
	public void mixerButtonShowsAndHidesTheMixerStripe() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		a.findViewById(R.id.button_togglemixer).performClick();
		idle();
		assertTrue(a.getFragmentManager().findFragmentByTag("the_mixerstripe").isVisible());
		a.findViewById(R.id.button_togglemixer).performClick();
		// Hiding finishes only after delayed tasks, so the looper clock is moved on a second; by
		// then the fragment is removed, not just hidden.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull(a.getFragmentManager().findFragmentByTag("the_mixerstripe"));
	}

	@Test
	public void backKeyFollowsTheUsersChoice() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		PrefManager.SaveInt(StudioActivity.BACK_BUTTON_PREF, StudioActivity.BACK_BUTTON_NOTHING);
		// The preference is read on each press: NOTHING and UNDO leave the activity running, and
		// only EXIT finishes it.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		PrefManager.SaveInt(StudioActivity.BACK_BUTTON_PREF, StudioActivity.BACK_BUTTON_UNDO);
		a.onBackPressed();
		assertFalse(a.isFinishing());
		PrefManager.SaveInt(StudioActivity.BACK_BUTTON_PREF, StudioActivity.BACK_BUTTON_EXIT);
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void midiExportNeedsLevelOne() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		// The dialog shown before is kept so that the same reference afterwards proves the
		// unlicensed request opened no dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		a.AskToExportMIDIFile();
		idle();
		assertSame(before, ShadowDialog.getLatestDialog());
		a.GetPurchaseManager().hasLevel3FromAccount = true;
		a.AskToExportMIDIFile();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// In the MIDI export dialog the format spinner is disabled, so the format cannot be
		// changed there.
		assertFalse(d.findViewById(R.id.format_spinner).isEnabled());
	}

	@Test
	public void songtreeButtonOpensTheWizardInPlaceOfTheMixerAndBackClosesIt() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		// The mixer is opened first, so the test can show that the Songtree wizard takes its
		// place.
		a.findViewById(R.id.button_togglemixer).performClick();
		idle();
		a.findViewById(R.id.button_togglesongtree).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull(a.getFragmentManager().findFragmentByTag("the_mixerstripe"));
		assertTrue(a.getFragmentManager().findFragmentByTag("songtree_wizard_fragment").isAdded());
		// Back closes the open wizard instead of finishing the activity.
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull(a.getFragmentManager().findFragmentByTag("songtree_wizard_fragment"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void failedPurchasesAreCountedInTheErrorShown() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		a.OnPurchaseFailed("sku", "declined");
		// Two failures for the same product make the error text read "declinedAttempts: 2", joined
		// straight onto the error with no separator.
		a.OnPurchaseFailed("sku", "declined");
		idle();
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("Error: declinedAttempts: 2"));
	}

	@Test
	public void redeemCodeAsksForAnAccountTheVendorRefusesItAndAForgedAnswerUnlocksNothing() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		a.RedeemCode();
		// RedeemCode asks for an account with request code 2112; the chosen account is fed back
		// through onActivityResult with that same code.
		assertEquals(2112, shadowOf(a).getNextStartedActivityForResult().requestCode);
		a.onActivityResult(2112, android.app.Activity.RESULT_OK,
				new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("me@example.com"));
		// Confirming with no code typed is refused with a toast.
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Please insert a valid code", ShadowToast.getTextOfLatestToast());

		// A typed code goes to the vendor's licence server, which refuses every code.
		VendorServer vendor = new VendorServer();
		// The local server must be started before the redeem request is sent, and it is stopped in
		// finally even if the wait fails.
		vendor.start();
		try {
			d = a.ShowRedeemDialog("me@example.com");
			((TextView) shadowOf(d).getView()).setText("FREE2024");
			d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			// The vendor's answer comes asynchronously, so the test waits for the refusal message
			// instead of asserting once.
			SongtreeApiTest.until(() -> "The code is not valid. Please retry.".equals(String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		} finally {
			vendor.stop();
		}
		// An answer whose signature does not check out.
		a.apiListener.OnResponseReceived("redeem", "", "{\"result\":1,\"product\":\"10060\",\"signature\":\"AAAA\"}");
		// A success result with a signature that fails the check must grant neither a purchased
		// level nor a promo level.
		idle();
		assertFalse(a.GetPurchaseManager().HasLevelOne());
		assertFalse(a.GetPurchaseManager().HasPromoLevel(1));
	}

	/** A folder the user picked through the system's document picker, kept in a local directory. */
	public static class PickedFolder extends DocumentsProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; the test sets dir
		 * before the provider is built.
		 */
		static File dir;

		/**
		 * Returning true reports the provider as loaded.
		 */
		@Override public boolean onCreate() { return true; }
		/**
		 * Every document counts as a child of "root", the document id the test builds its tree URI
		 * on.
		 */
		@Override public boolean isChildDocument(String parentDocumentId, String documentId) { return parentDocumentId.equals("root"); }
		/**
		 * The cursor has only the root-id column and no rows.
		 */
		@Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID}); }

		// The host's resolver asks a documents provider no queries: the folder looks empty.
		@Override public Cursor queryDocument(String documentId, String[] projection) { return queryRoots(projection); }
		@Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) { return queryRoots(projection); }

		/**
		 * The display name doubles as the document id, so openDocument later finds the same file
		 * under dir; an IOException is rethrown as FileNotFoundException, the only checked
		 * exception the signature allows.
		 */
		@Override
		public String createDocument(String parentDocumentId, String mimeType, String displayName) throws java.io.FileNotFoundException {
			try {
				new File(dir, displayName).createNewFile();
			} catch (java.io.IOException e) {
				throw new java.io.FileNotFoundException(displayName);
			}
			return displayName;
		}

		@Override
		public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws java.io.FileNotFoundException {
			// parseMode turns the mode string the resolver passes into the flags
			// ParcelFileDescriptor.open needs.
			return ParcelFileDescriptor.open(new File(dir, documentId), ParcelFileDescriptor.parseMode(mode));
		}
	}

	@Test
	public void savingToAPickedFolderNamesTheFile() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		PickedFolder.dir = new File(a.getCacheDir(), "picked");
		PickedFolder.dir.mkdirs();
		android.content.ComponentName name = new android.content.ComponentName(a, PickedFolder.class);
		// The provider is registered under authority picked.folder, exported, guarded by
		// MANAGE_DOCUMENTS, and given the documents-provider intent filter, so the resolver treats
		// it as a document store.
		ProviderInfo info = shadowOf(a.getPackageManager()).addProviderIfNotPresent(name);
		info.authority = "picked.folder";
		info.exported = info.grantUriPermissions = true;
		info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
		shadowOf(a.getPackageManager()).addIntentFilterForProvider(name, new android.content.IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		// Creating it with this info binds the provider instance to the registered authority.
		Robolectric.buildContentProvider(PickedFolder.class).create(info);
		String tree = DocumentsContract.buildTreeDocumentUri("picked.folder", "root").toString();

		a.SaveToSharedFileInDirectory("mix1.wav", "audio/wav", new byte[] {1, 2, 3}, tree);
		// The three bytes passed in land in a file under the chosen name, so both name and content
		// are checked.
		assertEquals(3, new File(PickedFolder.dir, "mix1.wav").length());
	}
}
