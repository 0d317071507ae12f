/*
 * Shows one conversation with a single friend as a chat: a header layout with the title, back and
 * send buttons, a text input and a swipe-to-refresh ListView of MessageInfo rows. Refresh runs on
 * attach and on each pull; it asks SongtreeApi for the thread, and apiListener replaces the
 * adapter contents with the reversed result. Pushes arriving through the registered
 * GcmBroadcastReceiver are appended locally as type 0 rows, and messages the user sends are
 * appended as type 1 rows. Init must run before the other methods, because it creates the title,
 * list, footer, refresher and adapter they dereference. The receiver registered on attach is
 * unregistered on detach.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.songtree.notifications.GcmBroadcastReceiver;
import com.taltabex.studio.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.DelayedTask;

public class MessagesConversationView extends FrameLayout implements View.OnClickListener{
    /**
     * Latest text of the chat input, updated on every edit and used when the send button is
     * clicked.
     */
    private String message;
    /**
     * True until the first Refresh has run; later refreshes switch the list to stacking from the
     * top.
     */
    private boolean isFirstRefreshing;
    /**
     * True while the input holds at least one character; guards the SendMessage call.
     */
    private boolean isValidMessage;
    private int pagingStart;
    /**
     * Count passed to GetMessages; it starts at 20, grows by 5 on each Refresh and is reset to 20
     * after a send.
     */
    private int numberOfMessages;
    /**
     * Id of the friend in this conversation, passed to GetMessages, SendMessage and each row, and
     * matched against the sender id of incoming pushes.
     */
    private int senderid;
    private String friendName;


    public interface Listener {
        void OnMessagesBackToInfoClicked();
    }

    public class MessagesAdapter extends ArrayAdapter<MessageInfo> {

        /**
         * Resource id 0 is passed because getView builds its own row views and never inflates a
         * layout.
         */
        public MessagesAdapter(Context context, List<MessageInfo> objects) {
            super(context, 0, objects);
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when the list offers one; otherwise a new row view is
            // built.
            MessageInfoView b = (MessageInfoView)convertView;
            if (b == null)
                b = new MessageInfoView(getContext());
            // The listener is set on every bind, so a listener installed later by
            // SetMessageListener reaches the visible rows once notifyDataSetChanged rebinds them.
            b.SetListener(messageViewListener);
            b.SetMessage(getItem(position), senderid);
            return b;
        }
    }

    MessagesAdapter nAdapter;

    View title;
    ListView theList;
    TextView foot = null;
    TextView noMessagesText = null;
    SwipeRefreshLayout refresher = null;

    int pageStart = 0;
    /**
     * Hides the loading footer in SetRefreshing and keeps the scroll listener from flagging
     * another request.
     */
    boolean noMoreMessages = false;
    /**
     * Set by Refresh and by the scroll listener near the end of the list, and cleared when a
     * message list arrives, so only one request is flagged at a time.
     */
    boolean alreadyRequestedMessages = false;

    /**
     * Receives the results of GetMessages and SendMessage for this view; its pending requests are
     * cancelled on each Refresh and on detach.
     */
    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnMessagesReceived(ArrayList<MessageInfo> messages) {
            // Cleared first, on both success and failure, so a later refresh or scroll can flag a
            // new request.
            alreadyRequestedMessages = false;
            // A null list means the request failed; the old rows stay and the spinner stops.
            if(messages == null) {
                QuickAlert.ShortToast("Can't get messages, please retry!");
                SetRefreshing(false);
                return;
            }
            SetRefreshing(false);
            for(MessageInfo n : messages) {
            }
            if (nAdapter == null){
                nAdapter = new MessagesAdapter(getContext(), null);
                theList.setAdapter(nAdapter);
            }else{
                // All rows are replaced by the reversed result, so a reply of [c, b, a] is shown
                // top to bottom as a, b, c.
                nAdapter.clear();
                Collections.reverse(messages);
                nAdapter.addAll(messages);
            }
            // The loading footer goes away once a page has arrived, and the empty text is then
            // shown only if no rows remain.
            ShowLoadingFooter(false);
            CheckShowEmptyList();
        }

        @Override
        public void OnMessageSent(int result) {
            // A result of 0 means the send failed, and -999 means the recipient does not
            // follow the sender. Other ids get no toast.
            if (result == 0){
                QuickAlert.ShortToast("Error sending message");
                return;
            }else
            if (SongtreeApi.MessageSendResultBlocked == result){
                QuickAlert.ShortToast("You cannot send messages unless the user follows you");
            }
        }

    };

    MessageInfoView.Listener messageViewListener = null;


    /**
     * Adds one locally built row without a server round trip; the type is stored in the row's id
     * field, 0 for pushes from the friend and 1 for messages sent from this view.
     */
    private void AppendMessage(String message, int type){
        MessageInfo nm = new MessageInfo();
        nm.message = message;
        nm.id = type;
        if (nAdapter == null){
            nAdapter = new MessagesAdapter(getContext(), null);
            theList.setAdapter(nAdapter);
        }
        else
            nAdapter.add(nm);
    }
    /**
     * The empty text shows when there is no adapter or it holds no rows, and hides otherwise.
     */
    private void CheckShowEmptyList()
    {
        if(nAdapter != null && !nAdapter.isEmpty()) {		// We have elements. Nothing to show.
            noMessagesText.setVisibility(View.GONE);
        }else {
            noMessagesText.setVisibility(View.VISIBLE);    // No elements. Show the no messages text;
        }
    }
    /**
     * Must run after senderid and friendName are set, because the title reads them.
     */
    private void Init(Context c){
        isFirstRefreshing = true;
        numberOfMessages = 20;
        pagingStart = 0;
        setBackgroundResource(R.color.songtree_background);
        isValidMessage = false;
        // The inflated layout holds the title bar, the input, the send button and the refresher,
        // so it must exist before the lookups and setSendButtonEnabled below.
        title = View.inflate(c, R.layout.songtree_chat_messages, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(layoutParams);

        ((TextView) title.findViewById(R.id.title_bar_text)).setText(friendName);
        title.findViewById(R.id.back_to_inbox).setVisibility(VISIBLE);
        title.findViewById(R.id.back_to_inbox).setOnClickListener(this);
        title.findViewById(R.id.send_message).setOnClickListener(this);

        refresher = (SwipeRefreshLayout) title.findViewById(R.id.refresher);
        // The spinner starts 40 dp above the top edge and ends 36 dp below it, so it slides down
        // from under the edge.
        refresher.setProgressViewOffset(false, RenderingUtils.DipToPix(-40),
                RenderingUtils.DipToPix(36));
        refresher.setOnRefreshListener(refreshListener);
        refresher.setProgressBackgroundColorSchemeResource(R.color.songtree_background_bright);
        refresher.setColorSchemeResources(R.color.songtree_main, R.color.songtree_accent);
        // Send starts disabled because the input starts empty; the text watcher toggles it from
        // then on.
        setSendButtonEnabled(false);

        EditText inputText = (EditText) title.findViewById(R.id.edit_text_chat);
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each change stores the whole text; an empty string disables send, and any other
                // text, even a single space, enables it.
                message = charSequence.toString();
                if (message.equals("")){
                    isValidMessage = false;
                    setSendButtonEnabled(false);
                }
                else{
                    isValidMessage = true;
                    setSendButtonEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        theList = new ListView(c);
        theList.setOnScrollListener(mScrollListener);
        theList.setDivider(null);
        // Stacking from the bottom with normal transcript mode keeps the first load anchored at
        // the bottom, and it scrolls to new rows only when the last row is already visible.
        theList.setStackFromBottom(true);
        theList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        int padding = RenderingUtils.DipToPix(3);
        theList.setDividerHeight(padding);
        theList.setPadding(padding, padding, padding, padding);

        foot = new TextView(c);
        foot.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        padding = RenderingUtils.DipToPix(8);
        foot.setPadding(padding, padding, padding, padding);
        foot.setTextSize(16);
        foot.setText(nString.get(74));
        foot.setGravity(Gravity.CENTER);
        // The footer is added before SetupAdapter sets the adapter, since addFooterView after
        // setAdapter throws on platforms before API 19; ShowLoadingFooter later removes and
        // re-adds it.
        theList.addFooterView(foot);

        refresher.addView(theList);
        SetupAdapter();

        // padding still holds the 8 dp value set for the footer.
        noMessagesText = new TextView(getContext());
        noMessagesText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        noMessagesText.setPadding(padding, padding, padding, padding);
        noMessagesText.setTextSize(13);
        noMessagesText.setText("No conversations yet");
        noMessagesText.setGravity(Gravity.CENTER);
        // Later children draw on top in a FrameLayout, so the title layout covers the empty text
        // where the two overlap.
        addView(noMessagesText);
        addView(title);
    }
    /**
     * Removes the first literal occurrence of name (the receiver passes the friend name plus ":
     * "), URL-decodes the text with its percent signs shielded, and unescapes four HTML entities;
     * it returns null only if UTF-8 is unsupported. Example: with name "Ann: ", the text "Ann:
     * a+b%20&amp;c" becomes "a+b%20&amp;c", then "a+b(!percent!)20&amp;c", then "a
     * b(!percent!)20&amp;c" after decoding, and finally "a b%20&c".
     */
    private String ParseMessage(String name, String message){
        // Pattern.quote makes the name match literally, so a dot or bracket in a name is not read
        // as regex syntax.
        message = message.replaceFirst(Pattern.quote(name), "");
        // With every % shielded, URLDecoder only turns + into spaces, and a stray % such as in
        // "50%" cannot make it throw IllegalArgumentException.
        message = message.replace("%", "(!percent!)");
        try{
            message = URLDecoder.decode(message, "UTF-8");
        }catch (UnsupportedEncodingException e) {
            DelayedTask.logError("UTF-8 is unknown");
            return null;
        }
        // Now replace the % delineator with an identifier, then decode the message
        // and replace it back for display
        message = message.replace("(!percent!)", "%");
        message = message.replace("&amp;","&");
        message = message.replace("&gt;",">");
        message = message.replace("&lt;","<");
        message = message.replace("&nbsp;", " ");
        return message;
    }

    /**
     * Keeps the spinner, the loading footer and the empty text in step; nAdapter must be non-null,
     * which SetupAdapter in Init ensures.
     */
    private void SetRefreshing(boolean b) {
        refresher.setRefreshing(b);
        ShowLoadingFooter(!b && !noMoreMessages);
        // While refreshing, the empty text shows the same string as the loading footer; afterwards
        // it reads "No messages yet".
        noMessagesText.setText( (b) ? nString.get(74) : "No messages yet");
        // The empty text is hidden only when not refreshing and at least one row exists, so it
        // stays visible during a refresh even over existing rows.
        noMessagesText.setVisibility( (!b && !nAdapter.isEmpty()) ? GONE : VISIBLE);

    }
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
    {
        private boolean scrolling = false;

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Near the end of the list while scrolling: mark more messages as requested
            if(scrolling) {
                // Fewer than 10 items past the visible window counts as near the end: with 30
                // items, the first visible at 15 and 8 visible, 30 - 23 = 7 qualifies.
                if(totalItemCount - (firstVisibleItem + visibleItemCount) < 10) {
                    // The flag is set only when no request is flagged yet, more messages may exist
                    // and the user has a token.
                    if(!alreadyRequestedMessages && !noMoreMessages && SongtreeApi.HaveUserToken())
                        alreadyRequestedMessages = true;
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any state other than idle, meaning touch scrolling or a fling, counts as scrolling,
            // so onScroll calls caused by layout alone flag nothing.
            scrolling = !(AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState);
        }
    };

    /**
     * Adds or removes the footer only when the footer count shows its presence differs, so foot is
     * never attached twice or removed when absent.
     */
    private void ShowLoadingFooter(boolean b) {
        if(!b) {
            if (theList.getFooterViewsCount() != 0)
                theList.removeFooterView(foot);
        }
        else {
            if (theList.getFooterViewsCount() == 0)
                theList.addFooterView(foot);
        }
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Refresh();
        }
    };

    /**
     * Appends pushes belonging to this conversation while the view is attached.
     */
    private GcmBroadcastReceiver receiver = new GcmBroadcastReceiver() {
        private static final String TAG = "GcmBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent i)
        {


            // Reads the text, the kind and the sender id from the push extras; a non-numeric kind
            // or sender id makes Integer.parseInt throw NumberFormatException.
            BaseBundle bundle = i.getExtras();
            String message = bundle.getString("message");
            String mType = bundle.getString("kind");
            String strfriendsIDs = bundle.getString("sendid");
            int friendID = 0;
            if (strfriendsIDs != null)
                friendID = Integer.parseInt(strfriendsIDs);

            // A missing kind becomes 0 and is ignored; only kind 1 from this friend is shown.
            int g = (mType != null) ? Integer.parseInt(mType) : 0;
            String pref = friendName + ": ";
            // The friend name and ": " are stripped before display, and the row is added as type
            // 0.
            if (g == 1 && friendID == senderid) {
                message = ParseMessage(pref, message);
                AppendMessage(message,0);
            }
        }
    };
    private Listener listener = null;

    /**
     * The button lives in the title layout, so this works only after Init has inflated it.
     */
    private void setSendButtonEnabled(boolean enabled){
        ((ImageButton)title.findViewById(R.id.send_message)).setEnabled(enabled);
    }


    /**
     * A senderId_ of 0 or a null friendName_ leaves that field at its default of 0 or null; both
     * fields are set before Init, which reads them for the title.
     */
    public MessagesConversationView(Context context, int senderId_, String friendName_) {
        super(context);
        if (senderId_ != 0)
            senderid = senderId_;
        if (friendName_ != null)
            friendName = friendName_;
        Init(context);
    }

    public MessagesConversationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reloads the conversation from the start; without a user token it toasts, stops the spinner
     * and empties the list instead.
     */
    public void Refresh() {
        if(!SongtreeApi.HaveUserToken()) {
            QuickAlert.Toast("You must be logged in to read notifications!");
            SetRefreshing(false);
            nAdapter.clear();
            return;
        }
        SetRefreshing(true);
        apiListener.CancelAllRequests();
        pageStart = 0;
        alreadyRequestedMessages = true;
        noMoreMessages = false;
        if(nAdapter != null)
            nAdapter.clear();
        pagingStart = 0;
        // The count grows by 5 on each refresh: the refresh on attach asks for 25 and a pull then
        // asks for 30; a send resets it to 20, so the next refresh asks for 25.
        numberOfMessages += 5;
        // The first refresh keeps the list stacked from the bottom as Init set it; every later
        // refresh stacks it from the top.
        if(!isFirstRefreshing) {
            theList.setStackFromBottom(false);
            theList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        }
        isFirstRefreshing = false;
        SongtreeApi.GetMessages(SongtreeApi.GetUserToken(), senderid, apiListener, numberOfMessages, pagingStart);
    }

    public void SetListener(Listener l) {
        listener = l;
    }
    /**
     * l is cast and stored as the back listener too, so an object that does not implement Listener
     * makes this throw ClassCastException; notifyDataSetChanged rebinds the visible rows with the
     * new row listener.
     */
    public void SetMessageListener(MessageInfoView.Listener l){
        messageViewListener = l;
        SetListener((Listener) l);
        if (nAdapter != null)
            nAdapter.notifyDataSetChanged();
    }
    /**
     * Installs a fresh adapter over a new empty ArrayList, so nAdapter is non-null and backed by a
     * modifiable list from Init on.
     */
    public void SetupAdapter() {
        nAdapter = new MessagesAdapter(getContext(), new ArrayList<MessageInfo>());
        theList.setAdapter(nAdapter);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens for the GCM RECEIVE broadcast and accepts it only from senders holding the SEND
        // permission.
        IntentFilter gcmFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        String gcmSenderPermission = "com.google.android.c2dm.permission.SEND";
        // From API 26 the form of registerReceiver that takes flags is used with
        // RECEIVER_EXPORTED, so broadcasts from other apps still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getContext().registerReceiver(receiver, gcmFilter, gcmSenderPermission, null, Context.RECEIVER_EXPORTED);
        else
            getContext().registerReceiver(receiver, gcmFilter, gcmSenderPermission, null);
        // Every attach reloads the conversation, so showing the view again refreshes it.
        Refresh();
    }

    @Override
    public void onClick(View view) {
        // Both title buttons route here; any other id does nothing.
        int id = view.getId();
        switch(id){
            case R.id.back_to_inbox:
                // Back does nothing without a listener; with one, the keyboard is hidden before
                // the listener is told.
                if (listener != null){
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only while the chat input is active.
                    if (imm.isActive((EditText)title.findViewById(R.id.edit_text_chat)))
                        imm.hideSoftInputFromWindow(title.findViewById(R.id.edit_text_chat).getWindowToken(), 0);
                    listener.OnMessagesBackToInfoClicked();
                }
            break;
            case R.id.send_message:
                // Only the API call needs non-empty text; the row is appended locally as type 1 at
                // once, without waiting for OnMessageSent.
                if (isValidMessage)
                    SongtreeApi.SendMessage(message, SongtreeApi.GetUserToken(), senderid, apiListener);
                // Clearing the input fires onTextChanged with empty text, which clears
                // isValidMessage and disables send again.
                EditText et = (EditText) title.findViewById(R.id.edit_text_chat);
                // Resets the count so the next Refresh asks for 25.
                numberOfMessages = 20;
                AppendMessage(message,1);		// Append the message to our messages feed
                et.setText("");					// And delete the text from the input field
            break;
        }
    }

    /**
     * The receiver must have been registered by a matching attach, since unregistering an unknown
     * receiver throws IllegalArgumentException.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(receiver);
        apiListener.CancelAllRequests();
    }
}
