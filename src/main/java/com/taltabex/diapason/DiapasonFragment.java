/*
 * Drives a tuning-fork screen. The user picks a key (seven radio buttons, a natural/flat/sharp
 * mode and an octave), drags a logarithmic frequency slider, or uses the calibrator pickers, and
 * the resulting frequency, volume, temperament and note naming are pushed into native sound code
 * through the native methods. The fields frequency, octave, alteration and volume are the shared
 * state. Each input path rewrites frequency and then resyncs the slider, the label and the
 * calibrator pickers. Views are bound in onCreateView, so the view helpers depend on it; onResume
 * restores saved state and onPause writes it back to preferences.
 */
package com.taltabex.diapason;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RadialButtonLayout;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.SpinnerData;
import com.taltabex.studio.R;
import com.taltabex.tuner.FrequencyCalibrator;
import com.taltabex.tuner.TunerPagerActivity;
import com.taltabex.tuner.TunerProManager;

import java.util.Arrays;
import java.util.List;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class DiapasonFragment extends Fragment implements SensorEventListener, AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * BASE_OCTAVE is the octave whose offset sent to native code is zero, so octave 6 goes out as
     * +2 and octave 1 as -3.
     */
    private static final int VOL_BAR_STEPS = 100, FREQ_BAR_STEPS = 1000, OCTAVE_MIN = 0, OCTAVE_MAX = 9, BASE_OCTAVE = 4;
    private static final float INITIAL_VOLUME = 0.707f, THRESHOLD = 140f;
    private static double BASEFREQ = 440.0;
    private static String[] octaveLabels;//number labels for each octave
    /**
     * Indexed by alteration: 0 natural, 1 flat, 2 sharp, matching the row order of keyIntervals.
     */
    private static int[] alterationIcons;//alteration icons for buttonAlteration
    /**
     * Rows follow the alteration index and columns follow the radio buttons, the same layout as
     * keyIntervals. In each row, a note shown without an accidental keeps its natural interval: C
     * and F among flats (3 and 8), B and E among sharps (2 and 7).
     */
    private static String[][] keyLabels;//key labels for the seven radio buttons
    // the first set of integers is for naturals. The other two sets are for flats and sharps respectively.
    private static final int[][] keyIntervals = {{0, 2, 3, 5, 7, 8, 10},
            {-1, 1, 3, 4, 6, 8, 9},
            {1, 2, 4, 6, 7, 9, 11}};
    public static final int ENGLISH = 0, LATIN = 1, GERMAN = 2;
    /**
     * Ends of the frequency slider's log scale, three decades wide.
     */
    private static final double MIN_FREQUENCY = 20.0, MAX_FREQUENCY = 20000.0;

    ///////Instance variables used to register the activity and its views
    private View theView;
    /**
     * Name of the preferences file holding this screen's own state. It is written in onPause and
     * read back in onResume.
     */
    public static final String diapasonPrefsName = "diapasonPreferencesString";
    private DiapasonApp app;
    private boolean engineInitialized;
    private boolean firstRunSinceInstalled;
    private LinearLayout optionsView;
    private SeekBar seekBarFrequency, seekBarVolume;
    /**
     * Frequency picker panel. Its listener callbacks write frequency and resync the slider and
     * radio group.
     */
    FrequencyCalibrator calibrator;


    private TextView textViewFrequency;
    private ToggleButton toggleSound;
    private EditText freqEditText;
    private AlertDialog frequencyAlert;
    private AlertDialog.Builder frequencyAlertBuilder;
    private ImageButton buttonAlteration;
    private TextView[] textViewKeyLabels;
    private RadioGroup radioGroupKeys;
    /**
     * Spinners whose values SpinnerData saves in onPause and loads in onResume. The listener each
     * spinner gets depends on the purchase state.
     */
    private List<SpinnerData> spinsList;
    //////////////State variables
    private int alteration = 0;//the currently selected accidental
    private int octave = BASE_OCTAVE;//the currently selected octave, 0 to 9.
    private double frequency = BASEFREQ;
    /**
     * Kept in 0..1, mapped from the volume slider's 0..100 progress.
     */
    private float volume = INITIAL_VOLUME;//volume value normalized

    /**
     * Installed on spinners when the pro purchase is absent. It lets only the default item stand;
     * any other pick is rolled back and the purchase prompt is shown. Example: the previous value
     * is 0, the default is 0 and the user picks 2. The previous value is reset to -1, the
     * selection goes back to 0, and CheckProFeature runs.
     */
    private AdapterView.OnItemSelectedListener dummySpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            SpinnerData sd = null;
            for (SpinnerData s : spinsList) {
                if (s.id == parent.getId()) {
                    sd = s;
                    break;
                }
            }

            if (sd == null) {
                return;
            }

            // A previous value of -1 marks the first callback after a reset, so the position is
            // only recorded and not judged.
            if (sd.GetPreviousValue() == -1) {
                sd.SetPreviousValue(pos);
                return;
            }

            if (parent.getSelectedItemPosition() == sd.defaultValue) {
                return;
            }

            int prev = sd.GetPreviousValue();
            // Get back to previous position
            sd.SetPreviousValue(-1);
            parent.setSelection(prev);
            ((TunerPagerActivity) getActivity()).CheckProFeature();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * check(-1) fires the radio listener once. The flag makes that listener return without
     * recomputing a key frequency.
     */
    private void UncheckRadioGroup() {
        justClearedRadioGroup = true;
        radioGroupKeys.check(-1);
    }

    boolean justClearedRadioGroup = false;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private boolean accelerometerInitialized = false;
    private float x, z, y;
    private float lastX, lastZ, lastY;
    private float deltaX, deltaY, deltaZ;
    private float squareModule;
    private long SOUND_LENGTH = 4000;
    /**
     * When a message arrives while the fork plays, stops the native sound and unchecks the shared
     * toggle button, so the UI and app.isPlaying agree.
     */
    private Handler shakeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (app.isPlaying == true) {
                StopSound();
                app.isPlaying = false;
                app.globalToggleSound.setChecked(false);
                Log.d("Diapason", "turning off diapason after " + SOUND_LENGTH + " ms. Toggle: " + toggleSound + " Id: " + R.id.toggleSound);
            }
        }
    };

    /**
     * Static so other code holding only the app object can silence the fork. It clears the flag
     * before calling into native code.
     */
    public static void StopDiapason(DiapasonApp app) {
        app.isPlaying = false;
        StopSound();
    }

    //////////////Native function
    public static native void SetupnTrackAndroid();

    private native void NativeSetTemperament(int req);

    private native void SetFrequency(double freq);

    private native void SetVolume(float volume);

    private native double NativeSetFrequencyWithKey(int keyOffset, int octave);

    private native void StartSound();

    public static native void StopSound();

    public static native void NativeSetNoteNaming(int req);

    ///////////Utility methods
    private int FrequencyToSlider(double freq) {
        // The slider spans log10(20) to log10(20000) in 1000 steps of 0.003 each. Example: 440 Hz
        // gives (2.6435 - 1.3010) / 0.003 = 447.5, truncated to 447.
        double lowBound = Math.log10(MIN_FREQUENCY);
        double highBound = Math.log10(MAX_FREQUENCY);
        double bound = highBound - lowBound;
        double step = bound / FREQ_BAR_STEPS;

        double currentFreqLogScale = Math.log10(freq);
        return (int) ((currentFreqLogScale - lowBound) / step);
    }

    /**
     * Inverse of FrequencyToSlider. Example: 447 gives 10^(1.3010 + 1.341), about 438.5 Hz, not
     * 440, because the forward mapping truncates.
     */
    private double SliderToFrequency(int slider) {
        double lowBound = Math.log10(MIN_FREQUENCY);
        double highBound = Math.log10(MAX_FREQUENCY);
        double bound = highBound - lowBound;
        double step = bound / FREQ_BAR_STEPS;

        double freq = lowBound + (slider * step);
        return Math.pow(10, freq);
    }


    private void UpdateTextViewFrequency() {
        // show the frequency truncated to one decimal digit
        int truncatedDouble = (int) (frequency * 10);

        // Example: 440.37 becomes 4403 and shows "440.3"; 439.99 shows "439.9", not "440.0".
        textViewFrequency.setText(Double.toString(truncatedDouble / 10.0));
    }

    /**
     * Cycles 0 to 1 to 2 and back to 0. The checked key's frequency is then recomputed with the
     * new interval row, and the labels and icon follow.
     */
    private void SwitchBetweenAlterationModes() {
        alteration = (alteration + 1) % 3;
        Log.d("Diapason", "Alteration mode: " + alteration);
        SetFrequencyWithKey(radioGroupKeys.getCheckedRadioButtonId());
        UpdateKeyLabels();
        buttonAlteration.setImageResource(alterationIcons[alteration]);
    }

    /**
     * During the first onCreateView, SetNoteLabels runs before InstantiateActivityViews binds
     * radioGroupKeys. The null check skips that early call, and onResume applies the labels later.
     */
    private void UpdateKeyLabels() {
        if (null != radioGroupKeys) {
            for (int i = 0; i < 7; ++i) {
                RadioButton rb = (RadioButton) radioGroupKeys.getChildAt(i);
                // Example: alteration 2 with the third button and octave 5 gives "C#5" in English
                // naming.
                rb.setText(keyLabels[alteration][i] + octaveLabels[octave]);
            }
        }
    }

    public void RefreshVisualizationOnPurchase() {
        if (getView() != null) {
            View v = getView().findViewById(R.id.button_menu_layout);
            if (v != null) {
                ((RadialButtonLayout) v).UpdatePurchased(getActivity(), false);
            }
            // A purchase made while the fork is shown unlocks its pro spinners at once.
            SetupProVersionDiapasonItems();
        }
    }

    private void SetupProAlertBox() {
    }

    /**
     * Reads a stored index from the common preferences and selects it. It then calls
     * onItemSelected directly so the native setting and labels take effect at once.
     */
    private void SetupSpinnerAndLoadCommonPreference(int spinnerViewId, String gsSetting, int defaultValue) {
        Spinner spinner = (Spinner) findViewById(spinnerViewId);
        spinner.setOnItemSelectedListener(this);
        SharedPreferences p = PrefManager.GetCommonPreferences();
        int naming = p.getInt(gsSetting, defaultValue);
        spinner.setSelection(naming);
        onItemSelected(spinner, null, naming, 0);
    }

    /**
     * Binds every control of the inflated layout to its listener. It also creates the calibrator
     * and chooses the spinner listeners. It needs theView and optionsView to be set already.
     */
    private void InstantiateActivityViews() {

        findViewById(R.id.button_options_done).setOnClickListener(this);
        findViewById(R.id.button_calibrate_base_freq).setOnClickListener(this);

        //setup pro views
        findViewById(R.id.remove_ads).setOnClickListener(this);

        // Owners of the purchase or of the pro build do not see the remove-ads entry or its
        // separator line.
        boolean purchased = ((TunerProManager) getActivity()).IsAdsRemovalPurchased();
        if (purchased || DiapasonApp.IsPro()) {
            findViewById(R.id.remove_ads).setVisibility(View.GONE);
            findViewById(R.id.ads_separator_line).setVisibility(View.GONE);
        }


        findViewById(R.id.buttonSettings).setOnClickListener(this);

        findViewById(R.id.buttonPlus).setOnClickListener(this);
        findViewById(R.id.buttonMinus).setOnClickListener(this);


        findViewById(R.id.buttonShowTuner).setOnClickListener(this);

        toggleSound = (ToggleButton) findViewById(R.id.toggleSound);
        toggleSound.setOnClickListener(this);
        // Shared through the app object so the shake handler can uncheck this button.
        app.globalToggleSound = toggleSound;

        buttonAlteration = (ImageButton) findViewById(R.id.buttonAlteration);
        buttonAlteration.setOnClickListener(this);

        //set up radio group of keys
        radioGroupKeys = (RadioGroup) findViewById(R.id.radioGroupKeys);
        final RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Consumes the one callback caused by UncheckRadioGroup.
                if (true == justClearedRadioGroup) {
                    justClearedRadioGroup = false;
                    return;//inhibit feedback from a radio button already checked
                }
                // -1 means no key is checked. The frequency then stays where the slider or
                // calibrator put it.
                if (checkedId != -1) {
                    SetFrequencyWithKey(checkedId);
                }
            }
        };
        radioGroupKeys.setOnCheckedChangeListener(radioListener);

        seekBarFrequency = (SeekBar) findViewById(R.id.seekBarFrequency);
        seekBarFrequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//frequency slider
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only touch-driven changes set the frequency. Progress set by
                // UpdateFrequencySeekBar arrives with fromUser false. Handling it would overwrite
                // an exact key frequency with the slider's truncated value, for example 440
                // turning into about 438.5.
                if (fromUser) {
                    frequency = SliderToFrequency(progress);
                    SetFrequency(frequency);
                    UpdateTextViewFrequency();
                    calibrator.updatePickers(frequency);
                } else {
                    Log.w("Diapason", "Frequency seekbar: value set, not by user");
                }
            }

            // Once the user drags, the frequency no longer matches a key, so the key selection is
            // cleared.
            public void onStartTrackingTouch(SeekBar seekBar) {
                UncheckRadioGroup();
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        calibrator = new FrequencyCalibrator();
        // Calibrator changes set frequency directly and clear the key selection, the same way a
        // slider drag does.
        calibrator.listener = new FrequencyCalibrator.Listener() {
            @Override
            public void onCalibrationChanged(double freq) {
                frequency = freq;
                SetFrequency(frequency);
                UpdateFrequencySeekBar();
                UncheckRadioGroup();
            }

            @Override
            public void doCalibrate(double freq, int ref) {
                // Calibrates from the frequency field, with the toast and a reset to the A key.
                CalibrateBaseFrequency(true);
            }

            @Override
            public void onClosing() {
            }
        };
        // The pickers live inside this fragment's layout, so theView must already be inflated.
        calibrator.SetupPickers(theView, getActivity());

        textViewFrequency = (TextView) findViewById(R.id.textViewFrequency);
        textViewFrequency.setOnClickListener(this);

        seekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//volume slider
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Assumes a slider maximum of VOL_BAR_STEPS. Progress 71 gives a volume of
                    // 0.71.
                    float dprogress = ((float) progress) / VOL_BAR_STEPS;
                    Log.d("Diapason", "normalized volume:" + dprogress);
                    volume = dprogress;
                    SetVolume(volume);
                } else {
                    Log.w("Diapason", "Volume seekbar: value changed, not by user");
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        InitSpinnersList();
        boolean enabled = ((TunerProManager)getActivity()).IsAdsRemovalPurchased();
        // Spinner changes reach onItemSelected only when the ads removal is purchased; otherwise
        // the reverting dummy listener handles them.
        for (SpinnerData sd : spinsList) {
            sd.SetListener(enabled ? this : dummySpinnerListener);
        }

        // Set color
        int paint_color = Color.argb(255, 125, 255, 153);
        // SRC_IN replaces the drawables' own colors with the opaque tint while keeping their
        // shapes.
        seekBarFrequency.getProgressDrawable().setColorFilter(paint_color, PorterDuff.Mode.SRC_IN);
        seekBarFrequency.getThumb().setColorFilter(paint_color, PorterDuff.Mode.SRC_IN);
        seekBarVolume.getProgressDrawable().setColorFilter(paint_color, PorterDuff.Mode.SRC_IN);
        seekBarVolume.getThumb().setColorFilter(paint_color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Stores the current frequency as the base frequency. With showToast set, it also returns the
     * UI to a natural A in BASE_OCTAVE and reports the new base.
     */
    private void CalibrateBaseFrequency(boolean showToast) {
        app.CalibrateBaseFreq((float) frequency);
        if (!showToast) return;
        octave = BASE_OCTAVE;
        alteration = 0;
        UpdateKeyLabels();
        buttonAlteration.setImageResource(alterationIcons[alteration]);
        // Checking a button fires the radio listener, which recomputes frequency through
        // SetFrequencyWithKey with the reset octave and alteration.
        radioGroupKeys.check(R.id.radioA);

        QuickAlert.ShortToast(getString(R.string.calibrated_at) + " " + app.GetBaseFreq() + " Hz");
    }
    /////Setter methods

    /**
     * Helper method, set the key labels for the given note naming convention
     */
    private void SetNoteLabels(int req) {
        // Picks the label table by naming index (ENGLISH 0, LATIN 1, GERMAN 2). Any other value
        // falls back to English.
        switch (req) {
            case LATIN:
                keyLabels = new String[][]{{"La", "Si", "Do", "Re", "Mi", "Fa", "Sol"},
                        {"Lab", "Sib", "Do", "Reb", "Mib", "Fa", "Solb"},
                        {"La#", "Si", "Do#", "Re#", "Mi", "Fa#", "Sol#"}};
                break;
            case GERMAN:
                // German naming uses H for the natural and B for the flat of the second key.
                keyLabels = new String[][]{{"A", "H", "C", "D", "E", "F", "G"},
                        {"Ab", "B", "C", "Db", "Eb", "F", "Gb"},
                        {"A#", "H", "C#", "D#", "E", "F#", "G#"}};
                break;
            case ENGLISH:
            default:
                keyLabels = new String[][]{{"A", "B", "C", "D", "E", "F", "G"},
                        {"Ab", "Bb", "C", "Db", "Eb", "F", "Gb"},
                        {"A#", "B", "C#", "D#", "E", "F#", "G#"}};
        }
        //in any case update the view
        UpdateKeyLabels();
    }

    /**
     * Syncs the frequency slider and label with the current frequency.
     */
    private void UpdateFrequencySeekBar() {
        int newSliderValue = FrequencyToSlider(frequency);
        Log.d("Diapason", "Updating frequency slider. new slider value: " + newSliderValue);
        // The listener sees this change with fromUser false, so it moves the thumb without feeding
        // back into frequency.
        seekBarFrequency.setProgress(newSliderValue);
        UpdateTextViewFrequency();
    }

    /**
     * Sets the frequency of the checked key, using the interval table of the current alteration
     */
    private void SetFrequencyWithKey(int rawId) {
        if (rawId != -1) { //rawId == -1  means that no radio button is selected
            // The button index is rawId minus R.id.radioA, so the seven button ids must be
            // consecutive starting at radioA. Example: the third button in flat mode at octave 3
            // sends interval keyIntervals[1][2] = 3 and octave offset -1.
            frequency = NativeSetFrequencyWithKey(keyIntervals[alteration][rawId - R.id.radioA], octave - BASE_OCTAVE);
            UpdateFrequencySeekBar();
            calibrator.updatePickers(frequency);
        }
    }

    /**
     * Move up and down in the frequency spectrum, calling the routine which generates the sound
     *
     * @param delta, how many octaves up/down to move (may be also negative).
     */
    private void OctaveChange(int delta) {
        // Clamped to 0..9. From octave 9, +1 stays at 9 but the key frequency is still recomputed.
        octave = Math.max(Math.min(octave + delta, OCTAVE_MAX), OCTAVE_MIN);
        Log.d("Diapason", "Octave: " + octave);
        SetFrequencyWithKey(radioGroupKeys.getCheckedRadioButtonId());
        UpdateKeyLabels();
    }

    /**
     * Looks up views inside this fragment's inflated layout, so it works only once onCreateView
     * has set theView.
     */
    private View findViewById(int id) {
        return theView.findViewById(id);
    }

    ////////////////Basic activity methods implementation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Diapason", "Diapason ON CREATE");
        // Cast so the app object can share the playing flag, base frequency, naming convention and
        // toggle button across screens.
        app = (DiapasonApp) getActivity().getApplication();

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        theView = inflater.inflate(R.layout.diapason, container, false);

        // The options panel must be found before InstantiateActivityViews, because
        // InitSpinnersList passes it to SpinnerData.
        optionsView = ((LinearLayout) findViewById(R.id.diap_options_sub_layout));
        InitLabelsAndIcons();
        InstantiateActivityViews();


        SetupProAlertBox();


        // Setup Radial button
        TunerPagerActivity act = (TunerPagerActivity) getActivity();
        act.SetupRadialButton(theView.findViewById(R.id.button_menu_layout), R.id.btn_menu_fork);
        View btLayout = theView.findViewById(R.id.button_menu_layout);
        // The radial menu shows in portrait, or in any orientation on large screens.
        boolean shouldBeVisible = RenderingUtils.IsPortrait(getActivity()) || RenderingUtils.IsScreenLarge();
        btLayout.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);

        return theView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Diapason Lifecyle", "Diapason ON PAUSE callback");
        // The accelerometer listener registered in onResume is removed here.
        sensorManager.unregisterListener(this);


        SharedPreferences.Editor e = getActivity().getSharedPreferences(diapasonPrefsName, 0).edit();
        e.putFloat("volume", volume);
        e.putFloat("frequency", (float) frequency);
        e.putInt("alteration", alteration);
        e.putInt("octave", octave);
        // Stores the key as its offset from radioA, or -1 when no key is checked, so onResume can
        // rebuild the id.
        if (-1 == radioGroupKeys.getCheckedRadioButtonId())
            e.putInt("lastCheckedRadioButton", -1);
        else
            e.putInt("lastCheckedRadioButton", radioGroupKeys.getCheckedRadioButtonId() - R.id.radioA);
        e.apply();

        // The base frequency goes to the common preferences rather than this screen's file.
        e = PrefManager.GetCommonPreferences().edit();
        e.putFloat("baseFrequency", app.GetBaseFreq());
        e.apply();

        // Save spinner values
        for (SpinnerData s : spinsList) {
            s.SaveValue();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Diapason Lifecyle", "Diapason ON RESUME");

        TunerProManager act = (TunerProManager) getActivity();
        boolean showAds = !act.IsAdsRemovalPurchased() && !DiapasonApp.IsPro();
        act.ShowAds(showAds);

        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        accelerometerInitialized = false;

        // Restored first because the saved frequency below falls back to the base frequency.
        app.CalibrateBaseFreq(PrefManager.GetCommonPreferences().getFloat("baseFrequency", app.GetBaseFreq()));

        // Load spinner values
        for (SpinnerData s : spinsList) {
            s.LoadValue();
        }

        SharedPreferences p = getActivity().getSharedPreferences(diapasonPrefsName, 0);
        volume = p.getFloat("volume",  INITIAL_VOLUME);
        frequency = p.getFloat("frequency", app.GetBaseFreq());
        alteration = p.getInt("alteration", 0);
        octave = p.getInt("octave", BASE_OCTAVE);
        // Defaults to 0, so a first run starts with the A key checked.
        int lastCheckedRadioButton = p.getInt("lastCheckedRadioButton", 0);


        if (-1 != lastCheckedRadioButton) {
            radioGroupKeys.check(R.id.radioA + lastCheckedRadioButton);
            // Called explicitly because check() does not fire the listener when that id is already
            // checked. The restored octave and alteration must still be applied.
            SetFrequencyWithKey(radioGroupKeys.getCheckedRadioButtonId());
        } else {
            // With no key, the stored raw frequency is sent to native code and shown on the
            // slider.
            radioGroupKeys.check(-1);
            SetFrequency(frequency);
            UpdateFrequencySeekBar();
        }


        // Example: volume 0.707 becomes progress 70.
        seekBarVolume.setProgress((int) (volume * 100));

        UpdateKeyLabels();
        buttonAlteration.setImageResource(alterationIcons[alteration]);
        // The toggle and pulsator follow app.isPlaying, which may have changed while this fragment
        // was paused.
        toggleSound.setChecked(app.isPlaying);
        if (app.isPlaying) {
            ((PulsatorLayout) findViewById(R.id.pulsator)).start();
        } else {
            ((PulsatorLayout) findViewById(R.id.pulsator)).stop();
        }
    }

    /**
     * Must run before InstantiateActivityViews and onResume. It fills octaveLabels with ten
     * entries, one for each octave 0 to 9, and the icon table in alteration order.
     */
    private void InitLabelsAndIcons() {
        Log.i("Diapason", "Java Activity Data Initialization.");

        octaveLabels = new String[]{
                "0", "1", "2", "3", "", "5", "6", "7", "8", "9"};

        alterationIcons = new int[]{
                R.drawable.noteunaltered, R.drawable.notebemolle, R.drawable.notediesis
        };

        //set the names of notes from the app's note naming convention
        SetNoteLabels(app.noteNamingConvention);
    }

    //////////////OnItemSelectedListener implementation methods

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /////////////////View.OnClickListener methods


    @Override
    public void onClick(View view) {
        // The settings button also refreshes its calibrate label with the current base frequency
        // before toggling the options panel.
        if (view.getId() == R.id.buttonSettings) {

            // Update text
            Button calBtn = (Button) findViewById(R.id.button_calibrate_base_freq);
            calBtn.setText(getString(R.string.calibrate_base_freq_diapason) + " (" + app.GetBaseFreq() + " Hz)");

            // Show/hide options view
            optionsView.setVisibility(optionsView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);

            // The options panel and the calibrator pickers are not left open together; the
            // calibrate branch below hides the panel the same way.
            this.calibrator.hide();

        } else if (view.getId() == R.id.button_options_done) {
            optionsView.setVisibility(View.GONE);
        } else if (view.getId() == R.id.buttonPlus) {
            OctaveChange(1);
        } else if (view.getId() == R.id.buttonMinus) {
            OctaveChange(-1);
        } else if (view.getId() == R.id.buttonShowTuner) {
            ((TunerPagerActivity) getActivity()).ShowTab(((TunerPagerActivity) getActivity()).GetSelectedTab());
        } else if (view.getId() == R.id.buttonAlteration) {
            SwitchBetweenAlterationModes();
        } else if (view.getId() == R.id.toggleSound) {
            // The button's new checked state tells whether to start or stop the sound.
            if (((ToggleButton) view).isChecked()) {
                app.isPlaying = true;
                ((PulsatorLayout) findViewById(R.id.pulsator)).start();
                StartSound();
            } else {
                View pulsator = findViewById(R.id.pulsator);
                if (pulsator != null) {
                    ((PulsatorLayout) pulsator).stop();
                }
                // Clears app.isPlaying and stops the native sound.
                StopDiapason(app);
            }
        } else if (view.getId() == R.id.button_calibrate_base_freq ||
                view.getId() == R.id.textViewFrequency) {

                optionsView.setVisibility(View.GONE);
                calibrator.togglePicker(frequency);

        } else if (view.getId() == R.id.remove_ads) {
            TunerProManager app = (TunerProManager) getActivity();
            ((TunerPagerActivity) getActivity()).CheckProFeature();

        } else {
            Log.w("Diapason", "Clicked a button which is not handled...");
        }
    }

    ///////////////////SensorEventListener methods
    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * One spinner, for note naming, defaulting to the app's current convention. It must run after
     * optionsView is set.
     */
    private void InitSpinnersList() {
        // Initialize spinners
        spinsList = Arrays.asList(new SpinnerData[]{
                new SpinnerData(R.id.spin_note_naming, "note_naming", optionsView,
                        app.noteNamingConvention, PrefManager.GetCommonPreferences())
        });

    }

    /**
     * Reapplies purchase state: owners get this fragment as spinner listener and no remove-ads
     * entry; others get the reverting listener and see the entry.
     */
    public void SetupProVersionDiapasonItems() {
        boolean enabled = ((TunerProManager) getActivity()).IsAdsRemovalPurchased() || DiapasonApp.IsPro();
        if (enabled) {
            for (SpinnerData s : spinsList) {
                s.SetListener(this);
            }
            findViewById(R.id.remove_ads).setVisibility(View.GONE);
            findViewById(R.id.ads_separator_line).setVisibility(View.GONE);
        } else {
            for (SpinnerData s : spinsList) {
                s.SetListener(dummySpinnerListener);
            }
            findViewById(R.id.remove_ads).setVisibility(View.VISIBLE);
            findViewById(R.id.ads_separator_line).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A new temperament changes key frequencies, so the checked key is recomputed. With no key
        // checked, nothing is recomputed.
        if (R.id.button_temperament == parent.getId()) {
            NativeSetTemperament(position);
            SetFrequencyWithKey(radioGroupKeys.getCheckedRadioButtonId());

        } else if (R.id.spin_note_naming == parent.getId()) {
            // The spinner position is used directly as the naming index for native code and the
            // labels.
            NativeSetNoteNaming(position);
            SetNoteLabels(position);
        } else {
            Log.w("Diapason", "Selected item on a spinner which is not handled...");
        }

    }
}
