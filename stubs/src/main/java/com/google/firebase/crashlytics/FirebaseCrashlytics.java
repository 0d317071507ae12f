// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, not served
// here). Nothing is collected or sent: log lines and custom keys are dropped, recorded exceptions go
// to the device log only, and there are never unsent reports.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseCrashlytics {
	private static final String TAG = "Crashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private FirebaseCrashlytics() { }

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) { }

	public void log(String message) { }

	public void recordException(Throwable throwable) {
		Log.w(TAG, "recordException", throwable);
	}

	public void setCustomKey(String key, long value) { }

	public Task<Boolean> checkForUnsentReports() {
		return Tasks.forResult(false);
	}
}
