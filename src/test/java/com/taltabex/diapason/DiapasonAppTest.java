/*
 * Checks that the Application Robolectric builds is the one DiapasonApp reports as current, that
 * the native libraries loaded without an error flag, and that common preferences and the
 * permission manager exist once startup is done.
 */
package com.taltabex.diapason;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taltabex.common.NativeLibraries;
import com.taltabex.common.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the Application is created and the engine's libraries are loaded before setup. */
@RunWith(RobolectricTestRunner.class)
public class DiapasonAppTest {
	@Test
	public void startLoadsTheEngineAndSetsUpTheApp() {
		// The runner creates the manifest's application before the test body runs, so this cast
		// holds only while that class is DiapasonApp.
		DiapasonApp app = (DiapasonApp) RuntimeEnvironment.getApplication();
		assertSame(app, DiapasonApp.getCurrentApp());
		assertTrue(NativeLibraries.IsLoaded());
		assertFalse(NativeLibraries.libraryLoadingError);
		assertNotNull(PrefManager.GetCommonPreferences());
		assertNotNull(app.GetPermissionManager());
	}
}
