/*
 * Builds a screen, usually hosted in a full-screen dialog, where the user picks recipients for a
 * song invitation and sends it through SongtreeApi. Typed text drives both a SearchFilterView
 * search and an email check that shows an add button. Picking a search result, pressing Done or
 * tapping that button adds a removable badge to a FlowLayout and records it in one of two maps
 * keyed by the badge view. Sending joins user ids and mails with '|' and hands them to SongtreeApi
 * with apiListener, whose callbacks fill in the song info and report the outcome to the Listener.
 * The dismissedWithoutInviting flag is shared by apiListener and the dialog's dismiss listener and
 * decides whether a dismissal counts as a cancel.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.FlowLayout;
import com.taltabex.common.RenderingUtils;
import com.taltabex.studio.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own TextWatcher for inputText, item-click listener for the search results and click
 * listener for every button and recipient badge, so onClick tells them apart by object identity.
 */
public class InviteView extends LinearLayout implements
	TextWatcher,
	AdapterView.OnItemClickListener,
	View.OnClickListener
{
	/**
	 * InvitationCompleted and InvitationFailed come from apiListener after a send;
	 * InvitationCancelled comes from the dialog's dismiss listener, which passes a null view.
	 */
	public enum Event {
		InvitationCompleted,
		InvitationFailed,
		InvitationCancelled
	}
	public interface Listener {
		void OnInviteEvent(InviteView view, Event event);
	}

	private static final int RECIPIENTS_ID = 1;
	private static final int SEND_ID = 2;
	private static final int INPUTTEXT_ID = 3;
	private static final int FILTER_ID = 4;
	private static final int ADDMAIL_ID = 5;
	private static final int TITLE_ID = 6;
	private static final int SONG_ID = 7;
	private static final int SEND_2_ID = 8;
	private static final int SKIP_ID = 9;

	// custom listener
	private Listener listener = null;
	/**
	 * Set by SetContainerDialog; while it is null, Skip and a successful send close nothing.
	 */
	private Dialog containerDialog = null;

	// app views
	private SearchFilterView filterList;
	private TextView songTitle;
	private FlowLayout recipientsContainer;
	private EditText inputText;
	private ImageButton sendButton;
	private Button sendButtonBottom;
	private Button skipButtonBottom;
	private Button addMailButton;
	private TextView title;
	private ImageView titleIcon;

	// song the invitations are sent for
	private SongInfo sInfo = null;

	// holds selected recipients
	private Map<View, SearchResult> userRecipients = new HashMap<View, SearchResult>();
	/**
	 * Both maps are keyed by the badge view returned from AddRecipientButton, so a badge click in
	 * onClick can find and remove its entry; a badge is stored in at most one map.
	 */
	private Map<View, String> mailRecipients = new HashMap<View, String>();

	// whether the dialog may be left without sending invitations
	private boolean allowSkipping;

	// used to confirm in dialog listener we didn't send invites
	boolean dismissedWithoutInviting;

	// close icon shown on recipient buttons, created once
	private Drawable closeDrawable;

	/**
	 * Built in each constructor; it receives both the song info lookup started by SetSong and the
	 * send result from SendInvitations.
	 */
	private SongtreeApi.RequestListener apiListener;

	/**
	 * Each constructor inflates the layout before building apiListener, then sets allowSkipping
	 * and dismissedWithoutInviting to true, so a new view reports any dismissal as a cancel until
	 * a send succeeds.
	 */
	public InviteView(Context context) {
		super(context);
		SetupViewXml();
		apiListener = new SongtreeApi.RequestListener() {
			@Override
			public void OnSongInfoRetrieved(SongInfo sInfo) {
				// A null or invalid result leaves the current sInfo as it was, so SendInvitations
				// keeps refusing with its no-song toast if none was set.
				if (sInfo == null || !sInfo.valid)
					Toast.makeText(getContext(), "Can't get song informations, please retry!", Toast.LENGTH_SHORT).show();
				else
					SetSongInfo(sInfo);
			}
			@Override
			public void OnSongInvitationSent(boolean completed, int statusCode) {
				// Codes 5 and SCREEN_NAME_IN_USE_SIMPLE also count as a successful report, close
				// the dialog and raise InvitationCompleted like a completed send.
				boolean validReport = (completed || statusCode == 5 || statusCode == LoginResult.SCREEN_NAME_IN_USE_SIMPLE);
				String completionStatus = validReport ? "Invitations sent!" : "Something went wrong sending invitations, please retry";
				Toast.makeText(getContext(), completionStatus, Toast.LENGTH_SHORT).show();
				// Failed reports also reach the listener, but the dialog stays open so the user
				// can send again.
				if (listener != null)
					listener.OnInviteEvent(InviteView.this, validReport ? Event.InvitationCompleted : Event.InvitationFailed);
				if (validReport && containerDialog != null && containerDialog.isShowing()) {
					// Cleared before dismiss so the dismiss listener in SetContainerDialog does
					// not also report InvitationCancelled.
					dismissedWithoutInviting = false;
					containerDialog.dismiss();
				}
			}
		};
		allowSkipping = true;
		dismissedWithoutInviting = true;
		closeDrawable = null;
	}
	/**
	 * Same setup as the single-argument constructor, with the attributes passed on to
	 * LinearLayout.
	 */
	public InviteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SetupViewXml();
		apiListener = new SongtreeApi.RequestListener() {
			@Override
			public void OnSongInfoRetrieved(SongInfo sInfo) {
				if (sInfo == null || !sInfo.valid)
					Toast.makeText(getContext(), "Can't get song informations, please retry!", Toast.LENGTH_SHORT).show();
				else
					SetSongInfo(sInfo);
			}
			@Override
			public void OnSongInvitationSent(boolean completed, int statusCode) {
				boolean validReport = (completed || statusCode == 5 || statusCode == LoginResult.SCREEN_NAME_IN_USE_SIMPLE);
				String completionStatus = validReport ? "Invitations sent!" : "Something went wrong sending invitations, please retry";
				Toast.makeText(getContext(), completionStatus, Toast.LENGTH_SHORT).show();
				if (listener != null)
					listener.OnInviteEvent(InviteView.this, validReport ? Event.InvitationCompleted : Event.InvitationFailed);
				if (validReport && containerDialog != null && containerDialog.isShowing()) {
					dismissedWithoutInviting = false;
					containerDialog.dismiss();
				}
			}
		};
		allowSkipping = true;
		dismissedWithoutInviting = true;
		closeDrawable = null;
	}
	/**
	 * Same setup again, with the attributes and default style passed on to LinearLayout.
	 */
	public InviteView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		SetupViewXml();
		apiListener = new SongtreeApi.RequestListener() {
			@Override
			public void OnSongInfoRetrieved(SongInfo sInfo) {
				if (sInfo == null || !sInfo.valid)
					Toast.makeText(getContext(), "Can't get song informations, please retry!", Toast.LENGTH_SHORT).show();
				else
					SetSongInfo(sInfo);
			}
			@Override
			public void OnSongInvitationSent(boolean completed, int statusCode) {
				boolean validReport = (completed || statusCode == 5 || statusCode == LoginResult.SCREEN_NAME_IN_USE_SIMPLE);
				String completionStatus = validReport ? "Invitations sent!" : "Something went wrong sending invitations, please retry";
				Toast.makeText(getContext(), completionStatus, Toast.LENGTH_SHORT).show();
				if (listener != null)
					listener.OnInviteEvent(InviteView.this, validReport ? Event.InvitationCompleted : Event.InvitationFailed);
				if (validReport && containerDialog != null && containerDialog.isShowing()) {
					dismissedWithoutInviting = false;
					containerDialog.dismiss();
				}
			}
		};
		allowSkipping = true;
		dismissedWithoutInviting = true;
		closeDrawable = null;
	}

	/**
	 * The caller must store the returned view in one of the recipient maps, since onClick only
	 * removes badges it finds there.
	 */
	private View AddRecipientButton(String recipientInfo) {
		SetupCloseDrawable();
		int paddingPix = RenderingUtils.DipToPix(4);

		TextView button = new TextView(getContext());
		button.setBackgroundResource(R.drawable.songtree_badge_bg_bright);
		button.setCompoundDrawables(null, null, closeDrawable, null);
		button.setCompoundDrawablePadding(paddingPix);
		button.setPadding(paddingPix, paddingPix, paddingPix, paddingPix);
		button.setText(recipientInfo);
		button.setTextSize(13);

		// The same DipToPix(3) value is passed as both FlowLayout.LayoutParams arguments.
		int sizeDIP = RenderingUtils.DipToPix(3);
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(sizeDIP, sizeDIP);
		button.setLayoutParams(lp);
		button.setOnClickListener(this);

		recipientsContainer.addView(button);
		recipientsContainer.setVisibility(View.VISIBLE);
		return button;
	}

	private Spannable GetInputText() {
		return inputText.getText();
	}

	private void HideKeyboard() {
		// Uses this view if it holds focus, else its direct focused child; with neither, nothing
		// is hidden.
		View currentFocus = isFocused() ? this : getFocusedChild();
		if (currentFocus == null)
			return;
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
	}

	private void RemoveRecipientButton(View recipient) {
		recipientsContainer.removeView(recipient);
		// Hides the container once the last badge is gone, matching the GONE state it starts with
		// in SetupViewXml.
		if (recipientsContainer.getChildCount() == 0)
			recipientsContainer.setVisibility(View.GONE);
	}

	private void SetInputText(String text) {
		// change the text without triggering this view's own TextWatcher
		inputText.removeTextChangedListener(this);
		inputText.setText(text);
		// Re-adding the watcher right away keeps later typing wired to onTextChanged; without the
		// removal, clearing the field would rerun the search with empty text and recheck it as an
		// email.
		inputText.addTextChangedListener(this);
	}

	private void SetupCloseDrawable() {
		// Loaded once and shared by every badge; its bounds are set to an 11 dp square here
		// because setCompoundDrawables draws with the drawable's own bounds.
		if (closeDrawable != null) return;

		Resources r = getResources();
		closeDrawable = r.getDrawable(R.drawable.close_circled);
		int sizeDIP = RenderingUtils.DipToPix(11);
		closeDrawable.setBounds(0, 0, sizeDIP, sizeDIP);
	}

	/**
	 * Runs from every constructor before the other fields are assigned; the bottom Send and Skip
	 * buttons, the add-mail button and the recipients container all start GONE until
	 * ShowBottomSendButton, typed text or a new badge shows them.
	 */
	private void SetupViewXml() {
		setBackgroundResource(R.color.songtree_background);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setOrientation(LinearLayout.VERTICAL);

		// Inflating with this view as the root adds the layout's views as its children, so the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.songtree_invite, this);

		skipButtonBottom = (Button)findViewById(R.id.invite_skip_button);
		skipButtonBottom.setOnClickListener(this);
		skipButtonBottom.setVisibility(View.GONE);
		sendButtonBottom = (Button)findViewById(R.id.invite_send_button_bottom);
		sendButtonBottom.setOnClickListener(this);
		sendButtonBottom.setVisibility(View.GONE);
		title = (TextView)findViewById(R.id.invite_title);
		titleIcon = (ImageView)findViewById(R.id.invite_icon);
		songTitle = (TextView)findViewById(R.id.invite_song_title);
		recipientsContainer = (FlowLayout)findViewById(R.id.invite_recipients);
		recipientsContainer.setVisibility(View.GONE);
		sendButton = (ImageButton)findViewById(R.id.invite_send_button);
		sendButton.setOnClickListener(this);
		inputText = (EditText)findViewById(R.id.invite_input_text);
		inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Returns AddMailRecipient's result, so a rejected or duplicate address leaves
					// the action unconsumed and the editor applies its default Done handling.
					return AddMailRecipient(GetInputText().toString());
				}
				return false;
			}
		});
		addMailButton = (Button)findViewById(R.id.invite_add_mail);
		addMailButton.setVisibility(View.GONE);
		addMailButton.setOnClickListener(this);
		filterList = (SearchFilterView)findViewById(R.id.invite_search_filter);
		// Restricts the filter view to the Users, Contacts and Following filters.
		filterList.Show(Arrays.asList(new SearchFilterView.Filter[] {
			SearchFilterView.Filter.Users,
			SearchFilterView.Filter.Contacts,
			SearchFilterView.Filter.Following
		}));
		filterList.setOnItemClickListener(this);

		inputText.addTextChangedListener(this);
		// Sets an email keyboard layout only; the text is still checked by IsValidEmail.
		inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	private void ShowAddMailButton(boolean show) {
		if (addMailButton == null) return;
		addMailButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void ShowKeyboard() {
		// The keyboard is requested only if inputText actually took focus, and the call is posted
		// so it runs after the current message.
		if (inputText.requestFocus()) {
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			inputText.post(() -> imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT));
		}
	}


	// Shows the invite dialog for an uploaded song, unless the user opted out
	public static boolean PrepareShow(final Activity activity, final int songId) {
		// A zero id is rejected before any dialog or request is made, and false tells the caller
		// nothing was shown.
		if (songId == 0) {
			Log.d("InviteView", "Invalid Song id");
			return false;
		}
		// A user whose last known info opts out gets no dialog; with no user info at all the
		// dialog is still shown.
		if (SongtreeCommunityFragment.lastUserInfo != null && SongtreeCommunityFragment.lastUserInfo.OptOutInviteOnUpload())
			return false;
		// Skipping is allowed unless lastUserInfo exists with forceInvite set; forceInvite true
		// gives allowSkipping false, which hides Skip and turns off outside-touch dismissal.
		boolean firstUpload = (SongtreeCommunityFragment.lastUserInfo == null || !SongtreeCommunityFragment.lastUserInfo.forceInvite);
		ShowInDialog(activity, songId, firstUpload, false, new InviteView.Listener() {
			@Override
			public void OnInviteEvent(InviteView view, InviteView.Event event) {
				// Failed sends are ignored here; a completed send or a dismissal without sending
				// both go on to OnSongUploaded.
				if (event != InviteView.Event.InvitationCompleted && event != InviteView.Event.InvitationCancelled) return;
				SongtreeCommunityFragment.OnSongUploaded(activity);
			}
		});
		return true;
	}

	/**
	 * The call order matters: ShowBottomSendButton must run before SetAllowSkipping, which only
	 * shows Skip once the bottom Send button is visible, and requestWindowFeature must come before
	 * setContentView as Android requires.
	 */
	public static Dialog ShowInDialog(
		Context context, int songId, boolean allowSkipping, boolean noInviteSent, Listener listener)
	{
		Dialog d = new Dialog(context);
		InviteView iView = new InviteView(context);
		iView.SetListener(listener);
		// Starts the asynchronous song lookup; sInfo and the song title are filled in later by
		// apiListener.
		iView.SetSong(songId);
		iView.ShowBottomSendButton(true);
		iView.SetContainerDialog(d);
		iView.SetAllowSkipping(allowSkipping, noInviteSent);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(iView);
		d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Outside touches dismiss only when skipping is allowed, and such a dismissal is reported
		// as InvitationCancelled.
		d.setCanceledOnTouchOutside(allowSkipping);
		d.show();
		return d;
	}


	//
	// State management
	//

	boolean AddMailRecipient(String mail) {
		if (!IsValidEmail(mail)) {
			Toast.makeText(getContext(), "Sorry, invalid email!", Toast.LENGTH_SHORT).show();
			return false;
		}

		mail = mail.trim();

		// A duplicate address returns false with no toast and leaves the typed text for the caller
		// to handle.
		boolean duplicate = false;
		for (String m : mailRecipients.values()) {
			if (m.equals(mail))
				duplicate = true;
		}
		if (duplicate) return false;

		// Only a new valid address gets a badge; the input is then cleared and the add button
		// hidden.
		View v = AddRecipientButton(mail);
		mailRecipients.put(v, mail);
		SetInputText("");
		ShowAddMailButton(false);
		return true;
	}

	/**
	 * Drops both maps and every badge; SetSongInfo calls it when the view switches to a different
	 * song.
	 */
	void ClearRecipients() {
		mailRecipients.clear();
		userRecipients.clear();

		recipientsContainer.removeAllViews();
		recipientsContainer.setVisibility(View.GONE);
	}

	boolean IsValidEmail(String email) {
		String[] e_split = email.split("@");
		if (e_split.length != 2) return false;
		String[] domain = e_split[1].split("\\.");
		if (domain.length < 2) return false;
		return domain[domain.length - 1].length() > 1;
	}

	void SendInvitations() {
		// Each check returns before any request is made; with no recipients at all it returns
		// without a message.
		if (!SongtreeApi.HaveUserToken()) {
			Toast.makeText(getContext(), "Log-in to send invitations", Toast.LENGTH_SHORT).show();
			return;
		}
		if (sInfo == null) {
			Toast.makeText(getContext(), "Error: no song for invitation!", Toast.LENGTH_SHORT).show();
			return;
		}
		boolean hasUsers = !userRecipients.isEmpty();
		boolean hasMails = !mailRecipients.isEmpty();
		if (!(hasUsers || hasMails))
			return;
		// Analytics fire only in the bottom-button layout used by ShowInDialog; the value is 2
		// when Skip is also shown, otherwise 1.
		if (sendButtonBottom.getVisibility() == View.VISIBLE) {
			AnalyticsTracker.SendEvent(
				"Invite", "Sent invitations (from dialog)", "First upload dialog",
				(skipButtonBottom.getVisibility() == View.VISIBLE) ? 2L : 1L
			);
		}


		StringBuilder sbMails = new StringBuilder();
		for (String m : mailRecipients.values()) {
			sbMails.append(m);
			sbMails.append('|');
		}
		if (!mailRecipients.isEmpty())
			sbMails.replace(sbMails.length() - 1, sbMails.length(), "");
		// User ids are joined the same way.
		StringBuilder sbUsers = new StringBuilder();
		for (SearchResult sr : userRecipients.values()) {
			sbUsers.append(sr.id);
			sbUsers.append('|');
		}
		if (!userRecipients.isEmpty())
			sbUsers.replace(sbUsers.length() - 1, sbUsers.length(), "");

		// The outcome arrives later in apiListener.OnSongInvitationSent; recipients are not
		// cleared here.
		SongtreeApi.SendSongInvitation(sInfo.id, sbUsers.toString(), sbMails.toString(), "Hey, check this song to overdub", apiListener);
	}

	public void SetAllowSkipping(boolean allowSkipping, boolean noInviteSent) {
		// When skipping is allowed but the bottom layout is off, Skip keeps whatever visibility it
		// already had.
		this.allowSkipping = allowSkipping;

		// show Skip button
		if (allowSkipping && sendButtonBottom.getVisibility() == View.VISIBLE)
			skipButtonBottom.setVisibility(View.VISIBLE);
		else if (!this.allowSkipping)
			skipButtonBottom.setVisibility(View.GONE);

		// noInviteSent picks the longer reminder title.
		String titleText = noInviteSent ?
			"Hey, you still haven't invited anyone to Songtree. Invite your friends to your song and start making music together!" :
			"Invite your friends to overdub this track!";
		title.setText(titleText);

		String hint = "Search your contacts or enter email addresses";
		inputText.setHint(hint);
	}

	public void SetContainerDialog(Dialog d) {
		containerDialog = d;
		// Replaces any dismiss listener already set on the dialog.
		containerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any dismissal other than the one after a successful send, such as Skip, Back or
				// an outside touch, is reported as a cancel.
				if (dismissedWithoutInviting) {
					AnalyticsTracker.SendEvent("Invite", "Dismissed dialog");
					if (listener != null)
						listener.OnInviteEvent(null, Event.InvitationCancelled);
				}
			}
		});
	}

	public void SetListener(Listener listener) {
		this.listener = listener;
	}

	public void SetSong(int songId) {
		// apiListener.OnSongInfoRetrieved later calls SetSongInfo, or shows a toast if the lookup
		// failed.
		SongtreeApi.RetrieveSongInfo(songId, apiListener);
	}

	public void SetSongInfo(SongInfo sInfo) {
		// Switching to a different song id drops the recipients picked for the previous one; the
		// same id keeps them.
		if (this.sInfo != null && this.sInfo.id != sInfo.id)
			ClearRecipients();
		this.sInfo = sInfo;
		if (this.sInfo == null) return;
		songTitle.setText(sInfo.name);
	}

	public void ShowBottomSendButton(boolean show) {
		// The top image Send button and the bottom Send button are never shown together. Skip
		// appears only with the bottom layout while allowSkipping is true, so a call before
		// SetAllowSkipping uses the constructor default of true.
		sendButton.setVisibility(show ? View.GONE : View.VISIBLE);
		sendButtonBottom.setVisibility(show ? View.VISIBLE : View.GONE);
		skipButtonBottom.setVisibility(!show || !allowSkipping ? View.GONE : View.VISIBLE);
	}


	//
	// Overrides
	//

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Opening the keyboard on attach puts the cursor in the recipient field as soon as the
		// view is shown.
		ShowKeyboard();
	}

	@Override
	public void onClick(View view) {
		if (view == addMailButton) {
			AddMailRecipient(GetInputText().toString());
			// The field is cleared even when the address was rejected or was a duplicate.
			SetInputText("");
		}
		else if (view == sendButton || view == sendButtonBottom) {
			HideKeyboard();
			SendInvitations();
		}
		else if (view == skipButtonBottom) {
			// Skip dismisses while dismissedWithoutInviting is still true, so the dismiss listener
			// reports InvitationCancelled.
			if (containerDialog != null)
				containerDialog.dismiss();
		}
		// remove recipient from the associated set
		else {
			// Any other click comes from a recipient badge; a view found in neither map is
			// ignored.
			if (userRecipients.containsKey(view)) {
				userRecipients.remove(view);
				RemoveRecipientButton(view);
			}
			if (mailRecipients.containsKey(view)) {
				mailRecipients.remove(view);
				RemoveRecipientButton(view);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// cancel running requests even if not done yet
		apiListener.CancelAllRequests();
		super.onDetachedFromWindow();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Result types other than User and Mail fall through with no change.
		SearchResult sr = (SearchResult)adapterView.getItemAtPosition(position);
		if (sr.type == SearchResult.Type.User)
		{
			// prevent duplicates
			for (SearchResult s : userRecipients.values()) {
				// Users are matched by id, so picking the same person twice is ignored without a
				// message.
				if (s.id == sr.id) return;
			}

			View v = AddRecipientButton(sr.name);
			userRecipients.put(v, sr);
			SetInputText("");
			ShowAddMailButton(false);
		}
		else if (sr.type == SearchResult.Type.Mail) {
			// Mail results go through the same validation and duplicate checks as typed addresses,
			// and the input is cleared either way.
			AddMailRecipient(sr.mail);
			SetInputText("");
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Records the recipients height before laying out so that a change after super.onLayout
		// can be detected. The local ScrollView named recipientsContainer is the scrolling
		// wrapper, not the FlowLayout field of the same name.
		int currentRecipientsHeight = 0;
		FlowLayout recipients = (FlowLayout)findViewById(R.id.invite_recipients);
		ScrollView recipientsContainer = (ScrollView)findViewById(R.id.invite_recipients_container);
		if (recipients != null && recipientsContainer != null)
			currentRecipientsHeight = recipients.getHeight();

		super.onLayout(changed, l, t, r, b);

		// cap the recipients container height at a threshold, so it scrolls beyond it
		int containerHeightPix = RenderingUtils.DipToPix(70);
		if (recipients != null && recipientsContainer != null) {
			int newHeight = recipients.getHeight();
			// Only a height change triggers a new layout pass, which keeps requestLayout from
			// looping. If DipToPix(70) gives 140 px, a 180 px FlowLayout caps the wrapper at 140
			// px so it scrolls, while a 100 px one lets it wrap its content.
			if (newHeight != currentRecipientsHeight) {
				if (newHeight > containerHeightPix)
					recipientsContainer.getLayoutParams().height = containerHeightPix;
				else
					recipientsContainer.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
				requestLayout();
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every edit: the add button shows only while the whole text is a valid address,
		// and the search is rerun with the same text.
		ShowAddMailButton(IsValidEmail(s.toString()));
		filterList.Search(s.toString());
	}
}
