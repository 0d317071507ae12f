/*
 * Connects the app to a native audio engine and keeps its settings in PrefManager. Most members
 * are native declarations; the Java methods choose sample rate and buffer size for the low-latency
 * path from AudioManager properties, and handle audio focus, output routing and Bluetooth SCO. All
 * state is static and shared, and Init must run first, because audioMan and audioFocusListener are
 * used without null checks. A settings change goes InitializeNextSettings, then setters such as
 * SetSampleRate or SetFramesPerBuffer, then ApplyAudioSettingsChanges. After that step, audio
 * focus is taken or dropped depending on whether a USB device is active.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.taltabex.common.utils.nTrackUtils;
import com.taltabex.diapason.DiapasonApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Calls to native audio device
 */
public class AudioDevice {
	public static final int NON_COMPATIBLE=0;
	public static final int COMPATIBLE=1;

  private static final String TAG = "AudioDevice (Java)";

  /**
   * Route codes used by SetOutputRoute and GetOutputRoute. Only OUTPUT_ROUTE_EARPIECE forces
   * communication mode; any other value sets AudioManager back to normal mode.
   */
  public static final int OUTPUT_ROUTE_SPEAKER=0;
  public static final int OUTPUT_ROUTE_EARPIECE=1;

  /**
   * SetCompositeDeviceMode clamps stored values into this 0..2 range. AUDIO_AND_MIDI is the only
   * mode that lets both CompositeDeviceAudioAllowed and CompositeDeviceMidiAllowed return true.
   */
  public static final int COMPOSITE_DEVICE_AUDIO_AND_MIDI=0;
  public static final int COMPOSITE_DEVICE_MIDI_ONLY=1;
  public static final int COMPOSITE_DEVICE_AUDIO_ONLY=2;

  public static final int COMPOSITE_DEVICE_MODE_DEFAULT = COMPOSITE_DEVICE_AUDIO_AND_MIDI;

  /**
   * GetMode returns these values: LIBUSB while the native side reports an active USB device,
   * OPENSL otherwise.
   */
  public static final int OPENSL=0;
  public static final int LIBUSB=1;

  /**
   * Stored as the input and output device id when none has been chosen, and written back by
   * SetSafeSettingsAfterOpeningError. It reaches native code through SetInputOutputDeviceIds.
   */
  public static final int DefaultDeviceId = -999;

  /**
   * AutomaticallyActivateDevice gives up when SelectDeviceForActivation returns this value.
   */
  public static final int NO_SUCH_DEVICE = -1;

  /**
   * LoadAudioSettings reads this key with a default of true, so the performance mode is on until
   * the user turns it off.
   */
  public static final String PREF_AUDIO_LOW_LATENCY_PERFORMANCE_MODE = "audiosettings_lowlatency_perf_mode";

  /**
   * These flags are stored as int 0 or 1. When unset, affinity and buffer tuning read as 1 (on)
   * and reverb reads as 0 (off).
   */
  public static final String
          PREF_AUDIO_SETAFFINITY = "audiosettings_setaffinity",
          PREF_AUDIO_TUNEBUFFERS = "audiosettings_tunebuffers",
          PREF_AUDIO_MAXCPU = "audiosettings_maxcpu",
          PREF_AUDIO_REVERB = "audiosettings_reverb";

  // App-internal preference keys
  public static final String
          PREF_AUDIO_COMPOSITEDEVICEMODE = "audiosettings_compositedevicemode",
          PREF_AUDIO_SAMPRATE = "audiosettings_samplerate",
          PREF_AUDIO_BUFFSIZE = "audiosettings_buffersize",
          PREF_AUDIO_NUMBUFF = "audiosettings_numbuffers",
          PREF_AUDIO_MAXDRIFT = "audiosettings_maxdrift",
          PREF_AUDIO_OUTROUTE = "audiosettings_outputroute",
          PREF_AUDIO_RECPRES = "audiosettings_recordingpreset",
          PREF_AUDIO_LOADED_DEFAULTS = "audiosettings_defaults",
          PREF_AUDIO_INPUT_DEVICE_ID = "audiosettings_input_deviceid",
          PREF_AUDIO_OUTPUT_DEVICE_ID = "audiosettings_output_deviceid";

  /**
   * SaveAudioSettings writes this group only while a USB device is active, and
   * AutomaticallyActivateDevice reads it back. The device id is stored as "vendorId:productId".
   */
  public static final String
          PREF_AUDIO_USB_DEVICE_ID = "ntrack_audiosettings_USB_device_id",
          PREF_AUDIO_USB_SAMPRATE = "ntrack_audiosettings_USB_samplerate",
          PREF_AUDIO_USB_BUFFSIZE = "ntrack_audiosettings_USB_buffersize",
          PREF_AUDIO_USB_NUMBUFF = "ntrack_audiosettings_USB_numbuffers",
          PREF_AUDIO_USB_NUM_INS = "ntrack_audiosettings_USB_num_active_inputs",
          PREF_AUDIO_USB_NUM_OUTS = "ntrack_audiosettings_USB_num_active_outputs",
          PREF_AUDIO_USB_IN_INTERFACE = "ntrack_audiosettings_USB_input_interface",
          PREF_AUDIO_USB_OUT_INTERFACE = "ntrack_audiosettings_USB_output_interface";

  /**
   * Result codes of ApplyAudioSettingsChanges and ApplyFastPathSettingsNow, where any negative
   * value is a failure. ERROR_AUDIOFOCUS and ERROR_SR are produced in Java; other negatives are
   * passed through from the native apply.
   */
  public static final int AUDIOSETTINGS_OK=0;
  public static final int AUDIOSETTINGS_ERROR_DEVICES=-1;
  public static final int AUDIOSETTINGS_ERROR_SR=-2;
  public static final int AUDIOSETTINGS_ERROR_FPB=-3;
  public static final int AUDIOSETTINGS_ERROR_CHANNELS=-4;
  public static final int AUDIOSETTINGS_ERROR_AUDIOFOCUS=-5;

    /**
     * The || operator short-circuits, so RequestAudioFocus runs only when the three cheaper checks
     * fail. Calling this can therefore request focus as a side effect.
     */
    public static boolean AudioFocusOk() {
        return IsUsbDeviceActive() ||
        ShouldIgnoreFocus() ||
        DoesHaveAudioFocus() ||
        RequestAudioFocus();
    }

