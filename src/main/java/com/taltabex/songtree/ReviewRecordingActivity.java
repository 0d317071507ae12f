/*
 * Reuses the recorder screen for reviewing takes: it hides the recording controls and offers a
 * spinner for choosing among the user's takes. Take state lives in SongtreeUtils, and UpdateTakes
 * rebuilds the spinner from it after creation and on each resume. Going back first leaves an empty
 * take selected, adding one if none exists. The screen also reports a view action to the App
 * Indexing API between onStart and onStop.
 */
package com.taltabex.songtree;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.List;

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
        // Selects takes in index order and stops at the first empty one, leaving it selected; if
        // every take has content, the last one stays selected until a new empty take is added
        // below.
        for (int i = 0; i < SongtreeUtils.GetNumUserTrackTakes() && !bEmptyTakeSelected; ++i) {
            SongtreeUtils.SelectUserTrackTake(i);
            bEmptyTakeSelected = SongtreeUtils.IsSelectedTakeEmpty();
        }

        // add new empty and select
        if (!bEmptyTakeSelected)
            SongtreeUtils.AddAndSelectEmptyTake();
        // Raised before the base class handles the back press, once the take selection above is
        // settled.
        SimpleRecorderActivity.comingFromReviewRec = true;
        super.onBackPressed();
    }

    @Override
    public void AfterCreate() {
        findViewById(R.id.imageViewBigMic).setVisibility(View.GONE);
        findViewById(R.id.button_close).setVisibility(View.GONE);
        findViewById(R.id.button_simple_rec).setVisibility(View.GONE);
        findViewById(R.id.container_vumeter).setVisibility(View.GONE);
        findViewById(R.id.countin_button).setVisibility(View.GONE);
        Spinner takesSpinner = (Spinner)findViewById(R.id.takes_spinner);

        takesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions equal take indices because UpdateTakes builds the items in
                // index order.
                SongtreeUtils.SelectUserTrackTake(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        UpdateTakes();
    }

    public void UpdateTakes() {
        // The chooser shows only with two or more takes; labels are 1-based, so take index 0 reads
        // "Select take: 1".
        findViewById(R.id.takes_spinner).setVisibility(SongtreeUtils.GetNumUserTrackTakes() > 1  ? View.VISIBLE : View.GONE);
        Spinner takesSpinner = (Spinner)findViewById(R.id.takes_spinner);

        List<String> items = new ArrayList<String>();
        for (int i = 0 ; i < SongtreeUtils.GetNumUserTrackTakes() ; ++i)
            items.add("Select take: " + Integer.toString(i+1));
        takesSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items));
        // The adapter is replaced on each call, and the selection is restored to the take
        // SongtreeUtils reports as selected.
        takesSpinner.setSelection(SongtreeUtils.GetSelectedUserTrackTake());
    }

    @Override
    public void onResume () {
        super.onResume();
        // Rebuilds the list on every resume so takes added or changed while away are shown.
        UpdateTakes();
    }

    // Client used to report this page to the App Indexing API
    private GoogleApiClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the App Indexing client with its single API
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Builds the view action for this page from its name and URL.
     */
    public Action getIndexApiAction() {
        // Built fresh on each call with the same name and URL, so the start and end actions
        // describe the same page.
        Thing object = new Thing.Builder()
                .setName("ReviewRecording Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        // The end action is recorded before disconnect(), the reverse of onStart, where connect()
        // runs before the start action.
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
