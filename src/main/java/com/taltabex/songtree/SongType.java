package com.taltabex.songtree;

/**
 * Kind of songs a song list asks for (SongtreeApi.SongListRequest). The ordinal is saved in the instance state.
 */
public enum SongType {
    All,
    Normal,
    Loops,
    WantVocals
}
