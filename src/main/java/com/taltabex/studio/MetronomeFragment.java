/*
 * Shows and drives a metronome settings dialog whose values live on the native side: each getter
 * and setter is a native call, and the widgets only mirror them. CreateAndShow builds the
 * fragment, and onCreateView fills the spinners, attaches listeners, sets label strings and then
 * copies the native state into the widgets through RefreshViews. Button handlers write a new value
 * natively and then read it back for display, so the widgets show whatever the native side
 * accepted. Listeners registered in a static set are told of every enable or disable that goes
 * through Toggle, from any instance. Holding a bpm button repeats the step on a timer until the
 * touch ends.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.nString;
import com.taltabex.diapason.DiapasonApp;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements several listener interfaces itself, so onClick, onLongClick and onTouch switch on the
 * view id to tell the controls apart.
 */
public class MetronomeFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        SeekBar.OnSeekBarChangeListener, View.OnLongClickListener, View.OnTouchListener
{
    /**
     * Root of the inflated layout; null until onCreateView runs, which FindView relies on.
     */
    private View theView = null;

    /**
     * Returns false if the listener is already in the set, because the set ignores duplicates.
     */
    public static boolean AddMetronomeListener( MetronomeListener listener ) { return metronomeListeners.add( listener ); }
    public static void ClearMetronomeListeners() { metronomeListeners.clear(); }
    /**
     * Returns null and shows nothing when the activity is null or finishing. minimalMode is set on
     * the new instance before the transaction is committed, so it is already in place when
     * onCreateView later calls RefreshViews.
     */
    public static MetronomeFragment CreateAndShow(Activity activity, boolean minimalMode )
    {
        if( activity == null || activity.isFinishing() )
            return null;

        // Log the screen change
        AnalyticsTracker.SendScreenView("Metronome");

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        // Any earlier metronome dialog under the same tag is removed in the same transaction, so
        // at most one stays attached.
        Fragment prev = activity.getFragmentManager().findFragmentByTag("metronome_dialog");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);

