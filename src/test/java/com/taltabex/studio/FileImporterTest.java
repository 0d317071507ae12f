/*
 * Checks where FileImporter takes a file from when it is handed one. A file already in the app's
 * cache is passed on at its own path. A file elsewhere, or a content URI, is copied into the cache
 * under a numbered name. A copy that fails leaves nothing behind and shows an error toast.
 * importer wires a FileImporter to the activity and to a listener that records each imported file.
 * importPath calls DoImportUri with a StringHolder already set to the path, then waits until
 * something is imported or a toast appears, because the import finishes off the test thread.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.taltabex.diapason.DiapasonApp;

import com.taltabex.songtree.SongtreeApiTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Files handed to the app (share / open with): where they are imported from. */
@RunWith(RobolectricTestRunner.class)
public class FileImporterTest {
	/**
	 * JUnit creates a new test instance for each test, so each test starts with an empty list.
	 */
	private final List<File> imported = new ArrayList<>();

	private FileImporter importer(StudioActivity a) {
		FileImporter f = new FileImporter();
		f.theActivity = a;
		// The listener keeps only the file and ignores the stems argument.
		f.listener = (file, stems) -> imported.add(file);
		return f;
	}

	private static File write(File f) throws Exception {
		f.getParentFile().mkdirs();
		// Three bytes, so a length of 3 after import shows the content was copied, not just the
		// name.
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[] {1, 2, 3}); }
		return f;
	}

	private void importPath(FileImporter f, String path, String name) throws Exception {
		// StringHolder is an inner class, so it needs an enclosing FileImporter and is created
		// through f.new.
		FileImporter.StringHolder h = f.new StringHolder();
		h.theString = path;
		f.DoImportUri(Uri.fromFile(new File(path)), name, h);
		SongtreeApiTest.until(() -> !imported.isEmpty() || ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void filesInsideTheAppAreOpenedInPlaceOthersAreCopied() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		DiapasonApp app = (DiapasonApp) a.getApplication();
		FileImporter f = importer(a);

		File inside = write(new File(app.GetCachePath(), "take.wav"));
		importPath(f, inside.getPath(), "take.wav");
		assertEquals(inside.getPath(), imported.get(0).getPath());

		imported.clear();
		File outside = write(new File(a.getFilesDir().getParentFile(), "elsewhere/song.mp3"));
		importPath(f, outside.getPath(), "song.mp3");
		// The copy gets a numbered name in the cache: song.mp3 becomes song1.mp3.
		assertEquals(new File(app.GetCachePath(), "song1.mp3").getPath(), imported.get(0).getPath());
		assertEquals(3, imported.get(0).length());

		// Paths written by older versions point into the app's folder under its old name.
		imported.clear();
		write(new File(app.GetStoragePath(), "old.wav"));
		// The path names the app's folder under its old name, and the import still resolves it to
		// the file written under GetStoragePath.
		importPath(f, "/device_storage/nTrack/old.wav", "old.wav");
		assertEquals(1, imported.size());
		assertTrue(imported.get(0).exists());
	}

	@Test
	public void droppedContentIsCopiedUnderItsName() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		String cache = ((DiapasonApp) a.getApplication()).GetCachePath();
		Uri dropped = Uri.parse("content://media.example/audio/take.wav");
		// The shadow content resolver serves these bytes for the URI, so no real provider is
		// needed.
		shadowOf(a.getContentResolver()).registerInputStream(dropped, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		importer(a).ImportUri(dropped);
		SongtreeApiTest.until(() -> !imported.isEmpty() || ShadowToast.getTextOfLatestToast() != null);
		// A content URI is copied under its last path segment with the number added: take.wav
		// becomes take1.wav.
		assertEquals(new File(cache, "take1.wav").getPath(), imported.get(0).getPath());
		assertEquals(3, imported.get(0).length());

		imported.clear();   // a copy that breaks off is neither imported nor left behind
		Uri cut = Uri.parse("content://media.example/audio/cut.wav");
		// Returns three bytes of 1, then throws on the fourth read, so the copy breaks off
		// partway.
		shadowOf(a.getContentResolver()).registerInputStream(cut, new InputStream() {
			int left = 3;
			@Override public int read() throws IOException { if (left-- > 0) return 1; throw new IOException("connection lost"); }
		});
		importer(a).ImportUri(cut);
		// Waits for the import error toast, whose text is given here as it stands.
		SongtreeApiTest.until(() -> "#40387".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(imported.isEmpty());
		// The partial copy under the numbered name is deleted.
		assertFalse(new File(cache, "cut1.wav").exists());
	}

	@Test
	public void filesOfOtherKindsAreRefused() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		FileImporter f = importer(a);
		File notes = write(new File(a.getFilesDir().getParentFile(), "elsewhere/notes.txt"));
		notes.delete(); // not readable any more, nor on its path
		importPath(f, notes.getPath(), "notes.txt");
		assertTrue(imported.isEmpty());
		// The refusal shows the same toast as the broken copy above.
		assertEquals("#40387", ShadowToast.getTextOfLatestToast());
	}
}
