/*
 * A dialog with four toggle buttons, one per genre group, builds and saves a song filter. Each
 * toggle's click updates its flag, and the submit button is shown only while at least one toggle
 * is checked. On submit, the groups whose toggles are unchecked are joined into one pipe-separated
 * string. That string is saved under SONG_FILTER_TAG and, when a user token exists, sent with
 * SongtreeApi.SetGenresOptout. When the view is built, the toggles are restored from the saved
 * string, so the string is the state that carries over between showings.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import com.taltabex.common.PrefManager;
import com.taltabex.studio.R;

public class SelectGenreFragment extends DialogFragment implements View.OnClickListener {
    public final static String THE_TAG = "only_one_songtree_genre_dialog_at_a_time";
    /**
     * Records the force argument passed to CreateAndShow.
     */
    public boolean forcedCreate;
    public final static String SONG_FILTER_TAG = "Song filter tag";
    /**
     * Each group is a pipe-separated genre list that buildFilterString joins with further "|"
     * separators.
     */
    public final String ROCK_BLUES = "rock|religious|country|reggae|gospel|heavy metal|punk|acoustic|folk|pop|blues";
    public final String HIP_HOP_RNB = "hip hop|dance|r&b|soul|rap|funky";
    public final String ALT_ELECTRONIC = "alternative|indie|electronic|acoustic";
    public final String JAZZ_CLASSICAL = "jazz|fusion|classical|soundtrack|ambient";

    private boolean genre1 = false;
    private boolean genre2 = false;
    private boolean genre3 = false;
    private boolean genre4 = false;
    private Button submit;
    private CommunityContentFragment webpage;
    public static SelectGenreFragment CreateAndShow(Activity activity, boolean force)
    {

        // Unless forced, the dialog is not shown again once a filter has been saved, and the
        // caller gets null.
        if(force==false && PrefManager.KeyExists(SONG_FILTER_TAG) )
        {
            return null;
        }

        if (activity == null)
            return null;



        FragmentTransaction tr = activity.getFragmentManager().beginTransaction();
        // Removing any fragment under THE_TAG before adding keeps a single instance of this dialog
        // in the manager.
        Fragment prev = activity.getFragmentManager().findFragmentByTag(THE_TAG);
        if (prev != null) {
            tr.remove(prev);
        }

        SelectGenreFragment hf = new SelectGenreFragment();
        hf.forcedCreate = force;
        tr.add(hf, THE_TAG);
        // Commits even after the activity has saved its state, at the cost of the transaction
        // possibly being lost on restore.
        tr.commitAllowingStateLoss();

        return hf;
    }

    /**
     * Returns null until the fragment's view exists, so callers must run after onCreateView.
     */
    private View FindView(int id) {
        if (getView() == null)
            return null;
        return getView().findViewById(id);
    }
    private boolean checkEnableSubmit() {
        return genre1 || genre2 || genre3 ||  genre4;
    }
    public void UpdateDone() {
        // Reads submit, which is assigned in onViewCreated, so this must not run before that.
        // INVISIBLE keeps the button's layout space.
        submit.setVisibility(checkEnableSubmit() ? View.VISIBLE : View.INVISIBLE);
    }

    // Joins the genre lists of every group whose toggle is not checked.
    public String buildFilterString(boolean genre1,boolean genre2,boolean genre3 ,boolean genre4 ) {
        // Example: with genre1 and genre3 checked, this returns HIP_HOP_RNB + "|" +
        // JAZZ_CLASSICAL. With all four checked, it returns an empty string.
        String result = "";
        if(!genre1) {
            result=result.concat(ROCK_BLUES);
        }
        if(!genre2) {
            if(result.isEmpty())
                result=result.concat(HIP_HOP_RNB);
            else
                result=result.concat("|" + HIP_HOP_RNB);
        }
        if(!genre3) {
            if(result.isEmpty()) {
                result = result.concat(ALT_ELECTRONIC);
            } else {
                result = result.concat("|" + ALT_ELECTRONIC);
            }
        }
        if(!genre4) {
            if(result.isEmpty()) {
                result = result.concat(JAZZ_CLASSICAL);
            } else {
                result = result.concat("|" + JAZZ_CLASSICAL);
            }
        }

        return result;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button1:
            // The flag mirrors the toggle's state after the click.
            genre1 = ((ToggleButton) FindView(R.id.button1)).isChecked();
            UpdateDone();
            break;
        case R.id.button2:
            genre2 = ((ToggleButton) FindView(R.id.button2)).isChecked();
            UpdateDone();
            break;
        case R.id.button3:
            genre3 = ((ToggleButton) FindView(R.id.button3)).isChecked();
            UpdateDone();
            break;
        case R.id.button4:
            genre4= ((ToggleButton) FindView(R.id.button4)).isChecked();
            UpdateDone();
            break;
        case R.id.genre_submit:
            // The filter is built from the fields, so dismissing first does not affect the result.
            dismiss();
            String tempString;
            tempString = buildFilterString(genre1,genre2,genre3,genre4);
            // The preference is saved whether or not the server call below is made.
            PrefManager.SaveString(SONG_FILTER_TAG, tempString);

            // Only users with a token get the opt-out sent, and the empty listener ignores the
            // reply.
            if (SongtreeApi.HaveUserToken())
                SongtreeApi.SetGenresOptout(tempString, new SongtreeApi.RequestListener() {
                    @Override
                    public void OnGenreOptoutSet() {
                    }
                });
        default:
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The dialog already exists here, because DialogFragment creates it before asking for its
        // content view.
        this.getDialog().setTitle(R.string.select_genres);

        View rootView = inflater.inflate(R.layout.login_select_macro_genre,
                container, false);

        // Restore the toggle states from the saved filter string
        String tempString;
        if(PrefManager.KeyExists(SONG_FILTER_TAG)) {
            tempString = PrefManager.LoadString(SONG_FILTER_TAG);

            // Each check uses a genre that appears in only one group's list. A toggle is checked
            // when that marker is absent, and an empty saved string checks all four.
            genre1 = !tempString.contains("rock");
            genre2 = !tempString.contains("dance");
            genre3 = !tempString.contains("alternative");
            genre4 = !tempString.contains("classical");

            ((ToggleButton) rootView.findViewById(R.id.button1)).setChecked(genre1);
            ((ToggleButton) rootView.findViewById(R.id.button2)).setChecked(genre2);
            ((ToggleButton) rootView.findViewById(R.id.button3)).setChecked(genre3);
            ((ToggleButton) rootView.findViewById(R.id.button4)).setChecked(genre4);
        }


        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Toggle states restored by the view hierarchy are applied by now, so read the flags back.
        genre1 = ((ToggleButton) FindView(R.id.button1)).isChecked();
        genre2 = ((ToggleButton) FindView(R.id.button2)).isChecked();
        genre3 = ((ToggleButton) FindView(R.id.button3)).isChecked();
        genre4 = ((ToggleButton) FindView(R.id.button4)).isChecked();
        // Recomputes submit visibility from the flags that were just read back.
        UpdateDone();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every toggle and the submit button share this fragment's onClick, which tells them apart
        // by view id.
        FindView(R.id.button1).setOnClickListener(this);
        FindView(R.id.button2).setOnClickListener(this);
        FindView(R.id.button3).setOnClickListener(this);
        FindView(R.id.button4).setOnClickListener(this);
        submit = (Button) FindView(R.id.genre_submit);
        submit.setOnClickListener(this);
        // Taps outside the dialog do not dismiss it, so it closes through submit.
        getDialog().setCanceledOnTouchOutside(false);
        UpdateDone();
    }


}
