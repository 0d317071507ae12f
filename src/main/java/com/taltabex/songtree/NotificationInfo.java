/*
 * Holds one notification as flat fields parsed from its JSON, or a pending-remix entry built
 * locally. FromJSONString maps the action and message_whyinvolved strings onto the two enums. It
 * reads ids with optInt, so absent ones become 0, and strings through myOptString, so absent or
 * JSON-null ones become empty. It keeps the raw JSON and returns null when the text is not a valid
 * JSON object. IsValid decides whether a notification has enough content to show.
 */
package com.taltabex.songtree;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationInfo {
    /**
     * PendingRemix is never parsed from JSON; only CreatePendingRemix sets it.
     */
    public enum Action {
        Comment,
        Invite,
        Overdub,
        Rating,
        NewFollower,
        Unknown,
        Tag,
        PrivateMessage,
        PendingRemix,
        Repost,
        MentionComment,
        MentionSongNotes
    }
    public static enum WhyInvolved {
        SongDescendant,
        CommentedOn,
        YourSong,
        AncestorOwner,
        Follower,
        ReceivedTag,
        Unknown
    }

    Action action;
    WhyInvolved messageWhyInvolved;
    String text;
    String newScreenName;
    String followerScreenName;
    String messageSenderScreenName;
    String voterScreenName;
    String myScreenName;
    String messageText;
    String oldSongName;
    String newSongName;
    String avatar;
    String messageSenderAvatar;
    String voterAvatar;
    String timeStamp;
    String followerAvatar;
    String url;
    String rateScore;
    String badge;
    String reposter_avatar;
    String reposter_screenname;

    int id;
    int oldSongId;
    int newSongId;
    int followerId;
    int voterId;
    int messageSenderId;
    int newUserId;
    int reposter_id;

    boolean isRead;
    boolean isRemix;

    SongInfo song;
    String json;

    /**
     * Builds an entry for a song without JSON: only action and song are set and the strings stay
     * null. IsValid accepts it because of its action.
     */
    public static NotificationInfo CreatePendingRemix(SongInfo song)
    {
        NotificationInfo ninfo = new NotificationInfo();
        ninfo.action = Action.PendingRemix;
        ninfo.song = song;
        return ninfo;
    }

    public static NotificationInfo FromJSONString(String jsonString)
    {
        JSONObject json;
        NotificationInfo ninfo = new NotificationInfo();

        try {
            json = new JSONObject(jsonString);

            // Set only once the text has parsed, so entries from CreatePendingRemix keep json
            // null.
            ninfo.json = jsonString;

            // Matching is exact and case-sensitive. A missing action gives "" and, like any
            // unrecognised value, ends as Unknown.
            String action_s = myOptString(json,"action","");
            if (action_s.equals("overdub"))
                ninfo.action = Action.Overdub;
            else if (action_s.equals("invite"))
                ninfo.action = Action.Invite;
            else if (action_s.equals("newfollower"))
                ninfo.action = Action.NewFollower;
            else if (action_s.equals("rating"))
                ninfo.action = Action.Rating;
            else if (action_s.equals("comment"))
                ninfo.action = Action.Comment;
            else if (action_s.equals("tag"))
                ninfo.action = Action.Tag;
            else if (action_s.equals("priv_msg"))
                ninfo.action = Action.PrivateMessage;
            else if (action_s.equals("repost"))
                ninfo.action = Action.Repost;
            else if (action_s.equals("mention_comment"))
                ninfo.action = Action.MentionComment;
            else
            if (action_s.equals("mention_songnotes"))
                ninfo.action = Action.MentionSongNotes;
            else
                ninfo.action = Action.Unknown;

            // Tag is the only action that gets ReceivedTag and a possibly non-empty badge. Every
            // other action gets badge "" and a parsed reason.
            if (ninfo.action == Action.Tag) {
                // For tags the 'message_whyinvolved' field carries the badge string
                ninfo.messageWhyInvolved = WhyInvolved.ReceivedTag;
                ninfo.badge = myOptString(json,"message_whyinvolved","");
            }
            else {
                ninfo.badge = "";
                String whyinvolved = myOptString(json,"message_whyinvolved","");

                if (whyinvolved.equals("songdescendant"))
                    ninfo.messageWhyInvolved = WhyInvolved.SongDescendant;
                else if (whyinvolved.equals("commentedon"))
                    ninfo.messageWhyInvolved = WhyInvolved.CommentedOn;
                else if (whyinvolved.equals("yoursong"))
                    ninfo.messageWhyInvolved = WhyInvolved.YourSong;
                else if (whyinvolved.equals("ancestorowner"))
                    ninfo.messageWhyInvolved = WhyInvolved.AncestorOwner;
                else if (whyinvolved.equals("follower"))
                    ninfo.messageWhyInvolved = WhyInvolved.Follower;
                else
                    ninfo.messageWhyInvolved = WhyInvolved.Unknown;
            }

            // Any non-zero isread counts as read, while isremix below must be exactly 1. Both are
            // false when absent.
            ninfo.isRead = json.optInt("isread") != 0;

            // optInt returns 0 for absent or non-numeric fields, so a missing id reads as 0.
            ninfo.id = json.optInt("id");
            ninfo.oldSongId = json.optInt("oldsongid");
            ninfo.followerId = json.optInt("follower_id");
            ninfo.newSongId = json.optInt("newsongid");
            ninfo.voterId = json.optInt("voter_id");
            ninfo.messageSenderId = json.optInt("message_senderid");
            ninfo.newUserId = json.optInt("newuserid");

            ninfo.messageSenderAvatar = myOptString(json,"message_sender_avatar","");
            ninfo.voterScreenName = myOptString(json,"voter_screenname","");
            ninfo.messageSenderScreenName = myOptString(json,"message_sender_screenname","");
            ninfo.newScreenName = myOptString(json,"newscreenname","");
            ninfo.followerScreenName = myOptString(json,"follower_screenname","");
            ninfo.rateScore = myOptString(json,"rate_score","");
            ninfo.oldSongName = myOptString(json,"oldsongname","");
            ninfo.messageText = myOptString(json,"message_text","");
            ninfo.myScreenName = myOptString(json,"myscreenname","");
            ninfo.voterAvatar = myOptString(json,"voter_avatar","");
            ninfo.avatar = myOptString(json,"avatar","");
            ninfo.timeStamp = myOptString(json,"timestamp","");
            ninfo.followerAvatar = myOptString(json,"follower_avatar","");
            ninfo.newSongName = myOptString(json,"newsongname","");
            ninfo.text = myOptString(json,"notification_text","");
            ninfo.url = myOptString(json,"notification_url","");
            ninfo.reposter_id =  json.optInt("reposter_id");
            ninfo.reposter_screenname =  myOptString(json,"reposter_screenname","");
            // The source key here is repost_avatar, unlike the reposter_ keys above.
            ninfo.reposter_avatar =  myOptString(json,"repost_avatar","");

            ninfo.isRemix = json.optInt("isremix",0) == 1;


            Log.i("ninfo", "NOTIFICATION INFO OK");

        } catch (JSONException e) {
            // Every field read above uses opt methods, so a JSONException comes from the
            // constructor, and the whole result is then null.
            Log.e("ninfo", "NOTIFICATION INFO EXCEPTION");
            e.printStackTrace();

            return null;
        }
        return ninfo;
    }
    /**
     * Treats null, empty and the text null in any letter case as no value; e.g. "NULL" counts as
     * missing.
     */
    private static boolean IsNull(String s)
    {
        return   s == null
                || s.isEmpty()
                || s.equalsIgnoreCase("null");
    }

    /**
     * Returns alternative for a missing key and for an explicit JSON null, where optString alone
     * would give the text "null". Any other value is converted to a string by optString.
     */
    public static String myOptString(JSONObject json, String tag, String alternative) {
        boolean haveTag = json.has(tag);
        boolean nullTag = haveTag && json.isNull(tag);
        if (!haveTag || nullTag)
        {
            return alternative;
        }
        else
            return json.optString(tag,alternative);
    }

    /**
     * Tag and PendingRemix are always valid. Any other action needs at least one of text,
     * newScreenName, followerScreenName, messageSenderScreenName or reposter_screenname to hold a
     * value. Example: a Rating with only voterScreenName set is invalid, since that field is not
     * checked.
     */
    public boolean IsValid() {
        return action == Action.Tag || action == Action.PendingRemix ||  !(IsNull(text) && IsNull(newScreenName) && IsNull(followerScreenName) && IsNull(messageSenderScreenName) && IsNull(reposter_screenname));

    }

}
