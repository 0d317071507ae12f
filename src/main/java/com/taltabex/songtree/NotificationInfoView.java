/*
 * Renders one notification as a clickable row: an avatar on the left, a message to its right and a
 * smaller relative-time line under the message. The constructors build the layout once in code.
 * SetNotificationInfo stores the data and calls RefreshView. RefreshView picks the text, the
 * avatar URL and an id from the fields that belong to the notification's action, then restyles the
 * row and loads the image through SongtreeApi. Image results arrive in apiListener, whose pending
 * requests are cancelled before each refresh and on detach. Clicks anywhere on the row go to an
 * optional Listener.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltabex.common.RenderingUtils;
import com.taltabex.common.TimeHelper;
import com.taltabex.studio.R;

public class NotificationInfoView extends RelativeLayout implements View.OnClickListener {
    /**
     * Receives row clicks. The row passes itself, so the callback can reach the bound data through
     * GetNotificationInfo.
     */
    public static interface Listener {
        void OnNotificationInfoClicked(NotificationInfoView nInfoView);
    }

    private TextView message,date;
    private ImageView image;
    private NotificationInfo nInfo;

    /**
     * Handles the avatar result. A failed request or a null URL falls back to the default avatar
     * drawable. Otherwise the URI is cleared first, which makes the ImageView reload even when the
     * new URI equals the one it already shows.
     */
    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnImageReceived(boolean success, String url, int imageId) {
            if (!success || url==null) {
                image.setImageResource(R.drawable.default_avatar);
            } else {
                image.setImageURI(null);
                image.setImageURI(Uri.parse(url));
            }
        }
    };

    private Listener listener = null;

    private void Init() {
        SetupLayout();
        this.setOnClickListener(this);
    }

    /**
     * All sizes are dp values converted to pixels. The ids set here (1 for the image, 3 for the
     * message) are what the later RelativeLayout rules point to. Changing them would break the
     * placement: the message sits right of and top-aligned with the image, and the date sits right
     * of the image and below the message.
     */
    private void SetupLayout() {
        int bubbleMargin = RenderingUtils.DipToPix(3);

        this.setPadding(bubbleMargin,bubbleMargin,bubbleMargin,bubbleMargin);
        int elemPadding = RenderingUtils.DipToPix(3);
        int imageSize = RenderingUtils.DipToPix(30);

        // user logo
        image = new ImageView(getContext());
        LayoutParams lParams = new LayoutParams(imageSize,imageSize);
        // -1 is RelativeLayout.TRUE, which turns the alignment rule on.
        lParams.addRule(ALIGN_PARENT_LEFT,-1);
        lParams.addRule(ALIGN_PARENT_TOP,-1);
        lParams.setMargins(elemPadding,elemPadding,elemPadding,elemPadding);
        image.setLayoutParams(lParams);
        image.setId(1);
        this.addView(image);


        // message text
        message = new TextView(this.getContext());
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT, so the message wraps its width and matches
        // the parent's height.
        lParams = new LayoutParams(-2,-1);
        lParams.addRule(RelativeLayout.RIGHT_OF,1);
        lParams.addRule(RelativeLayout.ALIGN_TOP,1);
        lParams.setMargins(elemPadding,0,elemPadding,elemPadding);
        message.setLayoutParams(lParams);
        message.setId(3);
        message.setTextColor(getResources().getColor(R.color.songtree_text));
        message.setTextSize(12);
        this.addView(message);

        // date
        date = new TextView(this.getContext());
        lParams = new LayoutParams(-2,-2);
        lParams.addRule(RelativeLayout.RIGHT_OF,1);
        lParams.addRule(RelativeLayout.BELOW,3);
        lParams.setMargins(elemPadding,0,elemPadding,elemPadding);
        date.setLayoutParams(lParams);
        date.setId(2);
        date.setTextColor(getResources().getColor(R.color.songtree_text_soft));
        date.setTextSize(9);
        this.addView(date);
    }

    /**
     * Returns "Someone" for null, for empty, or for the literal text "null" in any letter case, so
     * a missing name never appears as "null" in a message.
     */
    private String UsrName(String uname) {
        if (uname == null || uname.isEmpty() || uname.equalsIgnoreCase("null"))
            return "Someone";
        return uname;
    }


    public NotificationInfoView(Context context) {
        super(context);
        Init();

    }

    public NotificationInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();

    }

    public NotificationInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init();
    }

    public NotificationInfo GetNotificationInfo() {return nInfo;}

    /**
     * Needs nInfo to be set first; here it is only called from SetNotificationInfo. Every branch
     * assigns text, userImageURL and songId. For most actions songId receives the id of the user
     * who triggered the notification, and the avatar request uses it.
     */
    public void RefreshView() {
        String userImageURL;
        int songId;

        // Drops image requests from an earlier binding, so a late result cannot replace this
        // notification's avatar.
        apiListener.CancelAllRequests();


        String text;

        switch (nInfo.action) {
            case MentionSongNotes:
                text = UsrName(nInfo.newScreenName) + " mentioned you in the notes to " + nInfo.newSongName;
                userImageURL = nInfo.avatar;
                songId = nInfo.newUserId;
                break;

            case Rating:
                text = UsrName(nInfo.voterScreenName) + " likes your song " + nInfo.newSongName;
                userImageURL = nInfo.voterAvatar;
                songId = nInfo.voterId;
                break;

            case MentionComment:
                text = UsrName(nInfo.messageSenderScreenName) + " mentioned you in a comment on " + nInfo.newSongName;
                userImageURL = nInfo.messageSenderAvatar;
                songId = nInfo.messageSenderId;
                break;

            case Overdub:
                // Switches on the ordinal of messageWhyInvolved. Only ordinal 4 takes the first
                // branch, which tells a new song apart from a derived one. With oldSongId 0 the
                // text is, for example, "Ann posted a new song: Tune". Any other ordinal gives the
                // "your song" wording.
                switch (nInfo.messageWhyInvolved.ordinal()) {
                    case 4: {
                        if (nInfo.oldSongId == 0)
                            text = UsrName(nInfo.newScreenName)+" posted a new song: "+nInfo.newSongName;
                        else {
                            text =  UsrName(nInfo.newScreenName)+" posted \"" + nInfo.newSongName;
                            if (nInfo.isRemix)
                                text += "\", a remix of \"" + nInfo.oldSongName + "\"";
                            else
                                text += "\" overdubbing \"" + nInfo.oldSongName + "\"";
                        }
                        userImageURL = nInfo.avatar;
                        songId = nInfo.newUserId;
                        break;
                    }

                    default: {
                        if (nInfo.isRemix)
                            text = UsrName(nInfo.newScreenName)+" remixed your song "+nInfo.oldSongName;
                        else
                            text = UsrName(nInfo.newScreenName)+" overdubbed your song "+nInfo.oldSongName;
                        userImageURL = nInfo.avatar;
                        songId = nInfo.newUserId;
                        break;
                    }
                }
                break;

            case Comment:
                // Only the text depends on why the user is involved. The avatar and id come from
                // the message sender in every sub-case, including the "Unknown comment" fallback.
                switch (nInfo.messageWhyInvolved) {
                    case SongDescendant:
                        text = UsrName(nInfo.messageSenderScreenName) + " commented on an overdub of one of your songs";
                        break;

                    case CommentedOn:
                        text = UsrName(nInfo.messageSenderScreenName) + " also commented on " + nInfo.newSongName;
                        break;

                    case YourSong:
                        text = UsrName(nInfo.messageSenderScreenName) + " commented on your song " + nInfo.newSongName;
                        break;

                    default:
                        text = "Unknown comment";
                        break;
                }
                userImageURL = nInfo.messageSenderAvatar;
                songId = nInfo.messageSenderId;
                break;

            case Invite:
                text = UsrName(nInfo.messageSenderScreenName)+" invited you to record on "+nInfo.newSongName;
                userImageURL = nInfo.messageSenderAvatar;
                songId = nInfo.messageSenderId;
                break;

            case NewFollower:
                text = UsrName(nInfo.followerScreenName) + " is now following you";
                userImageURL = nInfo.followerAvatar;
                songId = nInfo.followerId;
                break;

            case PrivateMessage:
                // Uses nInfo.text as it is, without the UsrName fallback.
                text = "New message from "+nInfo.text;
                userImageURL = nInfo.messageSenderAvatar;
                songId = nInfo.messageSenderId;
                break;

            case Tag:
                text = "You earned a new badge: "+SongInfo.MakePretty(nInfo.badge);
                userImageURL = nInfo.avatar;
                // songId 0 sends the image step below to the current user's own avatar instead of
                // a download.
                songId = 0;
                break;

            case Repost:
                // Built from localized string resources, for example "Ann <reposted> Tune <by>
                // Bob", where Bob comes from newScreenName.
                text = UsrName(nInfo.reposter_screenname) + " "+getContext().getResources().getString(R.string.reposted)+" "+nInfo.newSongName+" "+getResources().getString(R.string.by)+" "+nInfo.newScreenName;
                userImageURL = nInfo.reposter_avatar;
                songId = nInfo.reposter_id;
                break;

            case PendingRemix: {
                // Reads the nested song object instead of the flat fields, because these rows are
                // built from a SongInfo.
                text = "You have a pending remix by " + nInfo.song.screenname;
                songId = nInfo.song.memberId;
                userImageURL = nInfo.song.avatar;
                break;
            }

            default:
                text = nInfo.text;
                userImageURL = nInfo.avatar;
                songId = nInfo.id;
                break;
        }
        message.setText(text);
        // Pending-remix rows get their own colors and no date. The other branch restores the
        // normal colors and shows the date again. Both branches set the same properties because a
        // recycled row may have shown the other kind before. Read notifications get the lighter
        // background.
        if (nInfo.action == NotificationInfo.Action.PendingRemix) {
            this.setBackgroundResource(R.color.songtree_remix_background);
            message.setTextColor(getResources().getColor(R.color.songtree_remix_text));
            date.setVisibility(GONE);
        }  else {
            this.setBackgroundResource(nInfo.isRead?R.color.songtree_box_background:R.color.songtree_box_background_darker);
            message.setTextColor(getResources().getColor(R.color.songtree_text));
            date.setVisibility(VISIBLE);
            date.setText(TimeHelper.TimeDistanceFromNow(nInfo.timeStamp));
        }

        // An id of 0 loads the current user's avatar URI directly. Any other id asks SongtreeApi
        // for userImageURL, and the result comes back in apiListener.
        if (songId==0)
            image.setImageURI(Uri.parse(SongtreeApi.GetUserAvatar()));
        else
            SongtreeApi.GetImage(userImageURL,songId, apiListener);
    }

    public void SetListener(Listener listener) {
        this.listener = listener;
    }

    public void SetNotificationInfo(NotificationInfo nInfo) {
        this.nInfo = nInfo;
        RefreshView();
    }

    @Override
    public void onClick(View v) {
        if (listener!=null)
            listener.OnNotificationInfoClicked(this);
    }

    /**
     * Cancels pending image requests once the row leaves the window, so no result arrives for a
     * view that is no longer shown.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        apiListener.CancelAllRequests();
    }
}
