/*
 * Builds and runs an in-app settings dialog for the audio engine and a few app-wide options. Each
 * spinner is filled from an ordered label-to-value map that is also stored in `spinners` under the
 * spinner's view id. Selections go through onItemSelected to AudioDevice setters for the settings
 * chosen for the next activation, and RefreshViews rebuilds the device-dependent spinners from
 * that state. Toggle stops audio on a worker thread before adding the fragment; onCreate prepares
 * the next settings, and onCreateView inflates the layout, registers for device changes, wires the
 * views and fills them. OK writes the checkbox and text values, then applies and restarts the
 * engine off the UI thread; onDismiss unregisters, saves configuration and restarts audio unless
 * OK or the restart button already did.
 */
package com.taltabex.common;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.SongtreeApi;
import com.taltabex.songtree.SongtreeLoginDialog;
import com.taltabex.studio.AdSupportedSplash;
import com.taltabex.studio.BetaUtils;
import com.taltabex.studio.R;
import com.taltabex.studio.StudioActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance is the dialog and also the listener for its own clicks, spinner selections,
 * checkbox changes and audio device change notifications.
 */
public class AudioSettingsDialog extends DialogFragment implements View.OnClickListener, Spinner.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, AudioDevice.AudioDeviceListener {

    /**
     * Native hook told how the dialog closed: 0 from the close button, 1 from OK.
     */
    private static native void AudioSettingsClosed(int result);

    /**
     * Native source of the label shown on the temperament button.
     */
    private static native String GetCurrentTemperamentName();

    public static native int GetTemperament();

    public static native void ShowMobileAboutBox(String builddate);

    Button editCustomTemperamentTuning;
    final int CustomTemperamentIndex = 17;
    final int CustomTuningIndex = 18;
    private int selectedTemperamentIndex = 0;
    final int TUNER_TEMPERAMENT_CUSTOM = 2000;
    final int TUNER_TEMPERAMENT_CUSTOM_TUNING = 2001;
    /**
     * Key is a spinner's view id, value is the label-to-value map its adapter was built from.
     * onItemSelected, DoSetSpinnerSelectionFromValue and GetSpinnerIntValue turn a selected label
     * back into its number through this map. Because labels are map keys, two entries with the
     * same label collapse into one.
     */
    private Map<Integer, Map<String, Integer>> spinners = new HashMap<>();
    /**
     * Thread count read from Configuration when the spinner is built; OK writes the setting only
     * when the new choice differs from it.
     */
    int lastNumThreads = 0;

