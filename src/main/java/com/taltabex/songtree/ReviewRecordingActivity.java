package com.taltabex.songtree;

import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.common.api.GoogleApiClient;
import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.ApiAvailability;
import unnamed.ApiClient;
import unnamed.ApiConnectionCallbacks;
import unnamed.ApiInfo;
import unnamed.AppIndex;
import unnamed.AppIndexApi;
import unnamed.ClientBuilder;
import unnamed.ClientSettings;
import unnamed.CompactArrayMap;
import unnamed.ErrorUtils;
import unnamed.GoogleApiClientImpl;
import unnamed.Preconditions;
import unnamed.SignInApis;
import unnamed.SignInClientBuilder;
import unnamed.SignInConfig;
import unnamed.StringBuilderFactory;

/**
 * Review screen. It reuses the simple recorder screen, hides its recording controls and reports
 * false from isSimpleRecorder.
 */
public class ReviewRecordingActivity extends SimpleRecorderActivity {
    @Override
    public boolean isSimpleRecorder() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // select first empty take
        boolean bEmptyTakeSelected = false;
        SongtreeUtils.CheckRestoreNonEmtpyTake();
        // The loop selects each take in turn and stops at the first empty one. On exit the
        // selected take is either that empty take or the last one checked.
        for (int i = 0; i < SongtreeUtils.GetNumUserTrackTakes() && !bEmptyTakeSelected; ++i) {
            SongtreeUtils.SelectUserTrackTake(i + 1);
            bEmptyTakeSelected = SongtreeUtils.IsSelectedTakeEmpty();
        }

