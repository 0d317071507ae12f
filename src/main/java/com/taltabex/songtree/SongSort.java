package com.taltabex.songtree;

/**
 * Order of a song list (SongtreeApi.SongListRequest). The ordinal is saved in the instance state.
 */
public enum SongSort {
    Rank,
    Rating,
    PlayCount,
    Date
}
