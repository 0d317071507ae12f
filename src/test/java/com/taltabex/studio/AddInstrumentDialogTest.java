package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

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
		new File(dir, "readme.txt").createNewFile();

		AddInstrumentDialog.CreateAndShow(a);
		Dialog d = ShadowDialog.getLatestDialog();
		Spinner recent = d.findViewById(R.id.spinner_recent_soundfonts);
		assertEquals(2, recent.getCount());
		assertEquals("piano.sf2", recent.getItemAtPosition(1));
		d.findViewById(R.id.button_pick).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());

		a.GetPurchaseManager().hasLevel3FromAccount = true;
		AddInstrumentDialog.CreateAndShow(a);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_pick).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
	}
}
