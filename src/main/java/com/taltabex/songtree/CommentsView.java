/*
 * Shows the comments of the song set with SetSongInfo in a list, with a text field and a send
 * button under it. Loading and posting both report to the single apiListener. Refresh cancels that
 * listener's pending requests and asks SongtreeApi for the comments; a successful post clears the
 * field and refreshes again. The send button is disabled while a post is pending. It is re-enabled
 * by the reply, and wherever requests are cancelled: Clear, Refresh and detach. Avatar taps in the
 * rows go to the listener set with SetListener.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.taltabex.studio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of one song and a field to write a new one (logged-in users only).
 */
public class CommentsView extends LinearLayout implements View.OnClickListener {
    public interface Listener {
        void OnCommentAvatarClicked(CommentInfo comment);
    }

    private Listener listener = null;
    private SongInfo sInfo = null;
    private final ListView list;
    private final EditText commentField;
    private final Button sendButton;
    private final ArrayAdapter<CommentInfo> adapter;

    public CommentsView(Context context) {
        this(context, null);
    }

    public CommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        list = new ListView(context);
        list.setDivider(null);
        // Rows are built in getView, so resource id 0 is never inflated. A recycled
        // CommentInfoView is reused and rebound to the comment at that position.
        adapter = new ArrayAdapter<CommentInfo>(context, 0, new ArrayList<CommentInfo>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CommentInfoView row = convertView instanceof CommentInfoView ? (CommentInfoView) convertView : new CommentInfoView(getContext());
                // The listener is read at bind time, so a later SetListener only reaches rows
                // bound after it.
                row.SetComment(getItem(position), listener);
                return row;
            }
        };
        list.setAdapter(adapter);
        // Height 0 with weight 1 gives the list all space above the input row, which keeps its
        // wrapped height.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(HORIZONTAL);
        commentField = new EditText(context);
        commentField.setHint(R.string.write_comment);
        commentField.setTextColor(getResources().getColor(R.color.songtree_text));
        inputRow.addView(commentField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        sendButton = new Button(context);
        sendButton.setText(R.string.send_comment);
        sendButton.setOnClickListener(this);
        inputRow.addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void SetListener(Listener l) {
        listener = l;
    }

    public ListView GetListView() {
        return list;
    }

    public void Clear() {
        // Pending loads and posts are cancelled so their replies cannot refill the list just
        // emptied.
        apiListener.CancelAllRequests();
        sendButton.setEnabled(true);
        adapter.clear();
    }

    public void ClearCommentField() {
        commentField.setText("");
    }

    public void SetSongInfo(SongInfo s) {
        sInfo = s;
        Refresh();
    }

    private void Refresh() {
        // Does nothing until a song has been set.
        if (sInfo == null)
            return;
        apiListener.CancelAllRequests();
        sendButton.setEnabled(true);
        SongtreeApi.GetComments(sInfo.id, apiListener);
    }

    @Override
    public void onClick(View v) {
        // Whitespace-only input counts as empty and is not sent.
        String text = commentField.getText().toString().trim();
        if (sInfo == null || text.length() == 0)
            return;
        if (!SongtreeApi.HaveUserToken()) {
            Toast.makeText(getContext(), R.string.login_to_comment, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled to prevent double posts until OnCommentPosted re-enables it.
        sendButton.setEnabled(false);
        SongtreeApi.PostComment(sInfo.id, SongtreeApi.GetUserToken(), text, 0, apiListener);
    }

    private final SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnCommentsReceived(List<CommentInfo> comments) {
            // Each reply holds the whole list, so it replaces the rows rather than appending; a
            // null reply leaves the list empty.
            adapter.clear();
            if (comments != null)
                adapter.addAll(comments);
        }

        @Override
        public void OnCommentPosted(boolean success, int messageId) {
            sendButton.setEnabled(true);
            if (success) {
                // On success the field is cleared and the list reloaded so the new comment
                // appears; on failure the text stays so it can be sent again.
                ClearCommentField();
                Refresh();
            } else
                Toast.makeText(getContext(), R.string.comment_not_sent, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending replies are cancelled once the view leaves the window.
        apiListener.CancelAllRequests();
        sendButton.setEnabled(true);
    }
}
