package com.taltabex.songtree;

import com.taltabex.common.QuickAlert;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent the informations obtained from the service for a "song" (a node of the tree).
 */
public class SongInfo {
    public static final int POSITION_UNKNOWN = -1;

    public int id;

    public String json;                     // raw json of this item.

    public boolean valid = false;           // set to true when the object is valid.

    public int parentid = 0;                // parent song id.
    public String screenname;
    public String name;
    public String originalFilename;
    public String originalArtist;           // original artist ("cov_art_name").

    public String filename;
    public String filename2;
    public int memberId;
    public String genre;
    public String notes;
    public String dateAdded;
    public String theRating;                // overall avg rating.
    public String musickey;
    public String bpm;
    public String instrument;
    public String avatar;
    public String member_avatar;            // artist's avatar.
    public String image;                    // image url.
    public boolean isRemix;                 // Is this a remix?
    public int remixAdopted;                // Is this a remix adopted?
    public double originalLength;
    public String originalUrl;
    public String originalImage;
    public int repostCount;
    public boolean isRepostedByMe;          // true - you already reposted.
    public boolean following;               // true - you are following this artist.
    public boolean isDeleted;
    public double length;
    public SongtreeApi.SongRating myLike;   // the rating we gave. (set to clear for no rating)
    public int featuredLevel;               // Featured level (0=not featured).
    public String uploadedFrom;
    public int soloOf;                      // 0 if not a solo.
    public String dateMax;
    public String avatarFullRes;
    public int soloTrack;                   // solo track number
    public String timeSignature;            // time signature
    public int skipSilenceMs;               // silence to skip, in ms.
    public String uploadAgent;              // identifies the uploader.
    public String[] instrumentsWanted;      // parsed from "want_inst".
    public int trimmedSilenceSamples;       // Num. of samples skipped in the audio.

    public int numLikes;
    public int numDislikes;
    public int samplingFrequency;
    public int songType;

    public int treeId;                      // which tree the song belongs to.
    public int numComments;                 // how many comments.
    public int playCount;
    public int boost;

    public int descendants;                 // how many descendants there are
    public int status;
    public boolean isClosedSong;            // Song is closed (read-only).
    public int subtype;
    public int imageid;                     // -1 if no image.

    public enum OverdubStat {
        UserReq,
        ClosedTree,
        ContestOver,
        InsuffPrivil,
        Unknown
    }

    OverdubStat overdubStat = OverdubStat.Unknown;

    public boolean favorite;                   // Song is favorite.
    public int contestWinner;                  // Winner of the contest.
    public boolean isContest;                  // false = not contest.
    public String contestText;                 // text of the contest.
    public String contestUrl;                  // url of the contest.

    public String treeImage1;
    public String treeImage2;

    public String[] tags;               // user tags.

    public int positionInSongList = POSITION_UNKNOWN;            // in case this is a song that's in a list, this tells this item's relative position.

    /**
     * Returns null instead of a partly filled object when parsing fails.
     */
    public static SongInfo FromJSONString(String json) {
        SongInfo result = new SongInfo();
        if(!result.Update(json)) return null;

        return result;
    }

    public static boolean Valid(SongInfo song) { return song != null && song.valid; }

    // Convenience function that checks if song id and filename are the same.
    public static boolean IsSameSong(SongInfo s1, SongInfo s2) {
        // Both songs must be valid. Otherwise the result is false, even for the same object.
        return Valid(s1) && Valid(s2) && (s1.id == s2.id) && s1.filename.equals(s2.filename);
    }

    // Convenience function to get a JSON field, only if it is not null. This is needed
    // to detect NULL values more precisely. If the field is null, use the default value.
    public static String myOptString(JSONObject obj, String name, String defaultVal) {
        // isNull is true both for a missing key and for an explicit JSON null, so both give
        // defaultVal.
        if(obj.isNull(name)) return defaultVal;
        else return obj.optString(name, defaultVal);
    }

