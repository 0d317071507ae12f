/*
 * Tests the feedback form opened by ReportIssue. The Send button's visibility is recomputed when
 * the text, kind or email changes, and the test checks it after each change. Spinner changes need
 * the main looper to run before the result can be seen, because the selection callback is posted.
 * The second test starts a local VendorServer, sends a complete report, waits for the toast that
 * follows sending, and reads the fields of the first report the server received. The server is
 * stopped in a finally block so that a failed assertion does not leave it running.
 */
package com.taltabex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.taltabex.songtree.SongtreeApiTest;
import com.taltabex.stubs.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The feedback form: Send appears only for a complete report; a reply needs an email address; a sent report reaches the vendor. */
@RunWith(RobolectricTestRunner.class)
public class BetaUtilsTest {
	@Test
	public void sendNeedsAKindATextAndForARequestAnEmail() {
		StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
		BetaUtils.ReportIssue(a, "Feedback", "from test", false);
		Dialog d = ShadowDialog.getLatestDialog();
		// The Send button is the view with id apprate_rateLater, and Cancel is apprate_cancel.
		View send = d.findViewById(R.id.apprate_rateLater);
		Spinner kind = d.findViewById(R.id.spinner);
		EditText text = d.findViewById(R.id.editText);
		EditText email = d.findViewById(R.id.editEmail);
		// Four kinds; with index 0 selected, Send stays hidden even with a long text (272).
		assertEquals(4, kind.getCount());

		text.setText("It stops when I record");
		assertEquals(View.INVISIBLE, send.getVisibility());
		kind.setSelection(1);
		// Running the looper delivers the spinner's selection callback, which is what updates
		// Send's visibility.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, send.getVisibility());
		text.setText("too short");
		assertEquals(View.INVISIBLE, send.getVisibility());

		// The last kind asks for a reply: without a known address one must be typed.
		text.setText("Please add a tuner for bass");
		kind.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, send.getVisibility());
		email.setText("not an address");
		assertEquals(View.INVISIBLE, send.getVisibility());
		// A well-formed address is enough to show Send for the reply kind; "not an address" is
		// rejected.
		email.setText("me@example.com");
		assertEquals(View.VISIBLE, send.getVisibility());

		d.findViewById(R.id.apprate_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void sentReportArrivesAtTheVendorWithTheAppVersion() throws Exception {
		VendorServer vendor = new VendorServer();
		vendor.start();
		try {
			StudioActivity a = Robolectric.buildActivity(StudioActivity.class).setup().get();
			BetaUtils.ReportIssue(a, "Feedback", "from test", false);
			Dialog d = ShadowDialog.getLatestDialog();
			((Spinner) d.findViewById(R.id.spinner)).setSelection(1);
			((EditText) d.findViewById(R.id.editText)).setText("It stops when I record");
			d.findViewById(R.id.apprate_rateLater).performClick();
			// Sending happens off the test thread, so the test waits for this toast before it
			// reads the server's reports.
			SongtreeApiTest.until(() -> "#2160".equals(ShadowToast.getTextOfLatestToast()));
			Map<String, String> report = vendor.reports.get(0);
			// The version name and version code are those of the app build under test.
			assertEquals("10.5.210", report.get("app_version"));
			assertEquals("1000511030", report.get("app_version_code"));
			assertEquals("from test", report.get("additional_info"));
			assertEquals("It stops when I record", report.get("user_text"));
			// report_kind is the spinner index picked above, as a string.
			assertEquals("1", report.get("report_kind"));
		} finally {
			vendor.stop();
		}
	}
}
