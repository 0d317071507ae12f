/*
 * Provides a beta-expiry check, a fire-and-forget device statistics POST, and a feedback dialog
 * that gathers app and device details and sends them as a form POST. ReportIssue fills a parameter
 * map and passes it to ShowFeedbackBox. That dialog's send button adds the user's entries to the
 * same map and hands it to DoSendReport, which queues it on the shared PostRequest queue.
 * CheckEnable reruns whenever the spinner, message or email field changes and reads the static
 * setupFinished flag. ShowFeedbackBox clears that flag while it builds the form and sets it just
 * before showing the dialog, so listener calls made during setup are ignored.
 */
package com.taltabex.studio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltabex.PostRequest;
import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.NativeLibraries;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.SongtreeApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.CheckChangeListener;
import unnamed.DismissDialogListener;

/**
 * Utilities for beta version.
 */
public class BetaUtils {

  /**
   * Builds the expiry instant with Time.set(second, minute, hour, monthDay, month, year), giving
   * midnight at the start of that day, and reports expired for any local time after it.
   */
  static public boolean IsBetaExpired()
  {
    Time beta_expiration = new Time();
    // May 20, 2014 (month is zero-based)
    beta_expiration.set(0, 0, 0, 20, 4, 2014);

    Time today = new Time();
    today.setToNow();

    return today.after(beta_expiration);
  }