    // Parse tags into a string arrays.
    public static String[] ParseUserTags(JSONObject obj) {
        String tagString = myOptString(obj, "artist_tags", "");
        // The literal text "null" is treated like an absent field. For example, "rock|pop" gives
        // ["rock","pop"]. Inner empty pieces are kept ("a||b" gives three entries), while trailing
        // empty pieces are dropped by String.split.
        if(tagString == null || tagString.isEmpty() || tagString.equalsIgnoreCase("null")) return new String[0];
        return tagString.split("\\|");
    }

    // returns true if the user is valid and owns the song.
    public boolean BelongsTo(UserInfo userInfo) {
        return UserInfo.Valid(userInfo) && userInfo.id == memberId;
    }

    // Update this object's data from a JSON string. This will replace all member variables
    // that match up.
    public boolean Update(String theJson) {
        // The flag is cleared before parsing. If a required field is missing, the call returns
        // false with valid false, but fields read before that point have already been overwritten.
        valid = false;
        try {
            JSONObject obj = new JSONObject(theJson);
            json = theJson;
            // getInt and getString mark required fields, and any one missing aborts the update.
            // The opt* calls are optional, and opt* without a default yields 0 for a missing int.
            id = obj.getInt("id");
            parentid = obj.optInt("parentid", 0);
            screenname = obj.getString("screenname");
            name = obj.getString("name");
            originalArtist = obj.optString("cov_art_name", null);
            filename = obj.getString("filename");
            filename2 = obj.getString("filename2");
            memberId = obj.getInt("memberId");
            genre = obj.getString("genre");
            notes = obj.getString("notes");
            dateAdded = obj.getString("dateAdded");
            theRating = obj.getString("theRating");
            originalFilename = obj.getString("originalFilename");
            musickey = obj.getString("musickey");
            bpm = obj.getString("bpm");
            instrument = obj.getString("instrument");
            avatar = obj.getString("avatar");
            member_avatar = obj.optString("member_avatar", null);
            image = obj.getString("image");
            isRemix = obj.optInt("isremix", 0) == 1;
            remixAdopted = obj.optInt("remix_adopted", 0);
            originalLength = obj.optDouble("original_length", 0d);
            originalUrl = myOptString(obj, "original_url", "");
            originalImage = myOptString(obj, "original_image", "");
            repostCount = obj.optInt("reposts");
            isRepostedByMe = !"null".equals(obj.optString("repostdate", "null"));
            following = obj.optInt("following") == 1;
            isDeleted = obj.optInt("isdeleted") == 1;
            length = obj.optDouble("length");

            if(obj.isNull("mylike")) {
                myLike = SongtreeApi.SongRating.Clear;
            }
            else { // like or dislike
                // Any positive value counts as Like, and zero or negative as Dislike. A
                // non-numeric value throws and fails the whole update.
                myLike = obj.getDouble("mylike") > 0 ? SongtreeApi.SongRating.Like : SongtreeApi.SongRating.Dislike;
            }

            featuredLevel = obj.optInt("featured_level", 0);
            uploadedFrom = myOptString(obj, "uploaded_from", "");
            soloOf = obj.optInt("solo_of", 0);
            dateMax = myOptString(obj, "dateMax", "");
            avatarFullRes = myOptString(obj, "avatar_fullres", "");
            soloTrack = obj.optInt("solo_track", 0);
            timeSignature = myOptString(obj, "time_signature", "");
            skipSilenceMs = obj.optInt("skipSilenceMs", 0);
            uploadAgent = myOptString(obj, "upload_agent", "");
            {
                String want = myOptString(obj, "want_inst", "");
                // Empty pieces are filtered out below. For example, "|guitar||bass|" gives
                // ["guitar","bass"], and an empty string gives an empty array.
                String[] wantSplit = want.split(Pattern.quote("|"));
                ArrayList<String> split = new ArrayList<>();
                for(String s : wantSplit) if(s.length() > 0) split.add(s);
                instrumentsWanted = split.toArray(new String[split.size()]);
            }

            trimmedSilenceSamples = obj.optInt("trimmedSilenceSamples");
            numLikes = obj.optInt("num_likes");
            numDislikes = obj.optInt("num_dislikes");
            samplingFrequency = obj.optInt("sampling_frequency");
            songType = obj.optInt("songtype");
            treeId = obj.optInt("tree_id");
            numComments = obj.optInt("num_comments");
            playCount = obj.optInt("playCount");
            boost = obj.optInt("boost");
            descendants = obj.optInt("descendants");
            status = obj.optInt("status");
            isClosedSong = obj.optInt("isclosedsong") == 1;
            subtype = obj.optInt("subtype", 0);
            imageid = obj.optInt("imageid", -1);

            // The overdub reason is only read for closed songs. Any unrecognised string also maps
            // to Unknown.
            if(!isClosedSong) overdubStat = OverdubStat.Unknown;
            else {
                String odubs = myOptString(obj, "overdub_stat", "");
                if(odubs.equals("user_req")) overdubStat = OverdubStat.UserReq;
                else if(odubs.equals("closed_tree")) overdubStat = OverdubStat.ClosedTree;
                else if(odubs.equals("contest_over")) overdubStat = OverdubStat.ContestOver;
                else if(odubs.equals("insuff_privil")) overdubStat = OverdubStat.InsuffPrivil;
                else overdubStat = OverdubStat.Unknown;
            }

            contestWinner = obj.optInt("contestwinner");
            favorite = obj.optInt("favorite") == 0 ? false : true;
            isContest = obj.optInt("iscontest", 0) == 1;

            contestText = myOptString(obj, "contest_text", "");
            contestUrl = myOptString(obj, "contest_url", "");

            treeImage1 = myOptString(obj, "tree_image1", "");
            treeImage2 = myOptString(obj, "tree_image2", "");

            tags = ParseUserTags(obj);

            valid = true;
        } catch (JSONException e) {
            // Parse errors are reported to the user here and show up as a false return.
            QuickAlert.Info("Error JSON", "error parsing json Song Info object.");
        }
        return valid;
    }

