/*
 * Builds one horizontal comment row in code: a 40dp RoundedImageView avatar, and a text view that
 * takes the rest of the width. SetComment binds a comment to the row. It first shows the default
 * avatar, then swaps in the image that SongtreeApi.GetImage delivers. List rows are reused, so the
 * comment field remembers the latest bound comment, and a late image for an earlier comment is
 * dropped. Comment text is rendered as HTML with clickable links.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.studio.R;

/**
 * One comment row: the writer's avatar, name and text. A tap on the avatar goes to the listener.
 */
public class CommentInfoView extends LinearLayout {
    private final RoundedImageView avatar;
    private final TextView text;
    /**
     * The comment this row shows now. The image callback compares against it to notice that the
     * row was rebound.
     */
    private CommentInfo comment = null;

    public CommentInfoView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = RenderingUtils.DipToPix(6);
        setPadding(pad, pad, pad, pad);
        avatar = new RoundedImageView(context);
        addView(avatar, new LayoutParams(RenderingUtils.DipToPix(40), RenderingUtils.DipToPix(40)));
        text = new TextView(context);
        text.setTextColor(getResources().getColor(R.color.songtree_text));
        text.setPadding(pad, 0, 0, 0);
        // A width of 0 with weight 1 makes the text fill whatever space the avatar leaves.
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void SetComment(final CommentInfo c, final CommentsView.Listener listener) {
        comment = c;
        // The screen name is shown in bold, followed by the message, and links are coloured
        // songtree_main.
        setTextViewHTML(text, "<b>" + c.screenname + "</b> " + c.message, getResources().getColor(R.color.songtree_main));
        // The default is set first, so a reused row never keeps the previous comment's picture
        // while the new one loads.
        avatar.setImageResource(R.drawable.default_avatar);
        SongtreeApi.GetImage(c.avatar, c.senderId, new SongtreeApi.RequestListener() {
            @Override
            public void OnImageReceived(boolean success, String image, int id) {
                // comment == c is false once the row has been rebound, for example after
                // scrolling, so a slow reply cannot put another comment's avatar on this row.
                if (success && image != null && comment == c) {
                    // ImageView ignores a URI equal to the one it already shows, so clearing it
                    // first forces a reload.
                    avatar.setImageURI(null);
                    avatar.setImageURI(Uri.parse(image));
                }
            }
        });
        // The listener is replaced on every bind, so a tap always reports the comment shown now.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.OnCommentAvatarClicked(c);
            }
        });
    }

    /**
     * Shows HTML text with clickable links in the given colour.
     */
    public static void setTextViewHTML(TextView view, String html, int linkColor) {
        // A null string shows as empty text.
        view.setText(Html.fromHtml(html == null ? "" : html));
        view.setLinkTextColor(linkColor);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