        MetronomeFragment df = MetronomeFragment.newInstance();
        df.minimalMode = minimalMode;
        ft.add(df, "metronome_dialog");
        // commitAllowingStateLoss does not throw if the activity has already saved its state, at
        // the cost of the transaction possibly being lost on restore.
        ft.commitAllowingStateLoss();
        return df;
    }

    /**
     * Returns null before onCreateView; every caller casts and uses the result directly, so they
     * may only run after the view exists.
     */
    private View FindView( int id )
    {
        if( theView != null )
            return theView.findViewById(id);
        return null;
    }
    public static native int GetBeats();
    public static native int GetBpm();
    public static native int GetDivision();
    public static native int GetSongKey();
    public static native int GetSound();
    public static native float GetVolume();
    public static native boolean IsEnabled();
    public static native boolean NativeToggle();
    /**
     * Iterates the static set directly, so a listener that adds or removes listeners from inside
     * its callback would change the set during iteration.
     */
    public static void NotifyStateToListeners(boolean enabled ) { for( MetronomeListener l : metronomeListeners ) l.OnMetronomeStateChanged(enabled); }
    private void OnCloseClicked() {
        Dialog d = getDialog();
        d.dismiss();
    }
    private void OnDisplayBpmClicked() {
    }
    /**
     * The display shows the value read back from the native side after the write, not beats plus
     * dir.
     */
    private void OnSetBeatsClicked(int dir) {
        SetBeats( GetBeats() + dir );
        TextView tv = (TextView)FindView(R.id.display_beats);
        tv.setText(String.valueOf(GetBeats()) );
    }
    /**
     * Refuses the step when the new bpm would be 120 or more while division is 32 or more; for
     * example bpm 119 at division 32 with dir 1 gives 120, so a toast is shown and nothing
     * changes.
     */
    private void OnSetBpmClicked(int dir) {

        if (GetBpm() + dir >= 120 && GetDivision() >= 32)
        {
            Toast.makeText(getActivity(), "Bpm too high,  try lowering Division", Toast.LENGTH_LONG).show();
            return;
        }

        DoSetBpm( GetBpm() + dir );
    }
    private void OnSetDivisionClicked(int dir) {
        // Only increases are refused here: bpm 120 and division 16 block the plus button, while
        // the minus button still halves the division.
        if (GetBpm() >= 120 && GetDivision() >= 16 && dir > 0) {
            Toast.makeText(getActivity(), "Division too high, try lowering Bpm", Toast.LENGTH_LONG).show();
            return;
        }

        // b is 2 raised to |dir|, so dir 1 doubles and dir -1 halves the division; for example
        // division 8 becomes 16 or 4. Halving uses integer division.
        boolean sign = dir >= 0;
        int b = 1;
        for( int i = 0; i < Math.abs( dir ); i++ )
            b *= 2;
        if( sign )
            SetDivision( GetDivision() * b );
        else
            SetDivision( GetDivision() / b );
        TextView tv = (TextView)FindView(R.id.display_division);
        tv.setText(String.valueOf(GetDivision()) );
    }
    /**
     * Toggle also notifies the static listeners before the switch is updated.
     */
    private void OnToggleClicked()
    {
        boolean enabled = Toggle();

        Switch sw = (Switch) FindView(R.id.btn_activate);
        sw.setChecked(enabled);
        AnalyticsTracker.SendEvent("Metronome", enabled ? "Enabled" : "Disabled");
    }
    /**
     * Copies every native value into its widget; needs theView, since each FindView result is used
     * without a null check.
     */
    private void RefreshViews()
    {
        EditText e = (EditText)FindView(R.id.display_bpm);
        e.setText(String.valueOf(GetBpm()));
        TextView tv = (TextView)FindView(R.id.display_beats);
        tv.setText(String.valueOf(GetBeats()) );
        tv = (TextView)FindView(R.id.display_division);
        tv.setText(String.valueOf(GetDivision()) );
        Switch sw = (Switch)FindView(R.id.btn_activate);
        sw.setChecked(IsEnabled() );
        SeekBar s = (SeekBar) FindView( R.id.seekbar_volume );
        // Volume is stored as a float and shown as progress times CONV_FACTOR, so volume 0.9
        // becomes progress 900.
        s.setProgress((int) (GetVolume() * CONV_FACTOR) );

        Button buttonGrid = (Button)FindView( R.id.btn_grid );
        buttonGrid.setText(NativeMenu.GetCurrentIntervalName());

        // Minimal mode hides the fraction, beats, division, sound and key controls.
        FindView( R.id.viewFraction ).setVisibility( minimalMode ? View.GONE : View.VISIBLE );
        FindView(R.id.btn_beats_minus).setVisibility(minimalMode ? View.GONE : View.VISIBLE);
        FindView(R.id.display_beats).setVisibility(minimalMode ? View.GONE : View.VISIBLE);
        FindView(R.id.btn_beats_plus).setVisibility(minimalMode ? View.GONE : View.VISIBLE);
        FindView(R.id.btn_division_minus).setVisibility(minimalMode ? View.GONE : View.VISIBLE);
        FindView(R.id.display_division).setVisibility(minimalMode ? View.GONE : View.VISIBLE);
        FindView(R.id.btn_division_plus).setVisibility(minimalMode ? View.GONE : View.VISIBLE);
        FindView(R.id.label_sound).setVisibility(minimalMode ? View.GONE : View.VISIBLE);
        FindView(R.id.spinner_sound).setVisibility(minimalMode ? View.GONE : View.VISIBLE);
        FindView(R.id.label_Key).setVisibility(minimalMode ? View.GONE : View.VISIBLE);
        FindView(R.id.spinner_key).setVisibility(minimalMode ? View.GONE : View.VISIBLE);
        // The grid label and button are shown only in minimal mode, and there only when the
        // application does not report IsStudio.
        if( minimalMode )
        {
            FindView(R.id.label_grid).setVisibility(((DiapasonApp)getActivity().getApplication()).IsStudio() ? View.GONE : View.VISIBLE);
            FindView(R.id.btn_grid).setVisibility(((DiapasonApp)getActivity().getApplication()).IsStudio() ? View.GONE : View.VISIBLE);
        }
        else
        {
            FindView(R.id.label_grid).setVisibility(View.GONE);
            FindView(R.id.btn_grid).setVisibility(View.GONE);
        }

        ( (Switch)FindView(R.id.checkboxCountin) ).setChecked(Transport.GetCountin());
        ( (Switch)FindView(R.id.checkboxMetronomeOnPlay) ).setChecked(Transport.GetMetronomeOnPlay());
    }
    public static boolean RemoveMetronomeListener( MetronomeListener listener ) { return metronomeListeners.remove( listener ); }
    public static native void SetBeats(int beats);
    public static native void SetBpm(int bpm);
    public static native void SetDivision(int division);
    public static native void SetSongKey(int key);
    public static native void SetSound(int sound);
    public static native void SetVolume(float volume);

    /**
     * The last entry stands for no key; its index, keys.length - 1 (12), is mapped to and from
     * MUSICAL_KEY_NOT_SET by the key spinner code.
     */
    static final String[] keys = new String[] { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B", "None" };

    private void SetupSoundsSpinner() {
        Spinner spinner = (Spinner)FindView(R.id.spinner_sound);

        // Create an ArrayAdapter using the string array and a default spinner layout
        String[] items = new String[soundIDs.length];
        // Spinner position i corresponds to soundIDs[i], which is why GetSound and SetSound use
        // the position directly.
        for( int i = 0; i < soundIDs.length; i++ )
            items[ i ] = capitalizeString(soundIDs[ i ]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(),
            R.layout.spinner_layout_align_right, items );
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        spinner.setSelection( GetSound() );

        spinner = (Spinner)FindView(R.id.spinner_key);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this.getActivity(),
                R.layout.spinner_layout_align_right, keys );
        // Specify the layout to use when the list of choices appears
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter( adapter2 );

        // Both the not-set value and any index outside 0..12 select the last entry, "None", so
        // setSelection never receives an out-of-range position.
        int id = GetSongKey();
        if (id == MUSICAL_KEY_NOT_SET)
            id = keys.length - 1;
        if (id < 0 || id >= keys.length)
            id = keys.length - 1;
        spinner.setSelection( id );
    }
    private void SetupViewsListeners()
    {
        // Tapping asks the native side for a tempo and applies it only when the result is
        // positive; see tapTempo.
        FindView(R.id.bpm_tap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetronomeFragment.this.tapTempo();
            }
        });
        FindView(R.id.btn_bpm_minus).setOnClickListener(this);
        // Both bpm buttons get click, long-click and touch listeners: a click steps once, a long
        // click starts repeating, and onTouch stops the repeat on release.
        FindView(R.id.btn_bpm_minus).setOnLongClickListener(this);

        FindView(R.id.btn_bpm_plus).setOnClickListener(this);
        FindView(R.id.btn_bpm_minus).setOnTouchListener(this);
        FindView(R.id.btn_bpm_plus).setOnTouchListener(this);
        FindView(R.id.btn_bpm_plus).setOnLongClickListener(this);

        FindView(R.id.btn_beats_minus).setOnClickListener(this);
        FindView(R.id.btn_beats_plus).setOnClickListener(this);
        FindView(R.id.btn_division_minus).setOnClickListener(this);
        FindView(R.id.btn_division_plus).setOnClickListener(this);
        FindView(R.id.display_bpm).setOnClickListener(this);
        ((EditText)FindView(R.id.display_bpm)).setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action is handled; returning false for other actions leaves them
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    try
                    {
                        String strValue = String.valueOf(v.getText());
                        int value = Integer.valueOf(strValue);
                        // Only values from 11 to 999 are written; a number outside that range is
                        // neither applied nor replaced in the field.
                        if (value > 10 && value < 1000)
                            SetBpm(value);
                        ((EditText)FindView(R.id.display_bpm)).clearFocus();
                    }
                    catch (NumberFormatException e )
                    {
                        ((EditText)FindView(R.id.display_bpm)).setText( String.valueOf(GetBpm()) );
                    }
                    return true;
                }
                return false;
            }
        });
        FindView(R.id.btn_activate).setOnClickListener(this);
        FindView(R.id.btn_grid).setOnClickListener(this);


        ((Spinner)FindView(R.id.spinner_sound)).setOnItemSelectedListener(this);
        ((Spinner)FindView(R.id.spinner_key)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 12 ("None") is stored as MUSICAL_KEY_NOT_SET; the selection is then
                // reset from the value read back so the spinner matches what the native side kept.
                SetSongKey(position == keys.length-1 ? MUSICAL_KEY_NOT_SET : position);
                ((Spinner)FindView(R.id.spinner_key)).setSelection( GetSongKey() == MUSICAL_KEY_NOT_SET ? keys.length - 1 : GetSongKey() );
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ((SeekBar) FindView( R.id.seekbar_volume )).setOnSeekBarChangeListener(this);

        // Count-in is handled in onClick through its id, while metronome-on-play uses its own
        // anonymous listener.
        FindView(R.id.checkboxCountin).setOnClickListener(this);
        FindView(R.id.checkboxMetronomeOnPlay).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The new state is the inverse of the stored transport value, not the
                        // switch's checked state, so the two stay in step only while every change
                        // goes through this listener or RefreshViews.
                        boolean checked = Transport.GetMetronomeOnPlay();
                        AnalyticsTracker.SendEvent("Metronome_on_play", !checked ? "Enabled" : "Disabled");
                        Transport.SetMetronomeOnPlay(!checked);
                    }
                }
        );
    }
    /**
     * Static, so the state can be flipped and listeners notified without a dialog instance.
     */
    public static boolean Toggle() {
        boolean enabled = NativeToggle();
        NotifyStateToListeners( enabled );
        return enabled;
    }
    /**
     * Uppercases the first character; an empty or null string makes substring throw, the exception
     * is swallowed and the input is returned unchanged.
     */
    public static String capitalizeString(String str) {
        try {
            str = str.substring(0, 1).toUpperCase() + str.substring(1); }
        catch( Exception e ) {}
        return str;
    }

    static MetronomeFragment newInstance() {
        MetronomeFragment f = new MetronomeFragment();
        return f;
    }
    public static native int tapTempoCompute();
    /**
     * With CONV_FACTOR 1000 the seek bar spans volumes 0.0 to 1.8.
     */
    private static final int SEEK_VOL_MAX = 1800;

    private static final float CONV_FACTOR = 1000.f;
    /**
     * Static and shared by every instance; entries stay until removed or cleared explicitly.
     */
    private static Set<MetronomeListener> metronomeListeners = new HashSet<MetronomeListener>();
    /**
     * Instance field, unlike the other constants; used as the native song-key value meaning that
     * no key is chosen.
     */
    final int MUSICAL_KEY_NOT_SET = -9999;


    public interface MetronomeListener
    {
        /**
         * Called when the metronome is enabled or disabled
         * @param enabled the new metronome state
         */
        void OnMetronomeStateChanged(boolean enabled);
    }

    /**
     * Writes the bpm without the division check made by OnSetBpmClicked, then shows the value read
     * back.
     */
    void DoSetBpm(int bpm )
    {
        SetBpm(bpm);
        EditText e = (EditText)FindView(R.id.display_bpm);
        e.setText(String.valueOf( GetBpm()) );
    }

    private static final String[] soundIDs =
    {
        "kick the hat hi",
        "click",
        "claves",
        "cowbell",
        "rimshot",
        "analogue",
        "digital",
        "bleep",
        "clap",
        "toy",
        "cartoon",
        "glass",
        "noiseLow",
        "noiseHigh",
        "glitch"
    };

    /**
     * Each label gets its text from nString by a numeric string id.
     */
    void SetupStrings(){
        nString.Text( theView, R.id.label_grid, 58004); // Grid
        nString.Text( theView, R.id.label_activate, 65354); // Activate
        nString.Text( theView, R.id.label_countin, 65355  ); // Countin
        nString.Text( theView, R.id.label_Key, 65353  ); // Key
        nString.Text( theView, R.id.label_sound, 57983); // Sound
        nString.Text( theView, R.id.label_volume, 40041 ); // Volume
        nString.Text( theView, R.id.bpm_tap,65423); // Tap
        nString.Text( theView, R.id.label_metronome_play,57669  ); // Metronome on play
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // requestFeature must run before the dialog's content is set, so it comes ahead of
        // inflation.
        if( dialog != null && dialog.getWindow() != null )
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        theView = inflater.inflate(R.layout.metronome_dialog, container, false);

        ((SeekBar) FindView( R.id.seekbar_volume )).setMax(SEEK_VOL_MAX);
        SetupSoundsSpinner();
        SetupViewsListeners();
        SetupStrings();
        RefreshViews();

        EditText et = ((EditText)FindView(R.id.display_bpm));
        et.setCursorVisible(false);

        return theView;
    }

    @Override
    public void onClick(View view)
    {
        switch( view.getId() )
        {
            default:
                break;
            case R.id.btn_grid:
                NativeMenu.CreateAndShow(view, 0);
                break;
            case R.id.btn_bpm_plus:
                OnSetBpmClicked(1);
                break;
            case R.id.btn_bpm_minus:
                OnSetBpmClicked(-1);
                break;
            case R.id.btn_beats_plus:
                OnSetBeatsClicked(1);
                break;
            case R.id.btn_beats_minus:
                OnSetBeatsClicked(-1);
                break;
            case R.id.btn_division_plus:
                OnSetDivisionClicked(1);
                break;
            case R.id.btn_division_minus:
                OnSetDivisionClicked( -1);
                break;
            case R.id.display_bpm:
                OnDisplayBpmClicked();
                break;
            case R.id.btn_activate:
                OnToggleClicked();

                // turn ON the Countin too
                if( IsEnabled() && !Transport.GetCountin() )
                {
                    Transport.SetCountin( true );
                    ( (Switch)FindView(R.id.checkboxCountin) ).setChecked(true);
                }
                break;
            case R.id.checkboxCountin:
            {
                // Like metronome-on-play, flips the stored transport value rather than reading the
                // switch.
                boolean checked = Transport.GetCountin();
                AnalyticsTracker.SendEvent("Countin", !checked ? "Enabled" : "Disabled");
                Transport.SetCountin(!checked);
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle( DialogFragment.STYLE_NORMAL,0 );
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        Log.i("Metronome", "ItemSelected: " + pos);
        SetSound( pos );
        // Reselects the value read back so the spinner shows the sound the native side actually
        // kept.
        parent.setSelection( GetSound() );
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags are written, so setProgress calls from RefreshViews do not write the
        // volume back.
        if( fromUser )
            SetVolume( progress / CONV_FACTOR );
    }

    @Override
    public void onResume()
    {
        // getDialog is assumed non-null here; the window is sized to 70 percent of the display
        // width, e.g. 1080 px gives 756 px, with content height.
        Window w = getDialog().getWindow();
        Point size = new Point();
        Display d = w.getWindowManager().getDefaultDisplay();
        d.getSize( size );
        int h = size.x;
        int width =  (int)( h * 0.7);
        w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        w.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onDestroyView() {
        // Stops a repeat still running when the view goes away, so no more ticks reach handlers
        // that use the destroyed views.
        if (bpmTimer != null)
            bpmTimer.cancel();
        bpmTimer = null;
        super.onDestroyView();
    }

    /**
     * Replaces any running timer and starts at once, repeating every 70 ms, about 14 bpm steps per
     * second. Each tick is posted to the main looper because the step updates views.
     */
    void StartBpmTimer(int dir) {
        bpmTimerDelta = dir;
        if (bpmTimer != null)
            bpmTimer.cancel();
        bpmTimer = new Timer();
        final Handler handler = new Handler(Looper.getMainLooper());
        bpmTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks already posted when the touch ends see bpmTimer null and are
                        // dropped.
                        if (bpmTimer == null)
                            return;
                        // Every step goes through OnSetBpmClicked, so the 120 bpm and division 32
                        // limit can stop the repeat with a toast on each tick.
                        OnSetBpmClicked(bpmTimerDelta);
                    }
                });
            }
        }, 0, 70);
    }

    @Override
    public boolean onLongClick(View v)
    {
        switch (v.getId()) {
            case R.id.btn_bpm_minus:
                StartBpmTimer(-1);
                // Returning true consumes the long click, so no single click step is added when
                // the finger is lifted.
                return true;

            case R.id.btn_bpm_plus:
                StartBpmTimer(1);
                return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (this.bpmTimer != null)
                this.bpmTimer.cancel();
            this.bpmTimer = null;
        }
        // Returning false lets the buttons still receive their click and long-click events.
        return false;
    }

    int bpmTimerDelta = 0;
    Timer bpmTimer = null;
    private boolean minimalMode = false;

    void tapTempo()
    {
        int res = tapTempoCompute();
        if( res > 0 )
            DoSetBpm(res);
    }
}
