/*
 * Connects native code to the hosting activity. The constructor hands this object to native
 * Initialize. The instance methods forward requests for sharing, dialogs, subscription pricing and
 * purchase, pause state and notification permission to the nTrackBaseActivity or its DiapasonApp
 * application. Subscription calls first build a ProductOfferId from the product id, the offer id
 * and a base plan id looked up in PurchaseManagerStudio. Static natives read and write stored
 * "don't ask again" answers and a tutorial flag.
 */
package com.taltabex.common;

import android.app.Activity;
import android.os.SystemClock;

import com.taltabex.common.billing.ProductOfferId;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.PurchaseManagerStudio;

public class NativeBridge {
    /**
     * Set once in the constructor and dereferenced by every forwarding method, so it must hold an
     * nTrackBaseActivity.
     */
    nTrackBaseActivity activity;

    public NativeBridge(Activity activity)
    {
        // The cast throws ClassCastException for any other Activity type.
        this.activity = (nTrackBaseActivity)activity;
        // Initialize is skipped while NativeLibraries.libraryLoadingError is true, and that flag
        // stays true until Load succeeds.
        if (!NativeLibraries.libraryLoadingError)Initialize(this);
    }
    native void Initialize(NativeBridge bridge);
    public native boolean IsOnboardingRunning();

    void CloseEQWindow(){
        activity.CloseEQFragment();
    }

    void DismissCheckLoggedDialog() { activity.DismissCheckLoggedDialog(); }

    public void ShareFile(String targetName, String format, String path, String desc){
        activity.DoShowShareChooser(targetName, format, path, desc);
    }

    public static String NullIfZero(String s){
        // Maps the empty string to null and returns anything else unchanged, including null: ""
        // gives null, "abc" gives "abc".
        return s != null && s.length() == 0 ? null : s;
    }

    String GetSubscriptionPrice(String productId, String offerId) {
        ProductOfferId toPurchase = new ProductOfferId();
        toPurchase.productId = productId;
        // An empty offer id becomes null, so the purchase carries no offer rather than an empty
        // one.
        toPurchase.offerId = NullIfZero(offerId);
        toPurchase.basePlanId = PurchaseManagerStudio.GetBasePlanIdForSubscription(productId);

        return activity.GetSubscriptionPrice(toPurchase);
    }

    boolean PurchaseSubscription(String productId, String offerId)
    {
        ProductOfferId toPurchase = new ProductOfferId();
        toPurchase.productId = productId;
        toPurchase.offerId = NullIfZero(offerId);
        toPurchase.basePlanId = PurchaseManagerStudio.GetBasePlanIdForSubscription(productId);

        return activity.PurchaseSubscription(toPurchase);
    }

    DiapasonApp GetApplication(){
        return (DiapasonApp)activity.getApplication();
    }

    long uptimeMillis()
    {
        // Milliseconds since boot, not counting deep sleep, as SystemClock.uptimeMillis defines
        // it.
        return SystemClock.uptimeMillis();
    }

    boolean IsAppPaused()
    {
        return activity.IsPaused();
    }

    public void OnTemperamentsPopoverClosed(){
        CustomTemperamentDialog.OnTemperamentDismissed();
    }

    public native void OnSubscriptionPurchased(boolean planActive);

    public String GetSubscriptionSuiteAnnualOnboardingOffer() {
        return activity.GetSubscriptionSuiteAnnualOnboardingOffer();
    }

    public long GetSubscriptionSuiteAnnualOnboardingOfferTrialDays() {
        return activity.GetSubscriptionSuiteAnnualOnboardingOfferTrialDays();
    }

    public static native int GetDontAskAgainResult(String key);
    public static native void SetDontAskAgainResult(String key, int result);
    public static native void ResetDontAskAgainAnswers();

    boolean IsNotificationPermissionGranted(String channelId)
    {
        DiapasonApp app = GetApplication();
        return app.IsNotificationPermissionGranted(activity);
    }

    public static native boolean IsTutorialEnabled();
    public static native boolean IsGetPcVersionHiddenFromSongBrowser();
    public static native void LaunchDesktopVersionLink();

    public native void SaveNativeConfiguration();
}
