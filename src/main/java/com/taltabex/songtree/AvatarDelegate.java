package com.taltabex.songtree;

/**
 * Told when the user's avatar or photos changed, so the views showing them can reload.
 */
public interface AvatarDelegate {
    void OnAvatarUploadedDelegate();
}
