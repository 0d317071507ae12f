package com.taltabex.songtree;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of a rating request: the song's like count after the vote.
 */
public class VoteInfo {
    public boolean valid = false;
    public int numLikes;

    public static VoteInfo FromJSONString(String json) {
        VoteInfo result = new VoteInfo();
        try {
            JSONObject obj = new JSONObject(json);
            result.valid = obj.getInt("result") == 1;
            result.numLikes = obj.optInt("num_likes");
        } catch (JSONException e) {
            result.valid = false;
        }
        return result;
    }
}
