package com.taltabex.songtree;

/**
 * Calls the song pages make from their scripts into the app.
 */
public interface SongtreeJavascriptInterface {
    void OnFilterBarClicked();
    void OnRecClicked(String id, String originalFilename, String singleTrackFilename);
    void SongtreePageLoadingFinished();
    void SongtreePageLoadingStarted();
}
