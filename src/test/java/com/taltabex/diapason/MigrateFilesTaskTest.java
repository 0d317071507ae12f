/*
 * Seeds an old folder under external storage and the app's files folder with one clashing file
 * name, runs the migration and waits for its progress dialog to close. The test then checks that
 * the clash keeps the existing file and stores the incoming copy under a numbered name, that
 * subfolders are copied, that the source files stay in place, that the dialog shows its count, and
 * that both the migration check and the prompt preference are cleared afterwards.
 */
package com.taltabex.diapason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.taltabex.songtree.SongtreeApiTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.taltabex.common.PrefManager;
import com.taltabex.studio.R;

/** Moving the songs of the old shared folder into the app's own folder, with its progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class MigrateFilesTaskTest {
	private static void write(File file, String text) throws Exception {
		// Missing parent folders are created so that nested paths such as Songs/song.sng can be
		// written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void copiesTheOldFolderKeepsClashingNamesAndClosesTheProgress() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DiapasonApp app = (DiapasonApp) activity.getApplication();
		File legacy = new File(Environment.getExternalStorageDirectory(), "Tunewave");
		File dest = app.getExternalFilesDir(null);
		write(new File(legacy, "take.wav"), "old take");
		write(new File(legacy, "Songs/song.sng"), "song");
		write(new File(dest, "take.wav"), "new take");
		// The seeded old folder must make migration needed before the run, or the later false
		// would prove nothing.
		assertTrue(DiapasonApp.needsMigration());

		app.migrateLegacyFiles(activity);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The test waits for the progress dialog to close, which it treats as the end of the copy.
		SongtreeApiTest.until(() -> !progress.isShowing());

		assertFalse(progress.isShowing());
		assertEquals("new take", read(new File(dest, "take.wav")));
		// Worked example: take.wav already exists in the destination with "new take", so the old
		// file lands as take.1.wav, with the number placed before the extension.
		assertEquals("old take", read(new File(dest, "take.1.wav")));
		assertEquals("song", read(new File(dest, "Songs/song.sng")));
		assertEquals("old take", read(new File(legacy, "take.wav")));
		assertEquals("3", ((TextView) progress.findViewById(R.id.filescount)).getText().toString());
		assertFalse(DiapasonApp.needsMigration());
		// The default passed is true, so reading false proves the migration wrote the preference.
		assertFalse(PrefManager.LoadBool("PromptToMigrateStorage", true));
	}
}
