package com.taltabex.songtree;

import org.json.JSONObject;

/**
 * One row of a search: a user, a song, a mail contact or a title line (None).
 * Photo lists use it too (SongtreeApi.PhotosRequest).
 */
public class SearchResult {
    public enum Type {
        None,
        User,
        Song,
        Mail
    }

    public Type type = Type.None;
    public JSONObject json;
    public int id;
    public String name;
    public String mail;
    public String avatar;
    public String avatarFullres;
    public boolean isMainImage;
    public int coolRank;
    public double coolFactor;
    public int deltaPos;

    // A user of a search, follower/following/likers list or artist ranking.
    public static SearchResult FromJson(JSONObject obj) {
        SearchResult r = new SearchResult();
        r.type = Type.User;
        r.json = obj;
        r.id = obj.optInt("id", 0);
        r.name = SongInfo.myOptString(obj, "screenname", "");
        r.avatar = SongInfo.myOptString(obj, "avatar", "");
        r.avatarFullres = SongInfo.myOptString(obj, "avatar_fullres", "");
        r.coolRank = obj.optInt("coolRank", 0);
        r.coolFactor = obj.optDouble("coolFactor", 0d);
        r.deltaPos = obj.optInt("deltaPos", 0);
        return r;
    }

    // A song of a search: the song object of the song lists.
    public static SearchResult FromSongJson(JSONObject obj) {
        SearchResult r = new SearchResult();
        r.type = Type.Song;
        r.json = obj;
        r.id = obj.optInt("id", 0);
        r.name = SongInfo.myOptString(obj, "name", "");
        r.avatar = SongInfo.myOptString(obj, "avatar", "");
        r.avatarFullres = SongInfo.myOptString(obj, "avatar_fullres", "");
        return r;
    }

    // Ranking period of a top-artist result, "null" when the server sent none.
    public String getWeek() { return json == null ? "null" : json.optString("week", "null"); }

    public String getMonth() { return json == null ? "null" : json.optString("month", "null"); }

    public String getYear() { return json == null ? "null" : json.optString("year", "null"); }
}
