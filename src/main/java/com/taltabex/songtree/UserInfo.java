/*
 * Parses the JSON text of a user info answer into public fields, and valid tells whether parsing
 * got through. Only screenname is required: text that isn't a JSON object or lacks screenname
 * makes the object invalid. Fields read before the failure keep their values. Other keys fall back
 * to 0, empty strings or empty collections. The static Valid also treats a null reference as
 * invalid.
 */
package com.taltabex.songtree;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's profile as the server's user info request returns it.
 */
public class UserInfo {
    /**
     * Set true only after every field has been read, and false on any parse failure.
     */
    public boolean valid = false;
    public int id;
    public String screenname;
    public String description;
    public String websiteurl;
    public String avatar;
    public int can_message;
    public int playcount;
    public int totaldescendents;
    public int overdubscount;
    public int overdubbedbyuser;
    public int originalsongs;
    public int descendentsplaycount;
    public boolean following;
    public int songtree_status;
    public String[] tags = new String[0];
    public Map<String, Integer> instruments = new HashMap<>();
    public int coolRank;
    public double coolFactor;
    public String[] remixToAsk = new String[0];   // ids of songs whose remix request waits for an answer.
    public boolean forceInvite;
    public int showBlockingInvite;                // song id whose invite must be shown, 0 for none.
    public int optoutInviteOnUpload;

    public static UserInfo FromJSONString(String json) {
        UserInfo result = new UserInfo();
        try {
            JSONObject obj = new JSONObject(json);
            result.id = obj.optInt("id", 0);
            result.screenname = obj.getString("screenname");
            result.description = SongInfo.myOptString(obj, "description", "");
            result.websiteurl = SongInfo.myOptString(obj, "websiteurl", "");
            result.avatar = SongInfo.myOptString(obj, "avatar", "");
            result.can_message = obj.optInt("can_message", 0);
            result.playcount = obj.optInt("playcount");
            result.totaldescendents = obj.optInt("totaldescendents");
            result.overdubscount = obj.optInt("overdubscount");
            result.overdubbedbyuser = obj.optInt("overdubbedbyuser");
            result.originalsongs = obj.optInt("originalsongs");
            result.descendentsplaycount = obj.optInt("descendentsplaycount");
            // Flags arrive as integers; only exactly 1 counts as true, so 2 or a missing key gives
            // false.
            result.following = obj.optInt("following") == 1;
            result.songtree_status = obj.optInt("songtree_status");
            result.tags = SongInfo.ParseUserTags(obj);
            JSONObject inst = obj.optJSONObject("instruments");
            if (inst != null) {
                // Copies every key of the instruments object; a value that isn't a number is
                // stored as 0.
                for (Iterator<String> it = inst.keys(); it.hasNext(); ) {
                    String name = it.next();
                    result.instruments.put(name, inst.optInt(name));
                }
            }
            result.coolRank = obj.optInt("coolRank");
            result.coolFactor = obj.optDouble("coolFactor", 0d);
            JSONArray remix = obj.optJSONArray("remix_to_ask");
            if (remix != null) {
                // Replaces the empty default only when the key holds an array, so a missing key
                // keeps a zero-length array, never null.
                result.remixToAsk = new String[remix.length()];
                for (int i = 0; i < remix.length(); i++) result.remixToAsk[i] = remix.getString(i);
            }
            result.forceInvite = obj.optInt("force_invite") == 1;
            result.showBlockingInvite = obj.optInt("show_blocking_invite");
            result.optoutInviteOnUpload = obj.optInt("optout_invite_on_upload");
            result.valid = true;
        } catch (JSONException e) {
            result.valid = false;
        }
        return result;
    }

    /**
     * A null reference and a failed parse both give false.
     */
    public static boolean Valid(UserInfo info) { return info != null && info.valid; }

    /**
     * Any non-zero value means opted out.
     */
    public boolean OptOutInviteOnUpload() { return optoutInviteOnUpload != 0; }
}
