/*
 * Checks that calling Toggle twice with the same id on one NativeMenu opens and then closes its
 * dialog. It also checks that CreateAndShow for another id closes the menu already open, and that
 * the activity's DismissPopupMenu closes the one left. The shared nTrackPopupMenu.openMenus
 * registry must end empty. The mixer button serves only as an anchor view.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Engine menus: one button opens and closes its menu, a new menu closes the old one, so does the studio. */
@RunWith(RobolectricTestRunner.class)
public class NativeMenuTest {
	@Test
	public void toggleOpensAndClosesAndOnlyOneMenuStaysOpen() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		View anchor = a.findViewById(R.id.button_togglemixer);
		NativeMenu m = new NativeMenu(anchor);
		m.Toggle(1);
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		m.Toggle(1);
		// The close may be posted, so the looper runs before isShowing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.isShowing());

		m.Toggle(1);
		first = ShadowDialog.getLatestDialog();
		// Menu 2 is opened while menu 1 still shows; after idling, only menu 2 may be open.
		NativeMenu.CreateAndShow(anchor, 2);
		Dialog second = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		a.DismissPopupMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(second.isShowing());
		// openMenus is read through the class, so it is shared by every menu; an entry left behind
		// here would outlive the dismissed dialog.
		assertTrue(nTrackPopupMenu.openMenus.isEmpty());
	}
}
