// Stand-in for com.google.android.ump.ConsentInformation (Google User Messaging Platform SDK,
// not served here). Only the members the project calls.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
	/** Consent status values returned by getConsentStatus(). */
	final class ConsentStatus {
		public static final int UNKNOWN = 0;
		public static final int NOT_REQUIRED = 1;
		public static final int REQUIRED = 2;
		public static final int OBTAINED = 3;

		private ConsentStatus() { }
	}

	interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}

	void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

	int getConsentStatus();

	boolean isConsentFormAvailable();
}
