package com.taltabex.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.taltabex.common.CommonUtilities;
import com.taltabex.songtree.SongtreePlayerService;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start. Android is the host of this app; here Robolectric plays the host's part: it
 * builds the app's Application (from the manifest), launches one activity with the engine stand-in
 * in place, performs the actions given on the command line, prints the panels and texts on screen
 * and writes a PNG of the window. It is run on purpose (see README), not as part of the tests:
 *
 *   mvn -B -q test -Dtest=Start -Dstart.activity=com.taltabex.studio.StudioActivity \
 *       -Dstart.actions="idle click:some_id type:some_id=text back" -Dstart.png=target/start.png
 *
 * start.edition names the edition of the build, as its flavor: the studio demo (ntrackstudiodemo,
 * the default) or the tuner (ntracktuner), the editions whose build is free. Paid editions are
 * refused, so their purchase checks stay in force.
 *
 * Actions: idle[:ms] lets the main looper and background requests run, click:ID clicks the view
 * with that id name (in the dialog on top, else in the activity), type:ID=TEXT sets the text of a
 * view, select:ID=POSITION chooses an item of a spinner or list, back presses back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {
	static final String[] FREE_EDITIONS = {"ntrackstudiodemo", "ntracktuner"};

	@Test
	public void start() throws Exception {
		String name = System.getProperty("start.activity", "com.taltabex.studio.StudioActivity");
		String actions = System.getProperty("start.actions", "idle");
		String png = System.getProperty("start.png", "target/start.png");
		String edition = System.getProperty("start.edition", FREE_EDITIONS[0]);
		if (!java.util.Arrays.asList(FREE_EDITIONS).contains(edition))
			throw new IllegalArgumentException("edition " + edition + " can't be started: only " + String.join(", ", FREE_EDITIONS));
		// A device's clock shows today's date; the app starts only after it is set.
		SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());

		SongtreeServer server = new SongtreeServer(0);
		server.start();
		System.setProperty("songtree.server", "http://127.0.0.1:" + server.getPort());
		VendorServer vendor = new VendorServer();   // and leads the vendor's hosts to it
		vendor.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// As a build of that edition: DiapasonApp.onCreate has set the flavor from BuildConfig.
			ReflectionHelpers.setStaticField(CommonUtilities.class, "flavor", edition);
			// The host binds the Songtree player service for the activities that ask for it.
			org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, SongtreePlayerService.class),
					Robolectric.setupService(SongtreePlayerService.class).onBind(null));
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
			Activity activity = controller.get();
			for (String action : actions.trim().split("\\s+")) {
				if (action.isEmpty())
					continue;
				System.out.println("> " + action);
				perform(activity, action);
				idle(200);
			}
			View root = activity.getWindow().getDecorView();
			// The engine draws some panels (the transport, the timeline) itself: their names tell they are there.
			System.out.println("--- panels on screen ---");
			for (android.app.Fragment f : activity.getFragmentManager().getFragments())
				if (f.isAdded())
					System.out.println(f.getTag());
			System.out.println("--- texts on screen ---");
			printTexts(root);
			writePng(root, new File(png));
			System.out.println("--- window written to " + png + " ---");
		} finally {
			server.stop();
			vendor.stop();
		}
	}

	private static void perform(Activity activity, String action) {
		String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
		String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
		switch (verb) {
			case "idle":
				idle(arg.isEmpty() ? 1000 : Long.parseLong(arg));
				break;
			case "click":
				find(activity, arg).performClick();
				break;
			case "type": {
				String id = arg.substring(0, arg.indexOf('='));
				((TextView) find(activity, id)).setText(arg.substring(arg.indexOf('=') + 1));
				break;
			}
			case "select": {
				String id = arg.substring(0, arg.indexOf('='));
				((android.widget.AdapterView<?>) find(activity, id)).setSelection(Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
				break;
			}
			case "back":
				activity.onBackPressed();
				break;
			default:
				throw new IllegalArgumentException("unknown action " + action);
		}
	}

	private static View find(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View v = id == 0 || dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
		if (v == null && id != 0)
			v = activity.getWindow().getDecorView().findViewById(id);
		if (v == null)
			throw new IllegalArgumentException("no view with id " + idName + " on screen");
		return v;
	}

	/** Lets the main looper and the app's background requests run for about that long. */
	private static void idle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper();
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				System.out.println(t);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				printTexts(g.getChildAt(i));
		}
	}

	private static void writePng(View root, File file) throws Exception {
		int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
