// Stand-in for com.google.android.ump.ConsentForm (Google User Messaging Platform SDK, not served
// here). The stand-in never builds a form, so no instance of it is ever handed out.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}

	void show(Activity activity, OnConsentFormDismissedListener onDismissed);
}
