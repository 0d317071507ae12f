/*
 * Runs a dialog wizard that estimates round-trip audio latency and stores it as the app's latency
 * compensation value. Show builds the dialog, whose ViewFlipper pages are chosen by the STEP_
 * constants as the user picks speaker, headphone or headset setup. BeginMeasurement copies a
 * reference sweep into the cache and starts a native task, whose handle is kept in
 * nativeEstimator. Each result comes back through ShowResultDialog, which either asks the native
 * side for another run or averages the runs and calls Shutdown. OnShutdownComplete then clears the
 * handle and shows the results page, the error page, or the page the measurement started from. The
 * user can also type a compensation value by hand, which is stored negated.
 */
package com.taltabex.studio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.Dbg;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.UrlUtilities;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.diapason.DiapasonApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LatencyEstimator
{
    /**
     * Trust codes passed to ShowResultDialog with each measured value. GOOD and LOUSY results are
     * averaged and accepted. NOISY results are averaged but still shown on the error page. BAD,
     * ERROR, INVALID and CANCELLED each end the run with an error message.
     */
    public final static int   LATENCY_MEASUREMENT_ERROR     = -1,
                              LATENCY_MEASUREMENT_INVALID   = 0,
                              LATENCY_MEASUREMENT_BAD       = 1,
                              LATENCY_MEASUREMENT_LOUSY     = 2,
                              LATENCY_MEASUREMENT_GOOD      = 3,
                              LATENCY_MEASUREMENT_NOISY     = 4,
                              LATENCY_MEASUREMENT_CANCELLED = -2;

    /**
     * Summary of one run, in samples, filled by AverageMeasurements.
     */
    public class Measurement
    {
        public int average;
        public int worstError;
        public int averageError;
    }

    /**
     * Handle returned by StartNativeTask. Zero means no native task is running, and
     * BeginMeasurement, CancelMeasurement and Dismiss all test for that.
     */
    private long nativeEstimator = 0;
    /**
     * Absolute path of the cached reference sweep, passed to StartNativeTask.
     */
    String   reference;
    Context  callingContext;
    /**
     * Raw values from the current run, indexed by currentMeasurement. The array has room for
     * MaxMeasurements entries, but a run only fills measurementsToMake of them.
     */
    int[]    measurements;
    Measurement measurementResult;
    private Dialog startDialog = null;
    /**
     * currentMeasurement counts results received in this run, and it is also the next free index
     * in measurements.
     */
    int      currentMeasurement = 0,
             measurementsToMake = 1;
    /**
     * unacceptableResult picks the error page over the results page, and resultReady tells
     * OnShutdownComplete whether a run actually finished or was cancelled.
     */
    boolean  usingHeadphones = false,
             unacceptableResult,
             resultReady;
    /**
     * Text prepared by ShowResultDialog for whichever result page OnShutdownComplete shows.
     */
    String   msgResult;
    final int MaxMeasurements = 31,
              DefaultMeasurements = 3;

    ViewFlipper  wizardFlipper = null;

    public native long StartNativeTask (String reference);
    public native void RepeatMeasurement (long ctx);
    public native void CancelNativeTask (long ctx);
    public native void Shutdown (long ctx);

    /**
     * Static, so the attempt count sent with stats is shared by every estimator instance in the
     * process.
     */
    static int numAttempts;

    /**
     * Private, so instances come only from Show. A new instance starts pessimistic: unacceptable
     * until a GOOD or LOUSY run completes.
     */
    private LatencyEstimator()
    {
        measurements = new int[MaxMeasurements];
        measurementResult = new Measurement();
        unacceptableResult = true;
        resultReady = false;
        msgResult = null;
    }

    /**
     * Copies the reference sweep asset that matches the current sample rate into the app cache and
     * returns its absolute path. At 48000 Hz the 48k file is used, and every other rate gets the
     * default file.
     */
    static public String CopyReferenceSoundToCache (Context context)
    {
        String filename;

        if (AudioDevice.GetSampleRate(true) == 48000)
            filename = "microsweep_48k.wav";
        else
            filename = "microsweep.wav";
        
        AssetManager assets = context.getAssets();
        String cachePath = ( (DiapasonApp) context.getApplicationContext()).GetCachePath();
        // The cache path comes from the application object, so the application context must be a
        // DiapasonApp or the cast throws.
        File outFile = new File(cachePath, filename);
        
        // Both streams close at the end of the inner try, even when copyFile throws. Failures are
        // only logged, and the path below is returned whether or not the copy succeeded.
        try {
          try (InputStream is = assets.open(filename);
               FileOutputStream fos = new FileOutputStream(outFile)) {
            copyFile(is, fos);
            fos.flush();
          }
        } catch (Exception e) {
          Dbg.msg("Exception trying to copy reference file for latency estimation.");
          Log.e("errore", e.getMessage());
        }
        
        return outFile.getAbsolutePath();
    }

    /**
     * Streams in 1024-byte chunks until read reports end of stream (-1). Only the bytes actually
     * read are written each time, so a short final chunk is not padded.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
      byte[] buffer = new byte[1024];
      int read;
      while((read = in.read(buffer)) != -1){
        out.write(buffer, 0, read);
      }
    }

    /**
     * Builds the wizard dialog and wires every page's buttons. Each button only moves between
     * flipper pages, starts or cancels a measurement, or writes the compensation value. The
     * showButton flag decides whether refusing the wizard is reported back to the calling
     * activity.
     */
    private void CreateMainDialog (Context context, boolean showButton)
    {
        AnalyticsTracker.SendScreenView("LatencyEstimator");
        callingContext = context;
        final boolean showButtonFinal = showButton;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.latency_wizard);

        // Width comes from RenderingUtils for a 700 design width, and the height wraps the current
        // page.
        dialog.getWindow().setLayout(RenderingUtils.GetDialogWidth(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        startDialog = dialog;

        wizardFlipper = (ViewFlipper) dialog.findViewById(R.id.latency_wizard_flipper);
        
        // The dialog is not cancelable, so Back does not close it directly. The key listener sends
        // Back on key-up to GoBack, which steps through the wizard pages or cancels a running
        // measurement.
        dialog.setCancelable(false);
        dialog.setOnKeyListener (new Dialog.OnKeyListener()
        {
            @Override
            public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    GoBack(showButtonFinal);
                    return true;
                }
                else
                    return false;
            }
        });

        Button startButton = (Button) dialog.findViewById(R.id.latency_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Store preference before moving forward on pressing "Start".
                boolean saveResults = ((CheckBox) dialog.findViewById(R.id.latency_share_result)).isChecked();
                PrefManager.SaveBool("ShareLatencyResult", saveResults);
                GoToStep(STEP_HEADPHONES);
            }
        });

        Button notNowButton = (Button) dialog.findViewById(R.id.latency_not_now);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is told about the refusal only when the wizard was opened with
                // showButton set. In that case callingContext must be an nTrackBaseActivity.
                if (showButtonFinal)
                    ((nTrackBaseActivity) callingContext).OnLatencyEstimationRefused();
                startDialog.dismiss();
            }
        });
        
        View button = dialog.findViewById(R.id.latency_choice_no_headphones);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usingHeadphones = false;
                GoToStep(STEP_VOLUME);
            }
        });

        button = dialog.findViewById(R.id.latency_choice_headphones);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usingHeadphones = true;
                GoToStep(STEP_HEADPHONE_TYPE);
            }
        });

        button = dialog.findViewById(R.id.latency_go);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean saveResults = PrefManager.LoadBool("ShareLatencyResult", true);
                BeginMeasurement(saveResults);
            }
        });
        
        button = dialog.findViewById(R.id.latency_set_manually);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page passed in is remembered as stepBeforeManual, so that Cancel and Back on
                // the manual page return to this setup page.
                GoToSetManually(STEP_VOLUME);
            }
        });

        button = dialog.findViewById(R.id.latency_choice_playback_only);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToStep(STEP_HEADPHONES_SETUP);
            }
        });
        
        button = dialog.findViewById(R.id.latency_choice_headset_mic);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToStep(STEP_HEADSET_SETUP);
            }
        });

        button = dialog.findViewById(R.id.latency_headphones_go);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean saveResults = PrefManager.LoadBool("ShareLatencyResult", true);
                BeginMeasurement(saveResults);
            }
        });
        
        button = dialog.findViewById(R.id.latency_headphones_set_manually);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToSetManually(STEP_HEADPHONES_SETUP);
            }
        });
        
        button = dialog.findViewById(R.id.latency_headset_go);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean saveResults = PrefManager.LoadBool("ShareLatencyResult", true);
                BeginMeasurement(saveResults);
            }
        });
        
        button = dialog.findViewById(R.id.latency_headset_set_manually);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToSetManually(STEP_HEADSET_SETUP);
            }
        });
        
        
        button = dialog.findViewById(R.id.latency_manual_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToStep(stepBeforeManual);
            }
        });

        button = dialog.findViewById(R.id.latency_manual_save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed value is stored negated, the same sign convention used by
                // GoToSetManually when it fills this field. The dialog closes whether or not the
                // number parsed.
                EditText field = (EditText) startDialog.findViewById(R.id.latency_manual_value);
                try {
                    int value = Integer.parseInt(field.getText().toString());
                    LatencyCompensation.Set(value * -1);
                    QuickAlert.Toast(nString.get(57740) + ": " + value + " " + nString.get(321).toLowerCase());
                } catch (NumberFormatException e) {
                    QuickAlert.Toast("Invalid number");
                }
                startDialog.dismiss();
            }
        });
        
        button = dialog.findViewById(R.id.latency_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelMeasurement();
            }
        });

        button = dialog.findViewById(R.id.latency_done);
        button.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting a result sends the current attempt count without changing it.
                SendStats("LatencyEstimatorAction", "Accepted", numAttempts);
                AnalyticsTracker.SendScreenView("Timeline");
                startDialog.dismiss();
            }
        });

        button = dialog.findViewById(R.id.latency_more_info);
        button.setOnClickListener (v -> LaunchMoreInfoUrl());
        
        button = dialog.findViewById(R.id.latency_repeat_test);
        button.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Post-increment, so this event carries the attempt count before the repeat. The
                // next run's events carry the new count.
                SendStats("LatencyEstimatorAction", "RepeatTest", numAttempts++);
                boolean saveResults = PrefManager.LoadBool("ShareLatencyResult", true);
                BeginMeasurement(saveResults);
            }
        });

        button = dialog.findViewById(R.id.latency_dont_repeat);
        button.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendStats("LatencyEstimatorAction", "DontRepeatFail", numAttempts);
                AnalyticsTracker.SendScreenView("Timeline");
                startDialog.dismiss();
            }
        });

        button = dialog.findViewById(R.id.latency_ignore);
        button.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendStats("LatencyEstimatorAction", "Ignore", numAttempts);
                // Skipping estimation writes a compensation of 1 and moves to the ignored page,
                // which has its own close and info buttons.
                LatencyCompensation.Set(1);
                GoToStep(STEP_IGNORED);
            }
        });

        button = dialog.findViewById(R.id.latency_ignored_more_info);
        button.setOnClickListener (v -> LaunchMoreInfoUrl());

        button = dialog.findViewById(R.id.latency_ignored_close);
        button.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.SendScreenView("Timeline");
                startDialog.dismiss();
            }
        });

        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.latency_share_result);
        // The checkbox starts from the saved preference, which defaults to checked.
        checkBox.setChecked(PrefManager.LoadBool("ShareLatencyResult", true));

        SetLocalizedStrings(dialog, showButton);
        // The intro page is always shown first, whatever page the layout's flipper would start on.
        GoToStep(STEP_INTRO);
    }
    
    /**
     * Inside StudioActivity the info page opens embedded. Elsewhere it opens through UrlUtilities,
     * which needs callingContext to be an nTrackBaseActivity.
     */
    private void LaunchMoreInfoUrl()
    {
        if (callingContext instanceof StudioActivity)
            StudioActivity.LaunchEmbeddedUrl((StudioActivity) callingContext, "https://studio-app.example/lk/latency_wizard");
        else
            UrlUtilities.LaunchURL("https://studio-app.example/lk/latency_wizard", (nTrackBaseActivity) callingContext);
    }
            
    /**
     * The only way to get an instance. The dialog is built and shown immediately, and the returned
     * estimator is what a caller uses to call Dismiss later.
     */
    public static LatencyEstimator Show (Context context, boolean showButton)
    {   
        LatencyEstimator estimator = new LatencyEstimator();
                
        estimator.CreateMainDialog(context, showButton);
        estimator.startDialog.show();
        
        return estimator;
    }
    
    /**
     * Standalone prompt for a compensation value in samples, independent of the wizard instance.
     * As with the wizard's manual page, the entered number is stored negated. For example, typing
     * 120 stores -120, and a non-numeric entry only shows a toast.
     */
    public static AlertDialog ShowManualLatencySettingDialog(Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("Latency Compensation");
        alert.setMessage("Insert a value in samples");

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText("0");
        alert.setView(input);
        
        alert.setPositiveButton("Set", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
              try {
                 int value = Integer.parseInt(input.getText().toString());
                 LatencyCompensation.Set(value * -1);
                 QuickAlert.Toast("New latency compensation value: " + value + " samples");
              } catch (NumberFormatException e) {
                QuickAlert.Toast("Invalid number");
              }
              
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // Canceled.
        }
        });
        
        return alert.show();
    }
        
    /**
     * Each step number is passed straight to setDisplayedChild, so these values must match the
     * order of the flipper's children in the layout.
     */
    final static int STEP_INTRO = 0,
                     STEP_HEADPHONES = 1, 
                     STEP_VOLUME = 2, 
                     STEP_IN_PROGRESS = 3,
                     STEP_RESULTS = 4,
                     STEP_ERROR = 5,
                     STEP_IGNORED = 6,
                     STEP_HEADPHONE_TYPE = 7,
                     STEP_HEADPHONES_SETUP = 8,
                     STEP_HEADSET_SETUP = 9,
                     STEP_SET_MANUALLY = 10;
                     
    /**
     * stepBeforeMeasurement is where a cancelled measurement returns, and stepBeforeManual is
     * where the manual page returns. Both start at the volume page.
     */
    int stepBeforeMeasurement = STEP_VOLUME,
        stepBeforeManual = STEP_VOLUME;
    
    /**
     * Computes the mean of the currentMeasurement stored values, plus the largest and the mean
     * absolute deviation from that mean, all with integer division. For example, 100, 110 and 120
     * give an average of 110, a worst error of 10 and an average error of 20/3 = 6.
     * currentMeasurement must be at least 1, since every path divides by it.
     */
    public void AverageMeasurements()
    {
        int sum = 0;

        for (int i = 0; i < currentMeasurement; ++i)
            sum += measurements[i];

        measurementResult.average = sum / currentMeasurement;

        measurementResult.worstError = 0;
        sum = 0;
        
        for (int i = 0; i < currentMeasurement; ++i)
        {
            int error = Math.abs(measurements[i] - measurementResult.average);
            sum += error;
            measurementResult.worstError = Math.max(measurementResult.worstError, error);
        }
        
        measurementResult.averageError = sum / currentMeasurement;
    }
    
    /**
     * Starts a fresh run of DefaultMeasurements results. It does nothing while a native task is
     * already running, so repeated taps on a go button cannot start a second task. The page
     * showing now is recorded so that a cancel can return to it.
     */
    public void BeginMeasurement (boolean sendToServer)
    {
        if (nativeEstimator != 0)
            return;
        
        // The reference file is copied again on each run, so it always matches the sample rate at
        // the time of that run.
        reference = CopyReferenceSoundToCache(startDialog.getContext());
        currentMeasurement = 0;
        measurementsToMake = DefaultMeasurements; 
        unacceptableResult = true;
        resultReady = false;

        stepBeforeMeasurement = wizardFlipper.getDisplayedChild();
        GoToStep (STEP_IN_PROGRESS);
        UpdateProgressText();
        StartMeasurement();        
    }
    
    /**
     * While a task runs, Shutdown is requested. Because resultReady is still false,
     * OnShutdownComplete then returns to stepBeforeMeasurement. With no task running, the wizard
     * goes back to that page directly.
     */
    public void CancelMeasurement()
    {
        if (nativeEstimator != 0)
            Shutdown (nativeEstimator);
        else
            GoToStep (stepBeforeMeasurement);
    }
    
    /**
     * Tears down from outside the wizard. This path uses CancelNativeTask instead of Shutdown and
     * clears the handle at once, so OnShutdownComplete is not needed to reset it.
     */
    public void Dismiss()
    {
        if (nativeEstimator != 0)
            CancelNativeTask(nativeEstimator);

        nativeEstimator = 0;
        
        if (startDialog != null)
            startDialog.dismiss();
    }

    /**
     * Builds the result text from the stored compensation, shown negated, and from the average and
     * worst errors, each given in samples and in milliseconds. For example, after a run averaging
     * 110 samples, Get returns 110, so the first line shows -110.
     */
    public String GetResultMessage()
    {
        String result;
        int cfe = -LatencyCompensation.Get();
        
        result = nString.get(57751) + ": " + Integer.toString(cfe) + " " + nString.get(321).toLowerCase() + " (" + GetTimeInMs(cfe) + " ms)" + " \n\n";
        result +=                nString.get(65351) + ": " + Integer.toString(measurementResult.averageError) + " " + nString.get(321).toLowerCase()
              + " (" + GetTimeInMs(measurementResult.averageError) + " ms)\n"
              
                 + nString.get(65352) + ": " + Integer.toString(measurementResult.worstError) + " " + nString.get(321).toLowerCase()
              + " (" + GetTimeInMs(measurementResult.worstError) + " ms)";

        return result;
    }
    
    /**
     * Converts a sample count to milliseconds at the current sample rate. Any value below 1 ms,
     * negatives included, keeps one decimal, and larger values are truncated to whole
     * milliseconds. At 48000 Hz, 24 samples gives "0.5", 4800 gives "100", and -110 gives "-2.3".
     */
    public String GetTimeInMs (int samples)
    {
        float sr = (float) AudioDevice.GetSampleRate (true);
        float time = (float) samples * 1000f / sr;

        if (time < 1f)
            return String.format("%.1f", time);
        else
            return Integer.toString((int)time);
    }

    /**
     * Back-key handling for each page. A running measurement is cancelled, result pages close the
     * dialog, and the manual and headphone pages return to the page that led to them. Other pages
     * step back one child, for example volume (2) to headphones (1). On the intro page the dialog
     * closes, after reporting the refusal when showButton is set.
     */
    public void GoBack(boolean showButton)
    {
        if (wizardFlipper == null)
            return;
        if (wizardFlipper.getDisplayedChild() == STEP_IN_PROGRESS)
            CancelMeasurement();
        else if (wizardFlipper.getDisplayedChild() == STEP_RESULTS ||
        		 wizardFlipper.getDisplayedChild() == STEP_ERROR ||
        		 wizardFlipper.getDisplayedChild() == STEP_IGNORED)
            startDialog.dismiss();
        else if (wizardFlipper.getDisplayedChild() == STEP_SET_MANUALLY )
            GoToStep(stepBeforeManual); 
        else if (wizardFlipper.getDisplayedChild() == STEP_HEADPHONE_TYPE)
            GoToStep(STEP_HEADPHONES);
        else if (wizardFlipper.getDisplayedChild() == STEP_HEADPHONES_SETUP || wizardFlipper.getDisplayedChild() == STEP_HEADSET_SETUP)
            GoToStep(STEP_HEADPHONE_TYPE);            
        else if (wizardFlipper.getDisplayedChild() > 0)
            wizardFlipper.setDisplayedChild(wizardFlipper.getDisplayedChild() - 1);
        else
        {
            if (showButton)
                ((nTrackBaseActivity) callingContext).OnLatencyEstimationRefused();
            startDialog.dismiss();
        }
    }

    /**
     * Fills the manual field with the stored compensation negated, so a value saved by the manual
     * page reappears as typed. For example, a stored -120 shows as 120.
     */
    public void GoToSetManually(int step) {
        stepBeforeManual = step;
        EditText latency = (EditText) startDialog.findViewById(R.id.latency_manual_value);
        if (latency !=  null)
            latency.setText(String.valueOf(LatencyCompensation.Get() * -1));
        
        GoToStep(STEP_SET_MANUALLY);
    }
    
    public void GoToStep(int stepNum)
    {
        if (wizardFlipper != null)
            wizardFlipper.setDisplayedChild(stepNum);
    }
    
    /**
     * Ends every native shutdown. A finished run shows its message on the error or results page,
     * and the flag is reset so that a later cancel is not taken for a result. Without a result,
     * the wizard returns to the page where the measurement began.
     */
    public void OnShutdownComplete()
    {
        nativeEstimator = 0;

        if (resultReady)
        {
            resultReady = false;

            if (unacceptableResult)
            {
                TextView resultsLabel = (TextView) startDialog.findViewById(R.id.latency_error_text);
                resultsLabel.setText (msgResult);
                GoToStep(STEP_ERROR);
            }
            else
            {
                TextView resultsLabel = (TextView) startDialog.findViewById(R.id.latency_result_text);
                resultsLabel.setText (msgResult);
                GoToStep(STEP_RESULTS);
            }
        }
        else
            GoToStep (stepBeforeMeasurement);
    }

    /**
     * The analytics event always goes out, labelled with the constant from
     * getCondensedDeviceModel.
     */
    public void SendStats(String category, String action, int attempt){
        AnalyticsTracker.SendEvent(category, action, getCondensedDeviceModel(), attempt);

        // server stats are sent only if the user selected to share results
        boolean saveResults = PrefManager.LoadBool("ShareLatencyResult", true);
        if (!saveResults) return;

        BetaUtils.sendStats(callingContext, category, action, attempt);
    }
    
    /**
     * Applies the nString text for each numeric id to the dialog's labels and buttons. The go
     * buttons of all three setups share one id, as do the two manual-entry buttons.
     */
    public void SetLocalizedStrings (Dialog dialog, boolean showButton)
    {
        nString.Text   (dialog, R.id.latency_intro_title,     57970);
        nString.Text   (dialog, R.id.latency_intro_subtitle,  57971);
        nString.Button (dialog, R.id.latency_start,           2394);
        nString.Button (dialog, R.id.latency_more_info,       65156);
        nString.Button (dialog, R.id.latency_not_now,         707);

        nString.Text   (dialog, R.id.latency_no_headphones_label,     57972);
        nString.Text   (dialog, R.id.latency_headphones_label,        57978);

        // Headphone type labels
        nString.Text   (dialog, R.id.latency_playback_only_label,     58231);
        nString.Text   (dialog, R.id.latency_headset_mic_label,       58232);

        // Headphones and headset setup steps
        nString.Text   (dialog, R.id.latency_headphones_bullet1, 58233);
        nString.Text   (dialog, R.id.latency_headphones_bullet2, 57981);
        nString.Button (dialog, R.id.latency_headphones_set_manually, 57969);
        nString.Button (dialog, R.id.latency_headphones_go,   2394);
        nString.Text   (dialog, R.id.latency_headset_bullet1, 58234);
        nString.Text   (dialog, R.id.latency_headset_bullet2, 57981);
        nString.Button (dialog, R.id.latency_headset_set_manually, 57969);
        nString.Button (dialog, R.id.latency_headset_go,      2394);
        
        // Volume selection step
        nString.Text (dialog, R.id.latency_volume_title,      57981);
        nString.Button (dialog, R.id.latency_go,              2394);
        nString.Button (dialog, R.id.latency_set_manually,    57969);
        nString.Text (dialog, R.id.latency_share_result,      65271);

        nString.Text    (dialog, R.id.latency_progress_title, 756);
        nString.Button  (dialog, R.id.latency_cancel,         304);
        nString.Text    (dialog, R.id.latency_result_title,   57751);
        nString.Button  (dialog, R.id.latency_done,           689);
        nString.Text    (dialog, R.id.latency_error_title,    756);
        nString.Button  (dialog, R.id.latency_repeat_test,    57755);
        nString.Button  (dialog, R.id.latency_dont_repeat,    57756);  

        nString.Button  (dialog, R.id.latency_ignore,         2188);
        nString.Text    (dialog, R.id.latency_ignored_title,  756);
        nString.Text    (dialog, R.id.latency_ignored_text,   2189);
        nString.Button  (dialog, R.id.latency_ignored_more_info,  65156);
        nString.Button  (dialog, R.id.latency_ignored_close,  40420);
        
        nString.Text    (dialog, R.id.latency_manual_title,   57740);
        nString.Text    (dialog, R.id.latency_manual_instruction,   58235);
        nString.Button  (dialog, R.id.latency_manual_cancel,  304);
        nString.Button  (dialog, R.id.latency_manual_save,    57744);
    }

    /**
     * Receives one measured value and its trust code. The value is recorded before the trust code
     * is checked, so rejected values still occupy a slot. currentMeasurement must stay below
     * MaxMeasurements, since the array is not bounds-checked here.
     */
    public void ShowResultDialog (int value, int trust)
    {
        measurements[currentMeasurement++] = value;
        
        Log.d("LATENCY", "Measured: " + Integer.toString (value) + " Trust: " + Integer.toString (trust));
        
        switch (trust)
        {
            case LATENCY_MEASUREMENT_BAD :
            {
                msgResult = nString.get(57749) + ". ";
                msgResult += nString.get(57750) + "\n\n";
                msgResult += nString.get(65272);
                
                SendStats("LatencyEstimatorResult", "LATENCY_MEASUREMENT_BAD", value);

                // Only in the Songtree build, a hint is appended after the BAD message.
                if (DiapasonApp.IsSongtree())
                    msgResult += " (Pro recorder -> Gear icon)";

                break;
            }
            
            case LATENCY_MEASUREMENT_ERROR:
            {
                msgResult = nString.get(57746) + ". ";
                msgResult += nString.get(57747) + "\n";
                msgResult += nString.get(741) + "\n\n";
                
                SendStats("LatencyEstimatorResult", "LATENCY_MEASUREMENT_ERROR", value);

                break;
            }

            case LATENCY_MEASUREMENT_CANCELLED:
            {
                // This message is a fixed English string, unlike the others, which come from
                // nString.
                msgResult = "Latency estimation procedure cancelled. Please repeat the test.\n\n";

                SendStats("LatencyEstimatorResult", "LATENCY_MEASUREMENT_CANCELLED", value);

                break;
            }

            case LATENCY_MEASUREMENT_INVALID:
            {
                msgResult = nString.get(57748) + ". ";
                msgResult += nString.get(57747) + "\n";
                msgResult += nString.get(741) + "\n\n";
                
                SendStats("LatencyEstimatorResult", "LATENCY_MEASUREMENT_INVALID", value);

                break;
            }

            case LATENCY_MEASUREMENT_GOOD:
            case LATENCY_MEASUREMENT_LOUSY:
            {
                if (trust == LATENCY_MEASUREMENT_GOOD)
                    SendStats("LatencyEstimatorResult", "LATENCY_MEASUREMENT_GOOD", value);
                else
                    SendStats("LatencyEstimatorResult", "LATENCY_MEASUREMENT_LOUSY", value);

                // With runs still missing, the progress text is updated and the same native task
                // is asked to measure again. The early return skips Shutdown, so the task and its
                // handle stay alive. For example, with 3 to make, the first two results land here
                // and the third falls through to averaging.
                if (currentMeasurement < measurementsToMake)
                {
                    UpdateProgressText();
                    RepeatMeasurement(nativeEstimator);
                    return;
                }
                else
                {
                    AverageMeasurements();

                    // The average is stored as it was measured, without the negation the manual
                    // entry applies.
                    LatencyCompensation.Set (measurementResult.average);

                    unacceptableResult = false;
                    msgResult = GetResultMessage();
                }
 
                break;
            }

            case LATENCY_MEASUREMENT_NOISY:
            {
                SendStats("LatencyEstimatorResult", "LATENCY_MEASUREMENT_NOISY", value);

                 // A NOISY run is averaged and applied like a GOOD one, but unacceptableResult
                 // stays true, so the result text appears on the error page.
                 if (currentMeasurement < measurementsToMake)
                {
                    UpdateProgressText();
                    RepeatMeasurement(nativeEstimator);
                    return;
                }
                else
                {
                    AverageMeasurements();

                    LatencyCompensation.Set(measurementResult.average);

                    msgResult = GetResultMessage();
                }

                break;
            }
        }    

        // Reached by every finished or rejected run. It marks the result ready and asks the native
        // side to stop, and the outcome page is then picked in OnShutdownComplete.
        resultReady = true;
        Shutdown(nativeEstimator);
    }
    
    /**
     * The calling activity is notified through OnSongBeforeClose before the native task starts, so
     * callingContext must be an nTrackBaseActivity. The returned handle marks the measurement as
     * running.
     */
    public void StartMeasurement()
    {
        ((nTrackBaseActivity) callingContext).OnSongBeforeClose();
        nativeEstimator = StartNativeTask (reference);
    }
    
    public void UpdateProgressText()
    {
        if (startDialog != null)
        {
            TextView progressLabel = (TextView) startDialog.findViewById(R.id.latency_progress_text);
            if (progressLabel != null)
                progressLabel.setText(getProgressMessage());
        }
    }

    /**
     * Always the same label, which SendStats passes with every analytics event.
     */
    public String getCondensedDeviceModel(){
        return "latency";
    }

    /**
     * Shows the number of the measurement now under way. For example, after the first result
     * currentMeasurement is 1, so the text reads 2/3.
     */
    public String getProgressMessage(){
        String msg = nString.get(756) + ": " + Integer.toString(currentMeasurement+1) + "/" + Integer.toString(measurementsToMake) + "\n";

        msg += nString.get(58089);

        return msg;
    }
}
