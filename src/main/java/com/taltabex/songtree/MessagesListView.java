/*
 * Shows the signed-in user's conversation feed as a pull-to-refresh list and keeps it current.
 * Refresh empties the adapter and asks SongtreeApi for the feed. apiListener gets the result,
 * stops the spinner and sets the footer and the empty-state text. While the view is attached, a
 * push broadcast receiver either moves a conversation to the top with its decoded last message, or
 * reloads everything when the sender is not in the list. A fragment registers the list for context
 * menus. The menu's one entry confirms, deletes a chat and then reloads.
 */
package com.taltabex.songtree;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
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
import java.util.List;
import java.util.regex.Pattern;

import unnamed.DelayedTask;
import unnamed.PathUtils;

/**
 * Attaching to a window registers the push receiver and loads the feed. Detaching unregisters it
 * and cancels pending requests, so the two callbacks must stay paired.
 */
public class MessagesListView extends FrameLayout {
    private Fragment fragmentParent;
    View title;
    ListView theList;
    /**
     * Created in Init through SetupAdapter, so the methods that use it without a null check rely
     * on Init having run. Refresh empties it and the API callback refills it.
     */
    MessagesListAdapter nAdapter;
    /**
     * Footer row, which ShowLoadingFooter adds or removes depending on whether more conversations
     * are expected.
     */
    TextView foot = null;
    TextView noConversationsText = null;
    SwipeRefreshLayout refresher = null;

    /**
     * Cleared by Refresh. While true, SetRefreshing keeps the loading footer hidden once
     * refreshing ends.
     */
    boolean noMoreConversations = false;
    /**
     * True from the moment Refresh issues a feed request until apiListener receives the response.
     */
    boolean alreadyRequestedConversation = false;

    /**
     * Callback for the feed request issued by Refresh. Both Refresh and onDetachedFromWindow call
     * CancelAllRequests on this same object.
     */
    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {

        @Override
        public void OnMessagesFeedsReceived(ArrayList<MessagesFeedInfo> Feeds) {
            alreadyRequestedConversation = false;

            // A null list means the request failed: the spinner stops and nothing is added.
            if (Feeds == null) {
                QuickAlert.Toast("Can't get feeds, please retry!");
                SetRefreshing(false);
                return;
            }

            // Stopping the spinner also re-adds the footer unless noMoreConversations is set, and
            // ShowLoadingFooter(false) below then removes it again.
            SetRefreshing(false);

            if (nAdapter == null)
            {
                nAdapter = new MessagesListAdapter(getContext(), null);
                theList.setAdapter(nAdapter);
            }
            else
                nAdapter.addAll(Feeds);

            ShowLoadingFooter(false);

            // Runs after the items are added, so the empty-state text reflects the new count.
            CheckShowEmptyList();
        }

    };