    public String OverdubStatMsg() {
        switch(overdubStat) {
            case ClosedTree: return "Sorry, this tree is closed";
            case InsuffPrivil: return "Sorry, you can't overdub this song!";
            case UserReq: return "Sorry, this song is closed";
            case ContestOver: return "Sorry, contest is over";
            case Unknown: default:
                return "Song can't be overdubbed!";
        }
    }

    public String PrettyJson() {
        try {
            JSONObject obj = new JSONObject(json);
            // Indents by 3 spaces. If the stored json cannot be reparsed, it is returned
            // unchanged.
            String jsonPretty = obj.toString(3);
            return jsonPretty;
        } catch (JSONException e) {
            return json;
        }
    }

    // Capitalize the first letter of each word of the specified string and return the result.
    // If the string is null or empty, it is returned unchanged.
    public static String Capitalize(String s) {
        // Only the character after whitespace or at the start is title-cased, and other characters
        // keep their case. For example, "rock and ROLL" gives "Rock And ROLL".
        if(s == null || s.length() == 0) return s;
        int len = s.length();
        StringBuffer buffer = new StringBuffer(len);
        boolean firstChar = true;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);

            if (Character.isWhitespace(c)) {
                buffer.append(c);
                firstChar = true;
            } else if (firstChar) {
                buffer.append(Character.toTitleCase(c));
                firstChar = false;
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    public static String MakePretty(String s) {
        // s must not be null, because replace is called on it. For example, "hip_hop" becomes "Hip
        // Hop".
        return Capitalize(s.replace("_", " "));
    }

    // Returns user tag at a particular index.
    public String PrettyTag(int tagIndex) {
        // An out-of-range index or missing tags give an empty string rather than an exception.
        if(tags == null || tagIndex < 0 || tagIndex >= tags.length) return "";
        return MakePretty(tags[tagIndex]);
    }

}
