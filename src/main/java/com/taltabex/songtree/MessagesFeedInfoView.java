/*
 * Displays one inbox entry as a clickable row: the friend's screen name, the last message, the
 * time since it and an avatar. SetMessagesInfo stores a MessagesFeedInfo and calls RefreshView to
 * fill the views, so it must come before RefreshView, getFriendName or getSenderId. A sender id of
 * 0 shows the path SongtreeApi.GetUserAvatar returns; any other id requests the image through
 * SongtreeApi, and apiListener sets the result or the default avatar. Every click on the row or
 * its inner views is reported to the listener with this view.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltabex.common.TimeHelper;
import com.taltabex.studio.R;

public class MessagesFeedInfoView extends RelativeLayout implements View.OnClickListener{
    /**
     * Data for the row, null until SetMessagesInfo is called.
     */
    private MessagesFeedInfo mfiInfo;

    public interface Listener {
        void OnMessagesInfoClicked(MessagesFeedInfoView nifv);
    }
    /**
     * Handles the avatar request that RefreshView starts; its requests are cancelled on each
     * refresh and on detach.
     */
    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnImageReceived(boolean success, String image, int user_id)
        {
            // A failed request or a null path falls back to the bundled default avatar.
            if(success && image != null) {
                // Clearing first makes ImageView load again even when the new URI equals the
                // current one, which it would otherwise skip.
                getAvatarImageButton().setImageURI(null);
                getAvatarImageButton().setImageURI(Uri.parse(image));
            }
            else {
                getAvatarImageButton().setImageResource(R.drawable.default_avatar);
            }
        }
    };
    private void Init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.users_detail, this);
        setBackgroundResource(R.drawable.songtree_list_item_outer_bg);
        // Each inner view gets the same handler because a child with its own click listener takes
        // the tap, so a tap anywhere reports the row.
        setOnClickListener(this);
        findViewById(R.id.si_avatar_user).setOnClickListener(this);
        findViewById(R.id.si_username).setOnClickListener(this);
        findViewById(R.id.si_last_message).setOnClickListener(this);
        findViewById(R.id.si_avatar_layout).setOnClickListener(this);
        findViewById(R.id.si_main_block).setOnClickListener(this);
    }
    /**
     * Looked up on each call rather than cached.
     */
    private RoundedImageView getAvatarImageButton() {
        return((RoundedImageView)findViewById(R.id.si_avatar_user));
    }
    private TextView getUsarnameTextView() {
        return ((TextView)findViewById(R.id.si_username));
    }

    private Listener listener = null;

    public MessagesFeedInfo GetMessagesInfo() {
        return mfiInfo;
    }
    public MessagesFeedInfoView(Context context) {
        super(context);
        Init(context);
    }

    public MessagesFeedInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public MessagesFeedInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context);
    }

    /**
     * Needs mfiInfo to be set; any avatar request still pending from an earlier bind is cancelled
     * before a new one is issued.
     */
    public void RefreshView() {
        apiListener.CancelAllRequests();
        ((TextView)findViewById(R.id.si_date_message)).setText(TimeHelper.TimeDistanceFromNow( mfiInfo.date));
        ((TextView)findViewById(R.id.si_last_message)).setText(mfiInfo.message);
        getUsarnameTextView().setText(mfiInfo.screenname);
        String imageUrl = mfiInfo.sender_avatar;
        int sender_id = mfiInfo.senderid;
        // Id 0 takes the avatar path from SongtreeApi directly, without a request.
        if (sender_id == 0)
            getAvatarImageButton().setImageURI(Uri.parse(SongtreeApi.GetUserAvatar()));
        else
            SongtreeApi.GetImage(imageUrl, sender_id, apiListener);
    }

    public void SetListener(Listener default_) {
        listener = default_;
    }

    public void SetMessagesInfo(MessagesFeedInfo minfo) {
        mfiInfo = minfo;
        RefreshView();
    }
    public String getFriendName(){
        return mfiInfo.screenname;
    }
    public int getSenderId(){
        return mfiInfo.senderid;
    }
    @Override
    public void onClick(View view) {
        if(listener != null)
            listener.OnMessagesInfoClicked(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        apiListener.CancelAllRequests();
    }
}