        // add new empty and select
        if (!bEmptyTakeSelected)
            SongtreeUtils.AddAndSelectEmptyTake();
        // Set before super.onBackPressed() so the recorder screen can see it when it comes back.
        SimpleRecorderActivity.comingFromReviewRec = true;
        super.onBackPressed();
    }

    @Override
    public void AfterCreate() {
        // Recording-only controls are hidden on this screen.
        findViewById(R.id.imageViewBigMic).setVisibility(View.GONE);
        findViewById(R.id.button_close).setVisibility(View.GONE);
        findViewById(R.id.button_simple_rec).setVisibility(View.GONE);
        findViewById(R.id.container_vumeter).setVisibility(View.GONE);
        findViewById(R.id.countin_button).setVisibility(View.GONE);
        Spinner takesSpinner = (Spinner)findViewById(R.id.takes_spinner);

        takesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions count from 0 and are passed through unchanged.
                SongtreeUtils.SelectUserTrackTake(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        UpdateTakes();
    }

    public void UpdateTakes() {
        // The spinner is shown only when there is more than one take. Labels count from 1 while
        // positions count from 0.
        findViewById(R.id.takes_spinner).setVisibility(SongtreeUtils.GetNumUserTrackTakes() > 1  ? View.VISIBLE : View.GONE);
        Spinner takesSpinner = (Spinner)findViewById(R.id.takes_spinner);

        List<String> items = new ArrayList<String>();
        for (int i = 0 ; i < SongtreeUtils.GetNumUserTrackTakes() ; ++i)
            items.add("Select take: " + Integer.toString(i+1));
        takesSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items));
        // Set after setAdapter, because a new adapter resets the selection. This can fire the
        // listener, which selects the same take again.
        takesSpinner.setSelection(SongtreeUtils.GetSelectedUserTrackTake());
    }

    @Override
    public void onResume () {
        super.onResume();
        // Takes may change while the screen is away, so the spinner is rebuilt on every resume.
        UpdateTakes();
    }

    // Client used to report this page to the App Indexing API
    private GoogleApiClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the App Indexing client with its single API
        Set scopes = new HashSet<>();
        Set requiredScopes = new HashSet<>();
        CompactArrayMap optionalApiSettings = new CompactArrayMap(0);
        CompactArrayMap apiOptions = new CompactArrayMap(0);
        Object availability = ApiAvailability.INSTANCE;
        SignInClientBuilder signInClientBuilder = SignInApis.CLIENT_BUILDER;
        ArrayList connectionCallbacks = new ArrayList<>();
        ArrayList failedListeners = new ArrayList<>();
        Looper mainLooper = getMainLooper();
        String packageName = getPackageName();
        String className = getClass().getName();
        ApiInfo appIndexApi = AppIndex.API;
        Preconditions.checkNotNull(appIndexApi, "Api must not be null");
        ApiInfo signInApi = null;
        // AppIndex.API is the only entry and has null options, so the non-empty check below always
        // passes.
        apiOptions.put(appIndexApi, null);
        ClientBuilder baseBuilder = appIndexApi.clientBuilder;
        Preconditions.checkNotNull(baseBuilder, "Base client builder must not be null");
        List impliedScopes = baseBuilder.getImpliedScopes();
        requiredScopes.addAll(impliedScopes);
        scopes.addAll(impliedScopes);
        Preconditions.checkState("must call addApi() to add at least one API", !apiOptions.isEmpty());
        SignInConfig defaultSignInConfig = SignInConfig.DEFAULT;
        ApiInfo signInApiKey = SignInApis.API;
        // SignInApis.API is never added, so the default sign-in config is used.
        SignInConfig signInConfig = apiOptions.containsKey(signInApiKey) ? (SignInConfig) apiOptions.get(signInApiKey) : defaultSignInConfig;
        ClientSettings clientSettings = new ClientSettings(scopes, optionalApiSettings, packageName, className, signInConfig);
        Map settingsPerApi = (Map) clientSettings.optionalApiSettings;
        CompactArrayMap optionalApis = new CompactArrayMap(0);
        CompactArrayMap clients = new CompactArrayMap(0);
        ArrayList apiCallbacksList = new ArrayList<>();
        Iterator iterator = apiOptions.keySet().iterator();
        while (iterator.hasNext()) {
            ApiInfo api = (ApiInfo) iterator.next();
            Object options = apiOptions.get(api);
            boolean isOptional;
            if (settingsPerApi.get(api) != null) {
                isOptional = true;
            } else {
                isOptional = false;
            }
            optionalApis.put(api, isOptional);
            ApiConnectionCallbacks apiCallbacks = new ApiConnectionCallbacks(api, isOptional);
            apiCallbacksList.add(apiCallbacks);
            ClientBuilder apiBuilder = api.clientBuilder;
            Preconditions.checkNotNull(apiBuilder);
            ApiClient apiClient = apiBuilder.buildClient(this, mainLooper, clientSettings, options, apiCallbacks, apiCallbacks);
            clients.put(api.clientKey, apiClient);
            // At most one API may provide sign-in; a second one throws IllegalStateException.
            if (apiClient.providesSignIn()) {
                if (signInApi != null) {
                    ErrorUtils.throwIllegalState(StringBuilderFactory.join(api.name, " cannot be used with ", signInApi.name));
                    return;
                }
                signInApi = api;
            }
        }
        if (signInApi != null) {
            // With a sign-in API, the scopes must equal the implied scopes.
            boolean sameScopes = scopes.equals(requiredScopes);
            String signInApiName = signInApi.name;
            if (!sameScopes) {
                ErrorUtils.throwIllegalState(StringBuilderFactory.surround("Must not set scopes in GoogleApiClient.Builder when using ", signInApiName,
                        ". Set account in GoogleSignInOptions.Builder instead."));
                return;
            }
        }
        int signInMode = GoogleApiClientImpl.selectSignInMode(clients.values(), true);
        GoogleApiClientImpl newClient = new GoogleApiClientImpl(this, new ReentrantLock(), mainLooper, clientSettings, optionalApis,
                connectionCallbacks, failedListeners, clients, signInMode, apiCallbacksList);
        Set allClients = GoogleApiClient.a;
        // The set is shared, so it is locked while the new client is added.
        synchronized (allClients) {
            allClients.add(newClient);
        }
        client = newClient;
    }

    /**
     * Builds the view action for this page. The checks require the object, its name, its URL and
     * the type to be set before the Action is created.
     */
    public Action getIndexApiAction() {
        Bundle object = new Bundle();
        object.putString("name", "ReviewRecording Page");
        Uri url = Uri.parse("http://[ENTER-YOUR-URL-HERE]");
        Preconditions.checkNotNull(url);
        String urlText = url.toString();
        if (urlText != null) {
            object.putString("url", urlText);
        }
        Bundle action = new Bundle();
        action.putString("type", "http://schema.org/ViewAction");
        action.putParcelable("object", object);
        action.putString("actionStatus", "http://schema.org/CompletedActionStatus");
        Preconditions.checkNotNull(action.get("object"), "setObject is required before calling build().");
        Preconditions.checkNotNull(action.get("type"), "setType is required before calling build().");
        BaseBundle actionObject = (Bundle) action.getParcelable("object");
        if (actionObject != null) {
            Preconditions.checkNotNull(actionObject.get("name"),
                    "Must call setObject() with a valid name. Example: setObject(new Thing.Builder().setName(name).setUrl(url))");
            Preconditions.checkNotNull(actionObject.get("url"),
                    "Must call setObject() with a valid app URI. Example: setObject(new Thing.Builder().setName(name).setUrl(url))");
        }
        return new Action(action);
    }

    @Override
    public void onStart() {
        super.onStart();

        client.a();
        // 1 reports the start of the view action
        AppIndexApi.recordAction(client, getIndexApiAction(), 1);
    }

    @Override
    public void onStop() {
        // The end action is recorded before client.b(), the reverse of onStart, where client.a()
        // runs before the start action.
        super.onStop();

        // 2 reports the end of the view action
        AppIndexApi.recordAction(client, getIndexApiAction(), 2);
        client.b();
    }
}
