/*
 * Parses one song comment from a JSON string into public fields. FromJSONString returns null when
 * the text is not a JSON object, or when senderid, screenname or message is missing or has the
 * wrong type. The avatar is optional and is read through SongInfo.myOptString with an empty-string
 * default.
 */
package com.taltabex.songtree;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One comment of a song (the messages[] of the comments request).
 */
public class CommentInfo {
    public int senderId;
    public String screenname;
    public String avatar;
    public String message;

    public static CommentInfo FromJSONString(String json) {
        CommentInfo result = new CommentInfo();
        try {
            JSONObject obj = new JSONObject(json);
            result.senderId = obj.getInt("senderid");
            result.screenname = obj.getString("screenname");
            result.avatar = SongInfo.myOptString(obj, "avatar", "");
            result.message = obj.getString("message");
        } catch (JSONException e) {
            // Callers get null rather than a partly filled comment.
            return null;
        }
        return result;
    }
}
