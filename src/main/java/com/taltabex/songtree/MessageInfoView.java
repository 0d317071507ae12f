/*
 * Displays one chat message as a bubble with text and a relative date. All three constructors
 * inflate the same layout into this view. SetMessage stores the MessageInfo, and RefreshView
 * styles the bubble: gray and right-aligned when myuserid is the receiver or the message id is 1,
 * otherwise left-aligned with the other background. apiListener has only an empty image callback,
 * and its requests are cancelled on every refresh and on detach.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltabex.common.TimeHelper;
import com.taltabex.studio.R;

public class MessageInfoView extends RelativeLayout implements View.OnClickListener
{
    private Listener listener = null;
    private MessageInfo mfiInfo = null;
    /**
     * Handles no responses; it is used only for its CancelAllRequests calls.
     */
    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener()
    {
        @Override
        public void OnImageReceived(boolean success, String file, int id) {}
    };

    public MessageInfoView(Context context)
    {
        super(context);

        Init(context);
    }

    public MessageInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        Init(context);
    }

    public MessageInfoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        Init(context);
    }

    /**
     * Inflates into this view, so the layout's views become its children and findViewById works on
     * them directly.
     */
    private void Init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.songtree_chat_message, this);
        setBackgroundResource(R.drawable.songtree_list_item_outer_bg);
        getMessageTextView().setSingleLine(false);
        setOnClickListener(this);
    }

    private TextView getMessageTextView()
    {
        return (TextView) findViewById(R.id.message_text_);
    }

    public MessageInfo GetMessage()
    {
        return mfiInfo;
    }

    /**
     * Requires a message from SetMessage; otherwise mfiInfo is null and the field reads throw.
     * Each call builds fresh LayoutParams, so a reused view never keeps the other side's alignment
     * rule.
     */
    public void RefreshView(int myuserid)
    {
        // could be our own, could be another one's, generate a round corner bgcolor one depending on this..
        apiListener.CancelAllRequests();

        RelativeLayout rlayHolder = (RelativeLayout) findViewById(R.id.si_relative_message);

        if (myuserid == mfiInfo.receiverid || mfiInfo.id == 1)
        {
            rlayHolder.setBackgroundResource(R.drawable.rounder_corner_chat_gray);

            RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Margins are in raw pixels. The wider 30 on the far side keeps the bubble away from
            // the opposite edge: on the left for right-aligned bubbles, on the right for
            // left-aligned ones.
            lyp.setMargins(30, 2, 10, 0);
            lyp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            rlayHolder.setLayoutParams(lyp);
        }
        else
        {
            rlayHolder.setBackgroundResource(R.drawable.rounder_corner_chat);

            RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            lyp.setMargins(10, 2, 30, 0);
            lyp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            rlayHolder.setLayoutParams(lyp);
        }

        // Set after the background, because setting a background drawable can replace the view's
        // padding.
        rlayHolder.setPadding(20, 10, 20, 10);

        TextView tvDate = (TextView) findViewById(R.id.si_date_message_conversation);

        // Messages with no date show the fixed text instead of a relative time.
        if (mfiInfo.date == null)
            tvDate.setText("Just now");
        else
            tvDate.setText(TimeHelper.TimeDistanceFromNow(mfiInfo.date));

        getMessageTextView().setText(mfiInfo.message);
    }

    public void SetListener(Listener listener)
    {
        this.listener = listener;
    }

    public void SetMessage(MessageInfo mfiInfo, int myuserid)
    {
        this.mfiInfo = mfiInfo;

        RefreshView(myuserid);
    }

    @Override
    public void onClick(View v)
    {
        // Forwarded only when a Listener is set.
        if (listener != null)
            listener.OnMessageClicked(this);
    }

    @Override protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Stops pending requests once the view leaves the window.
        apiListener.CancelAllRequests();
    }

    public interface Listener
    {
        void OnMessageClicked(MessageInfoView miv);
    }
}
