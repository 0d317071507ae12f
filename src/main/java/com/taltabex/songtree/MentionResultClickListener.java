package com.taltabex.songtree;

/**
 * Told when a row of the mention suggestions is tapped.
 */
public interface MentionResultClickListener {
    void onMentionClicked(UserMentionable m);
}
