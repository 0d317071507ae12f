/*
 * Parses one private message from JSON. It returns null when id, receiverid or message is missing
 * or has the wrong type. date is optional and read through SongInfo.myOptString with a null
 * default.
 */
package com.taltabex.songtree;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One private message of a conversation (getmessages.php, action get_messages).
 */
public class MessageInfo {
    public int id;
    public int receiverid;
    public String date;
    public String message;

    public static MessageInfo FromJSONString(String json) {
        MessageInfo result = new MessageInfo();
        try {
            JSONObject obj = new JSONObject(json);
            result.id = obj.getInt("id");
            result.receiverid = obj.getInt("receiverid");
            result.date = SongInfo.myOptString(obj, "date", null);
            result.message = obj.getString("message");
        } catch (JSONException e) {
            // A failed parse yields null, never a partly filled message.
            return null;
        }
        return result;
    }
}
