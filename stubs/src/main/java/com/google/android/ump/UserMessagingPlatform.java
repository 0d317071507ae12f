// Stand-in for com.google.android.ump.UserMessagingPlatform (Google User Messaging Platform SDK, not
// served here). With no consent service to ask, every update succeeds with the status NOT_REQUIRED
// and no form is available, so a form load always fails.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError formError);
	}

	private static final ConsentInformation consentInformation = new ConsentInformation() {
		@Override
		public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
				OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
			onSuccess.onConsentInfoUpdateSuccess();
		}

		@Override
		public int getConsentStatus() { return ConsentStatus.NOT_REQUIRED; }

		@Override
		public boolean isConsentFormAvailable() { return false; }
	};

	private UserMessagingPlatform() { }

	public static ConsentInformation getConsentInformation(Context context) {
		return consentInformation;
	}

	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
			OnConsentFormLoadFailureListener onFailure) {
		onFailure.onConsentFormLoadFailure(new FormError(3, "No available form can be built."));
	}
}
