/*
 * Hosts a natively drawn tuner and spectrum display together with an options panel whose spinner
 * and checkbox choices become integer option codes sent to native code. CreateView inflates the
 * layout, binds TunerNativeView to this fragment and wires the buttons to onClick. When the
 * surface is created, OnSurfaceCreated picks the start mode, builds the spinner lists, replays
 * stored settings to native code and switches mode. The options panel is built lazily on the first
 * ToggleOptionsMenu, and closing a visible panel saves preferences. Purchase state read from the
 * host activity decides ads, sonogram access and which listener handles the pro spinners;
 * currentMode, nativeView and theView are shared by most methods.
 */
package com.taltabex.tuner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.AudioSettingsDialog;
import com.taltabex.common.CommonUtilities;
import com.taltabex.common.CustomTemperamentDialog;
import com.taltabex.common.NativeView;
import com.taltabex.common.PrefManager;
import com.taltabex.common.RadialButtonLayout;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.SpinnerData;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.nTrackLog;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.nTrackUtility;
import com.taltabex.studio.Channel;
import com.taltabex.studio.R;
import com.taltabex.studio.StudioActivity;
import com.taltabex.studio.Transport;
import com.taltabex.studio.nTrackFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for spinner selections, checkbox changes and clicks, and each
 * handler branches on the id of the view that fired.
 */
