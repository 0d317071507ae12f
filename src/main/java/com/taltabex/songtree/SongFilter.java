package com.taltabex.songtree;

/**
 * Filter of a song list; SongListParams.filterValue holds its argument. The ordinal is saved in the instance state.
 */
public enum SongFilter {
    None,
    Genre,
    Instrument,
    Artist,
    MySongs,
    Following,
    LookingForInstrument,
    CoverArtist,
    Reposts,
    Liked,
    Bookmarked
}
