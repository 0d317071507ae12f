package com.taltabex.songtree;

/**
 * Tabs of the user profile view.
 */
public enum ProfileSections {
    Songs,
    Photos,
    Reposts
}
