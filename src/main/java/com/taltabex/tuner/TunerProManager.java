package com.taltabex.tuner;

/**
 * What the tuner screens ask of their host activity about the pro purchase and the ads.
 */
public interface TunerProManager {
    boolean IsAdsRemovalPurchased();
    void ShowAds(boolean show);
    void StartPurchaseForAdsRemoval();
    void StartPurchaseForAdsRemoval(int offerIdx);
    String GetTunerProPurchasePrice(int offerIdx);
}
