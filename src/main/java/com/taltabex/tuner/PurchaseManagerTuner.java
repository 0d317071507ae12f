/*
 * Supplies the tuner's product lists, keys and messages to the shared billing base class, mostly
 * by delegating to TunerPurchaseHelper. Adds three price lookups: one-time ad removal, and the
 * weekly subscription with and without a trial.
 */
package com.taltabex.tuner;

import android.app.Activity;

import com.taltabex.common.PurchaseManagerBase;
import com.taltabex.common.billing.ProductOfferId;
import com.taltabex.common.billing.TunerPurchaseHelper;
import com.taltabex.studio.R;

import java.util.List;

public class PurchaseManagerTuner extends PurchaseManagerBase
{
	public PurchaseManagerTuner() {}
    public static String purchaseFailureMessage = "No additional information.";

    @Override
    public boolean IsDebug() {
        // Always reports non-debug.
        return false;
    }

    @Override
    public List<String> GetItemsListForQuery() {
        return TunerPurchaseHelper.GetItemsListForQuery();
    }

    @Override
    public List<String> GetItemsListForQuerySubs() {
        return TunerPurchaseHelper.GetItemsListForQuerySubs();
    }

    @Override
    public List<String> GetAllOwnedSubscriptionSkus() {
        // Passes this manager so the helper can query it for owned subscriptions.
        return TunerPurchaseHelper.GetAllOwnedSubscriptionSkus(this);
    }

    @Override
    public String GetAppPublicKey() {
        return TunerPurchaseHelper.GetAppPublicKey();
    }

    @Override
    public String GetAppPublicKeyDemo() {
        return TunerPurchaseHelper.GetAppPublicKeyDemo();
    }

    @Override
    public String GetAlreadyPurchasedString(Activity activity) {
        return activity.getString(R.string.item_already_purchased);
    }

    @Override
    public String GetBillingNotReadyString(Activity activity) {
        return activity.getString(R.string.billing_not_ready);
    }

    public String GetBuyOncePrice() {
        // Each price getter builds a ProductOfferId with a null second argument and passes false
        // to the base lookup; the returned text is whatever the base produces for that product.
        return GetSubscriptionPrice(new ProductOfferId("removeads", null), false);
    }

    public String GetSubscriptionPrice() {
        return GetSubscriptionPrice(new ProductOfferId("com.taltabex.tuner.weeklysubscription", null), false);
    }

    public String GetSubscriptionNoTrialPrice() {
        return GetSubscriptionPrice(new ProductOfferId("com.taltabex.tuner.weeklysubscription.notrial", null), false);
    }
}
