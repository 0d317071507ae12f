/*
 * Robolectric tests of FilebrowserFragment, opened through StudioActivity.ShowFileBrowser the way
 * the engine opens it, plus the mapping from the engine's type flags to browser file types. Each
 * test creates files in the app's storage path and opens the browser with shown(). shown() grants
 * READ_MEDIA_AUDIO first and waits for the fragment tagged the_soundfontbrowser. The test then
 * polls names() until the list has loaded. Closing is checked by waiting for that tag to leave the
 * fragment manager.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.recyclerview.widget.RecyclerView;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;
import com.taltabex.studio.StudioActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.taltabex.songtree.SongtreeApiTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The engine's file and folder picker, opened the way the engine opens it. */
@RunWith(RobolectricTestRunner.class)
public class FilebrowserFragmentTest {

	/**
	 * Item names are read from the adapter rather than from row views, so this works before the
	 * RecyclerView has laid out any rows.
	 */
	static List<String> names(RecyclerView list) {
		List<String> names = new ArrayList<>();
		FilebrowserFragment.FilesAdapter a = (FilebrowserFragment.FilesAdapter) list.getAdapter();
		for (int i = 0; i < a.getItemCount(); i++)
			names.add(a.getItem(i).getName());
		return names;
	}

	/** Lets the app read audio, has the engine open the browser, and gives it once it is shown. */
	static FilebrowserFragment shown(StudioActivity a, Runnable open) {
		// Granted before open runs, so the browser starts with audio read access already in place.
		shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO);
		open.run();
		// The fragment is added after open returns, so its tag is polled for.
		SongtreeApiTest.until(() -> a.getFragmentManager().findFragmentByTag("the_soundfontbrowser") != null);
		return (FilebrowserFragment) a.getFragmentManager().findFragmentByTag("the_soundfontbrowser");
	}

	@Test
	public void openSongListsSongsAndFoldersAndConfirmsTheTappedSong() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		File home = new File(((DiapasonApp) a.getApplication()).GetStoragePath());
		home.mkdirs();
		new File(home, "take.wav").createNewFile();
		new File(home, "mix.sng").createNewFile();
		new File(home, "notes.txt").createNewFile();
		new File(home, "Songs").mkdirs();

		// Type 2 maps to FILETYPE_SONG (see engineFileTypeFlags). Only mix.sng and the Songs
		// folder are listed, while take.wav and notes.txt are filtered out.
		FilebrowserFragment fb = shown(a, () -> a.ShowFileBrowser(1234, 2));
		RecyclerView list = fb.getView().findViewById(R.id.listview_files);
		SongtreeApiTest.until(() -> names(list).contains("mix.sng"));
		assertTrue(names(list).contains("Songs"));
		assertTrue(!names(list).contains("notes.txt"));
		assertTrue(!names(list).contains("take.wav"));

		// findViewHolderForAdapterPosition returns a holder only for a laid-out row, so the list
		// is measured and laid out first. Clicking the mix.sng row confirms it and closes the
		// browser.
		list.measure(800, 2000);
		list.layout(0, 0, 800, 2000);
		list.findViewHolderForAdapterPosition(names(list).indexOf("mix.sng")).itemView.performClick();
		SongtreeApiTest.until(() -> a.getFragmentManager().findFragmentByTag("the_soundfontbrowser") == null);
		assertNull(a.getFragmentManager().findFragmentByTag("the_soundfontbrowser"));
	}

	@Test
	public void folderPickerListsFoldersOnlyAndConfirmsTheShownFolder() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		File home = new File(((DiapasonApp) a.getApplication()).GetStoragePath());
		new File(home, "Songs").mkdirs();
		new File(home, "mix.sng").createNewFile();
		// This three-argument call opens the browser as a folder picker. Files are hidden, the
		// create-folder button is visible, and the confirm button accepts the folder being shown.
		FilebrowserFragment fb = shown(a, () -> a.ShowFileBrowser(1234, 0, 1));
		RecyclerView list = fb.getView().findViewById(R.id.listview_files);
		SongtreeApiTest.until(() -> names(list).contains("Songs"));
		assertTrue(!names(list).contains("mix.sng"));
		assertEquals(android.view.View.VISIBLE, fb.getView().findViewById(R.id.button_create_folder).getVisibility());
		fb.getView().findViewById(R.id.button_confirm).performClick();
		SongtreeApiTest.until(() -> a.getFragmentManager().findFragmentByTag("the_soundfontbrowser") == null);
		assertNull(a.getFragmentManager().findFragmentByTag("the_soundfontbrowser"));
	}

	@Test
	public void allFilesTypeListsEveryFileAndFolder() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		File home = new File(((DiapasonApp) a.getApplication()).GetStoragePath());
		home.mkdirs();
		new File(home, "piano.sf2").createNewFile();
		new File(home, "Songs").mkdirs();
		// Type 4 maps to FILETYPE_ALL, so a .sf2 file is listed next to the folder.
		FilebrowserFragment fb = shown(a, () -> a.ShowFileBrowser(1234, 4));
		RecyclerView list = fb.getView().findViewById(R.id.listview_files);
		SongtreeApiTest.until(() -> names(list).contains("piano.sf2"));
		assertTrue(names(list).contains("Songs"));
	}

	@Test
	public void engineFileTypeFlags() {
		// 1 alone maps to WAV, but 0x41 (1 with 0x40 set) maps to any audio. Both 2 and 0x10040,
		// which has neither 1 nor 2 set, map to song, and 4 maps to all files.
		assertEquals(FilebrowserFragment.FILETYPE_WAV, FilebrowserFragment.NativePrendinomeToType(1));
		assertEquals(FilebrowserFragment.FILETYPE_AUDIO, FilebrowserFragment.NativePrendinomeToType(0x41));
		assertEquals(FilebrowserFragment.FILETYPE_SONG, FilebrowserFragment.NativePrendinomeToType(2));
		assertEquals(FilebrowserFragment.FILETYPE_SONG, FilebrowserFragment.NativePrendinomeToType(0x10000 | 0x40));
		assertEquals(FilebrowserFragment.FILETYPE_ALL, FilebrowserFragment.NativePrendinomeToType(4));
	}

	@Test
	public void folderPickerHandsOverToTheSystemTreePicker() throws Exception {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		// A tree picker declares its action and the default category, not the openable one.
		ComponentName picker = new ComponentName("org.example.documents", "org.example.documents.TreePicker");
		IntentFilter tree = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
		tree.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering the activity and its filter with the shadow package manager makes the
		// tree-picker intent resolvable in the test.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(picker);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(picker, tree);
		FilebrowserFragment fb = shown(a, () -> a.ShowFileBrowser(1234, 0, 1));
		Uri music = Uri.parse("content://org.example.documents/tree/primary%3AMusic");
		// GetAccessToDirectory must start the tree picker for a result, with EXTRA_INITIAL_URI set
		// to the requested folder's URI.
		fb.GetAccessToDirectory(music.toString());
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull("the tree picker was not started", started);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
		assertEquals(music, started.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
	}
}