public class TunerFragment extends nTrackFragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    /**
     * Vertical container inside the options scroll view; UpdateOptions empties it and adds the
     * tuner table plus either the sonogram or the spectrum table, depending on the current mode.
     */
    LinearLayout optionsComposer ;

    /**
     * Surface-backed view drawn by native code: the surface callbacks create, resize and destroy
     * the native window, and the native methods below are how the fragment pushes option codes and
     * reads state back.
     */
    public static class TunerNativeView extends NativeView
    {
        /**
         * Set when the surface is created; SwitchVisualizationMode only talks to native code once
         * this is true, so an earlier mode switch just records currentMode for OnSurfaceCreated to
         * apply.
         */
        boolean created = false ;

        /**
         * Set by CreateView and cleared by onDestroyView; OnSurfaceCreated reads arguments, saved
         * state and mode through it, so it must be set before the surface is created.
         */
        private TunerFragment fragment ;

        public void SetFragment(TunerFragment fragment)
        {
            this.fragment = fragment ;
        }

        private int GetTrackLiveMode()
        {
            return NativeGetTrackLiveMode() ;
        }

        /**
         * The surface is placed over the window except in the standalone tuner, where it stays
         * beneath the window so the layout's other views can show above it.
         */
        public boolean GetZOrder()
        {
            return !DiapasonApp.IsTunerStatic() ;
        }
        /**
         * Native code resizes its window for the new surface; the returned pointer replaces the
         * stored root window, and the Z order from GetZOrder is applied again.
         */
        @Override
        public long OnSurfaceChanged(Surface surface, int format, int width, int height, long rootWindowPtr)
        {
            nativeRootWindowPtr = ResizeTunerNativeWindow(surface, format, width, height, rootWindowPtr) ;
            setZOrderOnTop(GetZOrder()) ;
            return nativeRootWindowPtr ;
        }

        @Override
        public long OnSurfaceCreated(Surface surface, int format, int width, int height)
        {
            created = true ;

            // Start-mode precedence: instrument view by default, then the fragment arguments, then
            // the saved instance state, then currentMode if it is no longer -1. For example,
            // arguments of 2, saved state 4 and currentMode -1 start in mode 4. An arguments
            // bundle without the key gives 0, the tuner spectrum.
            int mode = TunerFragment.TUNER_INSTRUMENT ;

            Bundle args = fragment.getArguments();
            if (args != null)
                mode = args.getInt("visualization_mode");

            if (fragment.savedState != null)
                mode = fragment.savedState.getInt("current_view_mode");

            if (fragment.currentMode != -1)
                mode = fragment.currentMode ;

            boolean boolTunerVisible = fragment.IsAdsRemovalPurchased() ;
            if (mode == TUNER_SPECTRUM_VIEW && !boolTunerVisible)
                mode = TUNER_SPECTRUM_VIEW ;

            // Equalizer-side modes (EQ spectrum, EQ sonogram, goniometer, 3D) start without VU
            // meters; the tuner modes start with them.
            boolean showVu = !fragment.IsEqualizerMode(mode);

            Log.d("Tuner Activity", "Tuner Mode: " + mode +
                    " SavedState: " + fragment.savedState + " ShowVu: " +
                    showVu);

            // The native window has to exist before the steps below, because SetDefaultSettings
            // and SwitchVisualizationMode call straight into the native view.
            long windowPtr = InitializeTunerNativeWindow(surface, format, width, height, showVu, fragment) ;

            // Both spinner lists are built before SetDefaultSettings, which walks them and applies
            // each entry's stored preference value, even if the options panel has never been
            // opened.
            fragment.InitSpinnersList() ;
            fragment.SetDefaultSettings();

            if (fragment != null)
            {
                fragment.SwitchVisualizationMode(mode) ;
            }
            // In the tuner app the pro-info and settings buttons are placed using the static last
            // info-box state; in other apps both buttons are hidden.
            if (fragment.app.IsTuner())
                fragment.PositionDiapasonButton(fragment.app, lastShowingInfoboxes);
            else
            {
                View v = fragment.findViewById(R.id.button_show_pro_info);
                if (v != null)
                    v.setVisibility(View.GONE);
                v = fragment.findViewById(R.id.button_show_settings);
                if (v != null)
                    v.setVisibility(View.GONE);
            }
            // The native draw thread is started only after the mode and settings have been
            // applied.
            SetGesturesEnabled(true) ;
            setZOrderOnTop(GetZOrder()) ;
            StartTunerThreadDraw() ;
            // A pending 3D request, from this fragment's show3d or the pager activity's static
            // wants3d, is handled here: show3d is cleared and the 3D view is forced open.
            if (fragment.show3d || TunerPagerActivity.wants3d)
            {
                if (fragment != null)
                {
                    fragment.show3d = false ;
                    fragment.ShowTuner3D(true);
                }
            }
            return windowPtr ;
        }

        /**
         * Releases the native window behind the given pointer when the surface goes away.
         */
        @Override
        public void OnSurfaceDestroyed(long rootWindowPtr)
        {
            NativeSurfaceDestroyed(rootWindowPtr);
        }
        public TunerNativeView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public TunerNativeView(Context context) {
            super(context) ;
        }

        public TunerNativeView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        public native long InitializeTunerNativeWindow(Surface surface, int format, int width, int height, boolean showVu, TunerFragment fragment);
        private native long ResizeTunerNativeWindow(Surface surface, int format, int width, int height, long displayInfo);

        /**
         * Options are integer codes built from the TunerOpts, FreqRespOpts and SonogramOpts
         * values. The option handlers pass !dontRedrawOnSpectrumOption as the boolean.
         */
        private native void SetSpectrumOptions(int option, boolean redraw) ;
        /**
         * The state argument is -1 for plain selections and 0 or 1 for the spline on/off toggle.
         */
        private native void SetFreqResponseOptions(int option, boolean redraw, int state);
        private native void ShowTuner(boolean show) ;
        private native void CheckLiveForTuner() ;
        private native void StartTunerThreadDraw() ;
        private native int NativeGetChannel() ;

        private native void SetSonogramOptions(int option) ;

        /**
         * The shade indices are read back into the sonogram gradient spinners before the panel is
         * shown and before preferences are saved.
         */
        private native int  GetVerticalShadeIndex() ;
        private native int  GetHorizontalShadeIndex() ;

        private native void NativeShowVuMeters(boolean show) ;
        private native void NativeShowGoniometer() ;
        private native void NativeAddBand() ;
        private native void NativeDeleteBand() ;

        private native int NativeGetTrackLiveMode() ;
        private native void NativeSetTrackLiveMode(int mode) ;
        /**
         * SwitchVisualizationMode passes its silent flag as the second argument, and sends 0 in
         * place of SPECTRUM3D.
         */
        private native void NativeToggleSonogram(int mode, boolean disableSmoothing) ;
        public native boolean NativeGetPoly() ;
        public native void NativeSetPoly(boolean poly) ;

        private native void ResetBaseFrequency() ;

        /**
         * A negative result means no frequency is being tracked; the calibration button setup and
         * the calibrate click both test for >= 0.
         */
        private native float IsTunerTrackingFrequency() ;

        private native void SetFftOverlap(float overlap) ;

        private native int GetAnalysisHopSize() ;
        private native int GetAnalysisWindowSize() ;

        private native boolean GetIfRoundedCorners();
        private native void SetSmoothRendering(boolean smoothRendering) ;

        public static native void SetUseFlatOrSharp(boolean flatsPreferred) ;
        public static native void StopSpectrum() ;
        public static native void RestartSpectrum() ;
        public static native void OnCalibrationSet() ;
        public static native void Redraw() ;

        private native boolean IsTunerVisible() ;

        public native void NativeSurfaceDestroyed(long windowPtr);

    };

     /**
      * Created in SetupSettings, so it is null until the options panel has been built;
      * OpenTunerCalibrationDialog calls ToggleOptionsMenu first so that it exists.
      */
     FrequencyCalibrator calibrator ;

        private static native void SetCalibrationNote(int note) ;

        /**
         * Returns an empty string when the fragment is detached; otherwise the host activity, cast
         * to TunerProManager, supplies the price.
         */
        public String  GetTunerProPurchasePrice(int productIndex)
        {
            TunerProManager tpm = (TunerProManager)getActivity();
            if (tpm != null)
                return tpm.GetTunerProPurchasePrice(productIndex) ;
            return "" ;
        }

        /**
         * When attached, sends the user to onboarding page 1 through OpenPurchasePage.
         */
        public void StartTunerProPurchase(int productIndex)
        {
            TunerProManager tpm = (TunerProManager)getActivity();
            if (tpm != null)
                OpenPurchasePage() ;
        }
        /**
         * Re-applying the current mode re-runs the ad and sonogram gating, and SetupSpinListeners
         * binds the pro spinners to the real handler if the purchase now qualifies.
         */
        public void RefreshVisualizationOnPurchase()
        {
            SwitchVisualizationMode(currentMode);
            SetupSpinListeners() ;
        }

        /**
         * Starts the activity's ad-removal purchase flow for the given product; does nothing when
         * detached.
         */
        public void DoTunerProPurchase(int productIndex)
        {
            TunerProManager tpm = (TunerProManager)getActivity();
            if (tpm != null)
                tpm.StartPurchaseForAdsRemoval(productIndex) ;
        }

            public boolean IsTunerPro()
            {
                return DiapasonApp.IsPro() ;
            }

            /**
             * Lets the radial menu refresh its purchased state, if that menu is in the layout.
             */
            public void OnPurchaseStateChange(Context context)
             {
                 RadialButtonLayout r = (RadialButtonLayout)findViewById(R.id.button_menu_layout);
                 if (r != null)
                    r.UpdatePurchased(context, false);
             }

            public boolean IsAdsRemovalPurchased()
            {
                return ((nTrackBaseActivity)getActivity()).HasLevel(1, false, "");
            }

    private boolean IsTunerProPurchased()
    {
        TunerProManager tpm = (TunerProManager)getActivity();
        if (tpm == null)
            return false ;
        return tpm.IsAdsRemovalPurchased() ;
    }

    public boolean CheckProFeature()
    {
        return ((TunerPagerActivity)getActivity()).CheckProFeature() ;
    }

    /**
     * currentMode is reset to the tuner spectrum before the panel opens, so a sonogram mode
     * refused for lack of purchase is not what onSaveInstanceState stores.
     */
    public void ShowGetProPanel()
    {
        currentMode = TUNER_SPECTRUM_VIEW ;
        TunerPagerActivity sa = (TunerPagerActivity)getActivity() ;
        sa.ShowGetProPanel();
    }

    /**
     * Every OS is accepted, so the CheckSupportedOs tests in onClick and ShowTuner3D always pass.
     */
    public boolean CheckSupportedOs()
    {
        return true ;
    }
    /**
     * Private SharedPreferences file for the panel's spinners and checkboxes; the base frequency
     * and note naming are kept in the common preferences instead.
     */
    public static final String                      tunerPrefs = "nTrackTunerPreferences";

    /**
     * The negative view modes never reach native code here; TUNER_3D_VIEW is only compared in
     * GetMenuIdToSelect. LIVE_UNKNOWN shares -1 with TUNER_FORK_VIEW, but the two are compared
     * against different variables.
     */
    public static final int TUNER_3D_VIEW = -2 ;
    public static final int TUNER_FORK_VIEW = -1 ;
    public static final int LIVE_UNKNOWN = -1 ;

    /**
     * Track monitoring states exchanged through NativeGetTrackLiveMode and NativeSetTrackLiveMode.
     */
    public static final int LIVE_NO_ECHO = 0 ;
    public static final int LIVE_ON = 1 ;
    public static final int LIVE_OFF = 2 ;
    /**
     * Visualization modes: the same int is sent to NativeToggleSonogram (SPECTRUM3D is sent as 0)
     * and saved as current_view_mode.
     */
    public static final int TUNER_SPECTRUM_VIEW =               0;
    public static final int TUNER_SONOGRAM_VIEW =               1;
    public static final int EQ_SPECTRUM_VIEW =                  2;
    public static final int EQ_SONOGRAM_VIEW =                  3;
    public static final int TUNER_NEEDLE_VIEW =                 4 ;
    public static final int GONIOMETER =                        5 ;
    public static final int SPECTRUM3D =                        6 ;
    public static final int TUNER_INSTRUMENT =                  7 ;

    static final int TUNER_TEMPERAMENT_EQUAL = 0 ;

    public static final String TAG = "Tuner Activity" ;

	/**
	 * Gives log and crash-log labels; TUNER_INSTRUMENT and the negative modes fall through to
	 * UNKNOWN-MODE.
	 */
	public static String GetModeString(int mode)
    {
        switch (mode)
        {
            case TUNER_SPECTRUM_VIEW: return "tuner-spectrum" ;
            case TUNER_SONOGRAM_VIEW: return "tuner-sonogram" ;
            case EQ_SPECTRUM_VIEW: return "eq-spectrum" ;
            case EQ_SONOGRAM_VIEW: return "eq-sonogram" ;
            case TUNER_NEEDLE_VIEW: return "tuner-needle" ;
            case GONIOMETER: return "goniometer" ;
            case SPECTRUM3D: return "spectrum3d" ;
        }
        return "UNKNOWN-MODE" ;
    }

    /**
     * Codes for SetSpectrumOptions. A spinner handler adds its position to one of these, e.g. plot
     * mode position 2 sends DISPLAY_MODE_BASE + 1 + 2 = 1287.
     */
    public static class TunerOpts
    {
        public static final int TUNER_BASE =                    1283 ;
        public static final int DISPLAY_MODE_BASE =             1284 ;
        public static final int PEAK_DECAY_RESET =              1295 ;
        public static final int PEAK_DECAY_BASE =               1296 ;
        public static final int ACTIVEUPDATE_BASE =             1282 ;
        public static final int TUNER_QUANTUM_PRESET =          1327 ;
        public static final int TUNER_QUANTUM_PRESETS =         6 ;
        public static final int TUNER_NOTE_NAMING =             1324 ;
        public static final int WINDOW_DIM_BASE =               1220 ;
        public static final int WINDOW_TYPE_BASE =              1240 ;
        public static final int TUNER_PRESET =                  1333 ;
        public static final int TUNER_PRESETS =                 6 ;
        public static final int FFT_DIM_BASE =                  1200 ;
        public static final int ANTIALIAS =                     1306 ;
        public static final int SHOW_DENOISED_SPECTRUM =        1322 ;
        public static final int ONOFF_BASE =                    1258 ;
        public static final int YSCALE_TYPE_BASE = 			    1254 ;
        public static final int XSCALE_TYPE_BASE = 			    1250 ;
        public static final int SHOWN_DETUNING_UNIT =           1315 ;
        public static final int EQ_CURVED_LINES =               1312 ;
        public static final int PITCH_DETECTION_TECHNIQUE =     1317 ;
        public static final int PLOT_DIM =                      1307 ;
        public static final int SPECTRUM_SMOOTH_INTERPOLATION = 1314 ;
        public static final int PEAK_BASE =                     1291;
        public static final int EVERY_FFT_BASE =                1262;
    }

    /**
     * Codes for SetFreqResponseOptions, also used for the sonogram frequency scale. Range, tilt
     * and scale spinners map positions through switch tables because the codes are not
     * consecutive: amplitude range position 0 sends 1077, position 1 sends 1045.
     */
    public static class FreqRespOpts
    {
        public static final int	WM_USER =                   1024 ;
        public static final int IDC_SWITCHLOG =             1043;
        public static final int IDC_SHOWEQRESPONSE =        1046;
        public static final int IDC_SHOWEQHANDLES =         1047;
        public static final int IDC_SHOWSPECTRUM =          1124;

        public static final int IDC_SCALE_LIN =             1084;
        public static final int IDC_SCALE_LOG =             1085;
        public static final int IDC_SCALE_MEL =             1086;
        public static final int IDC_SCALE_BARK =            1087;
        public static final int IDC_LOCK_3D_VIEWS =         1088;

        public static final int IDC_RANGE10 =               1077;
        public static final int IDC_RANGE15 =               1045 ;
        public static final int IDC_RANGE30 =               1044;
        public static final int IDC_RANGE45 =               1076;
        public static final int IDC_RANGE60 =               1089;
        public static final int IDC_RANGE90 =               1080;
        public static final int IDC_RANGE100 =              1107;


        public static final int IDC_SHOWTUNER =             1078;
        public static final int IDC_FULLSCREEN_LEAVEONKILLFOCUS = 1079 ;
        public static final int IDC_RANGEEQ90 =             1090;
        public static final int IDC_RANGEEQ60 =             1091;
        public static final int IDC_RANGEEQ45 =             1092;
        public static final int IDC_RANGEEQ30 =             1093;
        public static final int IDC_RANGEEQ15 =             1094;
        public static final int IDC_RANGEEQ10 =             1095;

        public static final int IDC_TILT_NONE =             1096;
        public static final int IDC_TILT_1 =                1097;
        public static final int IDC_TILT_2 =                1098;
        public static final int IDC_TILT_3 =                1099;
        public static final int IDC_TILT_4 =                1100;
        public static final int IDC_TILT_5 =                1101;
        public static final int IDC_TILT_6 =                1102;
        public static final int IDC_TILT_7 =                1103;

        public static final int IDC_SHOWAXISX =             1074;
        public static final int IDC_SHOWAXISY =             1075;

        public static final int IDC_FREQRANGE24 =           1081;
        public static final int IDC_FREQRANGE48 =           1082;
        public static final int IDC_FREQRANGE96 =           1083;

        public static final int IDC_SHOWFULLSCREEN =        1049 ;
        public static final int IDC_SPLINE_SPECTRUM_SET =   1105 ;

        public static final int IDC_SHOWFULLSCREENOFF =     1050;
    }

    /**
     * Sonogram codes; the colour and gradient spinners add their position to a base, e.g. vertical
     * gradient position 2 sends 1348.
     */
    public static class SonogramOpts
    {
        public static final int	SHOW_SONOGRAM =				1339;
        public static final int	SONOGRAM_HORIZ_GRADIENT =	1340;
        public static final int	SONOGRAM_VERTICAL_GRADIENT = 1346;
        public static final int	SONOGRAM_COLORS =			1352;

        public static final int SONOGRAM_SENSIBILITY =		1362 ;
        public static final int SONOGRAM_GRID =				1372 ;
        public static final int SONOGRAM_SCROLLING =		1373 ;
        public static final int SONOGRAM_DISABLE =			1374 ;
        public static final int SONOGRAM_SPLIT =			1375 ;
        public static final int SONOGRAM_ACTIVE_UPDATE =	1376 ;
        public static final int SONOGRAM_SCALE_TYPE =		1377 ;
    }

    /**
     * Looked up in the tuner options table by SetupListeners; its label and click action both
     * depend on whether the base frequency is non-standard and whether a frequency is being
     * tracked.
     */
    private Button buttonCalibrateBaseFreq ;
    Button editCustomTemperamentTuning ;
    /**
     * Spinner descriptors rebuilt by InitSpinnersList; the pro list holds the purchase-gated
     * spinners, whose listener SetupSpinListeners chooses. spin_scale is in both lists, and since
     * SetupSpinListeners runs after the plain listeners are set, the pro binding is the one it
     * keeps.
     */
    private List<SpinnerData>       proSpinsList;
    private List<SpinnerData>       spinsList;


    /**
     * Adapter that paints the remembered row of the drop-down blue and every other row
     * transparent; recycled row views must be reset to transparent, or a reused view would keep
     * the highlight.
     */
    public class HighLightArrayAdapter extends ArrayAdapter<String> {

        private int mSelectedIndex = -1;

        public HighLightArrayAdapter(Context context, int spinner_layout, List<String> elements) {
            super(context, spinner_layout, elements);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View officialView = super.getDropDownView(position, convertView, parent);
            if (position == mSelectedIndex)
            {
                officialView.setBackgroundColor(Color.rgb(56, 184, 226));
            }
            else
            {
                officialView.setBackgroundColor(Color.TRANSPARENT);
            }
            return officialView;
        }

        /**
         * Only records which row to highlight and refreshes the list; the Spinner's own selection
         * is set separately by callers.
         */
        public void setSelection(int position) {
            mSelectedIndex = position;
            notifyDataSetChanged();
        }
    }

    /**
     * Snapshot from IsTunerTrackingFrequency taken when the calibration button is set up; onClick
     * acts on this snapshot rather than a fresh reading, so the action matches the label the user
     * saw.
     */
    private float trackedFreq ;

    /**
     * Spinner ids are zero-based and presets one-based, so id 0 becomes preset 1. The value read
     * back from AudioDevice is what gets stored, and then the audio device and the engine are
     * restarted.
     */
    public void DoSetRecordingPreset(final long ID)
    {
        AudioDevice.SetRecordingPreset((int)ID + 1);

        PrefManager.SaveInt("audiosettings_recordingpreset", AudioDevice.GetRecordingPreset());
        AudioDevice.Start() ;
        Transport.StartAudioEngine() ;
    }

    /**
     * Fills the spinner with the map's keys in the map's iteration order. default_index is treated
     * as one-based: 3 selects row 2, and 0 or less becomes row 0. Returns without doing anything
     * if the spinner is not in the given view.
     */
    private void SetupSpinner(int spinnerID, Map<String, Integer> prefMap, int default_index, View view, AdapterView.OnItemSelectedListener l) {
        final Spinner spinner = (Spinner) view.findViewById(spinnerID);

        if (spinner == null)
             return ;

        ArrayList<String> keyList = new ArrayList<String>(prefMap.keySet());
        final HighLightArrayAdapter arrayAdapter = new HighLightArrayAdapter(getActivity(), R.layout.tuneroptions_spinner_item, keyList);
        int ndx = Math.max(0, default_index-1);
        arrayAdapter.setSelection(ndx);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(ndx);
        final AdapterView.OnItemSelectedListener ll = l ;
        // The wrapper moves the drop-down highlight to the chosen row before passing the event on
        // to the caller's listener.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                arrayAdapter.setSelection(position);
                ll.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ll.onNothingSelected(parent) ;
            }
        });
    }

    private boolean preferencesHaveBeenSet = false ;
    public boolean wants3d = false ;
    /**
     * Kept from CreateView so OnSurfaceCreated, which runs later, can restore current_view_mode.
     */
    private Bundle savedState = null ;
    /**
     * -1 means no mode has been chosen yet, so OnSurfaceCreated falls back to the saved state or
     * the arguments.
     */
    private int currentMode = -1 ;
    private int calibrateMode = 0 ;
    private boolean IsEqualizerMode(int mode)
    {
        return mode == EQ_SPECTRUM_VIEW || mode == EQ_SONOGRAM_VIEW ||
                mode == GONIOMETER || mode == SPECTRUM3D ;
    }
    /**
     * Also decides whether UpdateOptions shows the sonogram table or the spectrum table.
     */
    private boolean IsSonogramMode(int mode)
    {
        return mode == TUNER_SONOGRAM_VIEW || mode == EQ_SONOGRAM_VIEW ;
    }
    /**
     * The silent variant adds no Crashlytics breadcrumb.
     */
    public void SwitchVisualizationMode(int mode)
    {
        SwitchVisualizationMode(mode, true);
    }
    /**
     * The mode is recorded and the options panel closed first, which saves preferences if the
     * panel was open. The rest needs the native surface, so before OnSurfaceCreated only
     * currentMode changes and OnSurfaceCreated applies it later.
     */
    public void SwitchVisualizationMode(int mode, boolean silent)
    {
        if (!silent)
            CrashlyticsLog("ChannelEq Switch to VisualizationMode = " + GetModeString(mode));

        Log.i(TAG, "Switch to visualizationmode: " + GetModeString(mode));

        currentMode = mode ;
        DoShowOptionsPanel(false, false) ;
        if (nativeView != null && nativeView.created)
        {
            Log.i(TAG, "Toggle sonogram:" + IsSonogramMode(mode)) ;
            nativeView.NativeToggleSonogram(mode == SPECTRUM3D ? 0 : mode, silent) ;
            // Equalizer modes show the EQ button bar and refresh the monitor button from the
            // native channel. Tuner modes in the standalone tuner force live monitoring to
            // no-echo, show the VU meters and hide the bar.
            if (IsEqualizerMode(mode))
            {
                if (DiapasonApp.IsTunerStatic())
                    nativeView.NativeShowVuMeters(false);
                ShowButtonsBar(true) ;
                UpdateView(nativeView.NativeGetChannel()) ;
            }
            else
            {
                if (DiapasonApp.IsTunerStatic())
                {
                    SetTrackLiveMode(LIVE_NO_ECHO) ;
                    nativeView.NativeShowVuMeters(true);
                    ShowButtonsBar(false) ;
                }
            }
            UpdateModeButtons() ;

            // see if ads were removed
            boolean removeAds = ((TunerProManager)getActivity()).IsAdsRemovalPurchased() ;

            // A tuner sonogram needs the ad-removal purchase; without it the get-pro panel is
            // shown, which also sets currentMode back to the tuner spectrum.
            if (mode == TUNER_SONOGRAM_VIEW && !removeAds)
                ShowGetProPanel();

            // Ads are requested only on the three basic tuner views, and ShowAds has no effect
            // outside the standalone tuner.
            if ((mode == TUNER_SPECTRUM_VIEW) || (mode == TUNER_NEEDLE_VIEW) || (mode == TUNER_INSTRUMENT))
                ShowAds(!removeAds);
            else
                ShowAds(false);

            View circleView = findViewById(R.id.button_menu_layout) ;

            if (circleView != null)
                ((RadialButtonLayout)circleView).selectButton(GetMenuIdToSelect()) ;

            // The native instrument view is shown only in TUNER_INSTRUMENT mode and hidden in
            // every other mode.
            SetInstrumentViewVisibility(mode == TUNER_INSTRUMENT) ;
        }
    }

    private void ShowButtonsBar(boolean show)
    {
        Log.i(TAG, "Show buttons bar: " + show);
        View container = findViewById(R.id.container_eq_buttons);
        if (container != null)
            container.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Non-null only while the 3D view is open; Close3D pauses it, removes its view and drops it.
     */
    Tuner3DHandler tuner3DHandler ;
    private View theView = null ;

    /**
     * Returns null before CreateView has inflated theView, so lookups made too early give null
     * instead of throwing.
     */
    private View findViewById(int id)
    {
        if (theView == null)
            return null ;

        return theView.findViewById(id) ;
    }

    /**
     * Request flag consumed by OnSurfaceCreated, which opens the 3D view once the surface exists.
     */
    public boolean show3d = false ;

    /**
     * Adds a breadcrumb to the Crashlytics log sent with the next crash report.
     */
    public void CrashlyticsLog(String text)
    {
        FirebaseCrashlytics.getInstance().log(text);
    }

    /**
     * With no 3D handler open, this only makes the tuner surface visible again.
     */
    public void Close3D()
    {
        if (tuner3DHandler != null)
        {
            tuner3DHandler.onPause();
            tuner3DHandler.deleteView((ViewGroup)findViewById(R.id.eq_parent));
            tuner3DHandler = null ;
        }
        View tv = findViewById(R.id.tunerSurfaceView) ;
        if (tv != null)
            tv.setVisibility(View.VISIBLE) ;
    }

    /**
     * The 3D radial button is highlighted before any checks, even if the switch is then refused.
     * Unless forced, nothing happens when already in 3D. Otherwise the host activity must be valid
     * and grant level one, and the native surface is hidden while Tuner3DHandler builds its own
     * view inside eq_parent and resumes it.
     */
    public void ShowTuner3D(boolean forceIt)
    {
        RadialButtonLayout circleView = (RadialButtonLayout)findViewById(R.id.button_menu_layout) ;
        if (circleView != null)
            circleView.selectButton(R.id.btn_menu_3d) ;

        if ((forceIt || currentMode != SPECTRUM3D) && CheckSupportedOs())
        {
            try
            {
                if (nTrackUtility.ActivityIsValid(GetActivity())
                        && GetActivity().HasLevelOne(true, "3D spectrum view disabled in the Free edition"))
                {
                    currentMode = SPECTRUM3D ;
                    UpdateModeButtons() ;

                    tuner3DHandler = new Tuner3DHandler();
                    findViewById(R.id.tunerSurfaceView).setVisibility(View.GONE);
                    tuner3DHandler.myContext = this.getActivity();
                    tuner3DHandler.onCreateView((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), (ViewGroup) findViewById(R.id.eq_parent), null);
                    tuner3DHandler.onResume();
                }
            }
            catch (IllegalStateException e)
            {
                // The exception is logged and swallowed; anything set before it was thrown, such
                // as currentMode, stays as it is.
                nTrackLog.d("TunerFragment", "Illegal state exception on ShowTuner3D - should happen only on Android 4.x");
            }
        }
    }

    TableLayout spectrumOptions ;
    TableLayout tunerOptions ;
    TableLayout sonogramOptions ;

    /**
     * Last codes sent for tuner preset, window size and detection technique, updated by the
     * spinner handlers. Their starting values are the first code of each range, e.g. size 1226 is
     * window position 0.
     */
    public static int sensibility = 1333 ;
    public static int size = 1226 ;
    public static int method = 1317 ;

    /**
     * Used for the pro spinners when the user lacks the purchase: the first selection of a spinner
     * is only recorded, and any later choice other than the spinner's default opens a purchase
     * prompt and reverts.
     */
    private AdapterView.OnItemSelectedListener proSpinnerListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            SpinnerData sd = null ;
            for (SpinnerData i : proSpinsList)
            {
                if (i.id == parent.getId())
                {
                    sd = i ;
                    Log.i(TAG, "Dummy listener, spinner " + i.name + " Prev value: " + i.GetPreviousValue() +
                    " selected value: " + pos + " pointer: " + parent) ;
                    // the first selection only records the current value
                    if (i.GetPreviousValue() == -1)
                    {
                        i.SetPreviousValue(pos);
                        Log.i(TAG, "   Now its previous value is" + i.GetPreviousValue()) ;
                        return ;
                    }
                    break ;
                }
            }

            // A position equal to the spinner's defaultValue is allowed without a purchase; any
            // other position prompts: the demo checks level one with a message, the other apps
            // open the purchase page.
            if (sd != null && parent.getSelectedItemPosition() != sd.defaultValue)
            {
                boolean isDemo = app.IsStudioDemo() ;
                if (isDemo)
                    ((nTrackBaseActivity)getActivity()).HasLevelOne(true, "Spectrum advanced options require purchase") ;
                else
                    OpenPurchasePage() ;
                // The previous value is cleared to -1 before reverting, so the selection event
                // caused by setSelection takes the first-selection branch and records the restored
                // value instead of prompting again.
                int prevValue = sd.GetPreviousValue() ;
                sd.SetPreviousValue(-1);
                parent.setSelection(prevValue);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private nTrackBaseActivity               GetActivity() { return (nTrackBaseActivity)getActivity() ; }
    /**
     * Set in onCreate; the handlers that use it need onCreate to have run.
     */
    private DiapasonApp                      app;
    private SharedPreferences               tunerPreferences ;

    /**
     * Null until the panel is first built and again after onDestroyView; ToggleOptionsMenu treats
     * null as the signal to build it.
     */
    private LinearLayout                    optionsPanel;

    /**
     * These defaults are the starting values handed to SpinnerData for window size and overlap;
     * 64-bit devices on Android 11 or newer start one step higher for both.
     */
    public int GetDefaultWindowSize()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && CommonUtilities.IsCpu64bit())
            return 2;
        return 1;
    }
    public int GetDefaultWindowOverlap()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && CommonUtilities.IsCpu64bit())
            return 3;
        return 2;
    }
    /**
     * Needs SetupOptionsPanel and InitSpinnersList to have run, since it reads the option tables
     * and spinsList. Plain spinners and checkboxes are routed to this fragment, SetupSpinListeners
     * then binds the pro spinners, and listenersAreSet stops ToggleOptionsMenu from doing this
     * twice.
     */
    private void SetupListeners()
    {
        buttonCalibrateBaseFreq = ((Button)tunerOptions.findViewById(R.id.button_calibrate_base_freq));
        buttonCalibrateBaseFreq.setOnClickListener(this);
        spectrumOptions.findViewById(R.id.button_peak_reset).setOnClickListener(this);

        findViewById(R.id.remove_ads).setOnClickListener(this);

        for (SpinnerData i : spinsList)
            i.SetListener(this);

        ((CheckBox)spectrumOptions.findViewById(R.id.check_rounded_corners)).setOnCheckedChangeListener(this);
        ((CheckBox)spectrumOptions.findViewById(R.id.check_spectrum_spline)).setOnCheckedChangeListener(this);
        ((CheckBox)spectrumOptions.findViewById(R.id.check_smooth_rendering)).setOnCheckedChangeListener(this);
        ((CheckBox)tunerOptions.findViewById(R.id.check_poly)).setOnCheckedChangeListener(this);
        ((TextView)spectrumOptions.findViewById(R.id.ads_consent_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPrivacyConsent(v) ;
            }
        });

        SetupSpinListeners() ;
        listenersAreSet = true ;
    }

    public void ShowCircleMenu()
    {

    }

    /**
     * Static so the last info-box state outlives the fragment instance; OnSurfaceCreated reuses it
     * to place the buttons.
     */
    static boolean lastShowingInfoboxes = true ;

    /**
     * Three labels: a non-standard base frequency offers a reset and shows its value; otherwise a
     * tracked frequency offers calibration to it; otherwise a plain calibrate label is shown. The
     * base is truncated to three decimals, not rounded, so 440.12345 shows 440.123.
     */
    public void SetupBaseFrequencyCalibrationButton()
    {
        trackedFreq = nativeView.IsTunerTrackingFrequency() ;
        float intBaseFreq = (float)((int)(app.GetBaseFreq()*1000.0f)/1000.0) ;
        if (app.IsBaseFreqNonStandard())
        {
            buttonCalibrateBaseFreq.setVisibility(View.VISIBLE);
            buttonCalibrateBaseFreq.setText(getString(R.string.reset_base_freq) + " (" + intBaseFreq + " Hz)");
        }
        else
        {
            if (trackedFreq >= 0)
            {
                 buttonCalibrateBaseFreq.setVisibility(View.VISIBLE) ;
                 buttonCalibrateBaseFreq.setText(getString(R.string.calibrate_base_freq)+" "+trackedFreq+"Hz");
            }
            else
            {
                buttonCalibrateBaseFreq.setVisibility(View.VISIBLE);
                buttonCalibrateBaseFreq.setText(getString(R.string.calibrate) + " (" + intBaseFreq + " Hz)");
            }
        }
    }

    /**
     * Writes to the common preferences, which SetDefaultSettings reads back each time the surface
     * is created.
     */
    public static void SaveBaseFreq(DiapasonApp app)
    {
        SharedPreferences.Editor editor = PrefManager.GetCommonPreferences().edit();
        editor.putFloat("baseFrequency", app.GetBaseFreq());
        editor.apply();
    }

    /**
     * Active buttons have the tint filter cleared and inactive ones are tinted with colorInActive;
     * a null button is ignored.
     */
    public void setButtonActive(ImageButton button, boolean active)
    {
        if (button == null) return ;

        if (active)
            button.clearColorFilter() ;
        else                                             
            button.setColorFilter(colorInActive) ;
    }

    /**
     * Applies only outside the standalone tuner. Channel mode 1 hides the monitor button; any
     * other mode shows it and turns NO_ECHO or UNKNOWN into OFF before applying the live mode
     * again.
     */
    public void UpdateView(int channel)
    {
        int mode = Channel.GetMode(channel) ;

        if (!DiapasonApp.IsTunerStatic())
        {
            if (mode == 1)
                findViewById(R.id.button_monitor_mode).setVisibility(View.GONE);
            else
            {
                findViewById(R.id.button_monitor_mode).setVisibility(View.VISIBLE);
                int trackLiveMode = nativeView.GetTrackLiveMode();
                if (trackLiveMode == LIVE_NO_ECHO || trackLiveMode == LIVE_UNKNOWN)
                    trackLiveMode = LIVE_OFF;
                SetTrackLiveMode(trackLiveMode);
            }
        }
    }

    /**
     * ON becomes OFF and OFF becomes ON. NO_ECHO or UNKNOWN are logged as invalid and forced
     * to OFF.
     */
    private void OnMonitorModeClick()
    {
        int mode = nativeView.GetTrackLiveMode() ;
        int newMode = LIVE_OFF ;
        if (mode == LIVE_NO_ECHO || mode == LIVE_UNKNOWN)
            Log.e(TAG, "Invalid Live Mode for equalizer view: " + mode) ;
        else
        {
            if (mode != LIVE_ON)
                newMode = LIVE_ON ;
        }
        CrashlyticsLog("ChannelEq OnMonitorModeClick mode=" + (newMode == LIVE_ON ? "ON" : "OFF"));
        SetTrackLiveMode(newMode) ;
    }
    final int colorActive = Color.parseColor("#555555");
    final int colorInActive = Color.parseColor("#555555");

    /**
     * The mode goes to native code first, then the monitor button is updated; the button counts as
     * active for ON and NO_ECHO.
     */
    private void SetTrackLiveMode(int value)
    {
        nativeView.NativeSetTrackLiveMode(value) ;
        int drwInt = 0 ;
        switch (value)
        {
            case LIVE_NO_ECHO: drwInt = R.drawable.eq_live_off; break ;
            case LIVE_ON: drwInt = R.drawable.eq_live_off ; break ;
            case LIVE_OFF: drwInt = R.drawable.eq_live_off ; break ;
            default: Log.e(TAG, "Non existent live mode") ;
        }

        ImageButton b = (ImageButton)findViewById(R.id.button_monitor_mode);
        if (b != null)
            b.setImageResource(drwInt);

        setButtonActive(b, value == LIVE_ON || value == LIVE_NO_ECHO);
    }


    /**
     * Does nothing in the standalone tuner. Otherwise exactly one of the goniometer,
     * spectrum/sonogram and 3D buttons is active, spectrum/sonogram being the choice for every
     * mode other than goniometer and 3D, and the tuner toggle follows the native visibility.
     */
    public void UpdateModeButtons()
    {
        if (DiapasonApp.IsTunerStatic())
            return ;

        if (currentMode==GONIOMETER)
            {
                setButtonActive((ImageButton)findViewById(R.id.button_goniometer), true);
                setButtonActive((ImageButton)findViewById(R.id.button_spectrum_sonogram), false);
                setButtonActive((ImageButton)findViewById(R.id.button_3d), false);
            }
            else
            if (currentMode==SPECTRUM3D)
                {
                    setButtonActive((ImageButton)findViewById(R.id.button_goniometer), false);
                    setButtonActive((ImageButton)findViewById(R.id.button_spectrum_sonogram), false);
                    setButtonActive((ImageButton)findViewById(R.id.button_3d), true);
                }
            else
            {
                setButtonActive((ImageButton)findViewById(R.id.button_goniometer), false);
                setButtonActive((ImageButton)findViewById(R.id.button_spectrum_sonogram), true);
                setButtonActive((ImageButton)findViewById(R.id.button_3d), false);
            }


        if (nativeView.IsTunerVisible())
            setButtonActive((ImageButton)findViewById(R.id.button_toggle_tuner), true);
        else
            setButtonActive((ImageButton)findViewById(R.id.button_toggle_tuner), false);
    }

    public void RestartSpectrum()
    {
        TunerNativeView.RestartSpectrum() ;
    }

    public void StopSpectrum()
    {
        TunerNativeView.StopSpectrum() ;
    }

    /**
     * These labels come from nString lookups rather than Android string resources.
     */
    public void setStrings()
    {
        ((TextView)spectrumOptions.findViewById(R.id.check_spectrum_spline_label)).setText(nString.get(58180));
        ((TextView)spectrumOptions.findViewById(R.id.ads_consent)).setText(nString.get(58205));
        ((TextView)spectrumOptions.findViewById(R.id.ads_consent_button)).setText(nString.get(40541));
    }

    /**
     * Maps the current mode to its radial menu button; modes without one, such as the equalizer
     * views and the goniometer, give -1.
     */
    public int GetMenuIdToSelect()
    {
        if (currentMode == TUNER_SONOGRAM_VIEW)
            return R.id.btn_menu_sonogram ;
        else
            if (currentMode == TUNER_NEEDLE_VIEW)
                return R.id.btn_menu_needle ;
        else
                if (currentMode == TUNER_3D_VIEW)
                    return R.id.btn_menu_3d ;
        else
            if (currentMode == TUNER_INSTRUMENT)
                return R.id.btn_menu_instrument ;
        else
           if (currentMode == TUNER_SPECTRUM_VIEW)
               return R.id.btn_menu_spectrum ;
        return -1 ;
    }

    /**
     * skipNativeView stays true unless the calibration click changes the base frequency; only then
     * does the DoShowOptionsPanel call after the switch restore the native surface, which is
     * otherwise left alone so it does not cover the picker.
     */
    @Override
    public void onClick(View v)
    {
        boolean skipNativeView = true ;

        switch (v.getId())
        {
            case R.id.button_close_fragment:
                CrashlyticsLog("Closing ChannelEq");

                ((StudioActivity)getActivity()).ToggleEqualizer();
                break ;
            // The native visibility is read to flip it, and read again after the change for the
            // log and the buttons.
            case R.id.button_toggle_tuner:
                nativeView.ShowTuner(!nativeView.IsTunerVisible());
                nativeView.CheckLiveForTuner();
                CrashlyticsLog("ChannelEq tuner toggled to " + (nativeView.IsTunerVisible() ? "visible" : "hidden"));
                UpdateModeButtons() ;
                break ;

            case R.id.button_3d:
                CrashlyticsLog("ChannelEq show tuner 3d");

                ShowTuner3D(false);
                break ;

            case R.id.button_spectrum_sonogram:
                if (!CheckSupportedOs())
                    return ;
                ShowSpectrum();
                break ;
            case R.id.button_monitor_mode:
                OnMonitorModeClick();
                break;
            // Three outcomes that match the button label: reset a non-standard frequency, open the
            // picker when nothing is tracked, or calibrate to the tracked frequency. The reset and
            // calibrate branches do not store the frequency; the DoShowOptionsPanel call below
            // saves it through SavePreferences when the panel was open.
            case R.id.button_calibrate_base_freq:
                if (app.IsBaseFreqNonStandard())
                {
                    app.ResetBaseFreq();

                    TunerNativeView.OnCalibrationSet() ;
                    TunerNativeView.Redraw() ;

                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.base_frequency_back_to_default), Toast.LENGTH_LONG).show();

                    skipNativeView = false ;
                }
                else
                    if (!(trackedFreq >= 0))
                    {
                        // Outside the standalone tuner the surface drops below the window so the
                        // picker can be drawn over it; onClosing in the calibrator listener puts
                        // it back on top.
                        calibrator.togglePicker(app.GetBaseFreq()) ;
                        if (!DiapasonApp.IsTunerStatic())
                            nativeView.setZOrderOnTop(false);
                    }
                    else
                    {
                        app.CalibrateBaseFreq(trackedFreq);

                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.calibrated_at) + " " + app.GetBaseFreq() + " Hz", Toast.LENGTH_LONG).show();

                        skipNativeView = false ;
                    }

                DoShowOptionsPanel(false, skipNativeView);
                break;
            case R.id.button_peak_reset:
                nativeView.SetSpectrumOptions(TunerOpts.PEAK_DECAY_RESET, true) ;
                break ;

           // Closing the panel in the standalone tuner also asks the activity to show an
           // interstitial ad, with an empty callback.
           case R.id.button_options_done:
               CrashlyticsLog("ChannelEq options done");

               DoShowOptionsPanel(false, false);
               if (DiapasonApp.IsTunerStatic())
                   ((nTrackBaseActivity)getActivity()).ShowInterstitialAd(() -> {});
                break ;

            // The goniometer needs level one; the 3D view is closed before switching so its view
            // does not stay over the surface.
            case R.id.button_goniometer:
                if (!CheckSupportedOs() || !GetActivity().HasLevelOne(true, "Stereo Image view disabled in the Free edition"))
                    return ;
                Close3D();
                SwitchVisualizationMode(GONIOMETER, false) ;
                break ;
            case R.id.remove_ads:
            case R.id.get_pro_button:
            case R.id.button_remove_ads_x:
                OpenPurchasePage();
                break;
            case R.id.button_show_pro_info:
                 ((TunerPagerActivity)getActivity()).ShowInfoFragment() ;
                break ;
            case R.id.button_show_settings:
                ToggleOptionsMenu() ;
                break ;
            default:
                Log.i(TAG, "default. ID: " + v.getId()) ;
        }
    }

    /**
     * Has no effect outside the standalone tuner; the small remove-ads close button is shown or
     * hidden together with the ads.
     */
    public void ShowAds(boolean mustShow)
    {
        if (DiapasonApp.IsTunerStatic())
        {
            Log.i(TAG, "Show ads (tuner fragment): " + mustShow);
            TunerProManager ganimede = (TunerProManager) getActivity();
            if (ganimede != null)
            {
                ganimede.ShowAds(mustShow);
                findViewById(R.id.button_remove_ads_x).setVisibility(mustShow ? View.VISIBLE : View.GONE);
            }
        }
    }
    /**
     * Hiding a panel that was visible saves preferences, so hiding it again does not save twice.
     * Outside the standalone tuner, unless skipped, the native surface is shown when the panel
     * hides, hidden when it shows, and brought back to the front on top.
     */
    public void DoShowOptionsPanel(boolean show, boolean skipNativeViewStuff)
    {
        if (optionsPanel != null)
        {
            boolean prevVisible = optionsPanel.getVisibility() == View.VISIBLE;
            optionsPanel.setVisibility(show ? View.VISIBLE : View.GONE);
            if (!show && prevVisible)
                SavePreferences();
        }

        if (!DiapasonApp.IsTunerStatic() && nativeView != null && !skipNativeViewStuff)
        {
            nativeView.setVisibility(!show ? View.VISIBLE : View.GONE);
            nativeView.bringToFront();
            nativeView.setZOrderOnTop(true);
        }
    }

    private void showPrivacyConsent(View v)
    {
        GetActivity().ShowPrivacyConsent() ;
    }

    /**
     * Purchases are handled by onboarding page 1.
     */
    public void OpenPurchasePage()
    {
        OpenOnboardingPage(1);
    }

    /**
     * The first call builds everything in a fixed order: views and calibrator, spinner descriptors
     * bound to those views, stored values loaded into the widgets, listeners, then the loaded
     * values pushed to native code and the tables arranged for the current mode. Later calls only
     * toggle visibility.
     */
    public void ToggleOptionsMenu()
    {
        if (optionsPanel == null)
        {
            SetupSettings();
            InitSpinnersList();
            LoadPreferences();
            if (!listenersAreSet)
                SetupListeners();
            SetPreferencesOnNativeObjects();
            UpdateOptions();
        }
        CrashlyticsLog("ChannelEq Open options menu");

        if (optionsPanel.getVisibility() == View.VISIBLE)
        {
            DoShowOptionsPanel(false, false);
        }
        else
        {
            // Before showing, the consent row follows the activity's consent state, the
            // calibration label is refreshed, and the peak and detection rows are shown or hidden
            // from the current spinner positions.
            View consentView = spectrumOptions.findViewById(R.id.ads_consent_row);
            if (consentView != null)
                consentView.setVisibility(GetActivity().MustShowPrivacyConsent(false) ? View.VISIBLE : View.GONE);

            SetupBaseFrequencyCalibrationButton();
            ShowPeakRelatedOptions(((Spinner) spectrumOptions.findViewById(R.id.spin_display_type)).getSelectedItemPosition() != 0);
            ShowTunerProcessingRelatedOptions(((Spinner) tunerOptions.findViewById(R.id.spin_detection_technique)).getSelectedItemPosition());

            ((Spinner) sonogramOptions.findViewById(R.id.spin_sonogram_horizontal_gradient)).setSelection(nativeView.GetHorizontalShadeIndex());
            ((Spinner) sonogramOptions.findViewById(R.id.spin_sonogram_vertical_gradient)).setSelection(nativeView.GetVerticalShadeIndex());
            if (DiapasonApp.IsTunerStatic())
            {
                View criView = findViewById(R.id.button_menu_layout) ;
                if (criView != null)
                  ((RadialButtonLayout)criView).CloseMenu(true);
            }

            // In the standalone tuner the surface stays visible but drops below the window and the
            // panel is brought to the front; elsewhere the surface is hidden while the panel is
            // open.
            optionsPanel.setVisibility(View.VISIBLE);
            if (!DiapasonApp.IsTunerStatic())
                nativeView.setVisibility(View.GONE);
            else
            {
                nativeView.setZOrderOnTop(false);
                optionsPanel.bringToFront() ;
            }
        }
    }

    /**
     * ToggleOptionsMenu makes sure the calibrator exists; if the panel was already open, that call
     * closes it before the picker is opened.
     */
    public void OpenTunerCalibrationDialog()
    {
        ToggleOptionsMenu() ;
        calibrator.togglePicker(app.GetBaseFreq()) ;
    }

    /**
     * The temperament button exists only once ToggleOptionsMenu has built the panel, so the click
     * is simulated after that call.
     */
    public void OpenTunerTemperamentDialog()
    {
        ToggleOptionsMenu() ;
        ((Button)findViewById(R.id.button_temperament)).performClick() ;
    }

    /**
     * The peak decay and peak reset rows are shown for any display type except position 0.
     */
    private void ShowPeakRelatedOptions(boolean mustShow)
    {
        if (spectrumOptions != null)
        {
            if (spectrumOptions.findViewById(R.id.peak_decay_line) != null)
                spectrumOptions.findViewById(R.id.peak_decay_line).setVisibility(mustShow ? View.VISIBLE : View.GONE);
            if (spectrumOptions.findViewById(R.id.peak_reset_line) != null)
                spectrumOptions.findViewById(R.id.peak_reset_line).setVisibility(mustShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The denoised-spectrum and tuner-preset rows are shown only for detection technique positions
     * 0 and 2; position 1, for example, hides both.
     */
    private void ShowTunerProcessingRelatedOptions(int selected)
    {
        if (spectrumOptions == null || tunerOptions == null)
            return ;
        boolean mustShow = (selected == 0 || 2 == selected) ;
        if (mustShow)
        {
            if (spectrumOptions.findViewById(R.id.denoised_spectrum_line) != null)
                spectrumOptions.findViewById(R.id.denoised_spectrum_line).setVisibility(View.VISIBLE);
            if (tunerOptions.findViewById(R.id.tuner_preset_line) != null)
                tunerOptions.findViewById(R.id.tuner_preset_line).setVisibility(View.VISIBLE);
        }
        else
        {
            if (spectrumOptions.findViewById(R.id.denoised_spectrum_line) != null)
                spectrumOptions.findViewById(R.id.denoised_spectrum_line).setVisibility(View.GONE);
            if (tunerOptions.findViewById(R.id.tuner_preset_line) != null)
                tunerOptions.findViewById(R.id.tuner_preset_line).setVisibility(View.GONE);
        }
    }

    public void RequestMicPermission()
    {
        ((nTrackBaseActivity) getActivity()).RequestPermissions() ;
    }

    private void SetupProAlertBox()
    {
    }

    /**
     * The layout listener keeps areSpinnerInitialized equal to the panel's visibility after each
     * layout pass. The three option tables are inflated unattached; tuner and spectrum tables go
     * into a vertical composer inside the scroll view, and UpdateOptions swaps the sonogram table
     * in when needed.
     */
    private void SetupOptionsPanel()
    {
        optionsPanel = (LinearLayout)findViewById(R.id.options_panel);
        if (optionsPanel != null)
        {
            optionsPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (optionsPanel != null)
                    {
                        areSpinnerInitialized = optionsPanel.getVisibility() == View.VISIBLE;
                    }
                    else
                        areSpinnerInitialized = false ;
                }
            });
        }
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView scroller = (ScrollView) optionsPanel.findViewById(R.id.options_area) ;
        sonogramOptions = (TableLayout)(layoutInflater.inflate(R.layout.sonogramoptions, null));
        tunerOptions = (TableLayout)(layoutInflater.inflate(R.layout.tuneroptions, null));
        spectrumOptions = (TableLayout)(layoutInflater.inflate(R.layout.spectrumoptions, null));

        optionsComposer = new LinearLayout(getActivity());
        optionsComposer.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(optionsComposer) ;
        optionsComposer.addView(tunerOptions);
        optionsComposer.addView(spectrumOptions) ;

        findViewById(R.id.button_options_done).setOnClickListener(this);

        // The spinner's starting row is the current one-based preset. The listener ignores a
        // choice equal to the current preset (id + 1), which covers the spinner's own initial
        // selection; otherwise it stops the audio device and applies the new preset 500 ms later,
        // e.g. position 2 sets preset 3.
        SetupSpinner(R.id.spin_tuner_recording_preset,
                AudioSettingsDialog.GetRecordingPresets(),
                AudioDevice.GetRecordingPreset(),
                tunerOptions,
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, final long id)
                    {
                        if (id + 1 == AudioDevice.GetRecordingPreset())
                            return;

                        Log.d("Audio input", "recording preset selected item " + position);

                        AudioDevice.Stop();
                        new Handler().postDelayed(new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          DoSetRecordingPreset(id);
                                                      }
                                                  }, 500
                        );
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

        final String[] lines = getResources().getStringArray(R.array.temperaments_array);

        Map<String, Integer> temperementsMap = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            temperementsMap.put(line, i);
        }

        // The label is the native current temperament name; the dialog's callback refreshes it
        // after a change.
        Button buttonTemperament = (Button)findViewById(R.id.button_temperament);
        buttonTemperament.setText(GetCurrentTemperamentName());
        buttonTemperament.setOnClickListener(this::openCustomTemperamentDialog);
     }

    private void updateTemperamentButtonText()
    {
        Button buttonTemperament = (Button) findViewById(R.id.button_temperament);
        buttonTemperament.setText(GetCurrentTemperamentName());
    }

    private void openCustomTemperamentDialog(View view) {

        CustomTemperamentDialog.CreateDialog(getActivity(), false, () -> updateTemperamentButtonText());
    }

    private static native String GetCurrentTemperamentName();

    /**
     * Builds the panel first, because the calibrator sets up its pickers inside the fragment's
     * root view.
     */
    public void SetupSettings()
    {
        SetupOptionsPanel();

        SetupProAlertBox();

        calibrator = new FrequencyCalibrator();
        calibrator.SetupPickers(theView, getActivity());
        calibrator.listener = new FrequencyCalibrator.Listener()
            {
                @Override
                public void doCalibrate(double freq, int note)
                {
                    app.CalibrateBaseFreq((float)freq);
                    SetCalibrationNote(note);
                    SaveBaseFreq(app);
                    calibrator.hide() ;
                    TunerNativeView.OnCalibrationSet() ;
                    SetupBaseFrequencyCalibrationButton();
                    onClosing();
                }

                @Override
                public void onCalibrationChanged(double freq) {

                }

                // Outside the standalone tuner this reverses the Z-order change made when the
                // picker was opened.
                @Override
                public void onClosing()
                {
                    if (!DiapasonApp.IsTunerStatic())
                    {
                        nativeView.setZOrderOnTop(true);
                        nativeView.bringToFront() ;
                        nativeView.setVisibility(View.VISIBLE);
                    }
                }
            };
            setStrings();
    }

    /**
     * Chooses the handler for the pro spinners: a studio demo without level one gets the gating
     * listener; studio, pro or ad-removal users get this fragment; everyone else gets the gating
     * listener. Does nothing when detached or before the lists and app exist.
     */
    public void SetupSpinListeners()
    {
       Activity activity = getActivity() ;
       if (activity != null)
       {
           TunerProManager mgr = (TunerProManager)activity ;
           boolean removeAds = mgr.IsAdsRemovalPurchased();
           if (app == null || proSpinsList == null)
               return;

           if (app.IsStudioDemo() && ! ((nTrackBaseActivity)getActivity()).HasLevelOne(false, ""))
           {
               for (SpinnerData i : proSpinsList)
                   i.SetListener(proSpinnerListener);
           }
           else
           if (app.IsStudio() || DiapasonApp.IsPro() || removeAds)
           {
               for (SpinnerData i : proSpinsList)
                   i.SetListener(this);
           }
               else
                   for (SpinnerData i : proSpinsList)
                      i.SetListener(proSpinnerListener);
       }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Rounded corners is a native toggle, so the option is sent only when the native state
        // differs from the checkbox; the other checkboxes set their state directly.
        if (buttonView.getId() == R.id.check_rounded_corners)
        {
            if (nativeView.GetIfRoundedCorners() != isChecked)
              nativeView.SetSpectrumOptions(TunerOpts.EQ_CURVED_LINES, true) ;
        }
        else if (buttonView.getId() == R.id.check_smooth_rendering)
        {
            nativeView.SetSmoothRendering(isChecked);
        }
        else if (buttonView.getId() == R.id.check_spectrum_spline)
        {
            nativeView.SetFreqResponseOptions(FreqRespOpts.IDC_SPLINE_SPECTRUM_SET, false, isChecked ? 1 : 0) ;
        }
        else if (buttonView.getId() == R.id.check_poly)
        {
            nativeView.NativeSetPoly(isChecked);
        }
    }

    /**
     * Replays every stored selection through the normal handlers with dontRedrawOnSpectrumOption
     * set, so the spectrum options are sent without redraw requests. SetDefaultSettings at the end
     * clears the flag and applies the preference values again, this time with redraw.
     */
    private void SetPreferencesOnNativeObjects()
    {
            if (!preferencesHaveBeenLoaded)
                LoadPreferences();

            dontRedrawOnSpectrumOption = true ;
            for (SpinnerData i : spinsList)
                onItemSelected(i.GetSpinner(), null, i.GetSelection(), 0);

            for (SpinnerData i : proSpinsList)
                onItemSelected(i.GetSpinner(), null, i.GetSelection(), 0);

            CheckBox roundedBox = (CheckBox)spectrumOptions.findViewById(R.id.check_rounded_corners);
            CheckBox smoothBox = (CheckBox)spectrumOptions.findViewById(R.id.check_smooth_rendering);
            CheckBox polyBox = (CheckBox)tunerOptions.findViewById(R.id.check_poly);

            onCheckedChanged(roundedBox, roundedBox.isChecked());
            onCheckedChanged(smoothBox, smoothBox.isChecked());
            onCheckedChanged(polyBox, polyBox.isChecked());

            CheckBox splineBox = (CheckBox)spectrumOptions.findViewById(R.id.check_spectrum_spline);
            onCheckedChanged(splineBox, splineBox.isChecked());

            SetDefaultSettings();
    }

    /**
     * Each SpinnerData ties together a spinner id, a preference key, the table that holds the
     * spinner, a default and a preferences file. Note naming defaults to the app's current
     * convention and is stored in the common preferences.
     */
    private void InitSpinnersList()
    {
        spinsList = Arrays.asList(
                new SpinnerData(R.id.spin_mistuning_unit, "mistuning_unit", tunerOptions, 1, tunerPreferences),
                new SpinnerData(R.id.spin_denoised_spectrum, "show_denoised_spectrum", spectrumOptions, 0, tunerPreferences),
                new SpinnerData(R.id.spin_window_size, "window_size_v2", spectrumOptions, GetDefaultWindowSize(), tunerPreferences),
                new SpinnerData(R.id.spin_overlap, "fft_overlap", spectrumOptions, GetDefaultWindowOverlap(), tunerPreferences),
                new SpinnerData(R.id.spin_scale, "scale", spectrumOptions, 1, tunerPreferences),
                new SpinnerData(R.id.spin_plot_thickness, "plot_thickness", spectrumOptions, 1, tunerPreferences),
                new SpinnerData(R.id.spin_plot_mode, "plot_mode", spectrumOptions, 0, tunerPreferences),
                new SpinnerData(R.id.spin_display_type, "display_type", spectrumOptions, 0, tunerPreferences),
                new SpinnerData(R.id.spin_peak_decay, "peak_decay", spectrumOptions, 2, tunerPreferences),
                new SpinnerData(R.id.spin_ampl_range, "ampl_range", spectrumOptions, 3, tunerPreferences),
                new SpinnerData(R.id.spin_eq_range, "eq_range", spectrumOptions, 2, tunerPreferences),
                new SpinnerData(R.id.spin_tilt, "tilt", spectrumOptions, 2, tunerPreferences),
                new SpinnerData(R.id.spin_sonogram_colors, "sonogram_colors", sonogramOptions, 2, tunerPreferences),
                new SpinnerData(R.id.spin_sonogram_vertical_gradient, "sonogram_vertical_gradient", sonogramOptions, 1, tunerPreferences),
                new SpinnerData(R.id.spin_sonogram_horizontal_gradient, "sonogram_horizontal_gradient", sonogramOptions, 1, tunerPreferences),
                new SpinnerData(R.id.spin_sonogram_freq_scale, "sonogram_freq_scale", sonogramOptions, 3, tunerPreferences)
        );

        proSpinsList = Arrays.asList(
                new SpinnerData(R.id.spin_detection_technique, "detection_algorithm", tunerOptions, 1, tunerPreferences),
                new SpinnerData(R.id.spin_tuned_quantum, "tuned_quantum", tunerOptions, 3, tunerPreferences),
                new SpinnerData(R.id.spin_tuner_preset, "tuner_preset", tunerOptions, 0, tunerPreferences),
                new SpinnerData(R.id.spin_note_naming, "note_naming", tunerOptions, app.noteNamingConvention, PrefManager.GetCommonPreferences()),
                new SpinnerData(R.id.spin_scale, "scale", spectrumOptions, 1, tunerPreferences),
                new SpinnerData(R.id.spin_flat_sharp, "flat_sharp", tunerOptions, 0, tunerPreferences)
        );

        UpdateCustomTemperamentAndTuningButtons() ;
    }

    public boolean UpdateCustomTemperamentAndTuningButtons()
    {
        return false ;
    }

    /**
     * Rebuilds the composer for the current mode, hides ad-related rows for pro, studio or
     * ad-removal users, and in polyphonic mode hides the pro-info and settings buttons. Outside
     * sonogram mode, polyphonic mode also hides the spectrum table and the tuner method and preset
     * rows.
     */
    public void UpdateOptions()
    {
        if (optionsComposer != null)
            optionsComposer.removeAllViews();

        optionsComposer.addView(tunerOptions);
        if (IsSonogramMode(currentMode))
            optionsComposer.addView(sonogramOptions);
        else
            optionsComposer.addView(spectrumOptions);

        boolean removeAds = ((TunerProManager)getActivity()).IsAdsRemovalPurchased() ;
        boolean hideAdsViews = DiapasonApp.IsPro() || app.IsStudio() || removeAds ;

        View adsView = findViewById(R.id.remove_ads);
        if (adsView != null)
            adsView.setVisibility(hideAdsViews ? View.GONE : View.VISIBLE);

        View separatorView = findViewById(R.id.ads_separator_line);
        if (separatorView != null)
            separatorView.setVisibility(hideAdsViews ? View.GONE : View.VISIBLE);

        View proInfoView = findViewById(R.id.button_show_pro_info);
        if (proInfoView != null)
            proInfoView.setVisibility(!nativeView.NativeGetPoly() && app.IsTuner() ? View.VISIBLE : View.GONE);

        View settingsView = findViewById(R.id.button_show_settings);
        if (settingsView != null)
            settingsView.setVisibility(!nativeView.NativeGetPoly() && app.IsTuner() ? View.VISIBLE : View.GONE);

        // The equalizer range row does not apply to the standalone tuner, so it is hidden there.
        if (DiapasonApp.IsTunerStatic())
        {
            View eqRangeRow = findViewById(R.id.eq_range_row);
            if (eqRangeRow != null)
                eqRangeRow.setVisibility(View.GONE);
        }

        if (!IsSonogramMode(currentMode))
        {
            spectrumOptions.setVisibility(nativeView.NativeGetPoly() ? View.GONE : View.VISIBLE);
            findViewById(R.id.tuner_method_line).setVisibility(nativeView.NativeGetPoly() ? View.GONE : View.VISIBLE);
            findViewById(R.id.tuner_preset_line).setVisibility(nativeView.NativeGetPoly() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Mirrors the options panel visibility through the layout listener added in SetupOptionsPanel.
     */
    boolean areSpinnerInitialized = false ;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        onItemSelectedId(parent.getId(), pos) ;
    }

    /**
     * While true, SetSpectrumOptions calls pass false for redraw; it is set for the bulk replay in
     * SetPreferencesOnNativeObjects and cleared by SetDefaultSettings.
     */
    boolean dontRedrawOnSpectrumOption = false ;

    /**
     * Turns a spinner position into a native option code: most spinners add the position to a base
     * code, while the scale, range and tilt spinners use switch tables, where a position without a
     * case leaves option at 0.
     */
    public void onItemSelectedId(int spinnerId, int pos)
    {
        int option = 0 ;

        if (spinnerId == R.id.spin_mistuning_unit)
        {
            nativeView.SetSpectrumOptions(TunerOpts.SHOWN_DETUNING_UNIT + pos, !dontRedrawOnSpectrumOption) ; // from 1315
        }
        else if (spinnerId == R.id.spin_scale)
        {
            switch (pos)
            {
                case 0: option = FreqRespOpts.IDC_SCALE_LIN ; break ;
                case 1: option = FreqRespOpts.IDC_SCALE_LOG ; break ;
                case 2: option = FreqRespOpts.IDC_SCALE_MEL ; break ;
                case 3: option = FreqRespOpts.IDC_SCALE_BARK ; break ;
            }
            nativeView.SetFreqResponseOptions(option, false, -1) ;
        }
        else if (spinnerId == R.id.spin_window_size)
        {
            // Window size codes start at 1226, so position 2 sends 1228; the code is also kept in
            // the static size.
            size = 1226 + pos ;
            nativeView.SetSpectrumOptions(size, !dontRedrawOnSpectrumOption) ;
        }
        else if (spinnerId == R.id.spin_overlap)
        {
            // Overlap is sent in quarters: position 3 sends 0.75 and position 0 sends 0.
            nativeView.SetFftOverlap(pos / 4.0f) ;
        }
        else if (spinnerId == R.id.spin_plot_thickness)
        {
           nativeView.SetSpectrumOptions(TunerOpts.PLOT_DIM + pos, !dontRedrawOnSpectrumOption) ;
        }
        else if (spinnerId == R.id.spin_plot_mode)
        {
           // The + 1 skips DISPLAY_MODE_BASE itself, so position 0 sends 1285.
           nativeView.SetSpectrumOptions(TunerOpts.DISPLAY_MODE_BASE + 1 + pos, !dontRedrawOnSpectrumOption) ;
        }
        else if (spinnerId == R.id.spin_display_type)
        {
            nativeView.SetSpectrumOptions(TunerOpts.PEAK_BASE + pos, !dontRedrawOnSpectrumOption) ;
            ShowPeakRelatedOptions(pos != 0);
        }
        else if (spinnerId == R.id.spin_peak_decay)
        {
            nativeView.SetSpectrumOptions(TunerOpts.PEAK_DECAY_BASE + pos, !dontRedrawOnSpectrumOption) ;
        }
        else if (spinnerId == R.id.spin_detection_technique)
        {
            // Changing the technique also shows or hides the rows that depend on it.
            method =  TunerOpts.PITCH_DETECTION_TECHNIQUE + pos ;
            nativeView.SetSpectrumOptions(method, !dontRedrawOnSpectrumOption) ;
            ShowTunerProcessingRelatedOptions(pos) ;
        }
        else if (spinnerId == R.id.spin_denoised_spectrum)
        {
            nativeView.SetSpectrumOptions(TunerOpts.SHOW_DENOISED_SPECTRUM + pos, !dontRedrawOnSpectrumOption) ;
        }
        else if (spinnerId == R.id.spin_note_naming)
        {
            nativeView.SetSpectrumOptions(TunerOpts.TUNER_NOTE_NAMING + pos, !dontRedrawOnSpectrumOption) ;
            // The app field is updated too, so InitSpinnersList uses this convention as the
            // note-naming default next time.
            app.noteNamingConvention = pos ;
        }
        else if (spinnerId == R.id.spin_tuned_quantum)
        {
            nativeView.SetSpectrumOptions(TunerOpts.TUNER_QUANTUM_PRESET + pos, !dontRedrawOnSpectrumOption) ;
        }
        else if (spinnerId == R.id.spin_tuner_preset)
        {
            sensibility = TunerOpts.TUNER_PRESET + pos; // from 1333
            nativeView.SetSpectrumOptions(sensibility, !dontRedrawOnSpectrumOption) ;
        }
        else if (spinnerId == R.id.spin_ampl_range)
        {
            switch (pos)
            {
                case 0: option = FreqRespOpts.IDC_RANGE10 ; break ;
                case 1: option = FreqRespOpts.IDC_RANGE15 ; break ;
                case 2: option = FreqRespOpts.IDC_RANGE30 ; break ;
                case 3: option = FreqRespOpts.IDC_RANGE45 ; break ;
                case 4: option = FreqRespOpts.IDC_RANGE60 ; break ;
                case 5: option = FreqRespOpts.IDC_RANGE90 ; break ;
                case 6: option = FreqRespOpts.IDC_RANGE100 ; break ;
            }
            nativeView.SetFreqResponseOptions(option, false, -1) ;
        }
        else if (spinnerId == R.id.spin_eq_range)
        {
            switch (pos)
            {
                case 0: option = FreqRespOpts.IDC_RANGEEQ10 ; break ;
                case 1: option = FreqRespOpts.IDC_RANGEEQ15 ; break ;
                case 2: option = FreqRespOpts.IDC_RANGEEQ30 ; break ;
                case 3: option = FreqRespOpts.IDC_RANGEEQ45 ; break ;
                case 4: option = FreqRespOpts.IDC_RANGEEQ60 ; break ;
                case 5: option = FreqRespOpts.IDC_RANGEEQ90 ; break ;
            }
            nativeView.SetFreqResponseOptions(option, false, -1) ;
        }
        else if (spinnerId == R.id.spin_tilt)
        {
            switch (pos)
            {
                case 0: option = FreqRespOpts.IDC_TILT_NONE ; break ;
                case 1: option = FreqRespOpts.IDC_TILT_1 ; break ;
                case 2: option = FreqRespOpts.IDC_TILT_2 ; break ;
                case 3: option = FreqRespOpts.IDC_TILT_3 ; break ;
                case 4: option = FreqRespOpts.IDC_TILT_4 ; break ;
                case 5: option = FreqRespOpts.IDC_TILT_5 ; break ;
                case 6: option = FreqRespOpts.IDC_TILT_6 ; break ;
                case 7: option = FreqRespOpts.IDC_TILT_7 ; break ;
            }
            nativeView.SetFreqResponseOptions(option, false, -1) ;
        }
        else if (spinnerId == R.id.spin_sonogram_colors)
        {
            nativeView.SetSonogramOptions(SonogramOpts.SONOGRAM_COLORS + pos) ;
        }
        else if (spinnerId == R.id.spin_sonogram_vertical_gradient)
        {
            nativeView.SetSonogramOptions(SonogramOpts.SONOGRAM_VERTICAL_GRADIENT + pos) ;
        }
        else if (spinnerId == R.id.spin_sonogram_horizontal_gradient)
        {
            nativeView.SetSonogramOptions(SonogramOpts.SONOGRAM_HORIZ_GRADIENT + pos) ;
        }
        else if (spinnerId == R.id.spin_sonogram_freq_scale)
        {
            switch (pos)
            {
                case 0: option = FreqRespOpts.IDC_SCALE_LIN ; break ;
                case 1: option = FreqRespOpts.IDC_SCALE_LOG ; break ;
                case 2: option = FreqRespOpts.IDC_SCALE_MEL ; break ;
                case 3: option = FreqRespOpts.IDC_SCALE_BARK ; break ;
            }
            // The sonogram frequency scale uses the same scale codes as spin_scale, but sends them
            // through SetSonogramOptions.
            nativeView.SetSonogramOptions(option) ;
        }
        else if (spinnerId == R.id.spin_flat_sharp)
        {
           // Position 1 passes true for flatsPreferred; every other position passes false.
           TunerNativeView.SetUseFlatOrSharp(pos == 1) ;
        }
    }

    public void UpdateAndroidTunerButtons(boolean showingInfoboxes)
    {
        PositionDiapasonButton(getActivity(), showingInfoboxes);
    }
    boolean preferencesHaveBeenLoaded = false ;
    /**
     * Spinner values come from their SpinnerData, and the checkboxes from the tuner preferences
     * with these defaults: rounded corners off, smooth rendering on, poly off, spline on. On the
     * first open this runs before SetupListeners, so the setChecked calls reach no handler;
     * SetPreferencesOnNativeObjects applies the values afterwards.
     */
    private void LoadPreferences()
    {
        for (SpinnerData i : spinsList)
            i.LoadValue() ;

        for (SpinnerData i : proSpinsList)
           i.LoadValue() ;

        ((CheckBox)spectrumOptions.findViewById(R.id.check_rounded_corners)).setChecked(tunerPreferences.getBoolean("rounded_corners",false));
        ((CheckBox)spectrumOptions.findViewById(R.id.check_smooth_rendering)).setChecked(tunerPreferences.getBoolean("smooth_rendering",true));
        ((CheckBox)tunerOptions.findViewById(R.id.check_poly)).setChecked(tunerPreferences.getBoolean("poly_mode",false));
        ((CheckBox)spectrumOptions.findViewById(R.id.check_spectrum_spline)).setChecked(tunerPreferences.getBoolean("check_spectrum_spline",true));

        preferencesHaveBeenLoaded = true ;
    }
    /**
     * The sonogram gradient spinners are first synced from native code so the saved values match
     * what native code uses; then every spinner, the four checkboxes and the base frequency are
     * stored.
     */
    public void SavePreferences()
    {
        ((Spinner)sonogramOptions.findViewById(R.id.spin_sonogram_horizontal_gradient)).setSelection(nativeView.GetHorizontalShadeIndex());
        ((Spinner)sonogramOptions.findViewById(R.id.spin_sonogram_vertical_gradient)).setSelection(nativeView.GetVerticalShadeIndex());

        for (SpinnerData i : spinsList)
            i.SaveValue() ;

        for (SpinnerData i : proSpinsList)
           i.SaveValue() ;

        SharedPreferences.Editor editor = tunerPreferences.edit();
        editor.putBoolean("rounded_corners",((CheckBox)spectrumOptions.findViewById(R.id.check_rounded_corners)).isChecked());
        editor.putBoolean("smooth_rendering",((CheckBox)spectrumOptions.findViewById(R.id.check_smooth_rendering)).isChecked());
        editor.putBoolean("poly_mode",((CheckBox)tunerOptions.findViewById(R.id.check_poly)).isChecked());
        editor.putBoolean("check_spectrum_spline",((CheckBox)spectrumOptions.findViewById(R.id.check_spectrum_spline)).isChecked());

        editor.apply();
        SaveBaseFreq(app);
    }

    /**
     * Sends a few fixed native defaults without redraw, clears the redraw suppression, then
     * restores the base frequency from the common preferences (falling back to the current value),
     * the checkbox-driven options and each spinner's stored value. The overlap of 0 set first is
     * overwritten by the spin_overlap entry in spinsList.
     */
    public void SetDefaultSettings()
    {
        nativeView.SetFftOverlap(0.0f) ;

        nativeView.SetSpectrumOptions(1242, false);
        nativeView.SetSpectrumOptions(1300, false);
        nativeView.SetFreqResponseOptions(FreqRespOpts.IDC_FREQRANGE24, false, -1);
        dontRedrawOnSpectrumOption = false ;
        app.CalibrateBaseFreq(PrefManager.GetCommonPreferences().getFloat("baseFrequency", app.GetBaseFreq()));
        if (nativeView.GetIfRoundedCorners() != tunerPreferences.getBoolean("rounded_corners", false))
            nativeView.SetSpectrumOptions(TunerOpts.EQ_CURVED_LINES, true);

        nativeView.SetSmoothRendering(tunerPreferences.getBoolean("smooth_rendering", true));
        nativeView.SetFreqResponseOptions(FreqRespOpts.IDC_SPLINE_SPECTRUM_SET, false, tunerPreferences.getBoolean("check_spectrum_spline", true) ? 1 : 0);

        for (SpinnerData i : spinsList)
            onItemSelectedId(i.GetSpinnerId(), i.GetPreferencesValue());

        for (SpinnerData i : proSpinsList)
           onItemSelectedId(i.GetSpinnerId(), i.GetPreferencesValue());
    }


    /**
     * Bound in CreateView and cleared in onDestroyView; the handlers that use it expect the view
     * to exist.
     */
    TunerNativeView nativeView ;

    /**
     * Picks the standalone-tuner or studio layout, binds the native view to this fragment, shows
     * the EQ bar when the argument mode (0 if absent) is an equalizer mode, keeps the saved state
     * for OnSurfaceCreated, and wires each button present in that layout to onClick.
     */
    @Override
    public View CreateView(LayoutInflater  inflater, ViewGroup container, Bundle savedInstanceState)
    {
        theView = inflater.inflate(DiapasonApp.IsTunerStatic() ? R.layout.tuner_tuner : R.layout.tuner_studio, container, false);
        nativeView = (TunerNativeView) theView.findViewById(R.id.tunerSurfaceView);
        nativeView.SetFragment(this) ;

        Bundle args = getArguments();
        int mode = 0 ;
        if (args != null)
           mode = args.getInt("visualization_mode");

        ShowButtonsBar(IsEqualizerMode(mode)) ;

        savedState = savedInstanceState ;

        View button = findViewById(R.id.button_spectrum_sonogram) ;
        if (button != null)
           button.setOnClickListener(this);

        button = findViewById(R.id.button_goniometer) ;
        if (button != null)
           button.setOnClickListener(this);

        button = findViewById(R.id.button_close_fragment) ;
        if (button != null)
           button.setOnClickListener(this);
        setButtonActive((ImageButton)theView.findViewById(R.id.button_close_fragment), false);

        button = findViewById(R.id.button_monitor_mode) ;
        if (button != null)
           button.setOnClickListener(this);

        button = findViewById(R.id.button_toggle_tuner) ;
        if (button != null)
           button.setOnClickListener(this);

        button = findViewById(R.id.button_3d) ;
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.button_show_pro_info);
        if (button != null)
           button.setOnClickListener(this);

        button = findViewById(R.id.button_show_settings);
        if (button != null)
           button.setOnClickListener(this);

        button = findViewById(R.id.button_remove_ads_x) ;
        if (button != null)
           button.setOnClickListener(this);

        // In the standalone tuner the activity sets up the radial menu and, in landscape, the
        // remove-ads close button gets a 15 dp right margin; the studio layout hides the radial
        // menu.
        if (DiapasonApp.IsTunerStatic())
        {
            ((TunerPagerActivity)getActivity()).SetupRadialButton(findViewById(R.id.button_menu_layout), GetMenuIdToSelect());
                SetRadialButtonsVisibility() ;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) theView.findViewById(R.id.button_remove_ads_x).getLayoutParams();
                params.setMargins(0, 0, (int) (15 * RenderingUtils.GetDip()), 0);
                theView.findViewById(R.id.button_remove_ads_x).setLayoutParams(params);
            }
        }
        else
        {
            button = theView.findViewById(R.id.button_menu_layout);
            if (button != null)
                  button.setVisibility(View.GONE);
        }
        // currentMode is a field, so if the view is recreated on the same instance while in 3D,
        // the 3D view is opened again.
        if (!DiapasonApp.IsTunerStatic())
        {
            nativeView.setZOrderOnTop(true);
            if (currentMode == SPECTRUM3D)
                ShowTuner3D(true) ;


        }
        return theView ;
    }

    /**
     * Shown in portrait, or on large screens when the instrument view is not active; a landscape
     * phone hides it.
     */
    public void SetRadialButtonsVisibility()
    {
        boolean isPortrait = RenderingUtils.IsPortrait(getActivity()) ;

        boolean mustShow = isPortrait || (RenderingUtils.IsScreenLarge() && !TunerPagerActivity.isInstrumentView) ;

        if (theView != null)
        {
            View radialButtons = theView.findViewById(R.id.button_menu_layout);
            if (radialButtons != null)
                radialButtons.setVisibility(!mustShow ? View.GONE : View.VISIBLE) ;
        }
    }

    /**
     * Saves currentMode, -1 included; OnSurfaceCreated prefers this value over the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("current_view_mode", currentMode);
    }

    /**
     * The app and the tuner preferences are set up here because almost every later method uses
     * them; hosts other than the tuner also close the mixer stripe.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, ">>> Creating Tuner FRAGMENT...");

        app = ((DiapasonApp)getActivity().getApplication());
        tunerPreferences = getActivity().getSharedPreferences(tunerPrefs, Context.MODE_PRIVATE);
        if (!app.IsTuner())
            GetActivity().CloseMixerStripeIfVisible();
    }

    public void DismissOnboarding()
    {
        TunerOnboarding.Close();
    }

    /**
     * Cleared in onDestroyView so the next view's options panel gets its listeners attached again.
     */
    boolean listenersAreSet = false ;

            /**
             * A purchase page requested while the fragment was not showing is opened once here,
             * and the flag is cleared.
             */
            @Override
            public void onResume()
            {
                super.onResume();
                Log.i(TAG, "Resuming tuner...");

                if (showPurchaseBaseOnShow)
                {
                    showPurchaseBaseOnShow = false ;
                    OpenPurchasePage();
                }
            }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("Tuner", "Pausing tuner...");
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, ">>> Tuner FRAGMENT DESTROY.");
        super.onDestroy();
    }

    /**
     * Unlinks the native view from this fragment and drops the panel and view references, so the
     * next ToggleOptionsMenu builds a new panel for the new view.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.i(TAG, "Tuner OnDestroyView");

        listenersAreSet = false ;

        nativeView.SetFragment(null);
        optionsPanel = null;
        nativeView = null;
    }

    /**
     * Ignored when detached; otherwise the host activity opens the given onboarding page.
     */
    public void OpenOnboardingPage(final int pageId)
    {
        if (getActivity() == null)
            return ;
        ((nTrackBaseActivity)getActivity()).OpenTunerOnboarding(pageId) ;
    }

    /**
     * Margins in dp: landscape starts at 109 bottom and 46 right, portrait at 144 and 11; 30 less
     * without info boxes, 18 more with info boxes and two tuner lines, and the settings button
     * sits 2 lower. Portrait with info boxes and two lines gives 162 for pro-info and 160 for
     * settings. Small screens also scale both buttons to 0.8.
     */
    private void PositionDiapasonButton(Context c, boolean showingInfoBoxes)
    {
        if (c != null)
        {
            lastShowingInfoboxes = showingInfoBoxes;

            if (findViewById(R.id.button_show_pro_info) == null)
                return ;

            LinearLayout.LayoutParams proInfoParams = (LinearLayout.LayoutParams) findViewById(R.id.button_show_pro_info).getLayoutParams();
            LinearLayout.LayoutParams settingsParams = (LinearLayout.LayoutParams) findViewById(R.id.button_show_settings).getLayoutParams();

            int standardBottomMargin = 109 ;
            int rightMargin = 46 ;
            if (RenderingUtils.IsPortrait(c))
            {
                standardBottomMargin = 144 ;
                rightMargin = 11 ;
            }

            if (!showingInfoBoxes)
                standardBottomMargin -= 30 ;

            if (lastShowingInfoboxes && app.GetNumberOfTunerLines() == 2)
               standardBottomMargin += 18 ;

            proInfoParams.setMargins(RenderingUtils.DipToPix(11), 0, 0, RenderingUtils.DipToPix(standardBottomMargin));
            settingsParams.setMargins(0, 0, RenderingUtils.DipToPix(rightMargin), RenderingUtils.DipToPix(standardBottomMargin - 2));
            findViewById(R.id.button_show_pro_info).setLayoutParams(proInfoParams);
            findViewById(R.id.button_show_settings).setLayoutParams(settingsParams);

            if (!RenderingUtils.IsScreenLarge())
            {
                findViewById(R.id.button_show_pro_info).setScaleX(0.8f);
                findViewById(R.id.button_show_pro_info).setScaleY(0.8f);

                findViewById(R.id.button_show_settings).setScaleX(0.8f);
                findViewById(R.id.button_show_settings).setScaleY(0.8f);
            }
        }
    }

    /**
     * Standalone tuner cycle: spectrum, needle, sonogram, then back to spectrum, with any other
     * mode going to spectrum. Studio: EQ spectrum goes to EQ sonogram, and every other mode, 3D
     * included, goes to EQ spectrum. The icon is chosen after the switch, so a sonogram refused
     * for lack of purchase shows the spectrum icon.
     */
    private void SwitchBetweenSpectrumAndSonogram()
    {
        boolean staticTuner = DiapasonApp.IsTunerStatic() ;
        if (staticTuner)
        {
            if (currentMode == TUNER_SPECTRUM_VIEW)
                currentMode = TUNER_NEEDLE_VIEW;
            else
                if (currentMode == TUNER_NEEDLE_VIEW)
                   currentMode = TUNER_SONOGRAM_VIEW ;
            else
                currentMode = TUNER_SPECTRUM_VIEW ;
        }
        else
            if (currentMode == SPECTRUM3D)
                currentMode = EQ_SPECTRUM_VIEW;
            else
                if (currentMode == EQ_SPECTRUM_VIEW)
                    currentMode = EQ_SONOGRAM_VIEW;
            else
                currentMode = EQ_SPECTRUM_VIEW;

        SwitchVisualizationMode(currentMode, false) ;

        ImageButton button = (ImageButton)findViewById(R.id.button_spectrum_sonogram);
        boolean sonogramMode = IsSonogramMode(currentMode);
        button.setImageResource(sonogramMode ?  R.drawable.eq_sonogram : R.drawable.eq_spectrum);
    }

    /**
     * The 3D view is closed before cycling so its view does not cover the surface.
     */
    public void ShowSpectrum()
    {
        Close3D();
        SwitchBetweenSpectrumAndSonogram() ;
    }

    /**
     * Set from outside to have the next onResume open the purchase page once.
     */
    public boolean showPurchaseBaseOnShow = false ;

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    /**
     * Marks onboarding as no longer running, then lets the activity check whether the ads consent
     * must be shown.
     */
    public void SetOnboardingFinished()
    {
        TunerOnboarding.isOgoning = false ;

        GetActivity().CheckShowAdsConsent(true) ;
    }

    private native void SetInstrumentViewVisibility(boolean show) ;
}
