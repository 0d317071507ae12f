// Stand-in for com.google.android.gms.appindexing.AppIndex (App Indexing API, not served here). API
// is a real GoogleApiClient API whose client cannot reach an indexing service: connecting reports
// SERVICE_MISSING, and start/end record nothing and answer API_NOT_CONNECTED.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class AppIndex {
	public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API",
			new Api.AbstractClientBuilder<IndexClient, Api.ApiOptions.NoOptions>() {
				@Override
				public IndexClient buildClient(Context context, Looper looper, ClientSettings settings,
						Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
					return new IndexClient(looper);
				}
			},
			new Api.ClientKey<>());

	public static final AppIndexApi AppIndexApi = new AppIndexApi() {
		@Override
		public PendingResult<Status> start(GoogleApiClient client, Action action) {
			// The client and action arguments are ignored. Unlike the real API, nothing reaches a
			// service, whatever the client's state.
			return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.API_NOT_CONNECTED));
		}

		@Override
		public PendingResult<Status> end(GoogleApiClient client, Action action) {
			return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.API_NOT_CONNECTED));
		}
	};

	private AppIndex() { }

	/** A client with no service behind it: every connection attempt fails with SERVICE_MISSING. */
	private static final class IndexClient implements Api.Client {
		private final Looper looper;

		IndexClient(Looper looper) {
			this.looper = looper;
		}

		@Override
		public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
			// The result is posted to the client's looper, so the failure reaches the callbacks
			// after connect returns, not during the call.
			new Handler(looper).post(() -> callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SERVICE_MISSING)));
		}

		@Override public void disconnect() { }
		@Override public void disconnect(String reason) { }
		@Override public boolean isConnected() { return false; }
		@Override public boolean isConnecting() { return false; }
		@Override public int getMinApkVersion() { return 0; }
		@Override public Intent getSignInIntent() { return null; }
		@Override public IBinder getServiceBrokerBinder() { return null; }
		@Override public String getEndpointPackageName() { return null; }
		@Override public String getLastDisconnectMessage() { return null; }
		@Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
		@Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
		@Override public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) { }
		@Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
		@Override public boolean providesSignIn() { return false; }
		@Override public boolean requiresAccount() { return false; }
		@Override public boolean requiresGooglePlayServices() { return false; }
		@Override public boolean requiresSignIn() { return false; }
		@Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
		@Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
	}
}