    /**
     * Handed to every row view in getView. SetMessageListener swaps it and re-binds the visible
     * rows.
     */
    MessagesFeedInfoView.Listener messageFeedViewListener = null;
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        private boolean scrolling = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            scrolling = (scrollState != SCROLL_STATE_IDLE);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Context-registered receiver for push messages while the view is attached. When it can, it
     * edits the adapter in place instead of reloading the feed.
     */
    private GcmBroadcastReceiver receiver = new GcmBroadcastReceiver() {

        private static final String TAG = "GcmBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            String message = extras.getString("message");
            String kind_s = extras.getString("kind");
            // Missing kind or sendid extras count as 0, and a kind of 0 leaves the list untouched.
            int    kind = kind_s!=null ? Integer.parseInt(kind_s) : 0;
            String sendid_s = extras.getString("sendid");
            int sendid = sendid_s!=null ? Integer.parseInt(sendid_s) : 0;

            String userName = "";
            int userPos = -1;

            // Linear search over the loaded conversations for the sender. With duplicate sender
            // ids the last match wins, because the loop never stops early.
            for (int iUser = 0; iUser < nAdapter.getCount(); iUser++) {
                if (sendid == nAdapter.getItem(iUser).senderid) {
                    userName = nAdapter.getItem(iUser).screenname;
                    userPos = iUser;
                }
            }

            // Prefix the push text starts with, e.g. "alpha: " for screen name alpha. ParseMessage
            // strips its first occurrence so the row shows only the message body.
            String prefixToReplace = DelayedTask.concat(userName,": ");


            // Only kind 1 is handled. An unknown sender needs a full Refresh to fetch the new
            // conversation, while a known one is just moved to the top. Other kinds are ignored.
            if ((userPos == -1) && (kind == 1)) {
                Refresh();
            }
            else {

                if (kind == 1) {
                    // Update view
                    message = ParseMessage(prefixToReplace,message);
                    nAdapter.moveItemToTop(userPos, message);
                }
            }

        }

    };


    /**
     * Turns a push payload into display text: it strips the sender prefix, URL-decodes with
     * literal percent signs kept, then unescapes four HTML entities. Example: prefix "alpha: " and
     * message "alpha: 50% off+now" gives "50% off+now", then "50(!percent!) off+now", which
     * decodes to "50(!percent!) off now" and ends as "50% off now".
     */
    private String ParseMessage(String ForPrefix, String Message)
    {
        // Pattern.quote makes the prefix match literally, so names with regex characters such as
        // dots or brackets are still stripped.
        Message = Message.replaceFirst(Pattern.quote(ForPrefix),"");
        // Every % is hidden before decoding, so URLDecoder never sees a percent escape. It cannot
        // fail on a lone %, and in effect only '+' to space conversion happens.
        Message = Message.replace("%","(!percent!)");
        try {
            Message = URLDecoder.decode(Message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            PathUtils.logError("UTF-8 is unknown");
            // A null result reaches moveItemToTop and becomes the row's message.
            return null;
        }
        Message = Message.replace("(!percent!)","%");

        // Only these four entities are unescaped, and any other entity stays as written.
        Message = Message.replace("&amp;", "&");
        Message = Message.replace("&gt;", ">");
        Message = Message.replace("&lt;", "<");
        Message = Message.replace("&nbsp;", " ");




        return Message;
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Refresh();
        }
    };

    public MessagesListView(Context context) {
        super(context);
        Init(context);
    }

    public MessagesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    private void CheckShowEmptyList() {
        if (nAdapter==null || nAdapter.isEmpty())
            noConversationsText.setVisibility(VISIBLE);
        else
            noConversationsText.setVisibility(GONE);
    }

    /**
     * Builds the view tree: the inflated title layout holds the SwipeRefreshLayout, which wraps
     * the ListView and its footer. The empty-state text is added to this FrameLayout before the
     * title, so it is drawn beneath it.
     */
    private void Init(Context context)
    {
        setBackgroundResource(R.color.songtree_background);

        title = inflate(context, R.layout.songtree_chat, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(params);

        refresher = (SwipeRefreshLayout) title.findViewById(R.id.refresher);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        refresher.setLayoutParams(params);

        // The spinner starts 40dp above the top and rests 36dp below it when pulled.
        int size_offset = RenderingUtils.DipToPix(-40);
        int size_offset_end = RenderingUtils.DipToPix(36);
        refresher.setProgressViewOffset(false, size_offset, size_offset_end);

        refresher.setOnRefreshListener(refreshListener);
        refresher.setProgressBackgroundColorSchemeResource(R.color.songtree_background_bright);
        refresher.setColorSchemeResources(R.color.songtree_main, R.color.songtree_accent);

        theList = new ListView(context);

        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        theList.setLayoutParams(params2);

        theList.setOnScrollListener(onScrollListener);

        // With no divider drawable, the 3dp divider height only spaces rows apart, matching the
        // 3dp list padding.
        theList.setDivider(null);
        int divH = RenderingUtils.DipToPix(3);
        theList.setDividerHeight(divH);
        theList.setPadding(divH, divH, divH, divH);

        foot = new TextView(context);
        AbsListView.LayoutParams params3 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        foot.setLayoutParams(params3);
        int padding = RenderingUtils.DipToPix(8);
        foot.setPadding(padding, padding, padding, padding);
        foot.setTextSize(16);
        foot.setText(nString.get(74));
        foot.setGravity(Gravity.CENTER);

        // The footer is added before SetupAdapter sets the adapter, because older Android versions
        // reject addFooterView after setAdapter.
        theList.addFooterView(foot);

        refresher.addView(theList);

        SetupAdapter();

        noConversationsText = new TextView(getContext());
        params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noConversationsText.setLayoutParams(params2);
        noConversationsText.setPadding(padding, padding, padding, padding);
        noConversationsText.setTextSize(13);
        noConversationsText.setText("No conversations yet");
        noConversationsText.setGravity(Gravity.CENTER);

        addView(noConversationsText);
        addView(title);
    }

    /**
     * While refreshing, the spinner shows and the footer hides. Afterwards the footer returns
     * unless noMoreConversations is set, and the empty-state text stays visible only when the
     * adapter is empty.
     */
    private void SetRefreshing(boolean ref)
    {
        refresher.setRefreshing(ref);

        ShowLoadingFooter(!ref && !noMoreConversations);

        noConversationsText.setText(ref ? nString.get(74) : "No messages yet");
        // Dereferences nAdapter directly, relying on SetupAdapter having run in Init.
        noConversationsText.setVisibility(!ref && !nAdapter.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * The footer count checks mean foot is never added twice nor removed when absent. It is the
     * only footer this view adds.
     */
    private void ShowLoadingFooter(boolean show)
    {
        if (!show) {
            if (theList.getFooterViewsCount()!=0)
                theList.removeFooterView(foot);
        }
        else {
            if (theList.getFooterViewsCount()==0)
                theList.addFooterView(foot);
        }
    }


    /**
     * Reload entry point for pull-to-refresh, attaching, messages from unknown senders and chat
     * deletion.
     */
    public void Refresh()
    {
        if (SongtreeApi.HaveUserToken()) {
            SetRefreshing(true);
            // Order: cancel pending requests on apiListener, mark a request as issued, clear the
            // list, then request. The clear therefore always comes before the new response.
            apiListener.CancelAllRequests();
            alreadyRequestedConversation = true;
            noMoreConversations = false;
            if (nAdapter != null) nAdapter.clear();

            SongtreeApi.GetMessagesFeed(SongtreeApi.GetUserToken(), apiListener);
        }
        else
        {
            // Without a token no request is made and the list is emptied.
            QuickAlert.Toast("You must be logged in to read notifications!");
            SetRefreshing(false);
            nAdapter.clear();
        }
    }

    /**
     * theList is created in Init, which the constructors run, so the fragment can register it for
     * context menus here.
     */
    public void SetFragment(Fragment fragmentParent)
    {
        this.fragmentParent = fragmentParent;
        fragmentParent.registerForContextMenu(theList);
    }

    /**
     * notifyDataSetChanged makes the visible rows re-run getView, which hands them the new
     * listener.
     */
    public void SetMessageListener(MessagesFeedInfoView.Listener messageFeedViewListener)
    {
        this.messageFeedViewListener = messageFeedViewListener;
        if (nAdapter!=null)
            nAdapter.notifyDataSetChanged();
    }

    /**
     * Called from Init. Calling it again replaces the adapter with a new, empty one.
     */
    public void SetupAdapter() {
        nAdapter = new MessagesListAdapter(getContext(), new ArrayList<MessagesFeedInfo>());
        theList.setAdapter(nAdapter);
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens for the push receive action, so new chat messages update the list while this
        // view is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getContext().registerReceiver(receiver, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"), "com.google.android.c2dm.permission.SEND", null, Context.RECEIVER_EXPORTED);
        else
            getContext().registerReceiver(receiver, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"), "com.google.android.c2dm.permission.SEND", null);
        // Each attach reloads the feed from scratch.
        Refresh();
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Must pair with the registration in onAttachedToWindow, since unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getContext().unregisterReceiver(receiver);

        // Drops pending feed requests on detach, as Refresh does before each new request.
        apiListener.CancelAllRequests();
    }

    /**
     * Inner class so getView can read the outer messageFeedViewListener. Every row it creates is a
     * MessagesFeedInfoView.
     */
    public class MessagesListAdapter extends ArrayAdapter<MessagesFeedInfo> {

        public MessagesListAdapter(Context context, List<MessagesFeedInfo> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view is one this adapter built, because it creates no other row type. The
            // footer is handled by the ListView, not by this adapter.
            MessagesFeedInfoView feedView = (MessagesFeedInfoView) convertView;

            if(feedView == null) {
                feedView  = new MessagesFeedInfoView(getContext());
            }

            // The listener is set on every bind, since a recycled view may still hold the one from
            // before SetMessageListener.
            feedView.SetListener(messageFeedViewListener);
            feedView.SetMessagesInfo(getItem(position));

            return feedView;
        }


        /**
         * Puts the item at posIndex first with its new last message and date, keeping the others
         * in order. Example: [A, B, C] with posIndex 2 becomes [C, A, B]. Out-of-range indices,
         * including -1 from an unmatched sender, do nothing.
         */
        public void moveItemToTop(int posIndex, String newLastMessage)
        {
            if (posIndex < 0 || posIndex >= nAdapter.getCount())
                return;


            // Snapshot of the items, needed because clear() empties the backing list the copy loop
            // reads from.
            ArrayAdapter<MessagesFeedInfo> tempArray = new MessagesListAdapter(getContext(), new ArrayList<MessagesFeedInfo>());

            // The item object is edited in place before copying, so that same object ends up at
            // the top with the new text.
            nAdapter.getItem(posIndex).message = newLastMessage;
            nAdapter.getItem(posIndex).date = "Just now";

            for (int i = 0; i < nAdapter.getCount(); i++)
                tempArray.add(nAdapter.getItem(i));

            // ArrayAdapter notifies on each clear and add by default, so the list redraws several
            // times during the move.
            nAdapter.clear();

            nAdapter.add(tempArray.getItem(posIndex));

            for (int i = 0; i < tempArray.getCount(); i++) {
                if (i != posIndex)
                    nAdapter.add(tempArray.getItem(i));
            }
        }

    }

    // ------------------------------------------------------------------------------------------

    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo){
        // Entries are offered only for conversation rows, so a long press on anything else, such
        // as the footer, gives an empty menu.
        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
        if (!(info.targetView instanceof MessagesFeedInfoView))
            return;

        // Name and id are captured now because the row view may be recycled before the menu item
        // is clicked.
        final String friendName = ((MessagesFeedInfoView)info.targetView).getFriendName();
        final long senderId = ((MessagesFeedInfoView)info.targetView).getSenderId();


        // ----- Delete this chat
        menu.add("Delete this chat").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {


                Resources res = getResources();
                String text = res.getString(R.string.confirm_delete_chat);


                // The resource text holds the placeholder %%WHO%%, which is replaced by the
                // friend's name.
                text = text.replace("%%WHO%%", friendName);

                new AlertDialog.Builder(getContext())
                        .setMessage(text)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // On confirmation the chat with this sender is deleted. Once
                                // OnMessageDeleted reports it, the whole list is reloaded.
                                SongtreeApi.DeleteChat(SongtreeApi.GetUserToken(), senderId,
                                        new SongtreeApi.RequestListener() {


                                            @Override
                                            public void OnMessageDeleted(long id) {
                                                Refresh();
                                            }
                                        }
                                );
                            }})
                        .setNegativeButton(android.R.string.no, null)
                        .show();



                // Returning true marks the click as handled.
                return true;
            }
        });


    }

}
