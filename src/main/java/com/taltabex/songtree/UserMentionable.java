/*
 * Wraps a member's name, id and avatar URL as a mention for the Spyglass mentions text field. It
 * writes itself to a Parcel and is rebuilt from one in the same field order. GetParsedMessage
 * turns edited text that holds mention spans into plain text.
 */
package com.taltabex.songtree;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;

import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.ui.MentionsEditText;

/**
 * A member that can be @-mentioned in a text (song notes).
 */
public class UserMentionable implements Mentionable {
    private final String name;
    private final int userId;
    private final String avatarUrl;

    public UserMentionable(String name, int userId, String avatarUrl) {
        this.name = name;
        this.userId = userId;
        this.avatarUrl = avatarUrl;
    }

    public String getName() { return name; }

    public int getUserId() { return userId; }

    public String getAvatarUrl() { return avatarUrl; }

    // The text with each mention written as "@" + screen name (screen names are unique).
    public static String GetParsedMessage(MentionsEditText edit) {
        Editable text = edit.getText();
        StringBuilder out = new StringBuilder(text.toString());
        MentionSpan[] spans = text.getSpans(0, text.length(), MentionSpan.class);
        // Sorted by start position, last first, so each replacement comes after the remaining
        // spans and leaves their offsets in the builder unchanged. Example: in "hi Ann and Bo" the
        // Bo span is replaced before the Ann span.
        java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(b) - text.getSpanStart(a));
        for (MentionSpan span : spans)
            out.replace(text.getSpanStart(span), text.getSpanEnd(span), "@" + span.getMention().getSuggestiblePrimaryText());
        return out.toString();
    }

    @Override
    public String getTextForDisplayMode(MentionDisplayMode mode) {
        // Display mode NONE shows no text; every other mode shows the name.
        return mode == MentionDisplayMode.NONE ? "" : name;
    }

    @Override
    public MentionDeleteStyle getDeleteStyle() { return MentionDeleteStyle.FULL_DELETE; }

    @Override
    public int getSuggestibleId() { return userId; }

    @Override
    public String getSuggestiblePrimaryText() { return name; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel: name, then id, then avatar URL.
        dest.writeString(name);
        dest.writeInt(userId);
        dest.writeString(avatarUrl);
    }

    public static final Parcelable.Creator<UserMentionable> CREATOR = new Parcelable.Creator<UserMentionable>() {
        public UserMentionable createFromParcel(Parcel in) { return new UserMentionable(in.readString(), in.readInt(), in.readString()); }

        public UserMentionable[] newArray(int size) { return new UserMentionable[size]; }
    };
}