    /**
     * Dismisses even after the host's state was saved, where a plain dismiss would throw.
     */
    final void Dismiss() {
        dismissAllowingStateLoss();
    }
    private UsbHandler usbHandler = null;
    /**
     * Returns null until onCreateView has inflated the layout, and most callers use the result
     * without a check, so they must run after inflation.
     */
    private View FindView(int id) {
        return theView!=null ? theView.findViewById(id) : null;
    }
    /**
     * When true, RefreshViews hides the advanced lines and the low-latency and earpiece options.
     */
    boolean simplified = false;
    /**
     * Preset 6 is used only for AAudio on Android Q or later, the same condition under which
     * GetRecordingPresets offers 6; every other case uses 3.
     */
    private int GetFastRecPreset(){
        return (IsCurrentDeviceAAudio() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? 6 : 3;
    }
    private String GetFromSpinnerMenu(Spinner spinner){
        return spinner.getItemAtPosition(spinner.getSelectedItemPosition()).toString();
    }
    /**
     * LinkedHashMap keeps insertion order, so the spinner lists presets 1 to 6 in order; 5 needs
     * API 25 and 6 needs API 29, so a device on API 24 gets four entries.
     */
    public static Map<String, Integer> GetRecordingPresets() {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put(nString.get(40445), 1);
        map.put(nString.get(57727), 2);
        map.put(nString.get(1786), 3);
        map.put(nString.get(57729), 4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            map.put(nString.get(57728), 5);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            map.put(nString.get(65418), 6);
        return map;
    }
    /**
     * Both level checks cast the host activity to nTrackBaseActivity, so this dialog must be shown
     * from such an activity.
     */
    private boolean HasLevelOne(boolean withMessage, String message){
        nTrackBaseActivity base=((nTrackBaseActivity)getActivity());
        return base.HasLevelOne(withMessage,message);
    }
    private boolean HasLevelTwo(boolean nagscreen, String message){
        nTrackBaseActivity base=((nTrackBaseActivity)getActivity());
        return base.HasLevelTwo(nagscreen,message);
    }

    /**
     * Wires the fixed listeners once per inflated view and builds the spinners whose content does
     * not depend on the selected device; RefreshViews builds the rest.
     */
    private void InitViews() {
        if(!UsbHandler.IsUsbSupported()) {
            FindView(R.id.text_usb_not_supported).setVisibility(View.VISIBLE);
        }

        FindView(R.id.btn_close).setOnClickListener(this);
        FindView(R.id.btn_ok).setOnClickListener(this);
        CheckBox earpieceOut = (CheckBox) FindView(R.id.checkbox_earpiece_out);
        earpieceOut.setOnCheckedChangeListener(this);
        CheckBox mixing64bit = (CheckBox) FindView(R.id.checkbox_64bit_mixing);
        mixing64bit.setOnCheckedChangeListener(this);
        FindView(R.id.button_latencycompensation).setOnClickListener(this);
        ((Button) FindView(R.id.button_recommended_settings)).setOnClickListener(this);
        CheckBox performanceMode = (CheckBox) FindView(R.id.checkbox_performance_mode);
        performanceMode.setOnCheckedChangeListener(this);
        SetupSpinners();
    }

    /**
     * Only reports the close; restartAudioOnDismiss keeps its value, so onDismiss still restarts
     * the engine if Toggle had stopped it.
     */
    private void OnCancelClicked() {
        AudioSettingsClosed(0);
        Dismiss();
    }

    boolean okClicked = false;
    /**
     * The native hook is told first; the dismiss restart is switched off because the engine is
     * restarted by ApplyAudioSettingsChanges below, and okClicked stops later refreshes from
     * overwriting the graphics checkbox and useGpu.
     */
    private void OnOkButtonClicked() {
        AudioSettingsClosed(1);
        restartAudioOnDismiss = false;
        okClicked = true;
        //check: if there's no usb device, fall back to build in
        if (AudioDevice.IsUsbDeviceActive() && !AudioDevice.IsUsbDevicePresent()) {
            AudioDevice.FallbackToDefaultAudioDevice();
        }

        // An empty field sets tail length 0; "1.5" sets 1.5; text that fails to parse leaves the
        // previous length in place.
        String effectTailLen = ((EditText) FindView(R.id.text_effect_tail)).getText().toString();
        if (effectTailLen.length()==0) {
            AudioDevice.SetEffectTailLength(0);
        }
        else {
            try {
                AudioDevice.SetEffectTailLength(Double.parseDouble(((EditText) FindView(R.id.text_effect_tail)).getText().toString()));
            } catch (NumberFormatException nfe) {
                // just ignore the new value
            }
        }

        // Without level two, 64-bit mixing is forced off; a USB selection stays selected and only
        // a toast is shown.
        if (!HasLevelTwo(false, null)) {
            AudioDevice.Set64bitMixing(false);
            if (AudioDevice.IsUsbDeviceSelectedForActivation())
                Toast.makeText(getActivity(), "USB requires PRO subscription. Record time will be limited", Toast.LENGTH_SHORT).show();
        }

        // With false, the sample rate is changed only when the current one is not in the allowed
        // list.
        CheckSampleRate(false);
        // SetupEngineThreads lists 1 to cpuCount in order, so spinner position 0 is one thread and
        // position + 1 is the thread count.
        final int cpuThreads = ((Spinner) FindView(R.id.spinner_cpu_threads)).getSelectedItemPosition() + 1;
        AudioDevice.SetWantSetAffinity(((CheckBox) FindView(R.id.checkbox_affinity)).isChecked());
        AudioDevice.SetLargerMixdownBuffer(((CheckBox) FindView(R.id.checkbox_mixdown_buffer)).isChecked());
        AudioDevice.SetWantMaximizeCpu(((CheckBox) FindView(R.id.checkbox_hogcpu)).isChecked());
        String doubletap_zoom_all = ((CheckBox) FindView(R.id.checkbox_doubletap_zoom)).isChecked() ? "yes" : "no";
        DiapasonApp.SetNativeSetting("doubletap_zoomall", doubletap_zoom_all);
        String softClipping = ((CheckBox) FindView(R.id.checkbox_softclipping)).isChecked() ? "yes" : "no";
        DiapasonApp.SetNativeSetting("softclipping", softClipping );
        CheckBox graphicsAccel = (CheckBox) FindView(R.id.checkbox_graphicsaccel);
        // The choice is saved at once, but the rendering mode only changes after a restart, hence
        // the alert when it differs from useGpu as shown when the dialog opened.
        PrefManager.SaveBool("UseGraphicsAcceleration", graphicsAccel.isChecked());
        if (graphicsAccel.isChecked())
            DiapasonApp.SetWantDegradeVulkan(false);
        if (graphicsAccel.isChecked() != useGpu)
            QuickAlert.Simple(getResources().getString(R.string.restartapp));
        DiapasonApp.SetUIScaleUser();
        String inertia = ((CheckBox) FindView(R.id.checkbox_inertia)).isChecked() ? "0" : "1";
        DiapasonApp.SetNativeSetting("TIMELINE_INERTIA_NO", inertia);
        CheckBox FullscreenCheckbox = (CheckBox) FindView(R.id.checkbox_fullscreen);
        // Must be computed before the fullscreen preference is overwritten on the next line, since
        // it compares against the stored value; a UI zoom that differs from oldUIZoom also counts.
        // A true value makes the activity recreate after the engine restart.
        boolean changed = (FullscreenCheckbox.isChecked() != PrefManager.LoadBool("fullscreencovernotch", RenderingUtils.DefaultFullScreen(getActivity()))) || !oldUIZoom.equals(PrefManager.GetNativeSetting("scalingPercentage"));
        PrefManager.SaveBool("fullscreencovernotch", FullscreenCheckbox.isChecked());
        PrefManager.SaveBool("BACKGROUND_AUDIO", ((CheckBox) FindView(R.id.checkbox_backgroundaudio)).isChecked());

        // Only switching ad-supported mode off is applied here; switching it on is handled at
        // toggle time by onAdSupportedToggled through the splash screen.
        CheckBox adsupportButton = (CheckBox) FindView(R.id.checkbox_adsupported);
        boolean oldActive = DiapasonApp.IsAdSupportedActive();
        boolean newActive = adsupportButton.isChecked();
        if (oldActive != newActive) {
            if (!newActive) {
                ((StudioActivity) getActivity()).SetAdSupported(newActive, () -> { });
            }
        }

        AudioDevice.SetWantTuneBuffers(((CheckBox) FindView(R.id.checkbox_allowsetbuf)).isChecked());
        // A null result leaves the stored maximum output count unchanged.
        Integer maxNumOutputs = GetSpinnerIntValue(R.id.spinner_usb_max_out);
        if (maxNumOutputs != null) {
            AudioDevice.SetMaxNumOutputs(maxNumOutputs);
        }

        // Runs on a worker thread: the thread count is written only when changed, and the engine
        // result is kept in the static lastRet so onEngineRestartDone can map the exact code; the
        // boolean passed on is true only for code 0.
        PerformActionOnThread.Perform(() -> {
            if (cpuThreads != lastNumThreads)
                Configuration.SetAppParameterInt("audioenginethreads", cpuThreads);
            return (lastRet = AudioDevice.ApplyAudioSettingsChanges()) == 0;
        }, result -> onEngineRestartDone(changed, result), nString.get(65518));
    }
    /**
     * For USB the low-latency line is hidden. Otherwise the recommended-settings button label
     * depends on whether the fast path is on and both sample rate and frames per buffer equal the
     * optimal values.
     */
    private void RefreshLowLatencyState(boolean withReset, boolean isUsbDevice) {
        if (isUsbDevice) {
            FindView(R.id.line_lowlatency).setVisibility(View.GONE);
        }
        else {
            boolean fastPathOn = AudioDevice.IsFastPathAvailable() && AudioDevice.IsFastPathEnabled(withReset);
            boolean sampleRateOK = (AudioDevice.GetOptimalSampleRate() == AudioDevice.GetSampleRate(withReset));
            sampleRateOK &= (AudioDevice.GetOptimalFramesPerBuffer() == AudioDevice.GetFramesPerBuffer(withReset));
            // While this flag is true, onClick ignores the recommended-settings button.
            settingButtonCheck = true;
            ((Button) FindView(R.id.button_recommended_settings)).setText(nString.get((fastPathOn && sampleRateOK) ? 318 : 994));
            settingButtonCheck = false;
        }
        String latencyModeText;
        // The pro fast path is labelled with 20 ms, the plain fast path with 40 ms, and no fast
        // path gets a separate string.
        if (AudioDevice.IsFastPathAvailablePro())
            latencyModeText = nString.get(65401) + " (<=20 ms)";
        else
        if (AudioDevice.IsFastPathAvailable())
            latencyModeText = nString.get(65401) + " (<=40 ms)";
        else
            latencyModeText = nString.get(65402);

        // MMAP code 1 adds playback, 2 recording, 3 both; 0 or any other value adds no line.
        int mmap = AudioDevice.GetUsingMMAP();
        String mmapDesc = "";
        if (mmap == 1)
            mmapDesc = " playback";
        else
        if (mmap == 2)
            mmapDesc = " recording";
        else
        if (mmap == 3)
            mmapDesc = " recording & playback";
        if (mmapDesc.length() > 0) {
            latencyModeText=latencyModeText + "\nAAudio mmap modes: " + mmapDesc;
        }
        // Underruns are read only on Android O or later, and a count of -1 is left out of the
        // text.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            int underruns = AudioDevice.GetNumUnderruns();
            if (underruns!=-1) {
                latencyModeText =latencyModeText + "\nUnderruns: "+Integer.toString(underruns);
            }
        }

        ((TextView) FindView(R.id.audioPerformanceText)).setText(latencyModeText);
    }
    /**
     * Set by Toggle and addDialogToActivity because the engine was stopped before showing; cleared
     * by OK and by the restart button, which restart it themselves; read in onDismiss.
     */
    boolean restartAudioOnDismiss = false;

    /**
     * withReset true reads the state of the active device (first fill, device change); false reads
     * the device selected for the next activation. Does nothing once detached from the activity.
     */
    private void RefreshViews(boolean withReset){
        if (getActivity() == null)
            return;
        boolean isUsbDevice;
        if (withReset)
            isUsbDevice = AudioDevice.IsUsbDeviceActive();
        else
            isUsbDevice = AudioDevice.IsUsbDeviceSelectedForActivation();

        {
            // 0 is the value of View.VISIBLE, so these lines show unless the dialog is simplified.
            int Vis = 0;
            if (simplified) {
                Vis = View.GONE;
            }
            FindView(R.id.line_max_drift).setVisibility(Vis);
            FindView(R.id.line_composite_device_mode).setVisibility(Vis);
            FindView(R.id.line_back_button_behaviour).setVisibility(Vis);
            FindView(R.id.line_effect_tail).setVisibility(Vis);
            FindView(R.id.line_64bit_mixing).setVisibility(Vis);
            FindView(R.id.line_rec_format).setVisibility(Vis);
        }

        int recordingPresetVis = isUsbDevice ? View.GONE : View.VISIBLE;
        FindView(R.id.line_latencycompensation).setVisibility(View.VISIBLE);
        int lowlatencyVis= View.VISIBLE;
        if (simplified || isUsbDevice) {
            lowlatencyVis = View.GONE;
        }

        FindView(R.id.line_recording_preset).setVisibility(recordingPresetVis);
        FindView(R.id.line_lowlatency).setVisibility(lowlatencyVis);
        // The interface spinners are filled first because IsCurrentDeviceAAudio, used for the
        // visibility choices below, reads their selected items.
        SetupInInterfacesSpinner(withReset);
        SetupOutInterfacesSpinner(withReset);
        SetupMaxInputSpinner(withReset);
        SetupMaxOutputSpinner(withReset);
        SetupSampleRateSpinner(withReset);
        SetupNumberOfBuffersSpinner(withReset, isUsbDevice);
        SetupMaxDriftSpinner(withReset);
        SetupFramesPerBufferSpinner(withReset);
        SetupSubDevicesSpinner();
        RefreshLowLatencyState(withReset,isUsbDevice);

        int earpieceVis = View.VISIBLE;
        if (simplified|| isUsbDevice) {
            earpieceVis = View.GONE;
        }
        // An AAudio device hides the earpiece option even when the dialog is not simplified.
        if (IsCurrentDeviceAAudio()) {
            earpieceVis = View.GONE;
        }

        int deviceFormatVis = View.GONE;
        int showAaudioSettings = IsCurrentDeviceAAudio() ? View.VISIBLE : View.GONE;
        if (IsCurrentDeviceAAudio())
            deviceFormatVis = View.VISIBLE;

        FindView(R.id.line_earpiece_out).setVisibility(earpieceVis);
        FindView(R.id.line_input_device).setVisibility(IsCurrentDeviceAAudio(1) ? View.VISIBLE : View.GONE);
        FindView(R.id.line_out_device).setVisibility(IsCurrentDeviceAAudio(0) ? View.VISIBLE : View.GONE);
        FindView(R.id.line_device_format).setVisibility(deviceFormatVis);
        FindView(R.id.line_allowset).setVisibility(deviceFormatVis);
        FindView(R.id.line_midi_devices).setVisibility(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);


        // With AAudio, earpiece routing is switched off both in the engine and on the checkbox;
        // the checkbox is set again below from the actual output route.
        if (showAaudioSettings==View.VISIBLE) {
            //disable earpiece
            AudioDevice.ForceAudioToEarpiece(false);
            ((CheckBox) FindView(R.id.checkbox_earpiece_out)).setChecked(false);
        }

        // Colours are ARGB: red text while latency compensation is dirty, white otherwise.
        boolean IsDirty = LatencyCompensation.IsDirty();
        ((Button) FindView(R.id.button_latencycompensation)).setTextColor(IsDirty ? 0xffff3333 : 0xffffffff);

        Log.i("Audio Settings", "   LAGZ - refreshview OVER");
        ((CheckBox) FindView(R.id.checkbox_earpiece_out)).setChecked(AudioDevice.GetOutputRoute() == 1);
        // The listener is detached while the box is set so the programmatic change does not run
        // onCheckedChanged, whose level check can show a nag screen.
        CheckBox sixtyFourCheckbox = (CheckBox) FindView(R.id.checkbox_64bit_mixing);
        sixtyFourCheckbox.setOnCheckedChangeListener(null);
        sixtyFourCheckbox.setChecked(HasLevelTwo(false, null) && (AudioDevice.Get64bitMixing()));
        sixtyFourCheckbox.setOnCheckedChangeListener(this);
        ((CheckBox) FindView(R.id.checkbox_hogcpu)).setChecked(AudioDevice.GetWantMaximizeCpu());
        ((CheckBox) FindView(R.id.checkbox_doubletap_zoom)).setChecked(!PrefManager.GetNativeSetting("doubletap_zoomall").equals("no"));
        ((CheckBox) FindView(R.id.checkbox_softclipping)).setChecked(!PrefManager.GetNativeSetting("softclipping").equals("no"));
        // After OK, useGpu keeps the value read when the dialog opened so the comparison in
        // OnOkButtonClicked still sees the old state; degraded Vulkan forces it to false.
        if (!okClicked) {
            CheckBox graphicsAccel = (CheckBox) FindView(R.id.checkbox_graphicsaccel);
            useGpu = PrefManager.LoadBool("UseGraphicsAcceleration", PrefManager.DefaultGraphicsAccelleration());
            if (DiapasonApp.WantDegradeVulkan())
                useGpu = false;
            graphicsAccel.setChecked(useGpu);
        }
        ((CheckBox) FindView(R.id.checkbox_inertia)).setChecked(!PrefManager.GetNativeSetting("TIMELINE_INERTIA_NO").equals("1"));
        // The fullscreen option is offered only from API 28 up to 34; outside that range its line
        // is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT < 35) {
            ((CheckBox) FindView(R.id.checkbox_fullscreen)).setChecked(PrefManager.LoadBool("fullscreencovernotch", RenderingUtils.DefaultFullScreen(getActivity())));
        } else {
            FindView(R.id.line_fullscreen).setVisibility(View.GONE);
        }
        CheckBox adsupportButton = (CheckBox) FindView(R.id.checkbox_adsupported);
        // The state is set before this refresh attaches its listener, so on the first refresh
        // setting it cannot open the ad-supported splash.
        adsupportButton.setChecked(DiapasonApp.IsAdSupportedActive());
        adsupportButton.setOnCheckedChangeListener((buttonView, isChecked) -> onAdSupportedToggled(adsupportButton, buttonView, isChecked));
        CompoundButton bgAudioButton = (CheckBox) FindView(R.id.checkbox_backgroundaudio);
        bgAudioButton.setChecked(PrefManager.LoadBool("BACKGROUND_AUDIO", false));
        // Only switching background audio on requests permissions; switching it off does nothing
        // here.
        bgAudioButton.setOnCheckedChangeListener((buttonView, isChecked) -> requestNotificationPermission(buttonView, isChecked));
        ((CheckBox) FindView(R.id.checkbox_affinity)).setChecked(AudioDevice.GetWantSetThreadAffinity());
        ((CheckBox) FindView(R.id.checkbox_mixdown_buffer)).setChecked(AudioDevice.GetLargerMixdownBuffer());
        ((CheckBox) FindView(R.id.checkbox_allowsetbuf)).setChecked(AudioDevice.GetWantTuneBuffers());
        ((CheckBox) FindView(R.id.checkbox_performance_mode)).setChecked(AudioDevice.GetLowLatencyPerformanceModeEnabled());
        ((EditText) FindView(R.id.text_effect_tail)).setText("" + AudioDevice.GetEffectTailLength());
        ((Button) FindView(R.id.button_latencycompensation)).setText(LatencyCompensation.GetText());

        nString.Button(theView, R.id.report_issue, 526);
        nString.Button(theView, R.id.reset_answers, 2283);
        nString.Button(theView, R.id.btn_close, 304);
        nString.Button(theView, R.id.btn_ok, 318);
        nString.Button(theView, R.id.restart_engine, 65398);
        // The same button logs out when a user token exists and opens the login dialog otherwise,
        // with a label chosen the same way.
        nString.Button(theView, R.id.logout, SongtreeApi.HaveUserToken() ? 58086 : 58035);
        nString.Button(theView, R.id.addon_manager, 58151);
        nString.Text(theView, R.id.label_backgroundaudio, 65399);
        nString.Text(theView, R.id.label_adsupported,  930);
        nString.Text(theView, R.id.button_adsupported_privacy,  58205);
        nString.Text(theView, R.id.start_userguide, 57937);
        nString.Text(theView, R.id.start_tutorial, 58193);
        nString.Text(theView, R.id.label_lowlatency, 65400);
        nString.Text(theView, R.id.label_usb_in, 65403);
        nString.Text(theView, R.id.label_usb_out, 65404);
        nString.Text(theView, R.id.label_usb_max_in, 65405);
        nString.Text(theView, R.id.label_usb_max_out, 65406);
        nString.Text(theView, R.id.label_samplerate, 749);
        nString.Text(theView, R.id.label_framesperbuffer, 750);
        nString.Text(theView, R.id.label_numbuffers, 751);
        nString.Text(theView, R.id.label_allowsetbuf,  65407);
        nString.Text(theView, R.id.label_performance_mode,  753);
        nString.Text(theView, R.id.label_rec_format,  65408);
        nString.Text(theView, R.id.label_device_format,  65467);
        nString.Text(theView, R.id.label_latencycompensation, 65409);
        nString.Text(theView, R.id.label_input_device, 65410);
        nString.Text(theView, R.id.label_out_device, 65411);
        nString.Text(theView, R.id.label_rec_preset, 65412);
        nString.Text(theView, R.id.label_effect_tail, 65413);
        nString.Text(theView, R.id.label_64bit_mixing, 65414);
        nString.Text(theView, R.id.label_earpiece, 755);
        nString.Text(theView, R.id.label_midi_learn,  2391);
        nString.Text(theView, R.id.button_midi_learn_reset,  2391);
        nString.Text(theView, R.id.label_midi_devices, 58206);
        nString.Button(theView, R.id.button_midi_devices, 58207);
        nString.Button(theView, R.id.button_forum,  944);
        nString.Text(theView, R.id.label_composite_device_mode,  759);
        nString.Text(theView, R.id.label_cpu_threads,  58210);
        nString.Text(theView, R.id.label_affinity, 65415);
        nString.Text(theView, R.id.label_back_button_behaviour, 760);
        nString.Text(theView, R.id.label_graphicsaccel,  65416);
        nString.Text(theView, R.id.label_fullscreen,  87);
        nString.Text(theView, R.id.label_inertia,  65417);
        nString.Text(theView, R.id.label_softclipping,  217);
        nString.Text(theView, R.id.label_doubletap_button_behaviour,  65468);
        nString.Text(theView, R.id.label_language,  714);
        nString.Text(theView, R.id.label_temperament, 571);
        nString.Text(theView, R.id.label_mixdown_buffer, 2230);
        nString.Text(theView, R.id.label_maxdrift, 752);
        nString.Text(theView, R.id.label_uizoom, 2274);
        nString.Text(theView, R.id.opensourcelicenses,  40560);

        Button licensesButton = (Button) FindView(R.id.opensourcelicenses);
        if (licensesButton != null)
            licensesButton.setOnClickListener(this::showAboutBox);
        Button reportIssueButton = (Button) FindView(R.id.report_issue);
        reportIssueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BetaUtils.ReportIssue(((StudioActivity) getActivity()), "User feedback", "", false);
            }
        });
        ((Button) FindView(R.id.reset_answers)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NativeBridge.ResetDontAskAgainAnswers();
            }
        });
        ((Button) FindView(R.id.button_forum)).setOnClickListener(this::launchForum);
        ((Button) FindView(R.id.button_midi_devices)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BluetoothMIDI.ManageDevices(getActivity());
            }
        });
        // Overrides the API-level visibility set earlier: the MIDI devices line is hidden when
        // devices cannot be managed.
        if (!BluetoothMIDI.CanManageDevices())
            FindView(R.id.line_midi_devices).setVisibility(View.GONE);
        ((Button) FindView(R.id.restart_engine)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared so onDismiss does not start a second restart after this one.
                restartAudioOnDismiss = false;
                PerformActionOnThread.Perform(AudioSettingsDialog::restartAudioEngine, AudioSettingsDialog::ignoreResult, nString.get(65518));
                Dismiss();
            }
        });
        ((Button) FindView(R.id.addon_manager)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((StudioActivity)getActivity()).ShowAddonManagerCheckLogin();
                Dismiss();
            }
        });
        ((Button) FindView(R.id.button_adsupported_privacy)).setOnClickListener(this::showPrivacyConsent);

        ((Button) FindView(R.id.logout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logging in reports back through checkSubscriptionAfterLogin, which checks the
                // subscription only when the login was not cancelled.
                boolean Loggedin = SongtreeApi.HaveUserToken();
                if (Loggedin)
                    DiapasonApp.Logout(getActivity());
                else {
                    Activity activity = getActivity();
                    SongtreeLoginDialog.CreateAndShow(activity, cancelled -> checkSubscriptionAfterLogin(activity, cancelled), false);
                }
                Dismiss();
            }
        });

        Button migrationFolder = (Button)FindView(R.id.migrate_folder);
        // The migration button shows only when the legacy path exists and the device runs an API
        // above Q.
        if (!DiapasonApp.legacyPathExists() || Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q)
            migrationFolder.setVisibility(View.GONE);

        migrationFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DiapasonApp)getActivity().getApplication()).promptMigration(getActivity());
            }
        });

        Button tutorialButton = (Button) FindView(R.id.start_tutorial);
        tutorialButton.setOnClickListener(this::startTutorial);
        if (!NativeBridge.IsTutorialEnabled())
            tutorialButton.setVisibility(View.GONE);

        Button startUserguide = (Button)FindView(R.id.start_userguide);
        startUserguide.setOnClickListener(this::toggleHelp);
        View userguideLine = FindView(R.id.line_userguide);
        // The user guide line is shown only while help display is turned off.
        if (userguideLine != null)
            userguideLine.setVisibility(PrefManager.LoadBool("ShowHelp", true) ? View.GONE : View.VISIBLE);

        Button btnGetDesktop= (Button) FindView(R.id.get_desktop_version);
        btnGetDesktop.setText(nString.get(65230));
        // The desktop-version line needs both level one and the native flag.
        FindView(R.id.line_get_desktop).setVisibility(HasLevelOne(false,"")&& NativeBridge.IsGetPcVersionHiddenFromSongBrowser()?View.VISIBLE:View.GONE);
        btnGetDesktop.setOnClickListener(AudioSettingsDialog::launchDesktopVersion);

        Button subscription=((Button) FindView(R.id.manage_subscriptions));
        // Pro builds hide the subscription button and both ad-supported lines; others show the ad
        // lines only without level one, and the privacy line only when ad-supported mode was saved
        // as on.
        if (DiapasonApp.IsStudioProStatic()) {
            subscription.setVisibility(View.GONE);
            FindView(R.id.line_adsupported).setVisibility(View.GONE);
            FindView(R.id.line_adsupported_privacy).setVisibility(View.GONE);
        }
        else {
            if (!HasLevelOne(false, "")) {
                FindView(R.id.line_adsupported).setVisibility(View.VISIBLE);
                FindView(R.id.line_adsupported_privacy).setVisibility(PrefManager.LoadBool("ntrackadsupported", false) ? View.VISIBLE : View.GONE);

                subscription.setText(nString.get(65229));
            } else {
                FindView(R.id.line_adsupported).setVisibility(View.GONE);
                FindView(R.id.line_adsupported_privacy).setVisibility(View.GONE);
                subscription.setText(nString.get(65234));
            }
            subscription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The event name tells whether a subscriber opened management or a
                    // non-subscriber opened a purchase from settings.
                    AnalyticsTracker.SendEvent( "Purchase", HasLevelOne(false,"")?"ManageSubsSettings":"PurchaseFromSettings");
                    ((nTrackBaseActivity) getActivity()).ShowSubscriptionInvite(2, "");
                    dismiss();
                }
            });
        }
        UpdateTemperamentButton();
        ((Button)FindView(R.id.button_temperament)).setOnClickListener(this::showTemperamentBox);
        ((Button)FindView(R.id.button_midi_learn_reset)).setOnClickListener(this::openMidiSetup);
        FindView(R.id.line_midi_learn).setVisibility(View.VISIBLE);
    }
    /**
     * Guards the recommended-settings button in onClick while RefreshLowLatencyState updates its
     * label.
     */
    boolean settingButtonCheck=false;
    /**
     * refresh is passed on as ignoreNextSelection: true marks the onItemSelected call caused by
     * this programmatic move to be skipped.
     */
    private void SetSpinnerSelectionFromValue(int spinnerId, int selectedValue, boolean refresh){
        DoSetSpinnerSelectionFromValue(spinnerId,selectedValue, refresh,theView);
    }
    /**
     * Values 0 to 3 are stored in the back-button preference when chosen.
     */
    private void SetupBackButtonBehaviourSpinner() {
        Map<String, Integer> hash = new LinkedHashMap<>();
        hash.put(nString.get(786), 0);
        hash.put(nString.get(787), 1);
        hash.put(nString.get(40091), 2);
        hash.put(nString.get(788), 3);
        SetupSpinner(R.id.spinner_back_button_behaviour, hash, PrefManager.LoadInt("ntrack_studio_back_button_behaviour", 0));
    }

    /**
     * Labels are "16 bit" and "32 bit float", mapped to 16 and 32.
     */
    private void SetupBitDepthSpinner() {
        Map<String, Integer> map = new LinkedHashMap<>();
        int[] values = new int[]{16,32};

        for (int i = 0; i < 2; i++) {
            StringBuilder builder=new StringBuilder();
            builder.append(values[i]);
            builder.append(" bit");
            String currentString = builder.toString();
            if(values[i] == 32) {
                currentString += " float";
            }
            map.put(currentString, values[i]);
        }
        SetupSpinner(R.id.spinner_device_format, map, AudioDevice.GetBitDepthStreaming());
    }

    private void SetupCompositeDeviceModeSpinner() {
        Map<String, Integer> hash = new LinkedHashMap<>();
        hash.put("Audio + MIDI", 0);
        hash.put("MIDI", 1);
        hash.put("Audio", 2);
        SetupSpinner(R.id.spinner_composite_device_mode, hash, AudioDevice.GetCompositeDeviceMode());
    }

    /**
     * The list is the current value, then (when no USB device is selected) the optimal size for
     * the next sample rate, then the allowed sizes. With current 256, optimal 192 and allowed
     * {128, 256, 512} the labels are 256, 192, 128, 512, because putting 256 again keeps its first
     * position.
     */
    private void SetupFramesPerBufferSpinner(boolean withReset) {
        Map<String, Integer> map = new LinkedHashMap<>();
        int[] values = AudioDevice.GetAllowedBufferSizes(withReset);
        int selectedValue = AudioDevice.GetFramesPerBuffer(withReset);
        int skip =AudioDevice.IsUsbDeviceSelectedForActivation() ? 1 : 2;

        int[] allValues=new int[values.length+skip];
        allValues[0]=selectedValue; // First value is the selected one
        if (!AudioDevice.IsUsbDeviceSelectedForActivation())
            allValues[1]=AudioDevice.ComputeOptimalFramesPerBuffer(AudioDevice.GetSampleRate(false));
        for (int i=0;i<values.length;i++)
            allValues[i+skip]=values[i]; //Add normal values
        for (int i = 0; i < allValues.length; i++) {
            // Add entry to buffer size spinner
            map.put(String.valueOf(allValues[i]), allValues[i]);
        }
        boolean isUsbDevice = withReset ? AudioDevice.IsUsbDeviceActive() : AudioDevice.IsUsbDeviceSelectedForActivation();
        if(AudioDevice.IsFastPathAvailable() && !isUsbDevice) {
            int saved = AudioDevice.GetOptimalFramesPerBuffer();
            if (!map.containsKey(saved))
                map.put(String.valueOf(saved),saved);
        }
        SetupSpinner(R.id.spinner_framesperbuffer, map, AudioDevice.GetFramesPerBuffer(withReset));
    }
    private void SetupInInterfacesSpinner(boolean reset) {
        String[] devs = AudioDevice.ListAvailableInputDevices();
        Map<String, Integer> map = new LinkedHashMap<>();

        for (int i = 0, len = devs.length; i < len; i++) {
            map.put(devs[i], i);
        }
        // A device name not found gives -1, which no entry carries, so the selection helper only
        // logs and the spinner keeps the item the adapter selected.
        String currentDev = reset ? AudioDevice.GetActiveAudioDevice(false) : AudioDevice.GetAudioDeviceSelectedForActivation(false);
        Integer pos = map.get(currentDev);
        SetupSpinner(R.id.spinner_in_interface, map, pos != null ? pos : -1);
    }
    /**
     * mapIso maps a language code to an index and mapNames maps the shown name to the same index;
     * onItemSelected goes back from index to code through mapIso.
     */
    Map<String,Integer> mapIso=new LinkedHashMap<>();
    Map<String,Integer> mapNames=new LinkedHashMap<>();
    private void SetupLanguage() {
        mapIso=new LinkedHashMap<>();
        mapNames=new LinkedHashMap<>();
        mapIso.put("default",0);
        mapNames.put(nString.get(40445),0);
        mapIso.put("eng",1);
        mapIso.put("spa",2);
        mapIso.put("fra",3);
        mapIso.put("deu",4);
        mapIso.put("por",5);
        mapIso.put("ita",6);
        mapIso.put("jpn",7);
        mapIso.put("nld",8);
        mapIso.put("rus",9);
        mapIso.put("ind",10);
        mapIso.put("zho",11);
        mapIso.put("tur",12);
        mapIso.put("kor",13);
        mapIso.put("pol",14);

        // Index 0 is skipped because the default entry already has its own localized label.
        for (Map.Entry<String, Integer> entry : mapIso.entrySet()) {
            if(entry.getValue()==0)
                continue;
            String language=getLanguageName(entry.getKey());
            mapNames.put(language,entry.getValue());
        }

        int selected=0;
        // An empty override selects the default entry; a stored code not in mapIso also leaves
        // index 0.
        String languageoverride=PrefManager.LoadString("LanguageOverride");
        if (languageoverride.length() > 0)
            for (Map.Entry<String, Integer> entry : mapIso.entrySet()) {
                if(entry.getKey().equals(languageoverride))
                    selected=entry.getValue();
            }
        SetupSpinner(R.id.spinner_language, mapNames, selected);
    }
    /**
     * Gives the language's name written in that same language, so each entry reads in its own
     * language.
     */
    public String getLanguageName(String code){
        Locale loc = new Locale (code);
        return loc.getDisplayLanguage(loc);
    }
    /**
     * Offers 2, 4, 6, 8 and 10 buffers.
     */
    private void SetupMaxDriftSpinner(boolean withReset) {
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        int currentDrift=AudioDevice.GetMaxDriftInBuffers(withReset);
        for (int i = 1; i < 6; i++) {
            int numBufs = i * 2;
            String s=String.valueOf(numBufs);
            s+=" buffers";
            map.put(s, numBufs);
        }
        SetupSpinner(R.id.spinner_max_drift, map, currentDrift);
    }

    /**
     * Always offers 1, then even counts up to the available number: 5 inputs give 1, 2, 4. The
     * spinner is disabled for one input or fewer.
     */
    private void SetupMaxInputSpinner(boolean withReset) {
    	int numAvail=AudioDevice.GetNumAvailableInputs(withReset);

        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        FindView(R.id.spinner_usb_max_in).setEnabled(numAvail>1);//if it's a mono device you can't choose!
        map.put("1",1);
        for (int i=2;i<=numAvail;i+=2)
            map.put(String.valueOf(i),i);
        SetupSpinner(R.id.spinner_usb_max_in, map, AudioDevice.GetMaxNumInputs(withReset));
    }

    /**
     * Disabled for two outputs or fewer. One output gives {1}; six give 2, 4, 6; zero gives an
     * empty list.
     */
    private void SetupMaxOutputSpinner(boolean withReset) {
        Log.i("audio settings", "MAXCHAN - setup max out spinner. active: " + withReset);
        int numAvail = AudioDevice.GetNumAvailableOutputs(withReset);
        if (numAvail <= 2) {
            FindView(R.id.spinner_usb_max_out).setEnabled(false);
        } else {
            FindView(R.id.spinner_usb_max_out).setEnabled(true);
        }
        Map<String, Integer> map = new LinkedHashMap<>();
        if (numAvail == 1) {
            map.put(String.valueOf(1), 1);
        }
        else {
            for (int i = 2; i <= numAvail; i += 2)
                map.put(String.valueOf(i), i);
        }
        SetupSpinner(R.id.spinner_usb_max_out, map, AudioDevice.GetMaxNumOutputs(withReset));
    }

    /**
     * Offers 2 to 16, and for USB also 10, 20 and 30. A count above 16 is shown as 16, so a USB
     * setting of 20 appears as 16.
     */
    private void SetupNumberOfBuffersSpinner(boolean withReset, boolean isUsb) {
        Map<String, Integer> map = new LinkedHashMap<>();

        for (int i=2;i<=16;i++) {
            map.put(String.valueOf(i), i);
        }
        if (isUsb) {
            for (int i = 1; i < 4; i++) {
                int mul = i * 10;
                map.put(String.valueOf(mul), mul);
            }
        }
        int NumBuffers=AudioDevice.GetNumberOfBuffers(withReset);
        SetupSpinner(R.id.spinner_numbuffers, map, NumBuffers>16 ? 16 : NumBuffers);
    }
    private void SetupOutInterfacesSpinner(boolean reset) {
        String[] devs = AudioDevice.ListAvailableOutputDevices();
        Map<String, Integer> map = new LinkedHashMap<>();

        for (int i = 0, len = devs.length; i < len; i++) {
            map.put(devs[i], i);
        }
        String currentDev = reset ? AudioDevice.GetActiveAudioDevice(true) : AudioDevice.GetAudioDeviceSelectedForActivation(true);
        Integer pos = map.get(currentDev);
        SetupSpinner(R.id.spinner_out_interface, map, pos != null ? pos : -1);
    }
    /**
     * Labels "16 bit" and "24 bit", mapped to 16 and 24.
     */
    private void SetupRecFormatSpinner() {
        Map<String, Integer> map = new LinkedHashMap<>();
        int[] values = new int[]{16, 24};

        for (int i = 0; i < 2; i++) {
            StringBuilder builder=new StringBuilder();
            builder.append(values[i]);
            builder.append(" bit");
            String currentString = builder.toString();
            map.put(currentString, values[i]);
        }
        SetupSpinner(R.id.spinner_rec_format, map, AudioDevice.GetBitDepthRecording());
    }
    private void SetupRecordingPresetSpinner() {
        SetupSpinner(R.id.spinner_rec_preset, GetRecordingPresets(), AudioDevice.GetRecordingPreset());
    }
    /**
     * Labels are the rate with " Hz", e.g. "48000 Hz" for 48000; for a non-USB device with the
     * fast path, the optimal rate is also listed.
     */
    private void SetupSampleRateSpinner(boolean withReset) {
        Map<String, Integer> map = new LinkedHashMap<>();
        long[] sampleRates = AudioDevice.GetAllowedSampleRates(withReset);

        for (int i = 0; i < sampleRates.length; i++) {
            map.put(sampleRates[i] + " Hz", (int) sampleRates[i]);
        }
        boolean isUsbDevice = withReset ? AudioDevice.IsUsbDeviceActive() : AudioDevice.IsUsbDeviceSelectedForActivation();
        if(AudioDevice.IsFastPathAvailable() && !isUsbDevice) {
            int saved = AudioDevice.GetOptimalSampleRate();
            if (!map.containsKey(saved))
                map.put(saved + " Hz",saved);
        }
        SetupSpinner(R.id.spinner_samplerate, map, AudioDevice.GetSampleRate(withReset));
    }
    /**
     * The map is registered before the selection is set because the selection helper and
     * onItemSelected read it. The fake-selection tag makes onItemSelected drop the callback that
     * setting a new adapter can fire, and the listener is attached last.
     */
    private void SetupSpinner(int textviewId, Map<String, Integer> map, int currentValue, int spinnerViewId) {
        if (getActivity() == null)
            return;
        Spinner spinner = (Spinner) FindView(textviewId);
        spinners.put(textviewId, map);
        List<String> stringsList = new ArrayList<String>(map.keySet());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), spinnerViewId, stringsList);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setTag(R.id.login_logo, true);
        spinner.setAdapter(adapter);
        SetSpinnerSelectionFromValue(textviewId, currentValue, false);
        spinner.setOnItemSelectedListener(this);

    }
    private void SetupSpinner(int textviewId, Map<String, Integer> map, int currentValue) {
        SetupSpinner(textviewId,map,currentValue, android.R.layout.simple_spinner_item);
    }
    /**
     * Fills the spinners whose choices do not depend on the selected audio device; called once
     * from InitViews.
     */
    private void SetupSpinners() {
        SetupRecordingPresetSpinner();
        SetupCompositeDeviceModeSpinner();
        SetupBackButtonBehaviourSpinner();
        SetupRecFormatSpinner();
        SetupBitDepthSpinner();
        SetupLanguage();
        SetupEngineThreads();
        SetupUIZoomSpinner();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                OnOkButtonClicked();
                break;
            case R.id.btn_close:
                OnCancelClicked();
                break;
            case R.id.button_recommended_settings:
                if (!settingButtonCheck)
                    OnLowLatencyChecked(true);
                break;
            case R.id.button_latencycompensation:
                ((nTrackBaseActivity) getActivity()).ShowLatencyEstimationDialog(false);
                Dismiss();
                break;
        }
    }
    // Implementation of "AudioDeviceListener"
    @Override
    public void OnDeviceChanged(int reason) {
        if (getDialog() == null || getDialog().getOwnerActivity() == null)
            return; // In case of destroyed activity

        getDialog().getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AudioDevice.InitializeNextSettings();

                if (getActivity() == null)
                    return;

                RefreshViews(true);
            }
        });
    }
    /**
     * Acts only on switching on and not while syncAdSupportedCheckbox sets the box; the splash
     * callback then sets the box to the mode actually in effect.
     */
    private void onAdSupportedToggled(CheckBox adsupportButton, CompoundButton compoundButton, boolean newstate) {
        if (!settingAdsupportedCheckbox && newstate) {
            AdSupportedSplash.Show(getActivity(), true, () -> syncAdSupportedCheckbox(adsupportButton));
        }
    }

    /**
     * applied is unused; lastRet carries the exact code. When recreateActivity is true the
     * activity is recreated after DoRestartEngine, which dismisses the dialog on success.
     */
    private void onEngineRestartDone(boolean recreateActivity, boolean applied) {
        DoRestartEngine(lastRet);
        if (recreateActivity)
            getActivity().recreate();
    }

    private void showTemperamentBox(View v) {
        ShowCustomTemperamentBox();
    }

    /**
     * The dialog is dismissed before the MIDI control setup window opens.
     */
    private void openMidiSetup(View v) {
        Dismiss();
        MidiSettings.OpenMidiControlSetupWindow();
    }
    /**
     * True only while syncAdSupportedCheckbox sets the box, so onAdSupportedToggled ignores the
     * change it causes.
     */
    static boolean settingAdsupportedCheckbox=false;
    private static void syncAdSupportedCheckbox(CheckBox adsupportButton) {
        settingAdsupportedCheckbox=true;
        adsupportButton.setChecked(DiapasonApp.IsAdSupportedActive());
        settingAdsupportedCheckbox=false;
    }
    /**
     * Appends POST_NOTIFICATIONS to the activity's wanted permissions; the result is not acted on
     * and no retry is requested.
     */
    private void requestNotificationPermission(CompoundButton bgAudioButton, boolean active) {
        if (active) {
            String permissionsWanted[] = ((nTrackBaseActivity) getActivity()).GetWantedPermissions(true);
            String thePermissions[] = new String[permissionsWanted.length + 1];
            System.arraycopy(permissionsWanted, 0, thePermissions, 0, permissionsWanted.length);
            thePermissions[permissionsWanted.length]=Manifest.permission.POST_NOTIFICATIONS;

            ((nTrackBaseActivity) getActivity()).GetApplication().GetPermissionManager().requestPermissions(getActivity(), new PermissionManager.requestPermissionResultListener() {
                @Override
                public void onPermissionResult(int result, boolean fromCallback) {
                }

                @Override
                public Activity getActivity() {
                    return AudioSettingsDialog.this.getActivity();
                }

                @Override
                public boolean wantRetry() {
                    return false;
                }
            }, thePermissions, false, false);
        }
    }

    /**
     * The about box gets a fixed build number joined with the CPU architecture parameter, plus
     * "-pro" on pro builds.
     */
    private void showAboutBox(View v) {
        AudioSettingsDialog.ShowMobileAboutBox(
            Integer.toString(1000511030) + "-" + Configuration.GetAppParameter("CPUARCHITECTURE")
            + (DiapasonApp.IsStudioProStatic() ? "-pro" : "")
        );
        Dismiss();
    }

    private void launchForum(View v) {
        UrlUtilities.LaunchForum(getActivity());
    }

    private void showPrivacyConsent(View v) {
        nTrackBaseActivity baseapp=(nTrackBaseActivity)getActivity();
        if (baseapp!=null)
            baseapp.ShowPrivacyConsent();
    }

    private void startTutorial(View v) {
        Dismiss();
        ((StudioActivity) getActivity()).StartTutorial();
    }

    private void toggleHelp(View v) {
        ((StudioActivity) getActivity()).ToggleHelp();
    }

    private static void launchDesktopVersion(View view) {
        NativeBridge.LaunchDesktopVersionLink();
    }
    /**
     * Returns true so it fits the worker-thread action signature; Toggle's callback receives that
     * value.
     */
    private static boolean stopAudio() {
        AudioDevice.Stop();
        return true;
    }
    /**
     * Pending transactions are flushed first so findFragmentByTag also sees an add still in
     * flight, which prevents adding the dialog twice. Commits allow state loss; below API 24 the
     * commit is flushed right away to match commitNow. The finally clears pendingAdd whether the
     * dialog was added, skipped or an exception was thrown.
     */
    private static void addDialogToActivity(Activity activity, AudioSettingsDialog dialog, boolean startResult) {
        try {
            FragmentManager fm = activity.getFragmentManager();
            try {
                fm.executePendingTransactions();
            } catch (Exception e) {
                // Ignore: we only need to avoid double-add.
            }
            if (dialog.isAdded() || fm.findFragmentByTag("audio_settings_dialog") != null) {
                Log.e("AudioSettingsDialog", "AUDIOSET - dialog already added/pending, skip add");
                return;
            }

            dialog.restartAudioOnDismiss = true;
            Log.i("AudioSettingsDialog", "AUDIOSET - Dialog not added, add");
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dialog, "audio_settings_dialog");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ft.commitNowAllowingStateLoss();
            } else {
                ft.commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        } finally {
            dialog.pendingAdd = false;
        }
    }
    /**
     * Returns true to fit the worker-thread action signature.
     */
    private static boolean restartAudioEngine() {
        AudioDevice.RestartAudioEngine();
        return true;
    }
    private static void ignoreResult(boolean result) {
        // do nothing
    }
    private static void checkSubscriptionAfterLogin(Activity activity, boolean cancelled) {
        if (!cancelled && activity instanceof StudioActivity) {
            ((StudioActivity)activity).GetPurchaseManager().CheckSubscription((StudioActivity)activity);
        }
    }
    /**
     * True when either the input or the output interface spinner shows an AAudio device.
     */
    public boolean IsCurrentDeviceAAudio() {
        return IsCurrentDeviceAAudio(0) || IsCurrentDeviceAAudio(1);
    }
    /**
     * View.setTag(int, Object) needs resource ids as keys, so two existing view ids serve as the
     * tag keys for ignoring programmatic and adapter-triggered selections.
     */
    private static final int IGNORE_NEXT_SELECTION = R.id.button_close;
    private static final int IGNORE_FAKE_SELECTION = R.id.login_logo;
    /**
     * Input uses direction 1 and output direction 0, the same convention OnDeviceIdChanged and
     * IsCurrentDeviceAAudio use.
     */
    public void SetupSubDevicesSpinner() {
        DoSetupDevicesSpinner(AudioDevice.GetInputDevices(), R.id.spinner_input_device, AudioDevice.GetCurrentInputDeviceId(), 1);
        DoSetupDevicesSpinner(AudioDevice.GetOutputDevices(), R.id.spinner_put_device, AudioDevice.GetCurrentOutputDeviceId(), 0);
    }
    /**
     * The first entry is the automatic choice with DefaultDeviceId; when the AAudio default id
     * differs, the label also names that device in brackets, and an unknown id adds empty
     * brackets. Devices with the same name collapse into one entry.
     */
    public void DoSetupDevicesSpinner(List<AudioDeviceListEntry> devices, int spinnerId, int currentDeviceId, int direction) {
        Map<String, Integer> map = new LinkedHashMap<>();

        String automatic=nString.get(40445);
        int defaultId=AudioDevice.GetAAudioDefaultDeviceId(direction);
        if (defaultId!=AudioDevice.DefaultDeviceId)
            automatic+=" ("+GetDeviceNameFromId(defaultId, devices)+")";
        map.put(automatic,AudioDevice.DefaultDeviceId);
        for (int i = 0; i < devices.size(); i++) {
            map.put(devices.get(i).getName(),devices.get(i).getId());
        }
        SetupSpinner(spinnerId, map, currentDeviceId, R.layout.spinner_layout_align_right);
    }
    /**
     * Returns an empty string when no entry has the id.
     */
    public String GetDeviceNameFromId(int id, List<AudioDeviceListEntry> devices) {
        for (int i = 0; i < devices.size(); i++) {
            AudioDeviceListEntry e = devices.get(i);
            if (e.deviceInfo.getId() == id)
                return e.getName();
        }
        return "";
    }
    /**
     * Builds an unattached dialog; Toggle shows it.
     */
    public static AudioSettingsDialog newInstance(UsbHandler gusbHandler, boolean simple) {
        AudioSettingsDialog dialog = new AudioSettingsDialog();
        dialog.simplified = simple;
        dialog.usbHandler = gusbHandler;
        return dialog;
    }

    /**
     * Static: read when the class loads and again in SetupUIZoomSpinner, then compared on OK to
     * detect a zoom change.
     */
    static String oldUIZoom= PrefManager.GetNativeSetting("scalingPercentage");
    /**
     * Written on the worker thread in OnOkButtonClicked and read by onEngineRestartDone.
     */
    static int lastRet=0;
    /**
     * Reads the selected label of the maximum outputs spinner view and looks it up in the map
     * registered for spinnerId; returns null when the view, label, map or entry is missing, so
     * callers keep the old value.
     */
    public Integer GetSpinnerIntValue(int spinnerId) {
        Spinner spinner = (Spinner) FindView(R.id.spinner_usb_max_out);
        if (spinner != null) {
        	int selected = spinner.getSelectedItemPosition();
            try {
            	String item = (String) spinner.getAdapter().getItem(selected);
            	if (item != null) {
                	try {
                        Map<String, Integer> spin = spinners.get(spinnerId);
                        Integer retVal = spin.get(item);
                        if (retVal != null)
                        	return retVal;
            		} catch (NullPointerException npe) {
            			return null;//use old value
                	}
            	}
            } catch (IndexOutOfBoundsException iobe) {
            	return null;//use old value
            }
            
        }
        
        return null;
    }
    /**
     * True from Toggle until addDialogToActivity finishes, so repeated toggles during that time
     * are ignored.
     */
    private boolean pendingAdd=false;
    /**
     * The add waits until audio has been stopped on a worker thread; restartAudioOnDismiss is set
     * so closing the dialog restarts the engine.
     */
    public void Toggle(Activity activity) {
        if (pendingAdd || isAdded()) {
            Log.w("AudioSettingsDialog", "AUDIOSET - Toggle ignored, already pending/added");
            return;
        }
        pendingAdd = true;
        restartAudioOnDismiss = true;
        PerformActionOnThread.Perform(AudioSettingsDialog::stopAudio, result -> addDialogToActivity(activity, this, result), nString.get(58089));
    }


    /**
     * in == 1 checks the input interface spinner, any other value the output one; the match
     * ignores case, so "[AAudio]" also counts.
     */
    public boolean IsCurrentDeviceAAudio(int in) {
        Object devName = ((Spinner) FindView(in==1 ? R.id.spinner_in_interface : R.id.spinner_out_interface)).getSelectedItem();
        if (devName == null)
            return false;

        String devNameS = devName.toString();
        if (devNameS==null)
            return false;

        int idx = devNameS.toLowerCase().indexOf("[aaudio]");
        if (idx != -1) {
            return true;
        }
        else {
            return false;
        }
    }
    private View theView = null;

    @Override
    public void onStart() {
        super.onStart();
        SetSize();
    }


    /**
     * Direction 1 sets the input device id, any other value the output id, then the dependent
     * settings are adjusted.
     */
    public void OnDeviceIdChanged(int direction, int id) {
        if (direction == 1)
            AudioDevice.SetCurrentInputDeviceId(id);
        else
            AudioDevice.SetCurrentOutputDeviceId(id);
        AdjustSettingsAfterDeviceSelection();
    }
    public void Update(boolean simple) {
        simplified=simple;
        RefreshViews(false);
    }
    /**
     * Buffering defaults to 3 when the name contains "AAudio" (case-sensitive), else 2. A return
     * other than 1 means an output device must also be chosen: the compatible search is tried with
     * true, then false, and when both fail a toast is shown and the views are refreshed to the
     * selected state.
     */
    public void OnInputInterfaceSelected(String value) {
        Log.d("Aset", "Input interface selected! " + value);

        String out_val;
        SetDefaultBuffering(value.indexOf("AAudio")!=-1);

        int retVal = AudioDevice.SelectDeviceForActivation(false, value, true);
        if (retVal != 1) {
            out_val = AudioDevice.FindCompatibleOutDevice(value,true);
            if (out_val.isEmpty())
                out_val = AudioDevice.FindCompatibleOutDevice(value,false);
            if (out_val.isEmpty()) {
                QuickAlert.Toast("Cannot find compatible OUT device for selected input!");
                RefreshViews(false);
                return;
            }
			AudioDevice.SelectDeviceForActivation(true, out_val, false);
            Log.d("Aset", "Found compatible out device: " + out_val);
        }
        AdjustSettingsAfterDeviceSelection();
    }
    /**
     * CheckSampleRate(true) always selects a valid rate, keeping the current one if allowed; input
     * count goes to the device's ideal, outputs are set again to their current maximum, then views
     * refresh.
     */
    public void AdjustSettingsAfterDeviceSelection(){
        CheckSampleRate(true);
        AudioDevice.SetMaxNumInputs(AudioDevice.GetNumInputsIdeal(false));
        AudioDevice.SetMaxNumOutputs(AudioDevice.GetMaxNumOutputs(false));
        RefreshViews(false);
    }

    /**
     * Unlike the input path, the device is selected before the buffering default is set; with no
     * compatible input device a toast is shown and the views are refreshed.
     */
    public void OnOutputInterfaceSelected(String value) {
        String str;
        int retVal = AudioDevice.SelectDeviceForActivation(true, value, false);
        SetDefaultBuffering(value.indexOf("AAudio")!=-1);

        if (retVal != 1) {
            str = AudioDevice.FindCompatibleInDevice(value, false);
            if (str.isEmpty()) {
                QuickAlert.Toast("Cannot find a compatible IN device for selected output");
                RefreshViews(false);
                return;
            }
			AudioDevice.SelectDeviceForActivation(false, str, false);
        }
        AdjustSettingsAfterDeviceSelection();
    }

    /**
     * The spinner moves are marked to be ignored, so they do not call the setters; only the
     * recording preset is written here directly. Passing false only refreshes the views.
     */
    public void OnLowLatencyChecked(boolean checked) {
        if (checked) {
            AudioDevice.EnableFastPath();
            SetSpinnerSelectionFromValue(R.id.spinner_samplerate,AudioDevice.GetOptimalSampleRate(),true);
            SetSpinnerSelectionFromValue(R.id.spinner_framesperbuffer,AudioDevice.GetOptimalFramesPerBuffer(),true);
            SetSpinnerSelectionFromValue(R.id.spinner_numbuffers,AudioDevice.GetNumberOfBuffers(true),true);
            int fastRec=GetFastRecPreset();
            SetSpinnerSelectionFromValue(R.id.spinner_rec_preset,fastRec,true);
            AudioDevice.SetRecordingPreset(fastRec);
        }
        RefreshViews(false);
    }

    /**
     * Scans the adapter for the first label whose mapped value equals selectedValue. When it is
     * already selected no callback will follow, so the ignore tag is cleared; otherwise the tag is
     * set from ignoreNextSelection before moving. No match only logs.
     */
    public void DoSetSpinnerSelectionFromValue(int spinnerId, int selectedValue, boolean ignoreNextSelection,View view) {
        Spinner spinner = view.findViewById(spinnerId);

        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Map<String, Integer> spin = spinners.get(spinnerId);
            String itemName = (String) spinner.getAdapter().getItem(i);
            Integer itemValue = spin.get(itemName);

            if (itemValue == selectedValue) {
                if (((String) spinner.getSelectedItem()).equals(itemName)) {
                    spinner.setTag(IGNORE_NEXT_SELECTION, false);
                } else {
                    spinner.setTag(IGNORE_NEXT_SELECTION, ignoreNextSelection);
                    spinner.setSelection(i);
                }
                return;
            }
        }
        Dbg.e("AudioSettings", "No matching value \"" + selectedValue + "\" on the spinner to be set");
    }
    /**
     * setSpinner is true when the rate was picked by CheckSampleRate rather than on the spinner,
     * which then moves to it.
     */
    public void OnSampleRateSelected(int value, boolean setSpinner) {
        AudioDevice.SetSampleRate(value);
        if (setSpinner)
            SetSpinnerSelectionFromValue(R.id.spinner_samplerate, value, true);
        // Refreshes the low-latency text and button for the device chosen for activation.
        RefreshLowLatencyState(false, AudioDevice.IsUsbDeviceSelectedForActivation());
    }
    public void OnFramesPerBufferSelected(int value) {
        AudioDevice.SetFramesPerBuffer(value);
        RefreshLowLatencyState(false, AudioDevice.IsUsbDeviceSelectedForActivation());
    }

    public void OnDeviceFormatSelected(int value) {
        AudioDevice.SetBitDepthStreaming(value);
    }

    /**
     * Width is 90% of the screen, e.g. 1080 px gives 972 px; height wraps the content. Does
     * nothing before the dialog exists.
     */
    public void SetSize() {
        if (getDialog() == null)
            return;
        getDialog().getWindow().setLayout((int) (RenderingUtils.GetScreenWidth() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConf) {
        super.onConfigurationChanged(newConf);
        SetSize();
    }

    /**
     * The next settings are initialized here so RefreshViews in onCreateView reads a prepared
     * state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.SendScreenView("AudioSettings");
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        AudioDevice.InitializeNextSettings();
    }

    /**
     * Order matters: the layout must exist before InitViews and RefreshViews use FindView, and
     * InitViews registers the fixed spinners before RefreshViews runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(nString.get(40541));

        // Inflate the Audio Settings View
        theView = inflater.inflate(R.layout.audio_settings, container, false);

        // Removed again in onDismiss.
        AudioDevice.AddListener(this);

        InitViews();
        RefreshViews(true);
        CheckSampleRate(false);

        return theView;
    }

    /**
     * Configuration is saved on every dismissal; the engine restarts only while
     * restartAudioOnDismiss is still set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        AudioDevice.RemoveListener(this);
        Configuration.Save();
        if (restartAudioOnDismiss)
            PerformActionOnThread.Perform(AudioSettingsDialog::restartAudioEngine, AudioSettingsDialog::ignoreResult, nString.get(65518));
        super.onDismiss(dialog);
    }
    public void UpdateTemperamentButton(){
        ((Button)FindView(R.id.button_temperament)).setText(GetCurrentTemperamentName());
    }
    public void ShowCustomTemperamentBox(){
        CustomTemperamentDialog.CreateDialog(getActivity(), false, ()->UpdateTemperamentButton());
    }

    /**
     * Code 0 saves the audio settings and closes the dialog; -5 does nothing; any other code shows
     * an error, e.g. -3 gives "Invalid buffer size", and codes outside -4 to -1 keep the generic
     * text. USB device details are attached when a handler was given.
     */
    public void DoRestartEngine(int result) {
        if (result == 0) {
            AudioDevice.SaveAudioSettings();
            Dismiss();
        } else if (result != -5) {
            String errStr = "Audio setup error.";
            switch (result) {
                case -4:
                    errStr = "Invalid number of channels value";
                    break;
                case -3:
                    errStr = "Invalid buffer size";
                    break;
                case -2:
                    errStr = nString.get(780);
                    break;
                case -1:
                    errStr = "Invalid input or output interface";
                    break;
            }

            String dumpInfo = (usbHandler!=null)?usbHandler.DumpDevicesInfo() : "";

            QuickAlert.Error("Audio settings", errStr + ": try with different settings, if the issue persists please contact us.", dumpInfo, true);
        }
    }
    /**
     * Three buffers for AAudio, two otherwise.
     */
    public void SetDefaultBuffering(boolean aaudio) {
        if (aaudio)
            AudioDevice.SetNumberOfBuffers(3);
        else
            AudioDevice.SetNumberOfBuffers(2);
    }
    /**
     * Each tag is reset to false before it is checked, so it suppresses exactly one callback:
     * first the one from setting an adapter, then one from a programmatic move. Remaining
     * selections map the label to its value through spinners and dispatch by spinner id.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.i("Audio Settings", "LAGZ - onItemSelected");
        Boolean ignoreFake = (Boolean) parent.getTag(IGNORE_FAKE_SELECTION);
        parent.setTag(IGNORE_FAKE_SELECTION, false);
        
        // Ignore this one
        if (ignoreFake != null && ignoreFake == true)
            return;
        
        Boolean ignoreNext = (Boolean) parent.getTag(IGNORE_NEXT_SELECTION);
        parent.setTag(IGNORE_NEXT_SELECTION, false);
        
        // Ignore this one
        if (ignoreNext != null && ignoreNext == true)
            return;
        
        String prevSelected=(String) parent.getSelectedItem(); // cache the previously selected item

        int id2 = parent.getId();
        String value = (String) parent.getAdapter().getItem(position);
        int mapValue = spinners.get(id2).get(value);

        switch (parent.getId()) {
        case R.id.spinner_samplerate:
            OnSampleRateSelected(mapValue,false);
            break;
        case R.id.spinner_framesperbuffer:
            OnFramesPerBufferSelected(mapValue);
            break;
        case R.id.spinner_device_format:
            OnDeviceFormatSelected(mapValue);
            break;
        case R.id.spinner_rec_preset:
            OnRecPresetSelected(mapValue);
            break;
        case R.id.spinner_numbuffers:
            OnNumBuffersSelected(mapValue);
            break;
        case R.id.spinner_in_interface:
            OnInputInterfaceSelected(value);
            break;
        case R.id.spinner_out_interface:
            OnOutputInterfaceSelected(value);
            break;
        case R.id.spinner_input_device:
        case R.id.spinner_put_device:
            // The input device spinner passes direction 1, the output one 0.
            OnDeviceIdChanged((parent.getId() == R.id.spinner_input_device) ? 1 : 0, mapValue);
            break;
        case R.id.spinner_usb_max_in:
            AudioDevice.SetMaxNumInputs(mapValue);
            break;
        case R.id.spinner_usb_max_out:
            AudioDevice.SetMaxNumOutputs(mapValue);
            break;
        case R.id.spinner_rec_format:
            OnRecFormatSelected(mapValue);
            break;
        case R.id.spinner_max_drift:
            AudioDevice.SetMaxDriftInBuffers(mapValue);
            break;
        case R.id.spinner_composite_device_mode:
            AudioDevice.SetCompositeDeviceMode(mapValue);
            break;
        case R.id.spinner_back_button_behaviour:
            PrefManager.SaveInt("ntrack_studio_back_button_behaviour", mapValue);
            break;
        case R.id.spinner_uizoom:
            DiapasonApp.SetNativeSetting("scalingPercentage", Integer.toString(mapValue));
            break;
        // Value 0 clears the override; other values store the matching code. The language is
        // reloaded and the activity recreated only when the stored override actually changed.
        case R.id.spinner_language:
            String currentLang=PrefManager.LoadString("LanguageOverride");
            if (mapValue == 0) {
                PrefManager.SaveString("LanguageOverride","");
            } else
                for (Map.Entry<String, Integer> entry : mapIso.entrySet()) {
                    if(entry.getValue() == mapValue) {
                        PrefManager.SaveString("LanguageOverride", entry.getKey());
                    }
                }
            // Reload language settings and refresh UI
            if (!currentLang.equals(PrefManager.LoadString("LanguageOverride"))) {
                DiapasonApp.ReloadLanguage();
                getActivity().recreate();
            }
            break;
        default:
            Log.e("Audio Settings", "Invalid spinner selection");
            break;
        }
        Log.i("Audio Settings", "   LAGZ - onItemSelected OVER");
    }

    public void OnRecPresetSelected(int value) {
        AudioDevice.SetRecordingPreset(value);
        RefreshLowLatencyState(false, AudioDevice.IsUsbDeviceSelectedForActivation());
    }
    /**
     * Uses the rates allowed for the selected devices; none shared shows a toast and refreshes.
     * Allowed {44100, 48000} with current 48000 keeps 48000 (and returns early unless withReset);
     * current 22050 picks 44100, the first allowed.
     */
    public void CheckSampleRate(boolean withReset) {
        long[] arr=AudioDevice.GetAllowedSampleRates(false);
        if (arr.length==0) {
            QuickAlert.Toast("Input and output have no sample rate value in common!");
            RefreshViews(false);
            return;
        }

        int currentSr=AudioDevice.GetSampleRate(true);
        boolean found=false;
        for (int i=0;i<arr.length;i++) {
            if (arr[i] == currentSr) {
                found = true;
                break;
            }
        }
        if (found && !withReset)
            return;

        OnSampleRateSelected(found ? currentSr : (int)arr[0], true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.checkbox_earpiece_out:
            CheckBox earpieceOut = (CheckBox) buttonView;
            AudioDevice.ForceAudioToEarpiece(earpieceOut.isChecked());
            break;
        case R.id.checkbox_64bit_mixing:
            CheckBox mixing64bit = (CheckBox) buttonView;
            // HasLevelTwo with true may show a nag screen; without level two the box is unchecked
            // and mixing turned off.
            if (HasLevelTwo(true, "64 bit audio engine is not available.")) {
                AudioDevice.Set64bitMixing(mixing64bit.isChecked());
            } else {
                AudioDevice.Set64bitMixing(false);
                mixing64bit.setChecked(false);
            }
            break;
        case R.id.checkbox_performance_mode:
            CheckBox performanceModeBox = (CheckBox) buttonView;
            AudioDevice.SetLowLatencyPerformanceModeEnabled(performanceModeBox.isChecked());
            break;
        }
    }

    public void OnNumBuffersSelected(int value) {
        AudioDevice.SetNumberOfBuffers(value);
    }

    public void OnRecFormatSelected(int value) {
        AudioDevice.SetRecFormat(value);
    }
    /**
     * Offers 1 to the processor count, or only 1 if the count cannot be read. A saved count
     * outside that range matches no entry and is only logged.
     */
    public void SetupEngineThreads(){

        Map<String, Integer> map = new LinkedHashMap<>();
        int cpuCount=1;
        try {
            cpuCount = Runtime.getRuntime().availableProcessors();
        }
        catch (Exception e)
        {
        }

        for (int i = 0; i<cpuCount; i++) {
            int numthreads=i+1;
            map.put(Integer.toString(numthreads), numthreads);
        }
        lastNumThreads=Configuration.GetAppParameterInt("audioenginethreads");
        SetupSpinner(R.id.spinner_cpu_threads,map, lastNumThreads );
    }
    /**
     * UI zoom percentages offered; the label is the number with "%".
     */
    int[] zooms={50,75,100,125,150,175,200};
    /**
     * oldUIZoom is refreshed here for OK's change check; an empty or null stored value selects
     * 100.
     */
    public void SetupUIZoomSpinner(){
        oldUIZoom=PrefManager.GetNativeSetting("scalingPercentage");
        Map<String, Integer> map = new LinkedHashMap<>();
        String saved=PrefManager.GetNativeSetting("scalingPercentage");
        if (saved==null || saved.length()==0)
            saved="100";
        for (int i = 0; i < zooms.length; i++)
            map.put(Integer.toString(zooms[i])+"%", zooms[i]);

        SetupSpinner(R.id.spinner_uizoom, map, Integer.parseInt(saved) );

    }
    /**
     * Graphics acceleration state as shown when the dialog opened; compared with the checkbox on
     * OK to decide whether to ask for a restart.
     */
    boolean useGpu = false;
}