  /**
   * Returns true as soon as the dialog is shown, before the user responds; the activity only
   * finishes later, from ExpiredDialogListener. When not expired, nothing is shown and false is
   * returned.
   */
  static public boolean IsBetaExpiredWithDialog(Activity activity)
  {
    if(IsBetaExpired()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(R.string.beta_expired_message);
      // Either button finishes the activity; the positive one first opens the download page.
      builder.setPositiveButton(R.string.beta_get_latest, new ExpiredDialogListener(activity));
      builder.setNeutralButton(R.string.close, new ExpiredDialogListener(activity));
      builder.create().show();
      return true;
    }
    return false;
  }
  
  
  /**
   * Combines the current audio configuration and device identity with the caller's category,
   * action and measured value into one form, then queues it; the response is ignored and failures
   * are only logged.
   */
  static public void sendStats(
      Context context, 
      String category, String action,
      int measured)
  {
    int sample_rate = AudioDevice.GetSampleRate(true);
    int frames_per_buffer = AudioDevice.GetFramesPerBuffer(true);
    int num_buffers = AudioDevice.GetNumberOfBuffers(true);
    
    // A Hashtable rejects null values with NullPointerException, so category, action and every
    // Build field put here must be non-null or this method throws before anything is sent.
    Map<String, String> params = new Hashtable <String,String>();
    params.put("sfreq",    Integer.toString(sample_rate));
    params.put("framesxbuf", Integer.toString(frames_per_buffer));
    params.put("numbuf", Integer.toString(num_buffers));
    params.put("sdkint", Integer.toString(Build.VERSION.SDK_INT));
    params.put("vercode", Integer.toString(AnalyticsTracker.getVersion()));
    params.put("brand", Build.BRAND);
    params.put("model", Build.MODEL);
    params.put("cpuabi", Build.CPU_ABI);
  
    params.put("usbused",    AudioDevice.IsUsbDeviceActive()     ? "1" : "0");
    params.put("fastpath",    AudioDevice.IsFastPathAvailable()     ? "1" : "0");
    params.put("fastpathpro", AudioDevice.IsFastPathAvailablePro() ? "1" : "0");
    params.put("fastpathon",  AudioDevice.IsFastPathEnabled(true)  ? "1" : "0");
    params.put("act", action);
    params.put("cat", category);
    params.put("measured", Integer.toString(measured));

    Map<String, String> mp = new HashMap<String, String>(params);
    String requestUrl = "https://vendor.example/api/mobstats.php";

    PostRequest stringRequest = new PostRequest(Request.Method.POST, requestUrl,
      new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          Log.d("Stats error",error.toString());
        }
      },
    mp);

    // The request runs asynchronously, so this method returns before any network activity
    // completes.
    PostRequest.getRequestQueue(context).add(stringRequest);
  }

  /**
   * Posts an already complete parameter map; on success it logs the reply and shows a confirmation
   * toast, and on failure it only logs.
   */
  static public void DoSendReport(Context context, Map<String, String> params)
  {
    String requestUrl = "https://vendor.example/api/app_report_issue.php";

    PostRequest stringRequest = new PostRequest(Request.Method.POST, requestUrl,
        new Response.Listener<String>() {
          @Override
          public void onResponse(final String response) {
            Log.d("Report issue response", response);
            // The toast is posted through a main-looper Handler so it is shown on the UI thread
            // whichever thread delivers onResponse.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
              @Override
              public void run() {
                QuickAlert.Toast(nString.get(2160));
              }
            });
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Log.d("Report issue error",error.toString());
          }
        },
        params);

    PostRequest.getRequestQueue(context).add(stringRequest);
  }
  
  /**
   * Walks the device accounts in order and returns the first name matching the platform email
   * pattern, so accounts with plain-name labels are skipped. Returns an empty string, never null,
   * when nothing matches or when reading accounts throws SecurityException.
   */
  public static String GetUserEmail(Context activity)
  {
    String possibleEmail ="";
    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    try {
      Account[] accounts = AccountManager.get(activity).getAccounts();
      for (Account account : accounts) {
        if (emailPattern.matcher(account.name).matches()) {
          possibleEmail = account.name;
          break;
        }
      }
    } catch(SecurityException e) {
    }
    return possibleEmail;
  }

  /**
   * Collects app, subscription, device and audio details into a mutable map that ShowFeedbackBox
   * later extends with the user's input. Returns without any UI when the activity is null,
   * finishing or destroyed, because a dialog cannot be attached to it.
   */
  public static void ReportIssue(final Activity activity, final String title, final String info, final boolean only_comments)
  {
    if(activity == null || activity.isFinishing() || activity.isDestroyed()) return;

    String subscription_level;

    final Map<String, String> params = new HashMap<String, String>();

    int version_code = 0;
    String version_name = new String("Unknown");
    int api_level = Build.VERSION.SDK_INT;
    String android_version = Build.VERSION.RELEASE;

    params.put("packagename", activity.getApplication().getPackageName());
    // If the package lookup throws, the report carries the defaults "Unknown" and 0 instead.
    try {
      version_name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      version_code = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
    } catch(PackageManager.NameNotFoundException e) {
    }
    params.put("additional_info", info);
    params.put("app_version", version_name);
    params.put("app_version_code", Integer.toString(version_code));
    // Picks the highest level held, checking 2 before 1, else 0. For example, an activity holding
    // only level 1 reports "1". Any activity that is not an nTrackBaseActivity is then overridden
    // to "-1".
    if(activity instanceof  nTrackBaseActivity && ((nTrackBaseActivity)activity).HasLevel(2, false, "")) {
      subscription_level = "2";
    } else if(activity instanceof  nTrackBaseActivity && ((nTrackBaseActivity)activity).HasLevel(1,false,"")) {
      subscription_level = "1";
    } else {
      subscription_level = "0";
    }
    if(activity instanceof  nTrackBaseActivity==false) {
      subscription_level = "-1";
    }
    params.put("subscription_level", subscription_level);
    params.put("android_version", android_version);
    params.put("api_level", Integer.toString(api_level));
    params.put("cpu_abi",Build.CPU_ABI);
    params.put("additional_abi",Build.CPU_ABI2);
    params.put("device_brand", Build.BRAND);
    params.put("device", Build.DEVICE);
    params.put("hardware",Build.HARDWARE);
    params.put("manufacturer",Build.MANUFACTURER);
    params.put("model",Build.MODEL);
    params.put("product",Build.PRODUCT);

    params.put("onlycomments", only_comments ? "yes" : "no");

    // Latency, USB and song file entries are added only when the native libraries loaded without
    // error. The song keys are added only when the files exist, so the server may receive a report
    // without them.
    if( NativeLibraries.libraryLoadingError == false) {
      params.put("latency", Integer.toString(LatencyCompensation.Get()));
      params.put("dirty", LatencyCompensation.IsDirty() ? "1" : "0");
      params.put("usb_connected", AudioDevice.IsUsbDevicePresent() ? "1" : "0");
      params.put("usb_dump", AudioDevice.DumpUsbDeviceInfo());
      
      ArrayList<Uri> uris = new ArrayList<Uri>();
      File file = new File(Song.GetAbsolutePathAndFilename());
      if(file.exists()) {
        Uri uri = Uri.fromFile(file);
        params.put("song_file", uri.toString());
      }
      file = new File(Song.GetTempSongFullPath());
      if(file.exists()) {
        Uri uri = Uri.fromFile(file);
        params.put("song_file_temp",uri.toString());
      }
    }

    String mailto = GetUserEmail(activity);
    if (mailto == null || mailto.isEmpty()) {
      params.put("email", "do_not_reply@mail.vendor.example");
    }
    // After this line the map always contains an "email" key, holding the account address or an
    // empty string, and ShowFeedbackBox's visibility choices depend on that key being present.
    params.put("email", GetUserEmail(activity));

    ShowFeedbackBox(activity, params);
  }

  public static void ReportUsbIssue(Activity activity, String subject, String text)
  {
    ReportIssue(activity, "[USB]" + subject, text, false);
  }

  /**
   * Shared by every feedback dialog; it stays false while ShowFeedbackBox wires listeners and
   * preselects values, so CheckEnable does nothing until the form is complete.
   */
  static boolean setupFinished = false;

  /**
   * Shows the send button only when the message has more than 10 characters and the reason is not
   * position 0. When no stored email exists, the report is not comments-only, there is no user
   * token, and the reason needs a reply, the reason test is replaced by a valid email of more than
   * 3 characters. For example, reason 3 with a 12-character message and an empty email keeps the
   * button invisible. The method also sets the email field's visibility.
   */
  public static void CheckEnable(final View mView, Dialog dialog, final Map<String, String> params)
  {
    if(setupFinished == false) return;

    boolean isSpinnedSet = ((Spinner) mView.findViewById(R.id.spinner)).getSelectedItemPosition() != 0;
    boolean isTextSet = ((EditText) mView.findViewById(R.id.editText)).getText().toString().length() > 10;
    String email = ((EditText) mView.findViewById(R.id.editEmail)).getText().toString();
    boolean hasEmail = true;
    if(email.length() <= 3) hasEmail = false;
    if( SongtreeApi.HaveUserToken()) hasEmail = true;
    if((!params.containsKey("email") || params.get("email").isEmpty()) && params.get("onlycomments") != "yes" && !SongtreeApi.HaveUserToken()) {
      if(NeedReply(mView)) {
        isSpinnedSet = hasEmail;
        if (isSpinnedSet && ValidateEmail(email) == false)
          isSpinnedSet = false;
      }
    }

    // In the tuner app, the email field follows the contact-back switch; otherwise it is shown
    // only when there is no user token.
    if(DiapasonApp.IsTunerStatic()) {
      boolean need_reply = ((Switch) mView.findViewById(R.id.contact_back)).isChecked();
      if( need_reply ) {
        mView.findViewById(R.id.editEmail).setVisibility( View.VISIBLE );
      } else {
        mView.findViewById(R.id.editEmail).setVisibility( View.GONE );
      }
    } else {
      if( !SongtreeApi.HaveUserToken()  )
        mView.findViewById(R.id.editEmail).setVisibility(View.VISIBLE);
      else
        mView.findViewById(R.id.editEmail).setVisibility(View.GONE);
    }

    boolean send_enabled = isSpinnedSet && isTextSet;

    final View rateLater = mView.findViewById(R.id.apprate_rateLater);
    // This view acts as the send button, since its click handler in ShowFeedbackBox submits the
    // report. INVISIBLE keeps its layout space, so the form does not jump when it toggles.
    if(rateLater != null) rateLater.setVisibility(send_enabled ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Returns false for null or empty input; otherwise defers to the platform email pattern.
   */
  public static boolean ValidateEmail(String target)
  {
    if (TextUtils.isEmpty(target)) {
      return false;
    }
    return Patterns.EMAIL_ADDRESS.matcher(target).matches();
  }

  /**
   * With the four spinner options built in ShowFeedbackBox (indices 0 to 3), only the last option
   * returns true.
   */
  public static boolean NeedReply(View mView)
  {
    return ((Spinner) mView.findViewById(R.id.spinner)).getSelectedItemPosition() >= 3;
  }

  /**
   * Builds and shows a non-cancelable feedback form, so it closes only through its send or cancel
   * buttons. The params map is captured by the click listener and mutated when the user sends.
   */
  public static void ShowFeedbackBox(final Context context, final Map<String, String> params)
  {
    setupFinished = false;

    LayoutInflater inflater = LayoutInflater.from(context);
    final View mView = inflater.inflate(R.layout.user_feedback_form,null);

    final Dialog dialog = new Dialog(context);
    dialog.setContentView(mView);

    final EditText text = (EditText) mView.findViewById(R.id.editText);

    dialog.setCancelable(false);

    final View rateLater = mView.findViewById(R.id.apprate_rateLater);
    nString.Text(mView,R.id.apprate_rateLater_text, 408);
    // Uses the typed email only when params has no non-empty email, falling back to a no-reply
    // address. It then adds the message, the spinner position and label, and the user token,
    // sends, and dismisses.
    rateLater.setOnClickListener(view -> {
      String e_mail = ((EditText) mView.findViewById(R.id.editEmail)).getText().toString();
      if(params.containsKey("email")==false || params.get("email").isEmpty())
        params.put("email",e_mail);
      String mailto = params.get("email");
      if (mailto == null || mailto.isEmpty()) {
        params.put("email", "do_not_reply@mail.vendor.example");
      }
      params.put("user_text",text.getText().toString());
      params.put("report_kind",Integer.toString(((Spinner) mView.findViewById(R.id.spinner)).getSelectedItemPosition()));
      params.put("report_kind_desc", ((Spinner) mView.findViewById(R.id.spinner)).getSelectedItem().toString());
      params.put("token", SongtreeApi.GetUserToken());

      DoSendReport(context,params);
      dialog.dismiss();
    });

    final View dontNext = mView.findViewById(R.id.apprate_cancel);
    nString.Text(mView,R.id.apprate_cancelText, 304);
    dontNext.setOnClickListener(new DismissDialogListener(0,dialog));

    Spinner spinner = (Spinner) mView.findViewById(R.id.spinner);
    spinner.setPrompt(context.getResources().getString(R.string.select_why_contact));
    // Index 0 is the entry that CheckEnable rejects as "no reason chosen", and index 3 is the one
    // NeedReply treats as requiring a reply address.
    String[] options = {nString.get(2100),nString.get(2101) + " (" + nString.get(2104) + ")",
        nString.get(2102) + " (" + nString.get(2104) + ")",nString.get(2103) +  " (" + nString.get(2105) + ")"};
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,
        options);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        CheckEnable(mView,dialog,params);
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    text.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        CheckEnable(mView,dialog,params);
      }
    });

    ((Switch) mView.findViewById(R.id.contact_back)).setOnCheckedChangeListener(new CheckChangeListener(1, mView));
    ((EditText) mView.findViewById(R.id.editEmail)).addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override
      public void afterTextChanged(Editable arg0) {
        CheckEnable(mView, dialog, params);
      }

    });

    // email hint
    TextView txt_e_mail = (TextView) mView.findViewById(R.id.editEmail);
    if( txt_e_mail != null ){
        txt_e_mail.setHint( nString.get( 2157 ));
    }

    EditText edtText = (EditText) mView.findViewById(R.id.editText);
    // Comments-only mode hides the reason spinner but preselects position 1, so CheckEnable's
    // reason test passes and only the message length gates sending.
    if(params.get("onlycomments") == "yes") {
      mView.findViewById(R.id.contact_back).setVisibility(View.VISIBLE);
      mView.findViewById(R.id.spinner).setVisibility(View.GONE);
      mView.findViewById(R.id.textViewInfo).setVisibility(View.GONE);
      if( edtText != null ){
          edtText.setHint( nString.get( 65299 ));
      }
      ((Spinner) mView.findViewById(R.id.spinner)).setSelection(1);
      Switch contact_back = (Switch) mView.findViewById(R.id.contact_back);
      if( contact_back != null )
        contact_back.setText( nString.get( 2158 ));
    } else {
      mView.findViewById(R.id.contact_back).setVisibility(View.GONE);
      nString.Text(mView,R.id.textViewInfo, 2099 );
      edtText.setHint( nString.get( 2099 ));
    }

    // The email field is hidden and prefilled when an email is already known or the form is
    // comments-only, so the send handler keeps that stored value.
    if(params.containsKey("email") || params.get("onlycomments") == "yes") {
      mView.findViewById(R.id.editEmail).setVisibility(View.GONE);
      ((EditText) mView.findViewById(R.id.editEmail)).setText( params.get("email"));
    }

    TextView txtEmail = dialog.findViewById(R.id.apprate_cancelText);
    txtEmail.setTypeface( Font.Awesome(context) );
    txtEmail = dialog.findViewById(R.id.apprate_rateLater_text);
    txtEmail.setTypeface( Font.Awesome(context) );
    txtEmail = dialog.findViewById(R.id.title);
    txtEmail.setTypeface( Font.Awesome(context) );

    nString.Text(mView,R.id.title,2162);

    // Set only after every listener and preselection is in place, just before the first show, so
    // later edits trigger CheckEnable.
    setupFinished = true;
    // Uses the full width in portrait and a fixed 500dp width in landscape, converted to pixels;
    // the height wraps the content.
    int width = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ViewGroup.LayoutParams.MATCH_PARENT : RenderingUtils.DipToPix(500);

    dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

    dialog.show();

  }

  public static void cancelDialog(Dialog dialog, View view) {
    dialog.cancel();
  }

  /**
   * Shows the email field when b is true and removes it from layout otherwise.
   */
  public static void setEmailVisibility(View mView, CompoundButton compoundButton, boolean b) {
    mView.findViewById(R.id.editEmail).setVisibility(b ? View.VISIBLE : View.GONE);
  }

  /**
   * Click handler for both buttons of the beta-expired dialog; each instance holds the activity it
   * will finish.
   */
  public static class ExpiredDialogListener implements DialogInterface.OnClickListener {

    public Activity theActivity;

    public ExpiredDialogListener(Activity theActivity) {
      this.theActivity = theActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Only the positive button opens the download page in a viewer. Every button then dismisses
      // the dialog and finishes the activity, and the field is cleared so the listener no longer
      // holds the finished activity.
      if(which == DialogInterface.BUTTON_POSITIVE )
      {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://vendor.example/android-multitrack-studio-beta.php"));
        theActivity.startActivity(i);
      }
      dialog.dismiss();
      theActivity.finish();
      theActivity = null;
    }
  }
}