  /**
   * DEFAULT_BUFFSIZE is the fallback when AudioManager gives no native frames-per-buffer.
   * LoadAudioSettings uses DEFAULT_OUTROUTE and DEFAULT_MAXDRIFT when nothing has been saved.
   */
  public static final int DEFAULT_NUMBUFF=2;
  public static final int DEFAULT_BUFFSIZE = 1024;
  public static final int DEFAULT_MAXDRIFT = 2;
  public static final int DEFAULT_OUTROUTE = OUTPUT_ROUTE_SPEAKER;

  /**
   * GetOptimalSampleRate returns this value when the device has no low-latency feature or no
   * reported output rate.
   */
  public static final int DEFAULT_SAMPRATE = 44100;

  /**
   * ApplyUsbBufferingDefaults aims for at least this many milliseconds of total buffering. It also
   * multiplies the smallest allowed USB buffer size by UsbDefaultPacketsPerBuffer to get a minimum
   * frame count.
   */
  static final int UsbMinBufferingMs = 16;
  static final int UsbDefaultPacketsPerBuffer = 4;

  /**
   * Because this is a HashSet, registering the same listener twice has no effect and AddListener
   * returns false. The order in which listeners are called is not defined.
   */
  private static Set<AudioDeviceListener> listeners = new HashSet<>();

  /**
   * This field is private and never reassigned in this class, so the LoadAudioSettings overloads
   * without a mode always pass OPENSL.
   */
  private static int currentMode = OPENSL;

  /**
   * Set by Init and cleared by Reset. Any routing or focus method called outside that window
   * throws NullPointerException.
   */
  private static AudioManager audioMan = null;
  private static nTrackAudioFocusListener audioFocusListener;

  /**
   * Filled from PackageManager in Init. IsFastPathAvailable and IsFastPathAvailablePro only read
   * these cached values.
   */
  private static boolean deviceHasLowLatencyFeature = false;
  private static boolean deviceHasLowLatencyFeaturePro = false;

  /**
   * The AudioDeviceCallback registered in Init changes these lists. GetInputDevices and
   * GetOutputDevices return these same list objects, not copies.
   */
  static List<AudioDeviceListEntry> inputDeviceList = new ArrayList<>();
  static List<AudioDeviceListEntry> outputDeviceList = new ArrayList<>();

  // Native function that does the actual opening of OpenSL
  public static native int QuickOpenSLSetup(int samprate, int buffs, int numbuff,int streamMode);
  
	/**
	 * AutomaticallyActivateDevice calls this with fallbackAllowed false and stops when the result
	 * equals NO_SUCH_DEVICE.
	 */
	public static native int SelectDeviceForActivation(boolean output,String deviceName, boolean fallbackAllowed);
  
  public static native String GetAudioDeviceSelectedForActivation(boolean output);
  
  public static native String GetActiveUsbDeviceId();
  
  /**
   * For the getters with a "current" flag, this class passes true when saving the running
   * configuration and false while preparing the next one after InitializeNextSettings.
   */
  public static native int GetNumAvailableInputs(boolean current);

  public static native int GetNumAvailableOutputs(boolean current);
  
  public static native String[] ListAvailableInputDevices();
  
  public static native String[] ListAvailableOutputDevices();
  
  public static native boolean IsUsbDeviceActive();
  
  public static native boolean IsAudiorouteAudioDevice();
  
  public static native boolean IsUsbDeviceSelectedForActivation();
  
  public static native boolean IsLastAudioOpenOk();

  public static native void EnumerateAudioDevices();

  public static native String GetActiveAudioDevice(boolean output);
  
  public static native void SetMaxNumInputs(int maxIns);

  public static native void SetMaxNumOutputs(int maxOuts);
  
  public static native int GetSampleRate(boolean current);

  public static native boolean SetSampleRate(int rate);

  public static native int GetFramesPerBuffer(boolean current);

  public static native void SetFramesPerBuffer(int num);

  public static native int GetNumberOfBuffers(boolean current);
  
  public static native int GetMaxDriftInBuffers(boolean current);

  public static native void SetMaxDriftInBuffers(int maxDrift);

  public static native int GetMaxNumInputs(boolean current);

  public static native int GetMaxNumOutputs(boolean current);
  
  public static native int GetNumInputsIdeal(boolean current);

  /**
   * ApplyFastPathSettingsNow, AutomaticallyActivateDevice and RestartAudioEngine call this before
   * their setters and before ApplyAudioSettingsChanges.
   */
  public static native void InitializeNextSettings();
  
  public static native int GetBitDepthRecording();
  public static native int GetBitDepthStreaming();
  public static native void SetBitDepthStreaming(int depth);
  public static native void SetRecFormat(int format);
  
  public static native void SetNumberOfBuffers(int numBuffers);
  
  /**
   * Called only through ApplyAudioSettingsChanges, which first pushes the saved device ids; a
   * negative result is returned to the caller unchanged.
   */
  public static native int NativeApplyAudioSettingsChanges();

  public static native void SetEffectTailLength(double len);
  
  public static native double GetEffectTailLength();
  
  public static native int GetNumChannels();
  
  public static native String FindCompatibleInDevice(String in,boolean acceptSameDevice);
  public static native String FindCompatibleOutDevice(String out,boolean acceptSameDevice);

  public static native boolean IsAAudioDeviceActive();
  public static native int GetAAudioDefaultDeviceId(int direction);

  public static native void FallbackToDefaultAudioDevice();
  public static native boolean IsUsbDevicePresent();

  public static native String DumpUsbDeviceInfo();

  /**
   * These are reached only through DoStartAudioDrivers and DoStopAudioDrivers, which skip them
   * when the native libraries failed to load.
   */
  private static native void NativeStartAudioDrivers();
  private static native void NativeStopAudioDrivers();

  /**
   * LoadAudioSettings, SetWantReverb and SetWantTuneBuffers pass GetWantTuneBuffers as
   * isForBuffers and GetWantReverb as exclusiveLowLatencyThread.
   */
  public static native void SetCpuExclusiveCores(int[] cores,
                                          boolean affinity,
                                          boolean isForBuffers,
                                          boolean maxCpu,
                                          boolean exclusiveLowLatencyThread);

  private static native int GetOpenSLStreamMode();
  private static native void SetOpenSLStreamMode(int streamMode);

  private static native int GetOpenSLRecordingPreset();
  private static native void SetOpenSLRecordingPreset(int recordingPreset);

  /**
   * Called before each driver start and settings apply, and after each device id change, so native
   * code sees the ids currently saved in preferences.
   */
  private static native void SetInputOutputDeviceIds(int inDeviceId, int outDeviceId);

