/*
 * Parses one inbox conversation and its last message from JSON into public fields. senderid,
 * screenname and message are required; a missing or mistyped one makes FromJSONString return null.
 * date (default null) and sender_avatar (default empty string) are read through
 * SongInfo.myOptString.
 */
package com.taltabex.songtree;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation of the inbox, with its last message (getmessages.php, action get_feed).
 */
public class MessagesFeedInfo {
    public int senderid;
    public String screenname;
    public String message;
    public String date;
    public String sender_avatar;

    public static MessagesFeedInfo FromJSONString(String json) {
        MessagesFeedInfo result = new MessagesFeedInfo();
        try {
            JSONObject obj = new JSONObject(json);
            result.senderid = obj.getInt("senderid");
            result.screenname = obj.getString("screenname");
            result.message = obj.getString("message");
            result.date = SongInfo.myOptString(obj, "date", null);
            result.sender_avatar = SongInfo.myOptString(obj, "sender_avatar", "");
        } catch (JSONException e) {
            // Callers must check for null.
            return null;
        }
        return result;
    }
}
