package com.taltabex.songtree;

/**
 * Pages of the community content view. The ordinal is saved in the instance state; None must stay first.
 */
public enum Page {
    None,
    SongList,
    Loops,
    Genres,
    MyProfile,
    UserProfile,
    Messages,
    Chat,
    Notifications,
    Info,
    SongFocus,
    CoverArtistFilter,
    Search,
    Invite,
    SongPicker,
    ResultsList
}
