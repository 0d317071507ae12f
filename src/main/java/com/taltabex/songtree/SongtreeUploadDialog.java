/*
 * Collects the details for uploading the current recording and hands them to
 * SongtreeUtils.UploadCurrentSong: either a plain title or a cover artist and cover title, a
 * genre, and optional key, BPM, instrument, notes and visibility. Field listeners update per-field
 * marks and re-run IsSongUploadable, which enables or disables the OK button. The public flags
 * isACover, ValidArtistCover and ShowInvalidCoverDialoque carry the cover state between the cover
 * checkbox, the two cover text watchers, the OK handler and doUploadSong. The single apiListener
 * receives the server callbacks: genre and instrument lists fill spinners, cover suggestions fill
 * the autocomplete adapters, user info sets the dialog title, and a finished upload opens a
 * follow-up instrument dialog. If there is no user token, a login dialog is shown first.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.Intents;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackLog;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.dummy.CoverArtistItemsList;
import com.taltabex.studio.R;

import java.util.ArrayList;

public class SongtreeUploadDialog extends DialogFragment
        implements View.OnClickListener, SongtreeLoginDialog.LoginDialogListener, AdapterView.OnItemSelectedListener {

    public static final String TAG = "Upload dialog";

    /**
     * Placeholder entries kept at index 0 of the instrument, genre and key spinners; doUploadSong
     * and IsSongUploadable compare the selection against them to treat "nothing chosen" as empty.
     */
    private static final String SELECT_INSTRUMENT = nString.get(57731);
    private static final String SELECT_GENRE = nString.get(2378);
    private static final String SELECT_KEY = nString.get(2381);

    /**
     * Filled only from the follow-up instrument dialog's callback after a successful upload, using
     * lastSongInfo and the returned song id.
     */
    public static String lastUploadedName = "";
    public static String lastUploadedScreenName = "";
    public static int lastUploadedSongId = 0;
    /**
     * Tells OnCoverArtistListRecieved whether a suggestion list belongs to the artist field or the
     * cover-title field.
     */
    public enum CoverRequestType {
    Artist,
    Song
    }
    /**
     * Latest artist and song suggestion names from the server. The artist watcher matches typed
     * text exactly against Artists, and the song watcher against Songs.
     */
    public ArrayList<String> Artists = new ArrayList<>();
    public ArrayList<String> Songs = new ArrayList<>();
    /**
     * Cover state. isACover selects the cover path in IsSongUploadable and doUploadSong.
     * ValidArtistCover must be true for a cover to be uploadable. ShowInvalidCoverDialoque makes
     * the OK button ask for confirmation before uploading a cover whose title is not in the
     * suggestions.
     */
    public boolean isACover= false;
    public boolean ValidArtistCover = true;
    public boolean ShowInvalidCoverDialoque = false;


    /**
     * Set in doUploadSong just before the upload starts, so the post-upload callback can read the
     * name and screen name that were sent.
     */
    SongInfo lastSongInfo;
    MentionManager mentionManager;
    /**
     * mStateSaved is set in onSaveInstanceState and cleared in onResume. isResumed lets the artist
     * text watcher ignore text that is set programmatically before the dialog resumes.
     */
    boolean mStateSaved = false;
    boolean isResumed = false;

    /**
     * Seeded by the constructor from the cached community user info and replaced in
     * OnUserInfoReceived; OnOkButtonClicked refuses to upload while it is null.
     */
    private UserInfo userinfo = null;



    /**
     * Re-evaluates the upload rules after any field change. Once the song is uploadable and the
     * extra fields are still hidden, it reveals the "more" row and makes the OK button
     * non-focusable.
     */
    private void CheckShowUploadButton()
    {
        View btn = FindView(R.id.songtree_upload_ok_btn);
        if (btn!=null){
            btn.setEnabled(IsSongUploadable());
            if (IsSongUploadable()) {
                if(!shownExtraFields){
                    DoShowMoreButton();
                }
                Button bt = (Button) FindView(R.id.songtree_upload_ok_btn);
                bt.setFocusable(false);
                bt.setFocusableInTouchMode(false);
            }
        }
    }

    /**
     * Title and genre marks carry an Object tag set in onViewCreated; for those, the check glyph
     * and colour are swapped while the mark stays visible. Every other mark has no tag and is
     * simply shown on accept and hidden otherwise.
     */
    public void SetMark(int id, boolean accepted){
        final TextView mark = GetMark(id);
        if (mark == null)
            return;

        if (mark.getTag() != null) {
            int color = accepted ? R.color.songtree_main : R.color.songtree_accent;
            mark.setTextColor(getResources().getColor(color));
            if (accepted)
                mark.setText(R.string.fa_check);
            else
                mark.setText("");
        } else {
            int visibility = accepted ? View.VISIBLE: View.GONE;
            mark.setVisibility(visibility);
        }
    }

    /**
     * Returns null and shows nothing when the activity is missing or finishing.
     */
    public static SongtreeUploadDialog CreateAndShow( Activity activity) {
        if (activity == null || activity.isFinishing())
            return null;

        String dialogTag = "only_one_songtree_upload_dialog_at_a_time"; // just make sure to never display two of them at once.
        // Any earlier instance with the same tag is removed in the same transaction that shows the
        // new one, so only one upload dialog is ever attached.
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(dialogTag);
        if (prev != null)
            ft.remove(prev);

        // Create and show the dialog.
        SongtreeUploadDialog newFragment = new SongtreeUploadDialog();
        newFragment.show(ft, dialogTag);
        return newFragment;
    }

    /**
     * Returns null until the fragment's view exists and after it is torn down. The typed wrappers
     * below cast without checking and inherit that null.
     */
    private View FindView( int id) {
        if (getView() == null)
            return null;
        return getView().findViewById(id);
    }

    private Spinner GetSpinner( int id) {
        return (Spinner) FindView(id);
    }

    private TextView GetMark( int id) {
        return (TextView) FindView(id);
    }

    private EditText GetEditText( int id) {
        return (EditText) FindView(id);
    }

    /**
     * Cover songs need ValidArtistCover plus a real genre; the plain title is ignored for them
     * because it is hidden and cleared. Regular songs need a non-empty title plus a real genre.
     * For example, title "Blues jam" with the genre placeholder still selected gives false;
     * choosing any listed genre then gives true. A genre counts as real only when it is non-null,
     * non-empty and not SELECT_GENRE.
     */
    private boolean IsSongUploadable()
        {
            try {
                Spinner genres = ((Spinner) FindView(R.id.songtree_upload_genre));
                EditText text = ((EditText) FindView(R.id.songtree_upload_song_title));
                //genre check
                if (text == null || genres == null)
                    return false;
                String textstring = text.getText().toString();

                String selectedGenresString = (String) genres.getSelectedItem();
                boolean goodGenres = true;
                if (selectedGenresString == null || selectedGenresString.isEmpty()
                        || selectedGenresString.equals(SELECT_GENRE))
                    goodGenres = false;
                //title/cover check
                if (isACover){
                    if (ValidArtistCover){
                        if (goodGenres == true) {
                            return true;
                        }else {
                            return false;
                        }
                        }else{
                            return false;
                    }
                }//for regular songs
                else{
                    if (textstring.isEmpty())
                        return false;
                    else{
                        if (goodGenres==true) {
                            return true;
                        }else {
                            return false;
                        }

                    }
                }
            }catch (NullPointerException e){
                nTrackLog.d("Share", "Catched NullPointerException in IsSongUploadable");
                return false;
            }
        }

    /**
     * From API 26 onward the fragment manager's own flag is used, and a detached fragment counts
     * as saved. On older versions only the local flag is available.
     */
    public boolean IsStateSaved() {
        if (Build.VERSION.SDK_INT >= 26 ) {
            if (getFragmentManager() == null)
                return true; //no longer available -> assume data is invalidated
            if (getFragmentManager().isStateSaved())
                return true;
        }

        return mStateSaved;
    }

    /**
     * Sets localized hints and labels on each field that exists in the layout; null views are
     * skipped one by one.
     */
    private void LocalizeUploadFields(){
        //LOCALIZE


        {
            EditText songText = GetEditText(R.id.songtree_upload_song_title);
            if (songText != null)
                songText.setHint(nString.get(2368));
        }
        {
            AutoCompleteTextView coverArtistText = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_artist));
            if (coverArtistText != null)
                coverArtistText.setHint(nString.get(2369));
        }
        {
            AutoCompleteTextView coverTitleText = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_title));
            if (coverTitleText != null)
                coverTitleText.setHint(nString.get(2370));
        }
        {
            EditText bpmText = GetEditText(R.id.songtree_upload_bpm);
            if (bpmText != null)
                bpmText.setHint(nString.get(414));
        }
        {
            CheckBox songText = ((CheckBox) FindView(R.id.songtree_upload_cover));
            if (songText != null)
                songText.setText(nString.get(2371));
        }
        {
            CheckBox songText = ((CheckBox) FindView(R.id.songtree_upload_private));
            if (songText != null)
                songText.setText(nString.get(2372));
        }
        nString.Button(getView(), R.id.songtree_more_fields, 82);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.songtree_upload_ok_btn:
                OnOkButtonClicked();
                break;
            case R.id.songtree_more_fields:
                ShowExtraFields();
                break;
            // Tapping the title selects its whole text, so a prefilled title such as the one
            // PopulateViewsWithParentInfo sets can be replaced in one keystroke.
            case R.id.songtree_upload_song_title:
                ((EditText) v).selectAll();
                break;
            case R.id.songtree_upload_cover:
                CheckBox songCover = ((CheckBox) FindView(R.id.songtree_upload_cover));
                // Switching to a cover shows the artist and cover-title fields with their marks,
                // and clears and hides the plain title. ValidArtistCover starts false, so OK stays
                // disabled until the cover-title watcher accepts a title.
                if (songCover.isChecked()) { // cover version of the song
                    View songTitleField = FindView(R.id.songtree_upload_cover_title);
                    View coverArtistField = FindView(R.id.songtree_upload_cover_artist);
                    View checkArtist = FindView(R.id.check_artist);
                    View checkcovername = FindView(R.id.check_cover_name);
                    songTitleField.setVisibility(View.VISIBLE);
                    coverArtistField.setVisibility(View.VISIBLE);
                    checkArtist.setVisibility(View.VISIBLE);
                    checkcovername.setVisibility(View.VISIBLE);

                    // The title is cleared so a later switch back to a plain song starts empty,
                    // and so doUploadSong cannot send stale text.
                    TextView titlefield = (TextView) FindView(R.id.songtree_upload_song_title);
                    titlefield.setText("");
                    titlefield.setVisibility(View.GONE);
                    View song_title_row = FindView(R.id.song_title_row);
                    song_title_row.setVisibility(View.GONE);

                    isACover = true;
                    ValidArtistCover = false;
                    ShowInvalidCoverDialoque = true;

                    CheckShowUploadButton();

                } else {
                    // Switching back to a plain song shows the title row and clears and hides both
                    // cover fields. Clearing them fires their watchers, so the cover flags are
                    // reset afterwards, below.
                    View songTitleField = FindView(R.id.songtree_upload_song_title);
                    songTitleField.setVisibility(View.VISIBLE);
                    View song_title_row = FindView(R.id.song_title_row);
                    song_title_row.setVisibility(View.VISIBLE);

                    AutoCompleteTextView coverTitle = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_title));
                    if (coverTitle != null){
                        coverTitle.setText("");
                        coverTitle.setVisibility(View.GONE);
                    }else{
                        return;
                    }

                    AutoCompleteTextView coverArtist = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_artist));
                    if (coverArtist != null){
                        coverArtist.setText("");
                        coverArtist.setVisibility(View.GONE);
                    }else{
                        return;
                    }

                    View checkArtist = FindView(R.id.check_artist);
                    checkArtist.setVisibility(View.GONE);
                    View checkcovername = FindView(R.id.check_cover_name);
                    checkcovername.setVisibility(View.GONE);

                    TextView coverCheckTitle = ((AutoCompleteTextView)FindView(R.id.songtree_upload_cover_title));
                    if (coverCheckTitle != null){
                        coverCheckTitle.setText("");
                    }else{
                        return;
                    }

                    // isACover is set last because the setText calls above run the cover watchers,
                    // which set it back to true.
                    isACover = false;
                    ValidArtistCover = false;
                    ShowInvalidCoverDialoque = true;
                    CheckShowUploadButton();

                }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme for the normal style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SetFullscreen();
        // Touching outside does not cancel, so a half-filled form is not lost by a stray tap.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(nString.get(2367));
        View v = inflater.inflate(R.layout.songtree_upload_dialog, container, false);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Pending server requests for this dialog's listener are cancelled before the base class
        // dismisses it.
        apiListener.CancelAllRequests();
        super.onDismiss(dialog);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The spinner's tag holds the id of its mark view, set in onViewCreated; every spinner
        // wired to this listener must have one or the Integer cast fails.
        Spinner spinner = ((Spinner)adapterView);
        int markId = (Integer)spinner.getTag();
        String selectedValue = (String) spinner.getSelectedItem();
        // Any item whose text contains "Select " counts as not chosen; every other item accepts
        // the mark.
        SetMark(markId, ! selectedValue.contains("Select "));

        CheckShowUploadButton();

        spinner.hasFocus();
        spinner.clearFocus();
        // The spinner gives up focus after each selection. When the form is now uploadable, focus
        // moves to OK and the keyboard is hidden.
        spinner.setFocusable(false);
        spinner.setFocusableInTouchMode(false);
        if (IsSongUploadable()) {
            ShowMoreButton();
            Button bt = (Button) FindView(R.id.songtree_upload_ok_btn);
            {
                bt.setFocusable(true);
                bt.setFocusableInTouchMode(true);
                bt.requestFocus();
            }
            hideKeyboard();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        Spinner spinner = ((Spinner)adapterView);
        int markId = (Integer)spinner.getTag();
        SetMark(markId, false);

        CheckShowUploadButton();
    }

    @Override
    public void onPause() {
        // isResumed is read by the artist text watcher. mStateSaved is cleared on resume because
        // the saved state no longer applies once the fragment is active again.
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        isResumed = true;
        mStateSaved = false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Recorded before the base call so IsStateSaved reports true on API levels below 26, where
        // the fragment manager flag is not consulted.
        mStateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The mention manager wires user mentions into the notes field further down; the string is
        // passed as it stands.
        mentionManager = new MentionManager(getActivity(), "song-title-memory");

        AutoCompleteTextView artistView = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_artist));
        AutoCompleteTextView songView = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_title));
        ArrayAdapter<String> SongAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, Songs);
        // Watchers go on the cover fields before PopulateViewsWithParentInfo writes into them. The
        // artist watcher is inert until onResume, but the song watcher is not.
        artistView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Skips text changes before onResume, such as the parent's artist written during
            // onViewCreated, so no suggestion request or flag change happens then.
            if (isResumed == false)
                return;
                String artist = s.toString();
                // An exact match with the current suggestions marks the artist as accepted and
                // asks for both artist and song lists for it. The cover stays unaccepted until a
                // title is chosen.
                if (Artists.contains(artist)) {
                    TextView check = (TextView)FindView(R.id.check_artist);
                    check.setText(R.string.fa_check);
                    check.setTypeface(Font.Awesome(getActivity()));
                    AutoCompleteTextView coverDropDown = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_artist));
                    if (coverDropDown != null){
                        SongtreeApi.GetArtistList(apiListener, CoverRequestType.Artist, artist, "", false, coverDropDown.getHeight()*2, coverDropDown.getHeight()*2, false);
                        SongtreeApi.GetArtistList(apiListener, CoverRequestType.Song, artist, "", false, coverDropDown.getHeight()*2, coverDropDown.getHeight()*2, false);
                        coverDropDown.showDropDown();
                        ValidArtistCover = false;
                        ShowInvalidCoverDialoque = true;
                        isACover = true;
                        CheckShowUploadButton();
                    }else{
                        return;
                    }
                } else {

                    // An artist not yet in the suggestions clears the artist and song marks and
                    // the cover title, then requests fresh artist suggestions for the typed text.
                    // If the cover-title field is missing, nothing happens.
                    TextView check = (TextView)FindView(R.id.check_artist);
                    TextView CheckSong = (TextView)FindView(R.id.check_cover_name);
                    AutoCompleteTextView coverTitleDropDown = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_title));
                    if (coverTitleDropDown != null){
                        SongtreeApi.GetArtistList(apiListener, CoverRequestType.Artist, artist, "", false, coverTitleDropDown.getHeight()*2, coverTitleDropDown.getHeight()*2, false);
                        check.setText("");
                        coverTitleDropDown.setText("");
                        CheckSong.setText("");
                        AutoCompleteTextView coverDropDown = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_artist));
                        if (coverDropDown != null){
                            coverDropDown.showDropDown();
                            ValidArtistCover = false;
                            ShowInvalidCoverDialoque = true;
                            isACover = true;
                            CheckShowUploadButton();
                        }else{
                            return;
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        songView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Unlike the artist watcher, this one is not gated on isResumed, so programmatic
                // writes such as the parent's title also run through it.
                String song = s.toString();
                // A title from the suggestion list is accepted outright, with no confirmation on
                // OK.
                if (Songs.contains(song)) {
                    TextView check = (TextView)FindView(R.id.check_cover_name);
                    check.setText(R.string.fa_check);
                    check.setTypeface(Font.Awesome(getActivity()));
                    ValidArtistCover = true;
                    ShowInvalidCoverDialoque = false;
                    isACover = true;
                    CheckShowUploadButton();

                } else {
                    // For an unknown title, song suggestions for the current artist are requested
                    // when an artist is entered. A non-empty title still makes the cover
                    // uploadable, but ShowInvalidCoverDialoque stays true, so OK will ask before
                    // uploading. An empty title leaves ValidArtistCover false and OK disabled.
                    TextView check = (TextView)FindView(R.id.check_cover_name);
                    AutoCompleteTextView artistDropField = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_artist));
                    if(artistDropField != null){
                        String artistName = artistDropField.getText().toString();
                        if(artistName.length() != 0){
                            SongtreeApi.GetArtistList(apiListener, CoverRequestType.Song, artistName, song, false, artistDropField.getHeight()*2, artistDropField.getHeight()*2, false);
                        }
                        check.setText("");
                        ValidArtistCover = false;
                        ShowInvalidCoverDialoque = true;
                        isACover = true;
                        if (song.length() != 0) {
                            ValidArtistCover = true;
                        }
                        CheckShowUploadButton();
                    }else{
                        return;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        super.onViewCreated(view, savedInstanceState);
        // OK starts disabled; only CheckShowUploadButton enables it.
        FindView(R.id.songtree_upload_ok_btn).setOnClickListener(this);
        FindView(R.id.songtree_upload_ok_btn).setEnabled(false);
        FindView(R.id.songtree_upload_cover).setOnClickListener(this);
        FindView(R.id.songtree_more_fields).setOnClickListener(this);

        // These Object tags switch SetMark into glyph mode for the title and genre marks; every
        // other mark toggles visibility instead.
        GetMark(R.id.upload_title_mark).setTag(new Object());
        GetMark(R.id.upload_genre_mark).setTag(new Object());
        // Title, notes and BPM marks follow "non-empty text"; see MyTextWatcher.
        GetEditText(R.id.songtree_upload_song_title).addTextChangedListener(new MyTextWatcher(R.id.upload_title_mark));

        final MentionsEditText notes = (MentionsEditText) FindView(R.id.songtree_upload_notes);
        notes.addTextChangedListener(new MyTextWatcher(R.id.upload_notes_mark));
        notes.setHint(nString.get(2250));
        LocalizeUploadFields();
        ListView notesSuggestions = (ListView) FindView(R.id.songtree_upload_notes).findViewById(R.id.suggestions_list);



        GetEditText(R.id.songtree_upload_bpm).addTextChangedListener(new MyTextWatcher(R.id.upload_bpm_mark));
        // Each spinner's tag is the id of its mark view, which onItemSelected and
        // onNothingSelected read back.
        GetSpinner(R.id.songtree_upload_genre).setTag(R.id.upload_genre_mark);
        GetSpinner(R.id.songtree_upload_genre).setOnItemSelectedListener(this);
        GetSpinner(R.id.songtree_visibility_spinner).setTag(R.id.songtree_visibility_spinner_mark);
        GetSpinner(R.id.songtree_visibility_spinner).setOnItemSelectedListener(this);
        GetSpinner(R.id.songtree_upload_instrument).setTag(R.id.upload_instrument_mark);
        GetSpinner(R.id.songtree_upload_instrument).setOnItemSelectedListener(this);
        GetSpinner(R.id.songtree_upload_key).setTag(R.id.upload_key_mark);
        GetSpinner(R.id.songtree_upload_key).setOnItemSelectedListener(this);

        GetMark(R.id.upload_title_mark).setTypeface(Font.Awesome(getActivity()));
        GetMark(R.id.upload_genre_mark).setTypeface(Font.Awesome(getActivity()));
        GetMark(R.id.upload_key_mark).setTypeface(Font.Awesome(getActivity()));
        GetMark(R.id.upload_instrument_mark).setTypeface(Font.Awesome(getActivity()));
        GetMark(R.id.upload_bpm_mark).setTypeface(Font.Awesome(getActivity()));
        GetMark(R.id.upload_notes_mark).setTypeface(Font.Awesome(getActivity()));
        GetMark(R.id.songtree_visibility_spinner_mark).setTypeface(Font.Awesome(getActivity()));
        SetMark(R.id.upload_title_mark, false);
        SetMark(R.id.upload_genre_mark, false);
        SetMark(R.id.upload_instrument_mark, false);
        SetMark(R.id.upload_key_mark, false);
        SetMark(R.id.upload_bpm_mark, false);
        SetMark(R.id.upload_notes_mark, false);
        // All marks start unaccepted except visibility, whose spinner is set to its first entry
        // further down.
        SetMark(R.id.songtree_visibility_spinner_mark, true);



        // Genre and instrument spinners are filled asynchronously in apiListener. Until then they
        // have no items, so IsSongUploadable reports false.
        SongtreeApi.GetGenreList(apiListener,  false, false);
        SongtreeApi.GetInstrumentList(apiListener,  false, false);
        SetupKeySpinner();
        // Runs after the watchers and the key spinner exist, because it writes into the title or
        // cover fields and relies on those watchers.
        PopulateViewsWithParentInfo();

        // Without a token the login dialog is shown with this dialog as its listener;
        // OnLoginChanged then fetches user info. With a token, user info is requested now, and the
        // title gets focus with the keyboard forced open.
        if ( ! SongtreeApi.HaveUserToken() ) {
            SongtreeLoginDialog dialog = SongtreeLoginDialog.CreateAndShow(getActivity(), null, false);
            if (dialog != null) {
                dialog.SetListener(this);
                dialog.SetMode(SongtreeLoginDialog.LoginDialogMode.Login);
            }
        } else {
            PopulateViewsWithUserInfo();
            FindView(R.id.songtree_upload_song_title).requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        }

        // The visibility spinner holds two entries; doUploadSong treats the second (item id 1) as
        // private.
        Spinner visibility = ((Spinner) FindView(R.id.songtree_visibility_spinner));
        if (visibility != null) {
            ArrayList<String> array = new ArrayList<>();
            array.add(nString.get(2379));
            array.add(nString.get(2380));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, array);
            visibility.setAdapter(adapter);
            visibility.setSelection(0);
        }
        notes.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        notes.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only action id 5 is handled. With a complete form it reveals the more button;
                // otherwise it focuses the genre spinner and opens it, since the genre is the
                // remaining required choice.
                if (actionId == 5) {

                    hideKeyboard();
                    v.clearFocus();
                    if (IsSongUploadable()) {
                        ShowMoreButton();
                    } else {
                        Spinner genres = ((Spinner) FindView(R.id.songtree_upload_genre));
                        {
                            genres.setFocusable(true);
                            genres.setFocusableInTouchMode(true);
                            genres.requestFocus();
                            genres.performClick();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        MentionsEditText uploadnotes = (MentionsEditText) FindView(R.id.songtree_upload_notes);
        // The notes field gets an empty list of extra mentionables before the mention editing is
        // set up on it.
        mentionManager.setExtraMentionables(new ArrayList<UserMentionable>());
        mentionManager.SetupMentionEdit(uploadnotes);

        // Sets the OK label without the check glyph and hides the visibility control that does not
        // apply to the current app mode.
        SetUploadButton(false);
    }

    /**
     * Shows the "more" row unconditionally; callers check shownExtraFields first.
     */
    public void DoShowMoreButton(){

        FindView(R.id.songtree_more_row).setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the dialog's currently focused view for the window token; callers invoke it while a
        // field or the spinner is attached.
        imm.hideSoftInputFromWindow(getDialog().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Shared callback object for every server request this dialog makes. Each callback checks for
     * a missing view or dialog because replies can arrive after teardown.
     */
    SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {

        @Override
        public void OnInstrumentsListReceived(ArrayList<SongtreeApi.InstrumentInfo> instruments, boolean inUse, boolean loops) {
            {
                if (instruments == null)
                    return;

                // The placeholder goes first so index 0 means "no instrument"; doUploadSong then
                // sends an empty instrument.
                ArrayList<String> data = new ArrayList<>();
                data.add(0, SELECT_INSTRUMENT );
                for (SongtreeApi.InstrumentInfo instrument : instruments) {
                    data.add(instrument.name);
                }
                Spinner spinner = (Spinner) FindView(R.id.songtree_upload_instrument);
                if (spinner != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, data);
                    spinner.setAdapter(adapter);
                } else {
                    Log.e(TAG, "Cannot add instruments to spinner (it is null)");
                }
            }
        }

        @Override
        public void OnSongUploaded(boolean success, int songId, String serverResponse) {
            {
                // The utilities are told the outcome before the saved-state check, so upload
                // bookkeeping happens even when no UI may be shown.
                SongtreeUtils.OnUploadCompleted(success);
                if (IsStateSaved())
                    return;
                if (success == false) {

                    QuickAlert.Error("Song upload", "Something went wrong: please try again. If the issue persists, please contact us."
                            , SongtreeUtils.CollectStateInfo() + "\nServer response: " + serverResponse, true );
                    return;
                }
                
                // After a successful upload in Songtree mode the stored parent info is cleared, so
                // the next upload starts as a new root unless a parent is set again.
                if (DiapasonApp.IsSongtree())
                    SongtreeUtils.ClearParentInfo();
                if (getActivity()!= null && !getActivity().isFinishing())
                    Toast.makeText(getActivity(), "Song uploaded!", Toast.LENGTH_SHORT).show();

                AnalyticsTracker.SendEvent("Recorder", "Uploaded song");

                SongtreeCommunityFragment.lastUploadedSongId = songId;

                // After success a follow-up dialog for the uploaded song id is shown. Dismissing
                // this upload dialog and recording the last-uploaded fields wait for that dialog's
                // interaction callback.
                final SongtreeSetWantInstrument dlg = new SongtreeSetWantInstrument();
                final int uploadedSongId = songId;
                dlg.songid = uploadedSongId;
                dlg.DoSetOnDismissListener(new SongtreeSetWantInstrument.OnFragmentInteractionListener() {
                    @Override
                    public void onInstrumentsSet() {

                    }
                    @Override
                    public void onFragmentInteraction() {
                        if (SongtreeUploadDialog.this != null
                                && SongtreeUploadDialog.this.getDialog() != null
                                && SongtreeUploadDialog.this.getDialog().isShowing()
                                && SongtreeUploadDialog.this.getActivity() !=null
                                )
                            SongtreeUploadDialog.this.dismiss();
                        SongtreeCommunityFragment.OnSongUploaded(SongtreeUploadDialog.this.getActivity());

                        SongtreeUploadDialog.lastUploadedSongId = uploadedSongId;
                       // Reads lastSongInfo, which doUploadSong set before starting the upload.
                       lastUploadedName = lastSongInfo.name;
                       lastUploadedScreenName = lastSongInfo.screenname;
                    }
                });

                if (getActivity()!=null && !getActivity().isFinishing())
                    dlg.show(getFragmentManager(), "pick_want_instruments");
            }
        }

        @Override
        public void OnGenresListReceived(ArrayList<SongtreeApi.InstrumentInfo> genres, boolean inUse, boolean loops) {
            {
                if (genres == null)
                    return;

                ArrayList<String> data = new ArrayList<>();
                // As with instruments, the placeholder at index 0 keeps IsSongUploadable false
                // until a real genre is picked.
                data.add(0, SELECT_GENRE);
                for (SongtreeApi.InstrumentInfo genre : genres) {
                    data.add(genre.name);
                }
                Spinner spinner = (Spinner) FindView(R.id.songtree_upload_genre);
                if (spinner != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, data);
                    spinner.setAdapter(adapter);

                    // For an overdub, the first genre that matches the parent's genre
                    // case-insensitively is selected, which triggers onItemSelected and can enable
                    // OK. With no match, the placeholder stays selected.
                    if (SongtreeUtils.IsSongOverdubbingAParent()) {
                        // auto-select a genre, if we are uploading a child song.
                        SongInfo parentInfo = SongtreeUtils.LoadParentSongInfo();
                        for (int i = 0; i < adapter.getCount(); ++i) {
                                if (parentInfo != null &&
                                        parentInfo.genre != null &&
                                        parentInfo.genre.equalsIgnoreCase(adapter.getItem(i))) {
                                    spinner.setSelection(i);
                                    break;
                                }
                        }
                    }
                } else {
                    Log.e(TAG, "Cannot add genres to spinner (it is null)");
                }
            }
        }

        @Override
        public void OnUserInfoReceived(int request, UserInfo lastUserInfo) {
            // Stored even when null or invalid, so a failed lookup makes OnOkButtonClicked refuse
            // the upload. Only valid info is cached for later dialogs.
            userinfo = lastUserInfo;
            if (lastUserInfo!=null && lastUserInfo.valid)
                SongtreeCommunityFragment.lastUserInfo = lastUserInfo;
            if (getDialog() == null)
                return;
            // In Songtree mode the title shows the screen name or which part is missing; in the
            // other mode it is a fixed share title.
            if (DiapasonApp.IsSongtree()) {
                if (lastUserInfo == null )
                    getDialog().setTitle("Upload song - User error");
                else if (lastUserInfo.screenname == null)
                    getDialog().setTitle("Upload song - User screenname error");
                else
                    getDialog().setTitle("Upload song - " + lastUserInfo.screenname);
            }else
            {
                getDialog().setTitle("Share song link");
            }

        }

        @Override
        public void OnCoverArtistListRecieved(ArrayList<CoverArtistItemsList.CoverArtistItem> songArtistListSuggestions, CoverRequestType requestType, int request) {
            switch (requestType) {

                // Artist suggestions get a new adapter each time, bound to the shared Artists list
                // that the artist watcher matches against.
                case Artist:
                    if (songArtistListSuggestions != null) {
                        Artists.clear();
                        for (CoverArtistItemsList.CoverArtistItem ai : songArtistListSuggestions)
                            Artists.add(ai.name);
                        ArrayAdapter<String> ArtistAdapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_dropdown_item_1line, Artists);
                        AutoCompleteTextView artistView = (AutoCompleteTextView) FindView(R.id.songtree_upload_cover_artist);
                        if (artistView != null) {
                            artistView.setAdapter(ArtistAdapter);
                            ArtistAdapter.notifyDataSetChanged();
                        } else {
                            return;
                        }
                    }
                    break;
                case Song:
                    if (songArtistListSuggestions != null) {
                        // Song suggestions reuse the field's adapter when there is one. That
                        // adapter may be backed by Songs itself, so the names are copied first;
                        // clearing the adapter would otherwise also empty the list being re-added.
                        // The filter is then re-run on the current text so the dropdown reflects
                        // the new names.
                        Songs.clear();
                        for (CoverArtistItemsList.CoverArtistItem ai : songArtistListSuggestions)
                            Songs.add(ai.name);
                        AutoCompleteTextView coverfield = (AutoCompleteTextView) FindView(R.id.songtree_upload_cover_title);
                        if(coverfield !=null){
                            ArrayAdapter<String> SongAdapter = (ArrayAdapter<String>) coverfield.getAdapter();
                            if(SongAdapter == null){
                                SongAdapter = new ArrayAdapter<String>(getActivity(),
                                        android.R.layout.simple_dropdown_item_1line, Songs);
                                coverfield.setAdapter(SongAdapter);
                            }
                            else {
                                ArrayList<String> songNames = new ArrayList<>(Songs);
                                SongAdapter.clear();
                                SongAdapter.addAll(songNames);
                                coverfield.setAdapter(SongAdapter);

                                SongAdapter.getFilter().filter(coverfield.getText(), null);
                            }
                            SongAdapter.setNotifyOnChange(true);
                            SongAdapter.notifyDataSetChanged();
                        } else
                        {
                            return;
                        }
                        }
                    break;
            }
        }
    };

    /**
     * Generic watcher for free-text fields: the given mark is accepted whenever the text is
     * non-empty. For example, BPM "120" shows its mark and clearing it hides the mark again. Every
     * change re-checks the OK button.
     */
    public class MyTextWatcher implements TextWatcher {

        private int markId;

        private MyTextWatcher(int markId) {
            this.markId = markId;
        }

        public void afterTextChanged(Editable s) {
            String text = ( s.toString() );
            SetMark(markId, ! text.isEmpty());
            CheckShowUploadButton();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Once true, neither CheckShowUploadButton nor ShowMoreButton shows the "more" row again;
     * there is no path back to false.
     */
    boolean shownExtraFields = false;
    /**
     * Swaps the "more" row for the private checkbox and the notes, key, BPM and instrument rows.
     */
    public void ShowExtraFields() {

        shownExtraFields = true;
        FindView(R.id.songtree_more_row).setVisibility(View.GONE);
        FindView(R.id.songtree_upload_private).setVisibility(View.VISIBLE);
        FindView(R.id.songtree_upload_notes_row).setVisibility(View.VISIBLE);

        FindView(R.id.songtree_upload_key_row).setVisibility(View.VISIBLE);
        FindView(R.id.songtree_upload_bpm_row).setVisibility(View.VISIBLE);
        FindView(R.id.songtree_upload_instrument_row).setVisibility(View.VISIBLE);
    }

    /**
     * Used when the form becomes complete from the spinner or the notes action: it puts the check
     * glyph on OK and offers the extra fields, but only while they are still hidden.
     */
    public void ShowMoreButton(){
        if (  shownExtraFields == true)
            return;
        SetUploadButton(true);
        DoShowMoreButton();
    }

    /**
     * Seeds user info from the last value cached by the community screen, so OK can work before
     * this dialog's own user-info request returns.
     */
    public SongtreeUploadDialog() {
        userinfo = SongtreeCommunityFragment.lastUserInfo;
    }

    public void SetUploadButton(boolean showCheckmark) {
        String addonStr = "";
        // Songtree mode uses the private checkbox and hides the visibility spinner row; the other
        // mode hides the checkbox row and uses the spinner. doUploadSong reads the control that
        // matches the mode.
        if(DiapasonApp.IsSongtree()){
            FindView(R.id.songtree_visibility_spinner_row).setVisibility(View.GONE);
            //LOCALIZE
            addonStr = nString.get(2373);

        }else{
            addonStr = nString.get(50564);
             View songText = FindView(R.id.songtree_visibility_checkbox_row);
            songText.setVisibility(View.GONE);
        }
        // With the check glyph, the first two characters get the icon font and the main colour,
        // and the rest of the label gets the Songtree font. Without it, the label is plain text.
        if (showCheckmark)
            addonStr = getActivity().getText(R.string.fa_check) +"  " + addonStr;

        SpannableStringBuilder builder = new SpannableStringBuilder(addonStr);
        if (showCheckmark) {

            builder.setSpan(
                    new CustomTypefaceSpan("", Font.Awesome(getActivity())), 0, 2,
                    Spannable.SPAN_MARK_POINT);
            builder.setSpan(
                    new ForegroundColorSpan(getActivity().getResources().getColor(R.color.songtree_main)), 0, 2,
                    Spannable.SPAN_MARK_POINT);
        }
        if (showCheckmark) {

            builder.setSpan(
                    new CustomTypefaceSpan("", Font.Songtree(getActivity())), 2, addonStr.length(),
                    Spannable.SPAN_MARK_POINT);
        }
        Button okbtn = ((Button)FindView(R.id.songtree_upload_ok_btn));
        okbtn.setText(builder);
    }

    private void OnOkButtonClicked() {
        // Without user info there is no screen name to send, so the dialog closes instead of
        // uploading.
        if (userinfo == null) {
            QuickAlert.Toast("Cannot upload song, user info unavailable. Please check your internet connection.");
            dismiss();
        }
        else{
            // A cover whose title was not picked from the suggestions needs confirmation.
            // Accepting turns it into a regular song titled with the cover title and uploads it;
            // cancelling keeps the form open.
            if (ShowInvalidCoverDialoque == true && isACover== true){
                android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.invalid_cover);
                alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // isACover is cleared before doUploadSong so the upload takes the
                        // plain-title path, using the title copied in just below.
                        isACover = false;
                        AutoCompleteTextView coverTitle = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_title));
                        if (coverTitle != null) {
                            String coverTitleName = coverTitle.getText().toString();
                            ((EditText) FindView(R.id.songtree_upload_song_title)).setText(coverTitleName);


                        } else {
                            return;
                        }
                        dialog.dismiss();
                        doUploadSong();
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        final DialogInterface dlg = dialog;
                        dlg.dismiss();
                    }
                });
                alert.create().show();
            }else {
                doUploadSong();
            }
        }
    }

    private void SetFullscreen() {
        getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The reply arrives in apiListener.OnUserInfoReceived, which sets userinfo and the dialog
     * title.
     */
    private void PopulateViewsWithUserInfo() {
        SongtreeApi.GetUserInfo(SongtreeApi.GetUserToken(), -1, apiListener);
    }

    private void SetupKeySpinner() {
        Spinner spinner = (Spinner) FindView(R.id.songtree_upload_key);

        ArrayList<String> data = new ArrayList<>();
        // Index 0 is the placeholder; the twelve note names follow, and doUploadSong sends an
        // empty key while the placeholder is selected.
        data.add( SELECT_KEY);
        data.add("A");
        data.add("A#");
        data.add("B");
        data.add("C");
        data.add("C#");
        data.add("D");
        data.add("D#");
        data.add("E");
        data.add("F");
        data.add("F#");
        data.add("G");
        data.add("G#");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, data);
        spinner.setAdapter(adapter);
    }

    /**
     * Only runs for an overdub. If the parent has no original artist (null or the literal string
     * "null"), the plain title is prefilled from the parent's name. Otherwise the form is set up
     * as an accepted cover of that artist and title.
     */
    private void PopulateViewsWithParentInfo() {
        if (!SongtreeUtils.IsSongOverdubbingAParent())
            return;
        SongInfo parentInfo = SongtreeUtils.LoadParentSongInfo();
        if (parentInfo == null) {
            QuickAlert.Toast("Cannot get parent song's info");
            return;
        }
        if (parentInfo.originalArtist == null || parentInfo.originalArtist.equals("null")) {
            ((EditText) FindView(R.id.songtree_upload_song_title)).setText( "Jams on " + parentInfo.name );
        }
        else{
            CheckBox check = ((CheckBox)FindView(R.id.songtree_upload_cover));
            // setChecked does not fire the click listener, so the cover-field visibility and marks
            // are set by hand below instead of through onClick.
            check.setChecked(true);
            AutoCompleteTextView artistText = ((AutoCompleteTextView)FindView(R.id.songtree_upload_cover_artist));
            if (artistText != null){
                AutoCompleteTextView songText = ((AutoCompleteTextView)FindView(R.id.songtree_upload_cover_title));
                if(songText != null){
                    // Writing the cover title runs the song watcher, which can leave
                    // ShowInvalidCoverDialoque true. The flags are therefore set after these
                    // writes so the parent's cover is accepted without the confirmation prompt.
                    artistText.setText(parentInfo.originalArtist);
                    songText.setText(parentInfo.name);

                    TextView titlefield = (TextView) FindView(R.id.songtree_upload_song_title);
                    titlefield.setVisibility(View.GONE);
                    artistText.setVisibility(View.VISIBLE);
                    songText.setVisibility(View.VISIBLE);

                    TextView artistCheckMark = (TextView)FindView(R.id.check_artist);
                    TextView songCheckMark = (TextView)FindView(R.id.check_cover_name);
                    {
                        artistCheckMark.setText(R.string.fa_check);
                        artistCheckMark.setTypeface(Font.Awesome(getActivity()));
                        artistCheckMark.setVisibility(View.VISIBLE);
                    }

                    {
                        songCheckMark.setText(R.string.fa_check);
                        songCheckMark.setTypeface(Font.Awesome(getActivity()));
                        songCheckMark.setVisibility(View.VISIBLE);
                    }

                    ValidArtistCover = true;
                    ShowInvalidCoverDialoque = false;
                    isACover = true;

                }else{
                    return;
                }
            }else{
                return;
            }

        }
    }

    /**
     * Builds the SongInfo from the visible fields, stops with a toast if the genre or name is
     * missing, works out the parent id and solo flag, and starts the upload with apiListener as
     * the callback.
     */
    private void doUploadSong() {
        SongInfo songinfo = new SongInfo();

        // For a cover, the cover title becomes the song name and the cover artist the original
        // artist. If either field is missing, nothing is uploaded.
        if (isACover){
            AutoCompleteTextView coverTitle = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_title));
            if (coverTitle != null){
                String coverTitleName = coverTitle.getText().toString();
                AutoCompleteTextView coverArtist = ((AutoCompleteTextView) FindView(R.id.songtree_upload_cover_artist));
                if (coverArtist != null){
                    String coverArtistName = coverArtist.getText().toString();
                    songinfo.name = coverTitleName;
                    songinfo.originalArtist = coverArtistName;
                }else{
                    return;
                }
            }else{
                return;
            }
        }

        if (isACover == false) {
            songinfo.name = ((EditText) FindView(R.id.songtree_upload_song_title)).getText().toString();
        }
        songinfo.bpm = ((EditText) FindView(R.id.songtree_upload_bpm)).getText().toString();
        songinfo.notes = UserMentionable.GetParsedMessage((MentionsEditText) FindView(R.id.songtree_upload_notes));

        Spinner genres = ((Spinner) FindView(R.id.songtree_upload_genre));
        String genre = (String) genres.getSelectedItem();
        // IsSongUploadable already gates OK on these, but they are checked again here because the
        // confirmation path calls this directly.
        if (genre == null || genre.equals(SELECT_GENRE ) ) {
            Toast.makeText( getActivity(), "Please select a genre for the song", Toast.LENGTH_SHORT).show();
            return;
        }
        songinfo.genre = genre;
        if (songinfo.name.isEmpty()) {
            Toast.makeText( getActivity(), "Please choose a title for the song", Toast.LENGTH_SHORT).show();
            return;
        }

        Spinner instruments = ((Spinner) FindView(R.id.songtree_upload_instrument));
        String instrument = (String) instruments.getSelectedItem();
        // Optional choices left on their placeholder are sent as empty strings.
        if (instrument != null && !instrument.equals(SELECT_INSTRUMENT)) {
            songinfo.instrument = instrument;
        } else {
            songinfo.instrument = "";
        }

        Spinner keySpinner = ((Spinner) FindView(R.id.songtree_upload_key));
        String key = (String) keySpinner.getSelectedItem();
        if (key != null && !key.equals(SELECT_KEY)) {
            songinfo.musickey = key;
        } else {
            songinfo.musickey = "";
        }

        songinfo.screenname = userinfo.screenname;


        boolean asSolo;
        // An overdub with no stored parent info falls back to the id read from the song and is
        // treated as a non-solo. Otherwise a parent with a non-zero soloOf makes this a solo
        // attached to that id. For example, a parent with id 42 and soloOf 0 gives parentid 42 and
        // asSolo false; soloOf 17 gives parentid 17 and asSolo true.
        if (SongtreeUtils.IsSongOverdubbingAParent()) {
            SongInfo parentInfo = SongtreeUtils.LoadParentSongInfo();
            if (parentInfo == null) {

                songinfo.parentid = SongtreeUtils.GetSongtreeParentIdFromSong();
                asSolo = false; // assume no solo
            } else {

                asSolo = parentInfo.soloOf != 0;
                songinfo.parentid =  !asSolo ? parentInfo.id : parentInfo.soloOf;
            }
            if (parentInfo != null)
                Log.d(TAG, "SNG - upload dialog: song is overdubbing a parent. (solo of: "+ parentInfo.soloOf +")");

        }
        else
        {
            // Not overdubbing: parent id 0 marks the song as a new root.
            songinfo.parentid = 0;
            asSolo = false;
            Log.d(TAG, "SNG - upload dialog: song is a new root!");
        }

        boolean isPrivate = false;


        if(DiapasonApp.IsSongtree()){
            CheckBox visibilityCheckBox = (CheckBox) FindView((R.id.songtree_upload_private));
            isPrivate = visibilityCheckBox.isChecked();
        }
        else{ // if not songtree
            Spinner visibilitySpinner = (Spinner) FindView(R.id.songtree_visibility_spinner);
            // The spinner's adapter reports each position as its item id, so id 1 is the second
            // entry added in onViewCreated.
            isPrivate = (visibilitySpinner.getSelectedItemId() == 1) ? true: false;
        }
        // Stored before the upload starts so the success callback can read it.
        lastSongInfo = songinfo;

        // A false return is reported as an upload still in progress, and nothing else changes.
        if (! SongtreeUtils.UploadCurrentSong(songinfo, isPrivate, asSolo, apiListener) ) {
            Toast.makeText( getActivity(), "Please wait, still uploading song...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void OnLoginChanged(SongtreeLoginDialog dialog, LoginResult result) {
        // After a valid login, user info is fetched, which fills userinfo and the dialog title.
        if (result != null && result.valid)
            PopulateViewsWithUserInfo();
    }

    @Override
    public void OnLoginDialogCancelled(SongtreeLoginDialog dialog) {
        // Cancelling login without ending up with a token removes this dialog too, because an
        // upload cannot proceed. State loss is allowed so the removal also works after state has
        // been saved.
        if ( ! SongtreeApi.HaveUserToken() && getFragmentManager() != null && getActivity() != null) {
            getFragmentManager().beginTransaction().remove(SongtreeUploadDialog.this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the share-link result, the invite view is prepared with the returned song id (0 when
        // there is no data). If it does not show, the community screen is told about the upload
        // directly.
        if (Intents.ShareLinkActivityResult == requestCode) {
            // show the invite view!
            if ( !InviteView.PrepareShow(
                    getActivity(),
                    data != null ? data.getIntExtra(Intents.EXTRA_SONG_ID, 0) : 0)
            )
                SongtreeCommunityFragment.OnSongUploaded(getActivity());
        }
    }
}
