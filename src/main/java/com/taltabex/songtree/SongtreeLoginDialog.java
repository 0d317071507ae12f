/*
 * Runs the sign-in and registration dialog for the Songtree server, offering email and password,
 * Facebook and Google, and swapping visible panels by a LoginDialogMode. Clicks and SDK callbacks
 * end in SongtreeApi calls, and most of those report to the shared apiListener. On success,
 * apiListener tells the LoginDialogListener, dismisses with isCancelled false and resumes the
 * SongActionContinuation once; a user who is not fully registered is moved to the
 * complete-registration panel instead. A failed social login moves to the third-party completion
 * panel and retries through a stored CreateAccountOptinConfirmationCallback. onDismiss reads
 * isCancelled to report a cancel and may open genre selection.
 */
package com.taltabex.songtree;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.taltabex.common.DownloadFileFromURL;
import com.taltabex.common.DownloadListener;
import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackLog;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

import unnamed.ClearFieldsConfirmListener;
import unnamed.PathUtils;
import unnamed.DialogCheckListener;
import unnamed.DismissDialogListener;

/**
 * Serves as the click listener for most of its own views and as the RequestErrorBox listener, so a
 * retry button in the error box comes back through OnRequestErrorActionButtonClicked.
 */
public class SongtreeLoginDialog extends DialogFragment implements
		View.OnClickListener, RequestErrorBox.RequestErrorBoxListener  {
    /**
     * Fragment tag used by CreateAndShow to find an earlier instance of this dialog and remove it
     * before showing a new one.
     */
    public static final String THE_TAG = "only_one_songtree_login_dialog_at_a_time";
    public static final String TAG = "Login dialog";
    /**
     * Static, so it is shared by every instance; it is only called after a successful login or
     * registration in a studio build.
     */
    public static LoginPurchaseListener loginPurchaseListener;
    /**
     * Created in SetupFacebookButton during onViewCreated; HandleActivityResult dereferences it
     * first, so no activity result can be handled before the view is set up.
     */
    CallbackManager callbackManager;
    GoogleSignin googleSignin = new GoogleSignin();
    /**
     * When true, onViewCreated shows the label and hides the skip link, and onDismiss skips genre
     * selection; it is also passed to SongtreeApi.SetCurrentLoginIsFornTrack.
     */
    boolean fornTrack = false;
    /**
     * Told the outcome once and then set to null, so the success paths and onDismiss never both
     * call it.
     */
    SongActionContinuation continuation;
    /**
     * Set by ShowCreateAccountOptinConfirmation and called by OnCompleteRegistrationClicked while
     * the third-party panel is shown.
     */
    CreateAccountOptinConfirmationCallback createAccountOptinConfirmationCallback;
    AccessTokenTracker fbTokenTracker;
    private LoginDialogListener listener = null;
    boolean initialOnboarding = false;
    /**
     * Starts true, so any dismissal that does not go through Dismiss(false) counts as a cancel in
     * onDismiss.
     */
    private boolean isCancelled = true;
    private LoginDialogMode currentMode = LoginDialogMode.Login;
    /**
     * Only set after the server confirms the name is valid and unused;
     * OnCompleteRegistrationClicked passes it to Register.
     */
    String lastScreenname = null;
    /**
     * One listener serves every email, registration and retried social request; onDismiss calls
     * CancelAllRequests on it so late replies are dropped.
     */
    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnLoginRequestCompleted(LoginResult result) {
            // The reply can arrive after the dialog or activity has gone; the later steps need a
            // live activity, for example for its cache dir.
            if (getActivity() == null) {
                return;
            }
            if (getActivity().isFinishing()) {
                return;
            }
            // A null result means no usable reply, so the error box offers a retry with a clone of
            // the request that failed.
            if (result == null) {
                ShowErrorBox(nString.get(65248), CloneCurrentRequest());
                return;
            }
            // An invalid result carries a server error code, which ShowLoginErrorDialog turns into
            // a message.
            if (!result.valid) {
                ShowLoginErrorDialog(result.errorCode, nString.get(65284) + ": " + nString.get(40078), result.errorDescription);
                return;
            }
            if (listener != null) {
                listener.OnLoginChanged(SongtreeLoginDialog.this, result);
            }

            // A fully registered user is done; otherwise the token from this login is kept and the
            // user is asked for email and password on the complete-registration panel.
            if (SongtreeApi.IsUserFullyRegistered()) {
                QuickAlert.ShortToast(nString.get(65291));
                Dismiss(false);
                if (DiapasonApp.IsStudioStatic() && loginPurchaseListener != null) {
                    loginPurchaseListener.VerifyExistingSubscriptions();
                }
                if (continuation != null) {
                    continuation.OnLoginResult(false);
                    continuation = null;
                }
                SongtreeCommunityFragment.RefreshLoginBar(result);
            } else {
                SetMode(LoginDialogMode.CompleteRegistration);
            }
            // Imports the social profile picture only when one was captured and the server account
            // has no avatar; clearing the field first means each captured URL is used once.
            if (lastFacebookImageUrl != null && lastFacebookImageUrl.length() > 0 && (result.avatar == null || result.avatar.length() == 0)) {
                String imageUrl = lastFacebookImageUrl;
                lastFacebookImageUrl = null;
                DownloadFileFromURL downloadTask = new DownloadFileFromURL();
				// The file name is guessed from the URL, so its extension may not match the image
				// data; OnFileDownloaded corrects this.
				final String filename = URLUtil.guessFileName(imageUrl, null, null);
                // The file goes to the app cache dir, named with the "com.taltabex." prefix plus the
                // name guessed from the URL.
                downloadTask.outputPath = getActivity().getCacheDir().getAbsolutePath()+ "/com.taltabex." + filename;
                downloadTask.listener = new DownloadListener() {
                    @Override
                    public void OnFileDownloaded(boolean success, String outputPath) {
                        // Sniffs the real image type from the file header and renames the file to
                        // match. For example, a JPEG saved under a name ending in ".bin" gets
                        // "image/jpeg", so the extension becomes ".jpg"; an empty result keeps the
                        // path unchanged.
                        if (success) {
							final String foutputPath;
							String newExt = GetImageExtensionFromPath(outputPath);
							if (newExt != null && newExt.length() > 0) {
								foutputPath  = PathUtils.withExtension(outputPath, newExt);
								(new File(outputPath)).renameTo(new File(foutputPath));
							} else {
								foutputPath = outputPath;
							}
                            // After the upload reply, the temporary file is deleted and the
                            // community user info is refreshed; any exception there is ignored.
                            SongtreeApi.UploadAvatar(foutputPath, true, SongtreeApi.GetUserToken(), new SongtreeApi.RequestListener() {
                                @Override
                                public void OnAvatarUploaded(RequestResult avatarResult) {
                                    try {
                                        (new File(foutputPath)).delete();
                                        SongtreeCommunityFragment.RefreshUserInfoStatic();
                                    } catch (Exception e ) {}
                                }
                            });
                        }
                    }
                };
                downloadTask.execute(imageUrl);
            }
        }

        @Override
        public void OnRegisterRequestCompleted(String screenname, LoginResult result) {
            if (result == null) {
                // As with login, a null result offers a retry of the cloned request in the error
                // box.
                ShowErrorBox("Can't complete registration", CloneCurrentRequest());
                return;
            }
            if (!result.valid) {
                ShowLoginErrorDialog(result.errorCode, nString.get(65284) + ": " + nString.get(40078), result.errorDescription);
                return;
            }
            QuickAlert.ShortToast(nString.get(65284) + ": " + nString.get(65292));
            if (listener != null) {
                listener.OnLoginChanged(SongtreeLoginDialog.this, result);
            }
            Dismiss(false);
            if (continuation != null) {
                continuation.OnLoginResult(false);
                continuation = null;
            }
            // The subscription check only runs in the studio build and only if a purchase listener
            // has been installed.
            if (DiapasonApp.IsStudioStatic()) {
				if (loginPurchaseListener != null) {
                    loginPurchaseListener.VerifyExistingSubscriptions();
                }
            }
            SongtreeCommunityFragment.RefreshLoginBar(result);
        }

        //User info received
        @Override
        public void OnUserInfoReceived(int currentRequest, UserInfo info) {
            if (info == null || !info.valid) {
                QuickAlert.ShortToast("Can't complete registration, please retry");
                return;
            }
            String email = ((EditText)FindView(R.id.songtree_registration_email)).getText().toString();
            String pass = ((EditText)FindView(R.id.songtree_registration_password)).getText().toString();
            // Fields are read again here because the user may have edited them while the request
            // ran; empty values end the flow with no message.
            if (email != null && !email.isEmpty() && pass != null && !pass.isEmpty()) {
				// A loose check: the text only needs an "@" and a "." anywhere, so "a.b@c" passes
				// and "a@b" fails with a toast.
				if (email.contains("@") && email.contains(".")) {
					CheckBox checkBox = (CheckBox) FindView(R.id.checkbox_newsletter);
					SongtreeApi.Register(email, info.screenname, pass, SongtreeApi.GetUserToken(), apiListener, checkBox.isChecked());
				} else {
					QuickAlert.ShortToast(nString.get(65293));
				}
            }
        }
    };
    /**
     * Holds the request between a retry click and the end of server setup.
     */
    private SongtreeApi.SongtreeAsyncRequest requestToRetry = null;
    //Listener used for retry when server is not responding
    private SongtreeApi.RequestListener requestRetryListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnServerSetupCompleted(boolean success) {
            if (success) {
                // The field is cleared before Exec so that a new failure can store its own request
                // without being overwritten.
                SongtreeApi.SongtreeAsyncRequest request = requestToRetry;
                requestToRetry = null;
                if (request != null) {
                    request.Exec();
                }
            } else {
                // The same request is handed back to the error box, so the user can press retry
                // again.
                ShowErrorBox("Cannot talk to Songtree server!", requestToRetry);
            }
        }
    };

    /**
     * Set by the Facebook profile reply or by Google's photo URL, and read once by apiListener
     * after a login succeeds.
     */
    private String lastFacebookImageUrl = null;

    /**
     * Every outcome clears the pending flag that the visible Facebook button sets before it starts
     * the login.
     */
    FacebookCallback<com.facebook.login.LoginResult> fbCallback = new FacebookCallback<com.facebook.login.LoginResult>() {
        @Override
        public void onCancel() {
            DiapasonApp.SetFacebookLoginPending(false);
        }

        @Override
        public void onError(FacebookException e) {
            DiapasonApp.SetFacebookLoginPending(false);
            QuickAlert.ShortToast("Can't login with facebook! Please retry...");
        }

        @Override
        public void onSuccess(com.facebook.login.LoginResult loginResult) {
            DiapasonApp.SetFacebookLoginPending(false);
            final AccessToken accessToken = loginResult.getAccessToken();
            GraphRequest.GraphJSONObjectCallback cb = new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // The Graph reply arrives asynchronously and may land after the dialog's
                    // activity is gone.
                    if (getActivity() == null) {
                        return;
                    }
                    if (getActivity().isFinishing()) {
                        return;
                    }
                    final AccessToken currentToken = AccessToken.getCurrentAccessToken();
                    // Both a current token and a profile object are needed: the token is sent to
                    // the server, and the profile supplies email and name.
                    if (currentToken == null || object == null) {
                        QuickAlert.ShortToast("Facebook login failed!");
                        return;
                    }
                    final String email = object.optString("email");
                    final String name = object.optString("name");
                    JSONObject imageObject = object.optJSONObject("picture");
                    // Walks picture.data and skips the generic silhouette image, so only a real
                    // photo is queued for avatar import.
                    if (imageObject != null) {
                        JSONObject dataObject = imageObject.optJSONObject("data");
                        if (dataObject != null) {
                            boolean isSilhouette = dataObject.optBoolean("is_silhouette");
                            if (!isSilhouette) {
                                String url = dataObject.optString("url");
                                if (url != null && url.length() > 0) {
                                    lastFacebookImageUrl = url;
                                }
                            }
                        }
                    }
                    // The first attempt passes false for both flags; a failure is taken to mean
                    // the account may not exist yet.
                    SongtreeApi.LoginWithFacebook(email, currentToken.getToken(), name, false, false, new SongtreeApi.RequestListener() {
                        private void retryFacebookLogin(boolean createAccount) {
                            // The retry sends its reply straight to apiListener, so a success
                            // follows the normal login path.
                            SongtreeApi.LoginWithFacebook(email, currentToken.getToken(), name, createAccount, true, apiListener);
                        }

                        @Override
                        public void OnLoginRequestCompleted(LoginResult result) {
                            if (result != null && result.valid) {
                                apiListener.OnLoginRequestCompleted(result);
                            } else {
                                //maybe user does not exist, let's try again creating the account
                                ShowCreateAccountOptinConfirmation(new CreateAccountOptinConfirmationCallback() {
                                    @Override
                                    public void ConfirmCreateAccount(boolean withOptin) {
                                        retryFacebookLogin(withOptin);
                                    }
                                });
                            }
                        }
                    });
                }
            };
            Bundle bundle;
            // Graph "me" request whose fields parameter asks for the id, name, email and a large
            // picture.
            GraphRequest request = GraphRequest.newMeRequest(accessToken, cb);
            bundle = new Bundle();
            bundle.putString("fields", "id,name,email,picture.type(large)");
            request.setParameters(bundle);
            request.executeAsync();
        }
    };

    /**
     * Same as the four-argument overload with forntrack set to false.
     */
    public static SongtreeLoginDialog CreateAndShow(Activity activity,
                                                    SongActionContinuation continuation,
                                                    boolean isInitialOnBoarding) {
        return CreateAndShow(activity, continuation, isInitialOnBoarding, false);
    }

    public static SongtreeLoginDialog CreateAndShow(Activity activity,
                                                    SongActionContinuation continuation,
                                                    boolean isInitialOnBoarding,
                                                    boolean forntrack) {
        // Returns null when the activity is finishing or the transaction throws
        // IllegalStateException, for example after the activity has saved its state.
        try {
            if (activity.isFinishing()) {
                return null;
            }
            FragmentTransaction ft = activity.getFragmentManager()
                    .beginTransaction();
            Fragment prev = activity.getFragmentManager()
                    .findFragmentByTag(THE_TAG);
                // Any earlier instance under THE_TAG is removed in the same transaction, so only
                // one login dialog is shown at a time.
                if (prev != null && prev.isAdded()) {
                    ft.remove(prev);
                }
            SongtreeLoginDialog loginDialog = new SongtreeLoginDialog();
            loginDialog.initialOnboarding = isInitialOnBoarding;
            loginDialog.fornTrack = forntrack;
            SongtreeApi.SetCurrentLoginIsFornTrack(forntrack);
            loginDialog.show(ft, THE_TAG);
            loginDialog.continuation = continuation;
            return loginDialog;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Records whether this dismissal counts as a cancel for onDismiss; dismissAllowingStateLoss
     * allows closing even after state has been saved.
     */
    private void Dismiss(boolean isCancelled) {
        this.isCancelled = isCancelled;
        try {
            dismissAllowingStateLoss();
        } catch (IllegalStateException e) {
            nTrackLog.d("SongtreeLogin", "IllegalStateException on dismiss");
        }
    }

    public void SetListener(LoginDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        HandleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Public so a host activity can forward results. Returns true when the Facebook callback
     * manager or the Google branch handled the result, and false for any other request code.
     */
    public boolean HandleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("g", "login dialog's onActivityResult");
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            Log.d("g", "activity result handled by facebook callback manager");
            return true;
        }
        // Must equal the request code that GoogleSignin.Connect passes to startActivityForResult.
        final int RC_SIGN_IN = 0;
        if (requestCode == RC_SIGN_IN) {
            // A failed result is still passed on; the failed task then makes updateUI receive null
            // and stop.
            if (resultCode != Activity.RESULT_OK) {
                Log.e("g", "google login result NOT ok...");
                googleSignin.mSignInClicked = false;
            }
            googleSignin.handleSignInResult(data);
            return true;
        }
        return false;
    }

    /**
     * Returns null until onCreateView has produced a view; most callers cast and use the result
     * without a check.
     */
    private TextView FindTextView(int id) {
        if (getView() == null) {
            return null;
        }
        return (TextView) getView().findViewById(id);
    }

    private View FindView(int id) {
        if (getView() == null) {
            return null;
        }
        return getView().findViewById(id);
    }

    /**
     * True if either login field holds text, which decides whether switching to create-account
     * first asks for confirmation.
     */
    private boolean HasLoginFieldsToClear() {
        EditText emailText = (EditText)FindView(R.id.songtree_login_email);
        EditText passwordText = (EditText)FindView(R.id.songtree_login_password);
        return (emailText != null && emailText.getText() != null && emailText.getText().length() > 0) ||
               (passwordText != null && passwordText.getText() != null && passwordText.getText().length() > 0);
    }

    /**
     * The Facebook LoginButton stays hidden; clicking the styled button calls performClick on it.
     * setFragment sends the SDK's activity result to this fragment's onActivityResult.
     */
    private void SetupFacebookButton() {
        //Create a hidden button and use its click event to launch facebook login
        LoginButton fbLoginButton = GetFbButton();
        List<String> permissionNeeds = Arrays.asList("public_profile", "email");
        fbLoginButton.setReadPermissions(permissionNeeds);
        fbLoginButton.setFragment(this);
		callbackManager = CallbackManager.Factory.create();
        fbLoginButton.registerCallback(callbackManager, fbCallback);
        //Adjust font for button icon
        FindTextView(R.id.songtree_login_facebook_icon).setTypeface(Font.Awesome(getActivity()));
        //Make the hidden button act as sibiling
        FindView(R.id.songtree_login_facebook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiapasonApp.SetFacebookLoginPending(true);
                GetFbButton().performClick();
            }
        });
    }

    private LoginButton GetFbButton() {
        return (LoginButton)FindView(R.id.songtree_login_facebook_hidden_btn);
    }

    /**
     * The Google client is built here, during onViewCreated, so Connect can only run after the
     * view exists.
     */
    private void SetupGoogleButton() {
        FindView(R.id.songtree_login_google_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleButtonClicked();
            }
        });
        googleSignin.SetupGoogleApiClient();
    }

    private void GoogleButtonClicked() {
        Log.d("g", "Google login button clicked");
        googleSignin.mSignInClicked = true;
        googleSignin.Connect();
    }

    /**
     * If either field is empty nothing happens and no message is shown; the reply goes to
     * apiListener.
     */
    private void OnLoginClicked() {
        String email = ((EditText) FindView(R.id.songtree_login_email)).getText().toString();
        String pass = ((EditText) FindView(R.id.songtree_login_password)).getText().toString();
        if (email != null && !email.isEmpty() && pass != null && !pass.isEmpty()) {
            SongtreeApi.Login(email, pass, apiListener);
        }
    }

    /**
     * Asks the server about the screen name first: an invalid name or a name that is taken shows a
     * long toast, and a free name is remembered before the dialog moves to the
     * complete-registration panel.
     */
    private void OnCreateAccountClicked() {
        final String screenname = ((EditText) FindView(R.id.songtree_create_username)).getText()
                .toString();
        if (screenname != null && !screenname.isEmpty()) {
            SongtreeApi.CheckScreenName(screenname, new SongtreeApi.RequestListener() {
                @Override
                public void OnScreenNameChecked(boolean isValid, boolean isExisting, String checkedName) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (!isValid) {
                        Toast.makeText(getActivity(), nString.get(65248), Toast.LENGTH_LONG).show();
                    } else {
                        if (isExisting) {
                            Toast.makeText(getActivity(),
                                    nString.get(920).replace("{TAG}", "'" + screenname + "'"),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            lastScreenname = screenname;
                            SetMode(LoginDialogMode.CompleteRegistration);
                        }
                    }
                }
            });
        }
    }

    /**
     * Three outcomes: in third-party mode, the stored callback gets the newsletter checkbox value;
     * with a token, user info is fetched first; otherwise a new account is registered.
     */
    private void OnCompleteRegistrationClicked() {
        if (currentMode == LoginDialogMode.CompleteRegistrationThirdPartyLogin) {
            //From third party login completion
            CheckBox checkBox = (CheckBox) FindView(R.id.checkbox_newsletter);
            createAccountOptinConfirmationCallback.ConfirmCreateAccount(checkBox.isChecked());
            return;
        }
        // Without a checked screen name or a token, the dialog goes back to the create-account
        // panel.
        if (lastScreenname == null && !SongtreeApi.HaveUserToken()) {
            SetMode(LoginDialogMode.CreateAccount);
			RefreshMode();
            return;
        }
        String email = ((EditText) FindView(R.id.songtree_registration_email)).getText().toString();
        String pass = ((EditText) FindView(R.id.songtree_registration_password)).getText().toString();
        if (email != null && !email.isEmpty() && pass != null && !pass.isEmpty()) {
			if (email.contains("@") && email.contains(".")) {
				CheckBox checkBox = (CheckBox) FindView(R.id.checkbox_newsletter);
				// With a token, OnUserInfoReceived registers using the server's screen name;
				// without one, Register uses lastScreenname and an empty token. -1 is the request
				// number passed to GetUserInfo.
				if (SongtreeApi.GetUserToken() != null && SongtreeApi.GetUserToken().length() > 0) {
					SongtreeApi.GetUserInfo(SongtreeApi.GetUserToken(), -1, apiListener);
				} else {
					SongtreeApi.Register(email, lastScreenname, pass, "", apiListener, checkBox.isChecked());
				}
			} else {
				QuickAlert.ShortToast(nString.get(65293));
			}
        }
    }

    /**
     * Pending requests are cancelled first so that no reply acts on a dismissed dialog. Only a
     * cancelled dismissal notifies the listener and the continuation.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        apiListener.CancelAllRequests();
        if (this.listener != null && isCancelled) {
            listener.OnLoginDialogCancelled(SongtreeLoginDialog.this);
        }
        if (isCancelled && continuation != null) {
            continuation.OnLoginResult(true);
            continuation = null;
        }
        super.onDismiss(dialog);
        // After any dismissal with a token, outside the fornTrack flow, genre selection is shown;
        // a saved filter tag is sent to the server only after a successful login.
        if (!fornTrack && SongtreeApi.HaveUserToken()) {
            SelectGenreFragment.CreateAndShow(getActivity(), false);
            String str = PrefManager.LoadString("Song filter tag");
            if (str.length() > 0) {
                if (!isCancelled) {
                    SongtreeApi.SetGenresOptout(str, new SongtreeApi.RequestListener() {
                        @Override
                        public void OnGenreOptoutSet() {}
                    });
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The width comes from RenderingUtils.GetDialogWidth(450) and the height wraps the
        // content; this runs in onStart because the dialog window exists by then.
        getDialog().getWindow().setLayout(RenderingUtils.GetDialogWidth(450), WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onStop() {
        super.onStop();
        googleSignin.Disconnect();
    }

    /**
     * Shows the message in the layout's RequestErrorBox with the request for retry and hides its
     * settings action; without a view or box it does nothing.
     */
    private void ShowErrorBox(String message, SongtreeApi.SongtreeAsyncRequest request) {
        if (getView() != null) {
            RequestErrorBox box = (RequestErrorBox)getView().findViewById(R.id.error_box);
            if (box != null) {
                try {
                    box.Show(message, request);
                    box.ShowAction(RequestErrorBox.Action.SETTINGS, false);
                } catch (NullPointerException e) {
                    nTrackLog.d("SongtreeLoginDialog", "Null pointer in ShowErrorBox");
                }
            }
        }
    }
    @Override
    public void OnRequestErrorActionButtonClicked(RequestErrorBox.Action setting, SongtreeApi.SongtreeAsyncRequest currentRequest) {
        // Only the retry action is handled; a null request has nothing to retry.
        if (setting != RequestErrorBox.Action.RETRY) {
            return;
        }
        if (currentRequest == null) {
            return;
        }
        requestToRetry = currentRequest;
        // The server setup is redone before the retry; requestRetryListener runs the stored
        // request once setup finishes.
        SongtreeApi.SetupServers(requestRetryListener);
    }

    /**
     * Known error codes get fixed text, and both -105 and -115 map to the same message. Any other
     * code, for example -7, gives "An error occured. Error code: -7 [" followed by the server
     * description and "]".
     */
    private void ShowLoginErrorDialog(int errorCode, String title, String message) {
        String msg = "An error occured. Error code: " + errorCode + " [" + message + "]";
        switch (errorCode) {
            case -1004:
                msg = "Wrong password.";
                break;
            case -1002:
                msg = "Unknown Email.";
                break;
            case -124:
                msg = "Email already registered.";
                break;
            case -105:
            case -115:
                msg = "User name already in use.";
                break;
        }
        QuickAlert.Info(title, msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.songtree_login_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the tracker created in onCreate.
        fbTokenTracker.stopTracking();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView inflates the layout that holds the Facebook LoginButton.
        DiapasonApp.InitializeFacebookSdk(getActivity());
        setStyle(STYLE_NO_TITLE, 0 /*Use default theme*/);
        fbTokenTracker = new AccessTokenTracker() {
            @Override
            public void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
            }
        };
    }

    /**
     * The mode is stored even when no view exists yet; onViewCreated then applies it through
     * RefreshMode.
     */
    public void SetMode(LoginDialogMode mode) {
        currentMode = mode;
        RefreshMode();
    }

    private void SetTitleBar(int icon, String text) {
        if (FindTextView(R.id.title_bar_text) != null) {
            FindTextView(R.id.title_bar_text).setText(text);
            FindTextView(R.id.title_bar_icon).setText(icon);
        }
    }

    /**
     * Each mode shows one panel and hides the rest. The third-party mode hides the email and
     * password fields because the identity comes from the social account, which leaves only the
     * checkboxes and OK. Login is also the default branch.
     */
    private void RefreshMode() {
        if (getView() == null) {
            return;
        }
        switch (currentMode) {
            case CreateAccount:
                SetTitleBar(R.string.fa_user, nString.get(65281));
                FindView(R.id.login_panel).setVisibility(View.GONE);
                FindView(R.id.login_complete_registration_panel).setVisibility(View.GONE);
                FindView(R.id.login_create_account_panel).setVisibility(View.VISIBLE);
                FindView(R.id.login_social_buttons).setVisibility(View.GONE);
                FindView(R.id.songtree_login_manual).setVisibility(View.GONE);
                break;
            case CompleteRegistration:
                SetTitleBar(R.string.fa_check_circle, nString.get(65289));
                FindView(R.id.login_panel).setVisibility(View.GONE);
                FindView(R.id.login_create_account_panel).setVisibility(View.GONE);
                FindView(R.id.songtree_registration_email).setVisibility(View.VISIBLE);
                FindView(R.id.songtree_registration_password).setVisibility(View.VISIBLE);
                FindView(R.id.login_complete_registration_panel).setVisibility(View.VISIBLE);
                FindView(R.id.login_social_buttons).setVisibility(View.GONE);
                FindView(R.id.songtree_login_manual).setVisibility(View.GONE);
                FindView(R.id.button_spacer).setVisibility(View.GONE);
                break;
            case CompleteRegistrationThirdPartyLogin:
                SetTitleBar(R.string.fa_check_circle, nString.get(65289));
                FindView(R.id.login_panel).setVisibility(View.GONE);
                FindView(R.id.login_create_account_panel).setVisibility(View.GONE);
                FindView(R.id.login_complete_registration_panel).setVisibility(View.VISIBLE);
                FindView(R.id.button_spacer).setVisibility(View.VISIBLE);
                FindView(R.id.songtree_registration_email).setVisibility(View.GONE);
                FindView(R.id.songtree_registration_password).setVisibility(View.GONE);
                FindView(R.id.login_social_buttons).setVisibility(View.GONE);
                FindView(R.id.songtree_login_manual).setVisibility(View.GONE);
                break;
            case LoginWithEmail:
                SetTitleBar(R.string.fa_sign_in, nString.get(65285));
                FindView(R.id.login_complete_registration_panel).setVisibility(View.GONE);
                FindView(R.id.login_create_account_panel).setVisibility(View.GONE);
                FindView(R.id.login_panel).setVisibility(View.VISIBLE);
                FindView(R.id.login_social_buttons).setVisibility(View.GONE);
                FindView(R.id.songtree_login_manual).setVisibility(View.GONE);
                break;
            default:
            case Login:
                SetTitleBar(R.string.fa_sign_in, nString.get(65285));
                FindView(R.id.login_complete_registration_panel).setVisibility(View.GONE);
                FindView(R.id.login_create_account_panel).setVisibility(View.GONE);
                FindView(R.id.login_panel).setVisibility(View.GONE);
                FindView(R.id.login_social_buttons).setVisibility(View.VISIBLE);
                FindView(R.id.songtree_login_manual).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Finds the extension from the file's header bytes rather than its name. Returns an empty
     * string for a null path, an unrecognised header or an I/O error; otherwise returns the
     * extension with a leading dot.
     */
    public static String GetImageExtensionFromPath(String filePath) {
        if (filePath == null) {
            return "";
        }
        String type = "";
        try {
            File file = new File(filePath);
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            try {
                type = URLConnection.guessContentTypeFromStream(is);
            } finally {
                is.close();
            }
            if (type == null) {
                return "";
            }
            return "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(type);

        } catch (IOException ioException) {
            return "";
        }
    }

    /**
     * Fills labels and hints from nString; "[service]" in the shared label is replaced with
     * Google, Facebook or the email wording.
     */
    public void SetLocalizedStrings(View view) {
        TextView fbBtn = (TextView)view.findViewById(R.id.songtree_login_google_text);
        if (fbBtn != null) {
            fbBtn.setText(nString.get(65286).replace("[service]", "Google"));
        }
        fbBtn = (TextView)view.findViewById(R.id.songtree_login_facebook_text);
        if (fbBtn != null) {
            fbBtn.setText(nString.get(65286).replace("[service]", "Facebook"));
        }

        fbBtn = (TextView)view.findViewById(R.id.login_with_email);
        if (fbBtn != null) {
            fbBtn.setText(nString.get(65286).replace("[service]", nString.get(65287)));
        }
        fbBtn = (EditText)view.findViewById(R.id.songtree_registration_email);
        if (fbBtn != null) {
            fbBtn.setHint(nString.get(918));
        }
        fbBtn = (EditText)view.findViewById(R.id.songtree_registration_password);
        if (fbBtn != null) {
            fbBtn.setHint(nString.get(919));
        }
        fbBtn = (EditText)view.findViewById(R.id.songtree_create_username);
        if (fbBtn != null) {
            fbBtn.setHint(nString.get(65288));
        }

        nString.Text(view, R.id.login_already_member_complete, 65290);
        nString.Text(view, R.id.login_dial_or, 65152);
        CheckBox tos = (CheckBox)view.findViewById(R.id.checkbox_privacy);
        // The privacy text is HTML with a link, and LinkMovementMethod makes that link clickable
        // inside the checkbox label.
        tos.setText(Html.fromHtml(nString.get(916).replace("{PRIVACY_POLICY_TAG}", "<a href='https://vendor.example/privacy-policy.php'>" + nString.get(65328) + "</a>")));
        tos.setMovementMethod(LinkMovementMethod.getInstance());
        tos.setOnCheckedChangeListener(new DialogCheckListener(this, view, 1));
        nString.Button(view, R.id.songtree_registration_ok_btn, 58192);
        CheckBox newsletter = (CheckBox)view.findViewById(R.id.checkbox_newsletter);
        newsletter.setText(nString.get(917));

        nString.Button(view, R.id.songtree_create_account_ok_btn, 65301);
        nString.Button(view, R.id.songtree_login_ok_btn, 65284);
    }

	/**
	 * Static entry point that forwards to the private handler on the given dialog.
	 */
	public static void onPrivacyCheckedChanged(SongtreeLoginDialog dialog, View view, CompoundButton buttonView, boolean checked) {
		dialog.privacyCheckedChanged(view, buttonView, checked);
	}

	/**
	 * The registration OK button is enabled, and drawn in white on the normal background, only
	 * while the privacy box is checked.
	 */
	private void privacyCheckedChanged(View view, CompoundButton buttonView, boolean isChecked) {
		Button okButton = (Button)view.findViewById(R.id.songtree_registration_ok_btn);
		okButton.setEnabled(isChecked);
		okButton.setBackground(getActivity().getDrawable(isChecked ? R.drawable.rounded_corners : R.drawable.rounded_corners_grayed));
		okButton.setTextColor(isChecked ? Color.WHITE : Color.GRAY);
	}

	public static void onFirstTimeClicked(SongtreeLoginDialog dialog, View view) {
		dialog.firstTimeClicked(view);
	}

	private void firstTimeClicked(View view) {
		ConfirmClearLoginFieldsAndSetCreateAccountMode();
	}

	/**
	 * Confirmation is only asked when a login field has text; the positive button switches to
	 * create-account mode and the negative button just closes the alert.
	 */
	private void ConfirmClearLoginFieldsAndSetCreateAccountMode() {
		if (!HasLoginFieldsToClear()) {
			SetMode(LoginDialogMode.CreateAccount);
			return;
		}
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(nString.get(40396));
		alertDialogBuilder.setMessage(nString.get(57759)+"?");
		alertDialogBuilder.setPositiveButton(nString.get(318), new ClearFieldsConfirmListener(2, this));
		alertDialogBuilder.setNegativeButton(nString.get(304), null);
		alertDialogBuilder.show();
	}

	/**
	 * Static entry point that forwards to the private handler on the given dialog.
	 */
	public static void onClearFieldsConfirmed(SongtreeLoginDialog dialog, DialogInterface dialogInterface, int which) {
		dialog.clearFieldsConfirmed(dialogInterface, which);
	}

	private void clearFieldsConfirmed(DialogInterface dialogInterface, int which) {
		SetMode(LoginDialogMode.CreateAccount);
	}

	/**
	 * The callback stays stored until it is replaced; pressing OK on the third-party panel calls
	 * it with the newsletter checkbox value.
	 */
	public void ShowCreateAccountOptinConfirmation(CreateAccountOptinConfirmationCallback callback) {
        createAccountOptinConfirmationCallback = callback;
		SetMode(LoginDialogMode.CompleteRegistrationThirdPartyLogin);
	}

	public enum Event {
        FacebookLoginOk,
        GoogleLoginOk,
        SongtreeLoginOk,
    }

    /**
     * Each value maps to one panel layout in RefreshMode; a new dialog starts in Login.
     */
    public enum LoginDialogMode {
        Login,
        CreateAccount,
        CompleteRegistration,
        LoginWithEmail,
        CompleteRegistrationThirdPartyLogin;
    }

    /**
     * OnLoginChanged fires for each valid login or registration result; OnLoginDialogCancelled
     * fires only on a cancelled dismissal.
     */
    public static interface LoginDialogListener {
        public void OnLoginDialogCancelled(SongtreeLoginDialog dlg);

        public void OnLoginChanged(SongtreeLoginDialog dlg, LoginResult result);
    }

    /**
     * Called once per dialog: with true after a cancelled dismissal, and with false after a
     * successful login or registration.
     */
    public static interface SongActionContinuation {
        public void OnLoginResult(boolean canceled);
    }

    public static interface CreateAccountOptinConfirmationCallback {
        void ConfirmCreateAccount(boolean withOptin);
    }

    public static interface LoginPurchaseListener {
        public void VerifyExistingSubscriptions();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Facebook and Google buttons are set up first, which also creates callbackManager and
        // the Google client used later by activity results.
        SetupFacebookButton();
        SetupGoogleButton();
        if (!DiapasonApp.IsSongtree()) {
            FindView(R.id.textView3).setVisibility(View.GONE);
            FindView(R.id.login_logo).setVisibility(View.GONE);
        }
        if (FindTextView(R.id.title_bar_dismiss) != null) {
            FindTextView(R.id.title_bar_dismiss).setTypeface(Font.Awesome(getActivity()));
            FindTextView(R.id.title_bar_icon).setTypeface(Font.Awesome(getActivity()));
            FindView(R.id.title_bar_dismiss).setOnClickListener(this);
        }
        FindTextView(R.id.songtree_login_google_icon).setTypeface(Font.Awesome(getActivity()));
        Spanned awesomeTextAlready = Html.fromHtml("<i>" + nString.get(65283) + "  </i><u><font color=#14A29D>" + nString.get(65284) + "</font></u>");
        FindTextView(R.id.login_already_member).setText(awesomeTextAlready);
        Spanned awesomeText = Html.fromHtml(nString.get(65282) + "  <u><font color=#14A29D>" + nString.get(65281) + "</font></u>");
        FindTextView(R.id.login_first_time).setText(awesomeText);
        FindTextView(R.id.login_first_time_manual).setText(awesomeText);
        FindTextView(R.id.login_skip).setOnClickListener(this);
        if (fornTrack) {
            FindView(R.id.login_ntrack_label).setVisibility(View.VISIBLE);
        }
        nString.Text(getView(), R.id.login_ntrack_label, 65280);

        // Skip is only offered during initial onboarding outside the fornTrack flow; the close
        // icon is hidden during onboarding.
        getView().findViewById(R.id.login_skip).setVisibility(initialOnboarding && !fornTrack ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.title_bar_dismiss).setVisibility(initialOnboarding ? View.GONE : View.VISIBLE);
        if (fornTrack) {
            FindTextView(R.id.login_first_time).setText(nString.get(65282) + " " + nString.get(65281));
        }

        FindView(R.id.songtree_login_ok_btn).setOnClickListener(this);
        FindView(R.id.songtree_create_account_ok_btn).setOnClickListener(this);
        FindView(R.id.songtree_registration_ok_btn).setOnClickListener(this);
        FindView(R.id.login_first_time).setOnClickListener(new DismissDialogListener(5, this));
        FindView(R.id.login_already_member).setOnClickListener(this);
        FindView(R.id.login_with_email_lay).setOnClickListener(this);
        FindView(R.id.login_first_time_manual).setOnClickListener(this);
        FindView(R.id.privacy_policy).setOnClickListener(this);
        // Touching outside does not close the dialog, so it closes through the close icon, skip,
        // back or success.
        getDialog().setCanceledOnTouchOutside(false);
        ((RequestErrorBox)FindView(R.id.error_box)).SetListener(this);
        // Applies whatever mode was set before the view existed, then the localized strings are
        // filled in.
        RefreshMode();
        SetLocalizedStrings(view);
        TextView dialAlreadyMember = ((TextView)FindView(R.id.login_dial_already_member));
        dialAlreadyMember.setTypeface(Font.Awesome(getActivity()));
    }

	@Override
    public void onClick(View source) {
        switch (source.getId()) {
            // Opens the privacy page in an external viewer; any exception, such as having no app
            // to handle the intent, is ignored.
            case R.id.privacy_policy:
                try {
                    // URL you want to open
                    String url = "https://community.example/privacy-policy.php";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } catch (Exception titleClick) {
                }
                break;
            // Both the close icon and skip dismiss as a cancel, which notifies the listener and
            // the continuation in onDismiss.
            case R.id.title_bar_dismiss:
                Dismiss(true);
                break;
            case R.id.songtree_login_ok_btn:
                OnLoginClicked();
                break;
            case R.id.songtree_create_account_ok_btn:
                OnCreateAccountClicked();
                break;
            case R.id.songtree_registration_ok_btn:
                OnCompleteRegistrationClicked();
                break;
            case R.id.login_first_time_manual:
                SetMode(LoginDialogMode.CreateAccount);
                break;
            case R.id.login_with_email_lay:
            case R.id.login_with_email:
                SetMode(LoginDialogMode.LoginWithEmail);
                break;
            case R.id.login_already_member:
            case R.id.login_already_member_complete:
                SetMode(LoginDialogMode.Login);
                break;
            case R.id.login_skip:
                Dismiss(true);
                break;
        }
    }

    /**
     * Inner, not static, class, so it can call the fragment's startActivityForResult and set the
     * dialog's lastFacebookImageUrl.
     */
    public class GoogleSignin {
        String accountIdTokenForVerification;
        String email;
        String firstName;
        String lastName;
        boolean mIntentInProgress = false;
        GoogleSignInClient mGoogleSignInClient;

        /**
         * Set when the Google button is clicked and cleared by setup or by a result that is not
         * OK.
         */
        private boolean mSignInClicked = false;

        public void CheckReconnect() {
        }

        /**
         * Request code 0 must match RC_SIGN_IN in HandleActivityResult.
         */
        public void Connect() {
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), 0);
        }
        public void Disconnect() {
        }

        /**
         * Resets the click and intent flags and builds the client from the default sign-in options,
         * asking for the email and an ID token for the server client id.
         */
        public void SetupGoogleApiClient() {
            mSignInClicked = false;
            mIntentInProgress = false;
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .build();
            // Needs the activity, so setup can only succeed while the fragment is attached.
            mGoogleSignInClient = GoogleSignIn.getClient(SongtreeLoginDialog.this.getActivity(), gso);
        }

        /**
         * Success and failure both go through a Task so one handler covers them.
         */
        public void handleSignInResult(Intent data) {
            // The pending-intent flag is cleared before the result is read.
            mIntentInProgress = false;
            doHandleSigninResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }

        /**
         * getResult throws ApiException on failure; the failure is logged and updateUI(null)
         * returns without doing anything.
         */
        public void doHandleSigninResult(Task<GoogleSignInAccount> completedTask) {
            try {
                GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
                updateUI(acct);
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                Log.w(TAG, "signInResult:failed code=" + e.getStatusCode() +
                        " execption: " + e);
                updateUI(null);
            }
        }

        //Good place to do the connection to our server
        public void updateUI(GoogleSignInAccount account) {
            if (account == null) {
                return;
            }
            email = account.getEmail();
            accountIdTokenForVerification = account.getIdToken();
            firstName = account.getGivenName();
            lastName = account.getFamilyName();
            Uri photoUri = account.getPhotoUrl();
            // If the last "=" falls within the final four characters, everything after it becomes
            // "500". For example, "abc/p=s96" has length 9 and "=" at index 5, and 5 >= 5, so it
            // becomes "abc/p=500". Without an "=", the index is -1 and the URL is kept for any URL
            // of four or more characters.
            if (photoUri != null) {
                lastFacebookImageUrl = photoUri.toString();
                int idx = lastFacebookImageUrl.indexOf("=");
                if (idx >= lastFacebookImageUrl.length() - 4) {
                    lastFacebookImageUrl = lastFacebookImageUrl.substring(0, idx) + "=500";
                }
            }
            // First attempt with both trailing flags false; a failure shows the third-party panel,
            // and the retry passes the checkbox value and true, with replies going to apiListener.
            SongtreeApi.LoginWithGoogle(email,
                    accountIdTokenForVerification,
                    firstName + " " + lastName,
                    new SongtreeApi.RequestListener() {

                        private void retryGoogleLogin(boolean withOptin) {
                            SongtreeApi.LoginWithGoogle(email,
                                    accountIdTokenForVerification,
                                    firstName + " " + lastName,
                                    apiListener, withOptin, true);
                        }

                        @Override
                        public void OnLoginRequestCompleted(LoginResult result) {
                            // A valid result goes through apiListener, so Google logins share
                            // avatar import, dismissal and the continuation handling.
                            if (result != null && result.valid) {
                                apiListener.OnLoginRequestCompleted(result);
                            } else {
                                ShowCreateAccountOptinConfirmation(new CreateAccountOptinConfirmationCallback() {
                                    @Override
                                    public void ConfirmCreateAccount(boolean withOptin) {
                                        retryGoogleLogin(withOptin);
                                    }
                                });
                            }
                        }
                    }, false, false);
        }
    }

}
