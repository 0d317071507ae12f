package com.taltabex.songtree;

/**
 * Calls the song pages make from their scripts into the app.
 */
public interface SongtreeJavascriptInterface {
    void OnFilterBarClicked();
    void OnRecClicked(String artistName, String artistKey, String artistJson);
    void SongtreePageLoadingFinished();
    void SongtreePageLoadingStarted();
}
