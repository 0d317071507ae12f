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
import android.widget.ListView;

import com.taltabex.common.PrefManager;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The studio screen and what it opens: start, main menu, share chooser, bounce. */
@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheStudioAndARestartKeepsItsPanels() {
		ActivityController<StudioActivity> c = Robolectric.buildActivity(StudioActivity.class).setup();
		StudioActivity a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_togglemixer).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_togglehelp).getVisibility());
		a.CreateTransport();
		a.CreateNamebar();
		idle();
		assertTrue(a.getFragmentManager().findFragmentByTag("the_transport") instanceof TransportFragment);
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
		assertEquals(View.VISIBLE, v.findViewById(R.id.buyupgrade).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.buyupgrade_space).getVisibility());
		v.findViewById(R.id.savesong).performClick();
		idle();
		assertFalse(menu.isShowing());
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
		assertEquals(0xFFA9A9A9, ((TextView) d.findViewById(R.id.share_mp3_icon)).getCurrentTextColor());
		assertTrue(((TextView) d.findViewById(R.id.share_audio_text)).getText().toString().contains("#65264"));
		d.findViewById(R.id.button_share_songtree).performClick();
		idle();
		assertFalse(d.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Songtree"));

		// The project is packed into one file and handed to the system's share chooser.
		a.ShareSong();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_share_project).performClick();
		idle();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My SoundDesk Song Project", send.getStringExtra(Intent.EXTRA_SUBJECT));
		android.net.Uri sgw = (android.net.Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertTrue(sgw.getLastPathSegment().startsWith("Untitled_") && sgw.getLastPathSegment().endsWith(".sgw"));
	}

	@Test
	public void bounceNeedsLevelOne() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		a.OnBounceRequested(0, false, true, true, true);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.btn_all).performClick();
		idle();
		assertSame(d, ShadowDialog.getLatestDialog());
		a.GetPurchaseManager().hasLevel3FromAccount = true;
		d.findViewById(R.id.btn_all).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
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
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		idle();
		assertFalse(d.isShowing());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("https://sounddesk.example/lk/android-app-manual", i.getDataString());
	}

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
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull(a.getFragmentManager().findFragmentByTag("the_mixerstripe"));
	}

	@Test
	public void backKeyFollowsTheUsersChoice() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		PrefManager.SaveInt(StudioActivity.BACK_BUTTON_PREF, StudioActivity.BACK_BUTTON_NOTHING);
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
		Dialog before = ShadowDialog.getLatestDialog();
		a.AskToExportMIDIFile();
		idle();
		assertSame(before, ShadowDialog.getLatestDialog());
		a.GetPurchaseManager().hasLevel3FromAccount = true;
		a.AskToExportMIDIFile();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertFalse(d.findViewById(R.id.format_spinner).isEnabled());
	}

	@Test
	public void songtreeButtonOpensTheWizardInPlaceOfTheMixerAndBackClosesIt() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		a.findViewById(R.id.button_togglemixer).performClick();
		idle();
		a.findViewById(R.id.button_togglesongtree).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull(a.getFragmentManager().findFragmentByTag("the_mixerstripe"));
		assertTrue(a.getFragmentManager().findFragmentByTag("songtree_wizard_fragment").isAdded());
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull(a.getFragmentManager().findFragmentByTag("songtree_wizard_fragment"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void failedPurchasesAreCountedInTheErrorShown() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		a.OnPurchaseFailed("sku", "declined");
		a.OnPurchaseFailed("sku", "declined");
		idle();
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("Error: declinedAttempts: 2"));
	}

	@Test
	public void redeemCodeAsksForAnAccountAndAForgedAnswerUnlocksNothing() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		a.RedeemCode();
		assertEquals(2112, shadowOf(a).getNextStartedActivityForResult().requestCode);
		a.onActivityResult(2112, android.app.Activity.RESULT_OK,
				new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("me@example.com"));
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Please insert a valid code", ShadowToast.getTextOfLatestToast());

		// The server's answers: a wrong code, then one whose signature does not check out.
		a.apiListener.OnResponseReceived("redeem", "", "{\"result\":0,\"error_code\":-101}");
		idle();
		assertEquals("The code is not valid. Please retry.", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		a.apiListener.OnResponseReceived("redeem", "", "{\"result\":1,\"product\":\"10060\",\"signature\":\"AAAA\"}");
		idle();
		assertFalse(a.GetPurchaseManager().HasLevelOne());
		assertFalse(a.GetPurchaseManager().HasPromoLevel(1));
	}
}
