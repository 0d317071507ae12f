/*
 * Checks the SoundFont instrument dialog: the recent list reads the cache folder, and the pick
 * button either closes the dialog without starting anything or, once a purchase level is granted,
 * opens the system document picker. The second test puts a file in the documents folder and a
 * same-named file in the cache, imports the first, and waits for the cached copy to be removed.
 * Files are created on disk before the dialog is built, because the dialog reads the folder when
 * it is created.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.taltabex.songtree.SongtreeApiTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Adding a SoundFont instrument: recent SoundFonts listed, picking a new file needs level one. */
@RunWith(RobolectricTestRunner.class)
public class AddInstrumentDialogTest {
	@Test
	public void listsRecentSoundfontsAndPickingAFileNeedsLevelOne() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		File dir = new File(AddInstrumentDialog.getSoundfontsCacheFolder(a));
		dir.mkdirs();
		new File(dir, "piano.sf2").createNewFile();
		// The .txt file checks that only SoundFonts are listed.
		new File(dir, "readme.txt").createNewFile();

		AddInstrumentDialog.CreateAndShow(a);
		Dialog d = ShadowDialog.getLatestDialog();
		Spinner recent = d.findViewById(R.id.spinner_recent_soundfonts);
		// Two entries: piano.sf2 is at position 1, so position 0 holds an entry other than a file.
		assertEquals(2, recent.getCount());
		assertEquals("piano.sf2", recent.getItemAtPosition(1));
		d.findViewById(R.id.button_pick).performClick();
		// Running the looper lets the click's posted work finish, such as dismissing the dialog,
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());

		// Setting hasLevel3FromAccount on the purchase manager is enough for the next pick to
		// start the picker.
		a.GetPurchaseManager().hasLevel3FromAccount = true;
		AddInstrumentDialog.CreateAndShow(a);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_pick).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		// ACTION_OPEN_DOCUMENT is the system file picker, started through the activity so the
		// shadow records it.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
	}

	@Test
	public void aSoundfontOfTheSoundfontsFolderIsAddedAsItIs() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		File sf2 = new File(AddInstrumentDialog.getSoundfontsDocumentsFolder(a), "strings.sf2");
		sf2.getParentFile().mkdirs();
		// The 5000 zero bytes give the size that 229 checks, which shows the source file is left
		// as it was.
		java.nio.file.Files.write(sf2.toPath(), new byte[5000]);
		File cached = new File(AddInstrumentDialog.getSoundfontsCacheFolder(a), "strings.sf2");
		cached.getParentFile().mkdirs();
		cached.createNewFile();

		AddInstrumentDialog.CreateAndShow(a).ImportSoundfont(sf2.getPath(), false);
		// Once added, the cached copy goes.
		SongtreeApiTest.until(() -> !cached.exists());
		assertFalse(cached.exists());
		assertEquals(5000, sf2.length());
	}
}