  /**
   * ApplyUsbBufferingDefaults takes element 0 of the buffer-size array as the base size and the
   * last element as the fallback.
   */
  public static native int[] GetAllowedBufferSizes(boolean current);
  public static native long[] GetAllowedSampleRates(boolean current);


  public static native void SetLowLatencyPerformanceModeEnabled(boolean enabled);
  public static native boolean GetLowLatencyPerformanceModeEnabled();

  public static native void SetLargerMixdownBuffer(boolean enabled);
  public static native boolean GetLargerMixdownBuffer();

  public static native boolean Set64bitMixing(boolean enabled);
  public static native boolean Get64bitMixing();

  public static native int GetNumUnderruns();

  public static native int GetUsingMMAP();

  private static native boolean IsFirstTimeLoadingAfterAppUpdate();

  /**
   * Restarts the audio drivers when the Bluetooth SCO link connects or disconnects. The
   * constructor is private, so the only instance is the one ActivateBluetoothAudio creates.
   */
  static public class ScoBroadcastReceiver extends BroadcastReceiver {
      private ScoBroadcastReceiver() {}

      @Override
      public void onReceive(Context context, Intent intent) {
          if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
              // If an extra is missing it reads as -1. Any state other than CONNECTED or
              // DISCONNECTED, including -1, only gets logged.
              int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
              int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
              Log.e(TAG, "ACTION_SCO_AUDIO_STATE_UPDATED, state: " + scoState + " prev state: " + previousState);
              if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                  QuickAlert.Toast("SCO AUDIO STATE DISCONNECTED");
                  // On disconnect, SCO is stopped first. Stop then Start reopens the drivers on
                  // whatever route is left; Stop also releases focus and the background service,
                  // and Start takes them again.
                  audioMan.stopBluetoothSco();
                  Stop();
                  Start();
              }
              else if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                  QuickAlert.Toast("SCO AUDIO STATE CONNECTED");
                  // On connect the drivers restart without any further SCO calls.
                  Stop();
                  Start();
              }
          }
      }
  }

  private static boolean audioDriverStarted = false;

  private static boolean started = true;

  /**
   * A runtime override set by SetBackgroundAudio and not saved. AllowBackgroundAudio ORs it with
   * the native route check and the saved preference.
   */
  private static boolean allowBackgroundAudio = false;

  private static ScoBroadcastReceiver scoReceiver = null;

  /**
   * SCO is turned on and the receiver is registered before startBluetoothSco, so the state
   * broadcasts that follow the start are caught. This needs Init to have set audioMan.
   */
  public static void ActivateBluetoothAudio(Context c){
        audioMan.setBluetoothScoOn(true);
        IntentFilter scoFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // A single ScoBroadcastReceiver is registered for the app's life, which restarts the
        // drivers on SCO connect and disconnect.
        if (scoReceiver == null) {
            scoReceiver = new ScoBroadcastReceiver();
            // The receiver is registered on the application context, so it is not tied to the
            // activity whose context was passed in.
            nTrackUtils.RegisterReceiver(c.getApplicationContext(), scoReceiver, scoFilter, Context.RECEIVER_EXPORTED);
        }
        audioMan.startBluetoothSco();
    }


    public interface AudioDeviceListener {
      /**
       * The argument is the value CallListeners was given; each registered listener gets the same
       * value.
       */
      public void OnDeviceChanged(int type);
  }

  public static boolean AddListener(AudioDeviceListener listener) {
      // Returns false when the listener was already registered.
      return listeners.add(listener);
  }

  public static boolean AllowBackgroundAudio() {
      // Checked in order with short-circuit: the runtime flag, then the native route check, then
      // the saved "BACKGROUND_AUDIO" preference.
      return allowBackgroundAudio || AudioDevice.IsAudiorouteAudioDevice() || PrefManager.LoadBool("BACKGROUND_AUDIO", false);
  }

  public static int ApplyAudioSettingsChanges() {
       // Store currently active in / out device IDs before restarting
      SetInputOutputDeviceIds(GetCurrentInputDeviceId(), GetCurrentOutputDeviceId());
      // Both device ids have already been pushed, so the native apply opens the saved selection.
      int result = NativeApplyAudioSettingsChanges();
      // A native failure is returned as it is, before any focus or latency compensation changes.
      if (result<0) {
          Log.e(TAG,"Error applying audio settings");
          return result;
      }

      // GetMode is read after the apply, so the branch follows the device that is now active. In
      // USB mode, focus is released and latency compensation is ignored.
      if (GetMode() == AudioDevice.LIBUSB) {
          AudioDevice.AbandonAudioFocus();
          LatencyCompensation.Ignore();
      } else if (GetMode() == AudioDevice.OPENSL) {
          LatencyCompensation.Load();
          // Even when the native apply succeeded, refused focus stops the drivers and turns the
          // result into AUDIOSETTINGS_ERROR_AUDIOFOCUS.
          if(!AudioDevice.RequestAudioFocus()) { // We could not gather focus!
              AudioDevice.DoStopAudioDrivers();
              result = AUDIOSETTINGS_ERROR_AUDIOFOCUS;
          }
      }
      return result;
  }

  public static int ApplyFastPathSettingsNow()
  {
      // With a USB device active, nothing is changed and AUDIOSETTINGS_ERROR_SR is returned.
      if(AudioDevice.IsUsbDeviceActive())
          return AUDIOSETTINGS_ERROR_SR;

      // Only applies settings if not already in fast path
      if(!IsFastPathEnabled(true))
      {
          // Opens a new pending settings set. EnableFastPath then edits it and
          // ApplyAudioSettingsChanges commits it; the method's result is that call's result.
          InitializeNextSettings();
          EnableFastPath();
          return ApplyAudioSettingsChanges();
      }
      // When the low-latency settings are already active, this returns -1 and leaves every setting
      // unchanged.
      return AUDIOSETTINGS_OK-1;
  }

    /**
     * Picks a USB frames-per-buffer value and a buffer count for the pending settings. It returns
     * false, changing nothing, when no buffer sizes are allowed. Example: allowed
     * [64,128,256,512], pending frames 192, rate 48000. 192 is not allowed, so the minimum becomes
     * 64*4=256 and 256 is chosen. Then 48000*16/1000=768, and rounding 768/256 up gives 3 buffers.
     */
    public static boolean ApplyUsbBufferingDefaults(boolean forceSet) {
        int[] allowedBufferSizes = AudioDevice.GetAllowedBufferSizes(false);
        if (allowedBufferSizes.length==0)
            return false;
        int defaultFramesPerBuffer=0;
        int numBufferSize = allowedBufferSizes.length;
        int frameDefault = AudioDevice.GetFramesPerBuffer(false);

        // Without forceSet, the pending frame size is kept if it appears in the allowed list. With
        // forceSet, the default choice below is always made.
        if(!forceSet)
            for (int i=0;i<numBufferSize;++i) {
                if(allowedBufferSizes[i]==frameDefault) {
                    defaultFramesPerBuffer = frameDefault;
                    break;
                }
            }
        // Otherwise pick the first allowed size of at least UsbDefaultPacketsPerBuffer times the smallest one
        if(defaultFramesPerBuffer==0){
            // Used when no allowed size reaches the minimum, for example [32,64] gives a minimum
            // of 128, so 64 is chosen.
            defaultFramesPerBuffer = allowedBufferSizes[allowedBufferSizes.length-1];
            int minDefaultBuffer = allowedBufferSizes[0]*UsbDefaultPacketsPerBuffer;
            for (int i=0;i<numBufferSize;++i) {
                if(allowedBufferSizes[i]>=minDefaultBuffer) {
                    defaultFramesPerBuffer = allowedBufferSizes[i];
                    break;
                }
            }
        }

        AudioDevice.SetFramesPerBuffer(defaultFramesPerBuffer);
        // Converts the minimum buffering time into frames. The next line rounds up to whole
        // buffers, and a floor of 2 buffers applies.
        int numBuffers = AudioDevice.GetSampleRate(false) * UsbMinBufferingMs / 1000;
        // Buffers needed to cover UsbMinBufferingMs, at least 2
        numBuffers = (numBuffers+defaultFramesPerBuffer-1)/defaultFramesPerBuffer;
        numBuffers = Math.max(2,numBuffers);
        // Without forceSet the buffer count can only go up, so a larger count that was already
        // pending is kept.
        if (forceSet || (numBuffers>AudioDevice.GetNumberOfBuffers(false)))
            AudioDevice.SetNumberOfBuffers(numBuffers);
        return true;
    }

  public static void AudioFocusErrorDialog(boolean doStart){
      // Posted to the main looper, so any thread may call this. If QuickAlert has no context, no
      // dialog appears and the drivers are not retried.
      new Handler(Looper.getMainLooper()).post(() -> {
          AnalyticsTracker.SendScreenView("AudioFocusErrorDialog");
          if (QuickAlert.GetQuickAlertContext()==null) return;
          final Activity theContext=QuickAlert.GetQuickAlertContext();

          AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
          builder.setTitle(nString.get(57989));
          builder.setMessage(nString.get(57988));

          builder.setPositiveButton(nString.get(65246), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  // If the activity is finishing or destroyed, a click does nothing, not even
                  // Retry.
                  if (!theContext.isFinishing() && !theContext.isDestroyed()) {
                      AudioDevice.Retry(doStart);
                      dialog.dismiss();
                  }
              }
          });
          builder.setNegativeButton(nString.get(304), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  if (!theContext.isFinishing() && !theContext.isDestroyed()) {
                      // ignoreFocus stays set for the life of the process. From then on
                      // AudioFocusOk returns true, Start skips requesting focus and Stop skips
                      // releasing it.
                      AudioDevice.SetIgnoreFocus(true);
                      AudioDevice.Retry(doStart);
                      dialog.dismiss();
                  }
              }
          });

          AlertDialog alert11 = builder.create();
          alert11.show();
      });
  }

  /**
   * Kept only in memory; SetIgnoreFocus, called from the error dialog, is the only place that sets
   * it.
   */
  private static boolean ignoreFocus = false;

    /**
     * Reactivates the last used USB device with its saved settings
     * @param deviceVendorId USB vendor id
     * @param deviceProductId USB product id
     */
    public static boolean AutomaticallyActivateDevice(final int deviceVendorId,final int deviceProductId) {
        // Restores and applies the saved USB configuration only when this vendor:product pair, for
        // example 1234:5678, matches PREF_AUDIO_USB_DEVICE_ID. Any missing piece returns false.
        // Setters already called stay only in the pending set, because ApplyAudioSettingsChanges
        // is never reached.
        String deviceId = deviceVendorId+":"+deviceProductId;
        if (!IsLastUsedUsbDevice(deviceId)) {
            return false;
        }
        // First initialize
        InitializeNextSettings();
        String inputDeviceName = PrefManager.LoadString(PREF_AUDIO_USB_IN_INTERFACE);
        // An empty saved interface name means no device was saved for that direction, so that
        // direction is skipped.
        if (!inputDeviceName.isEmpty()) {
             int selected = SelectDeviceForActivation(false,inputDeviceName,false);
            if (selected == NO_SUCH_DEVICE) {
                return false;
            } else {
                int maxIns = PrefManager.LoadInt(PREF_AUDIO_USB_NUM_INS, 0);
                if (maxIns == 0) { // This is to prevent automatic activation later if it has had a malfunction
                    return false;
                }
                AudioDevice.SetMaxNumInputs(maxIns);
            }
        }
        String outputDeviceName = PrefManager.LoadString(PREF_AUDIO_USB_OUT_INTERFACE);
        if (!outputDeviceName.isEmpty()) {
            int selected = SelectDeviceForActivation(true,outputDeviceName,false);
            if (selected == NO_SUCH_DEVICE) {
                return false;
            } else {
                int maxOuts = PrefManager.LoadInt(PREF_AUDIO_USB_NUM_OUTS, 0);
                if (maxOuts == 0) { // This is to prevent automatic activation later if it has had a malfunction
                    return false;
                }
                AudioDevice.SetMaxNumOutputs(maxOuts);
            }
        }
        // At least one direction must have a saved interface.
        if (inputDeviceName.isEmpty() && outputDeviceName.isEmpty()) {
            return false;
        }
        int sampleRate = PrefManager.LoadInt(PREF_AUDIO_USB_SAMPRATE, 0);
        // A saved value of 0, the default when the key is missing, means there is nothing usable
        // to restore.
        if (sampleRate == 0) {
            return false;
        }
        AudioDevice.SetSampleRate(sampleRate);
        int buffSize = PrefManager.LoadInt(PREF_AUDIO_USB_BUFFSIZE, 0);
        if (buffSize == 0) {
            return false;
        }
        AudioDevice.SetFramesPerBuffer(buffSize);
        int numBuff = PrefManager.LoadInt(PREF_AUDIO_USB_NUMBUFF, 0);
        if (numBuff == 0) {
            return false;
        }
        AudioDevice.SetNumberOfBuffers(numBuff);

        // Runs after the saved values are restored, with forceSet false. A saved frame size that
        // is still allowed is kept, and the saved buffer count can only grow.
        if(!ApplyUsbBufferingDefaults(false))
            return false;

        int res = ApplyAudioSettingsChanges();
        return (res == AUDIOSETTINGS_OK);
    }

    /**
     * Bytes needed to record `time` seconds at the current format. Example: 16-bit, 48000 Hz, 2
     * channels, 10 s gives 2*48000*2*10 = 1,920,000.
     */
    public static long CalculateMinSpace(long time){
  	int bytesPerSamplePerChannel = AudioDevice.GetBitDepthRecording()/8;
  	int bytesPerSecond = AudioDevice.GetSampleRate(true)*bytesPerSamplePerChannel;
  	long minimumSpace = AudioDevice.GetNumChannels()*bytesPerSecond*time;
  	// Assume 44.1kHz/16bits/stereo (176KB/sec) if the device values are not available
  	if(minimumSpace<=0)
  		minimumSpace=176400*time;
  	return minimumSpace;
  }
  
    private static void CallListeners(int type) {
        // The loop walks the live HashSet, so a listener must not add or remove listeners from
        // inside OnDeviceChanged; doing so throws ConcurrentModificationException.
        for (AudioDeviceListener x : listeners)
            x.OnDeviceChanged(type);
    }

    public static void CheckApplyFastPathSettingsNow() {
      // The flag is saved before applying, so this runs at most once per stored preferences, even
      // if the apply fails.
      if(!PrefManager.LoadBool(AudioDevice.PREF_AUDIO_LOADED_DEFAULTS,false))
      {
          PrefManager.SaveBool(AudioDevice.PREF_AUDIO_LOADED_DEFAULTS,true);
          AudioDevice.ApplyFastPathSettingsNow();
      }
    }

  public static void ClearListeners() {
      listeners.clear();
  }

    public static boolean CompositeDeviceAudioAllowed() {
        // A value saved outside 0..2 makes both this and CompositeDeviceMidiAllowed return false.
        // SetCompositeDeviceMode never stores such a value.
        int selectedCompositeDeviceMode = GetCompositeDeviceMode();
        return (COMPOSITE_DEVICE_AUDIO_AND_MIDI == selectedCompositeDeviceMode ||
                COMPOSITE_DEVICE_AUDIO_ONLY == selectedCompositeDeviceMode);
    }

    public static boolean CompositeDeviceMidiAllowed() {
        int selectedCompositeDeviceMode = GetCompositeDeviceMode();
        return (COMPOSITE_DEVICE_AUDIO_AND_MIDI == selectedCompositeDeviceMode ||
                COMPOSITE_DEVICE_MIDI_ONLY == selectedCompositeDeviceMode);
    }

    public static int ComputeOptimalFramesPerBuffer(int optimalSampleRate) {
        // Returns the platform's native frame count on devices that have the low-latency feature.
        // Otherwise it returns the smallest multiple of that count that covers 20 ms, and
        // DEFAULT_BUFFSIZE if the property is missing.
        String optimalFramesPerBufferStr = audioMan.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if(optimalFramesPerBufferStr==null)
            return DEFAULT_BUFFSIZE;

        int optimalFramesPerBuffer = Integer.parseInt(optimalFramesPerBufferStr);
        if(IsFastPathAvailable())
            return optimalFramesPerBuffer;

        // For non-low-latency devices, round 20ms up to a multiple of the native buffer size
        final int ifdef = 20;
        // Number of native buffers that cover 20 ms, rounded up. Example: 44100 Hz and 256 frames
        // gives 882 frames, which rounds to 4 buffers; the next line turns that into 4*256=1024.
        optimalFramesPerBuffer = (optimalSampleRate * ifdef /1000+optimalFramesPerBuffer-1)/optimalFramesPerBuffer;
        optimalFramesPerBuffer *= Integer.parseInt(optimalFramesPerBufferStr);

        return optimalFramesPerBuffer;
    }

  public static void DoStartAudioDrivers() {
      // After a library loading error nothing happens and `started` is left unchanged.
      if(NativeLibraries.libraryLoadingError) return;
      // The saved device ids are pushed before the native start so that it opens the current
      // selection.
      SetInputOutputDeviceIds(GetCurrentInputDeviceId(), GetCurrentOutputDeviceId());
      NativeStartAudioDrivers();
      started = true;
  }

  public static void DoStopAudioDrivers() {
      if(NativeLibraries.libraryLoadingError) return;
      NativeStopAudioDrivers();
      started = false;
      nTrackLog.i("AUDIOSTART","DoStopAudioDrivers");
  }

  public static boolean DoesHaveAudioFocus(){
      // Returns false before Init has created the listener, or after Reset. Otherwise it reports
      // what the last request or release recorded.
      return audioFocusListener!=null && audioFocusListener.DoesHaveAudioFocus();
  }


  // Assumption here is that the GetOptimal* returns reliable settings
  public static void EnableFastPath() {
      // This only edits the pending settings; the caller must then run ApplyAudioSettingsChanges,
      // as ApplyFastPathSettingsNow does.
      SetFramesPerBuffer(GetOptimalFramesPerBuffer());
      SetSampleRate(GetOptimalSampleRate());
      // Recording preset 3 is only set below Android 10 and outside the tuner
      if(!DiapasonApp.IsTunerStatic() && Build.VERSION.SDK_INT<Build.VERSION_CODES.Q)
        SetRecordingPreset(3);
  }

  public static void ForceAudioToEarpiece(boolean force){
      // When force is true, communication mode is set and the speakerphone is turned off. When
      // false, only normal mode is set, and the speakerphone state is left as it is. A
      // SecurityException is logged rather than thrown.
      try {
          if(force) {
              audioMan.setMode(AudioManager.MODE_IN_COMMUNICATION);
              audioMan.setSpeakerphoneOn(false);
          }
          else
              audioMan.setMode(AudioManager.MODE_NORMAL);
      }
      catch (SecurityException e){
          Log.e("nTrackAudio", "Error setting audio to earpiece-"+ (force ? "force=1":"force=0"));
      }
      // The state is read back so the log shows any part of the request the platform did not
      // apply.
      if (force){
          if (!(audioMan.getMode()==AudioManager.MODE_IN_COMMUNICATION))
              Log.e("nTrackAudio", "Error setting audio mode to in_communicatoin");

          if (audioMan.isSpeakerphoneOn())
              Log.e("nTrackAudio", "Error turning off speakerphone");
      }
  }
  
   
  public static void ForceAudioToHeadphones(boolean force){
      try {
          // Calls the hidden static AudioSystem.setForceUse through reflection, with a null
          // receiver. Any failure, such as a missing method or access error, is logged and
          // ignored.
          Class<?> clazz = Class.forName("android.media.AudioSystem");
          Method method = clazz.getMethod("setForceUse", new Class[]{
                  Integer.TYPE, Integer.TYPE});
          method.invoke(null, 1, force ? 2 : 0);
      } catch (Exception e) {
          Dbg.msg("Exception setting stream routing");
          Dbg.e(TAG,"Exception setting stream routing");
      }
  }

    public static int GetCompositeDeviceMode() {
        // With nothing saved this reads as COMPOSITE_DEVICE_AUDIO_AND_MIDI, so both audio and MIDI
        // are allowed.
        return PrefManager.LoadInt(PREF_AUDIO_COMPOSITEDEVICEMODE, COMPOSITE_DEVICE_MODE_DEFAULT);
    }

    public static int GetCurrentInputDeviceId() {
        // Reads as DefaultDeviceId until SetCurrentInputDeviceId saves a value.
        return PrefManager.LoadInt(PREF_AUDIO_INPUT_DEVICE_ID, DefaultDeviceId);
    }

    public static int GetCurrentOutputDeviceId() {
        return PrefManager.LoadInt(PREF_AUDIO_OUTPUT_DEVICE_ID, DefaultDeviceId);
    }

    public static List<AudioDeviceListEntry> GetInputDevices() {
        return inputDeviceList;
    }

    public static int GetMode() {
      // Asks the native side on every call instead of caching, so the result changes as soon as a
      // USB device becomes active or goes inactive.
      return (IsUsbDeviceActive()? LIBUSB : OPENSL);
  }

  public static int GetOptimalFramesPerBuffer() {
      String sampleRateStr = audioMan.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        try {
            // A missing property makes Integer.parseInt(null) throw NumberFormatException, so the
            // current frames per buffer is returned instead.
            return ComputeOptimalFramesPerBuffer(Integer.parseInt(sampleRateStr));
        }
        catch (NumberFormatException e)
        {
            return GetFramesPerBuffer(true);
        }
  }
  
  public static int GetOptimalSampleRate() 
  {
      // Without the low-latency feature, this returns 44100 whatever rate the hardware reports.
      if(!IsFastPathAvailable())
          return DEFAULT_SAMPRATE;

      String sampleRateStr = audioMan.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
      if(sampleRateStr==null) return DEFAULT_SAMPRATE;
      return Integer.parseInt(sampleRateStr);
  }

    public static List<AudioDeviceListEntry> GetOutputDevices() {
        return outputDeviceList;
    }

    public static int GetOutputRoute(){
      // Reports the earpiece only for the state ForceAudioToEarpiece(true) sets up: communication
      // mode with the speakerphone off.
      if (audioMan.getMode()==AudioManager.MODE_IN_COMMUNICATION &&
              !audioMan.isSpeakerphoneOn()){
          return OUTPUT_ROUTE_EARPIECE;
      }
      return OUTPUT_ROUTE_SPEAKER;
  }

  public static int GetRecordingPreset()
  {
      return GetOpenSLRecordingPreset();
  }

    public static int GetStreamMode()    {
      return GetOpenSLStreamMode();
  }

  public static boolean GetWantMaximizeCpu(){
      // Returns false whatever PREF_AUDIO_MAXCPU holds, so every SetCpuExclusiveCores call in this
      // class passes maxCpu false.
      return false;
  }

  public static boolean GetWantReverb() {
      return PrefManager.LoadInt(PREF_AUDIO_REVERB,0)==1;
  }

  public static boolean GetWantSetThreadAffinity(){
      return PrefManager.LoadInt(PREF_AUDIO_SETAFFINITY,1)==1;
  }

  public static boolean GetWantTuneBuffers(){
      return PrefManager.LoadInt(PREF_AUDIO_TUNEBUFFERS,1)==1;
  }

  public static void Init(Context context)
  {
      // Initialize input/output
      PackageManager pm = context.getPackageManager();

      deviceHasLowLatencyFeature =
              pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);

      deviceHasLowLatencyFeaturePro = false;
      deviceHasLowLatencyFeaturePro = pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);

      audioMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      // Android reports the devices already connected through onAudioDevicesAdded right after
      // registration, which fills both lists at start.
      audioMan.registerAudioDeviceCallback(new AudioDeviceCallback() {
          public void ProcessList(AudioDeviceInfo[] deviceInfos, List<AudioDeviceListEntry> deviceList, int devFlags) {
              // Entries equal to the new ones are removed before adding, so a device reported
              // again replaces its old entry instead of appearing twice. List.remove drops only
              // the first match for each entry.
              List<AudioDeviceListEntry> newList = AudioDeviceListEntry.createListFrom(deviceInfos, devFlags);
              if (deviceList.size()>0)
                for (AudioDeviceListEntry e :newList)
                    deviceList.remove(e);
              deviceList.addAll(newList);
          }
          public void ProcessListRemove(AudioDeviceInfo[] deviceInfos, List<AudioDeviceListEntry> deviceList, int devFlags) {
              // remove list from device list
              List<AudioDeviceListEntry> newList = AudioDeviceListEntry.createListFrom(deviceInfos, devFlags);
              for (AudioDeviceListEntry e :newList)
                  deviceList.remove(e);
          }

          @Override
          public void onAudioDevicesAdded(AudioDeviceInfo[] deviceInfos) {
              // Each event is filtered once with the output flag and once with the input flag, so
              // a device that does both lands in both lists.
              ProcessList(deviceInfos, outputDeviceList, AudioManager.GET_DEVICES_OUTPUTS);
              ProcessList(deviceInfos, inputDeviceList, AudioManager.GET_DEVICES_INPUTS);
          }

          @Override
          public void onAudioDevicesRemoved(AudioDeviceInfo[] deviceInfos) {
              ProcessListRemove(deviceInfos, outputDeviceList, AudioManager.GET_DEVICES_OUTPUTS);
              ProcessListRemove(deviceInfos, inputDeviceList, AudioManager.GET_DEVICES_INPUTS);
          }
      }, null);
      audioFocusListener = new nTrackAudioFocusListener();
  }
  
  public static boolean IsFastPathAvailable(){
      return deviceHasLowLatencyFeature;
  }

    public static boolean IsFastPathAvailablePro(){
        return deviceHasLowLatencyFeaturePro;
    }

  public static boolean IsFastPathEnabled(boolean currentValues)
  {
      if(!IsFastPathAvailable()) return false;
      // All three must hold: the sample rate and frames per buffer equal what GetOptimal* computes
      // right now, and the recording preset is 3 or 6.
      return GetSampleRate(currentValues) == GetOptimalSampleRate()
            && GetFramesPerBuffer(currentValues) == GetOptimalFramesPerBuffer()
            && (AudioDevice.GetRecordingPreset()== 3
            || AudioDevice.GetRecordingPreset()== 6);
  }

    public static boolean IsLastUsedUsbDevice(String deviceId) {
        String lastUsedDeviceId = PrefManager.LoadString(AudioDevice.PREF_AUDIO_USB_DEVICE_ID);
        // With nothing saved, no device counts as last used, so automatic activation never starts.
        if (lastUsedDeviceId==null || lastUsedDeviceId.isEmpty()) return false;
        return deviceId.equals(lastUsedDeviceId);
    }

    public static boolean LoadAudioSettings(boolean loadNative) {
        return LoadAudioSettings(currentMode, loadNative);
    }

    public static void LoadAudioSettings() {
        LoadAudioSettings(currentMode, true);
    }

    public static boolean LoadAudioSettings(int mode, boolean loadNative) {
        // Low-latency performance mode and CPU core settings are applied in every mode. The OPENSL
        // branch adds the recording preset, output route and max drift. The method returns true
        // only when a recording preset had been saved before.
        SetLowLatencyPerformanceModeEnabled(
                PrefManager.LoadBool(
                        AudioDevice.PREF_AUDIO_LOW_LATENCY_PERFORMANCE_MODE, true));

        SetCpuExclusiveCores(AudioDevice.getExclusiveCores(),
                GetWantSetThreadAffinity(),
                GetWantTuneBuffers(),
                GetWantMaximizeCpu(),
                GetWantReverb());

        if (mode==OPENSL) {
            int recordingPreset = PrefManager.LoadInt(PREF_AUDIO_RECPRES,-1);
            // -1 marks a preset that was never saved, and then AudioDeviceBase supplies the
            // default.
            boolean loadedPrefs = recordingPreset!=-1;

            if (!loadedPrefs) {
                recordingPreset = AudioDeviceBase.DEFAULT_RECPRES();
            }
            SetRecordingPreset(recordingPreset);
            
            // Unlike the native setters, this changes AudioManager right away instead of waiting
            // for an apply.
            SetOutputRoute(PrefManager.LoadInt(PREF_AUDIO_OUTROUTE,DEFAULT_OUTROUTE));
            SetMaxDriftInBuffers(PrefManager.LoadInt(PREF_AUDIO_MAXDRIFT,DEFAULT_MAXDRIFT));
            // Native preferences are loaded after the Java-side setters, so any values both sides
            // set end up with the native ones.
            if(loadNative)
                PrefManager.LoadNativePreferences();
            if(!loadedPrefs)
                AudioDevice.IsFastPathAvailable();
            return loadedPrefs;
        }
        return false;
    }

    public static boolean RemoveListener(AudioDeviceListener listener) {
        return listeners.remove(listener);
    }

  public static boolean RequestAudioFocus(){
      // Uses the stream-based focus request for STREAM_MUSIC with full gain. The outcome is stored
      // in the listener, so DoesHaveAudioFocus reflects the last request.
      if (audioMan.requestAudioFocus(audioFocusListener,
              AudioManager.STREAM_MUSIC,
              AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
          audioFocusListener.SetHasAudioFocus(false);
          return false;
      }
      audioFocusListener.SetHasAudioFocus(true);
      return true;
  }

  public static void Reset() {
      // After Reset, Init must run again before any routing or focus call.
      audioMan = null;
      audioFocusListener = null;
      deviceHasLowLatencyFeature = false;
  }

    public static void RestartAudioEngine() {
        // Opens a fresh pending set and applies it straight away; the result code is not returned.
        AudioDevice.InitializeNextSettings();
        AudioDevice.ApplyAudioSettingsChanges();
    }

    public static void Retry(boolean doStart){
      // Starts the drivers without asking for focus again; with doStart false nothing happens.
      if (doStart)
        DoStartAudioDrivers();
  }


    public static void SaveAudioSettings() {
        // Every value read here uses current=true, so it saves the running configuration, not
        // pending edits.
        PrefManager.SaveNativePreferences();

        PrefManager.SaveInt(PREF_AUDIO_MAXDRIFT, AudioDevice.GetMaxDriftInBuffers(true));
        PrefManager.SaveInt(PREF_AUDIO_RECPRES, AudioDevice.GetRecordingPreset());
        PrefManager.SaveInt(PREF_AUDIO_OUTROUTE, AudioDevice.GetOutputRoute());

        PrefManager.SaveBool(AudioDevice.PREF_AUDIO_LOW_LATENCY_PERFORMANCE_MODE,
                AudioDevice.GetLowLatencyPerformanceModeEnabled());

        // The USB group is written only while a USB device is active, so the last USB
        // configuration survives sessions without USB, ready for AutomaticallyActivateDevice.
        if(IsUsbDeviceActive()) {
            PrefManager.SaveString(PREF_AUDIO_USB_DEVICE_ID, GetActiveUsbDeviceId());
            PrefManager.SaveInt(PREF_AUDIO_USB_BUFFSIZE,AudioDevice.GetFramesPerBuffer(true));
            PrefManager.SaveInt(PREF_AUDIO_USB_NUMBUFF,AudioDevice.GetNumberOfBuffers(true));
            PrefManager.SaveInt(PREF_AUDIO_USB_SAMPRATE,AudioDevice.GetSampleRate(true));
            PrefManager.SaveInt(PREF_AUDIO_USB_NUM_INS,AudioDevice.GetMaxNumInputs(true));
            PrefManager.SaveInt(PREF_AUDIO_USB_NUM_OUTS,AudioDevice.GetMaxNumOutputs(true));
            PrefManager.SaveString(PREF_AUDIO_USB_IN_INTERFACE, AudioDevice.GetActiveAudioDevice(false));
            PrefManager.SaveString(PREF_AUDIO_USB_OUT_INTERFACE, AudioDevice.GetActiveAudioDevice(true));
        }
  }

  public static void SetBackgroundAudio(boolean allowBackgroundAudio) {
      AudioDevice.allowBackgroundAudio = allowBackgroundAudio;
  }

  public static void SetCompositeDeviceMode(int compositeDeviceMode){
      // Out-of-range values are clamped, not rejected: -3 becomes 0 and 7 becomes
      // COMPOSITE_DEVICE_AUDIO_ONLY (2).
      if (compositeDeviceMode<0)
          compositeDeviceMode=0;
      if (compositeDeviceMode > COMPOSITE_DEVICE_AUDIO_ONLY)
          compositeDeviceMode = COMPOSITE_DEVICE_AUDIO_ONLY;
      PrefManager.SaveInt(PREF_AUDIO_COMPOSITEDEVICEMODE, compositeDeviceMode);
  }

    public static void SetCurrentInputDeviceId(int deviceId) {
        // The id is saved first and then both ids are read back and pushed, so native code always
        // gets the pair as stored.
        PrefManager.SaveInt(PREF_AUDIO_INPUT_DEVICE_ID, deviceId);
        SetInputOutputDeviceIds(GetCurrentInputDeviceId(), GetCurrentOutputDeviceId());
    }

    public static void SetCurrentOutputDeviceId(int deviceId) {
        PrefManager.SaveInt(PREF_AUDIO_OUTPUT_DEVICE_ID, deviceId);
        SetInputOutputDeviceIds(GetCurrentInputDeviceId(), GetCurrentOutputDeviceId());
    }

    private static void SetIgnoreFocus(boolean _i){
      ignoreFocus=_i;
  }

  public static void SetOutputRoute(int route){
      ForceAudioToEarpiece(route==OUTPUT_ROUTE_EARPIECE);
  }

  public static void SetRecordingPreset(int preset)
  {
      SetOpenSLRecordingPreset(preset);
  }

    public static void SetSafeSettingsAfterOpeningError(){
        // Only the preferences change here; native code sees the defaults at the next start, apply
        // or device id change.
        PrefManager.SaveInt(PREF_AUDIO_INPUT_DEVICE_ID, AudioDevice.DefaultDeviceId);
        PrefManager.SaveInt(PREF_AUDIO_OUTPUT_DEVICE_ID, AudioDevice.DefaultDeviceId);
    }

    public static void SetStreamMode(int mode) {
      SetOpenSLStreamMode(mode);
  }

  public static void SetWantMaximizeCpu(boolean want){
      // Only saved, with no native update, unlike SetWantReverb and SetWantTuneBuffers.
      PrefManager.SaveInt(PREF_AUDIO_MAXCPU, want ? 1 : 0);
  }

  public static void SetWantReverb(boolean want) {
      // After saving, the full core and flag set is pushed again so the change takes effect
      // without reloading settings.
      PrefManager.SaveInt(PREF_AUDIO_REVERB, want ? 1 : 0);
      SetCpuExclusiveCores(AudioDevice.getExclusiveCores(),
              GetWantSetThreadAffinity(),
              GetWantTuneBuffers(),
              GetWantMaximizeCpu(),
              GetWantReverb());
  }

  public static void SetWantSetAffinity(boolean want){
      // Only saved; the new value reaches native code at the next LoadAudioSettings, SetWantReverb
      // or SetWantTuneBuffers call.
      PrefManager.SaveInt(PREF_AUDIO_SETAFFINITY, want ? 1 : 0);
  }

  public static void SetWantTuneBuffers(boolean want) {
      PrefManager.SaveInt(PREF_AUDIO_TUNEBUFFERS, want ? 1 : 0);
      SetCpuExclusiveCores(AudioDevice.getExclusiveCores(),
              GetWantSetThreadAffinity(),
              GetWantTuneBuffers(),
              GetWantMaximizeCpu(),
              GetWantReverb());
  }


  public static boolean ShouldIgnoreFocus() {
      return ignoreFocus;
  }


  public static boolean Start() {
      nTrackLog.i("AUDIOSTART", "Audiodevice.Start");
      // The background service is shown before focus is handled, even if starting fails later.
      BackgroundAudioServiceController.Instance().ShowBackgroundService();
      // Try getting audio focus
      if (AudioDevice.GetMode() == AudioDevice.OPENSL)
        if (ShouldIgnoreFocus() || RequestAudioFocus())
            AudioDevice.DoStartAudioDrivers();
        else
        {
            // Blocks the calling thread for 300 ms and then retries once. If focus is still
            // refused, the error dialog is left to call Retry, and this returns false.
            SystemClock.sleep(300);
            QuickAlert.Toast("Retrying getting audio focus");
            if (RequestAudioFocus()) {
                AudioDevice.DoStartAudioDrivers();
                return true;
            }
            AudioDevice.AudioFocusErrorDialog(true);
            return false;
        }
      else
          AudioDevice.DoStartAudioDrivers();
      return true;
  }

  public static boolean Stop() {
      // GetMode is checked before the drivers stop, while the active device is still known. Focus
      // is released only in OPENSL mode when it is not being ignored, and the result is always
      // true.
      BackgroundAudioServiceController.Instance().StopBackgroundService();
      if (AudioDevice.GetMode() == AudioDevice.OPENSL) {
          if(!ShouldIgnoreFocus())
            AudioDevice.AbandonAudioFocus();
      }
      DoStopAudioDrivers();
      return true;
    }

    private static int[] getExclusiveCores() {
        // Returns an empty array when affinity is off, below Android N, or when the platform call
        // throws a RuntimeException.
        int res[] = new int[0];
        if (AudioDevice.GetWantSetThreadAffinity() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                res = android.os.Process.getExclusiveCores();
            } catch (RuntimeException ex) {
                Log.d("RuntimeException", "Error invoking getExclusiveCores");
            }
        }
        return res;
    }

    public static boolean AbandonAudioFocus(){
        // The focus flag is cleared only when the release is granted; otherwise it stays as it
        // was, a toast is shown and false is returned.
        if (audioMan.abandonAudioFocus(audioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusListener.SetHasAudioFocus(false);
            return true;
        }
        Dbg.Toast("Could not release audio focus! If this causes problems, please report us.");
        return false;
    }

}
