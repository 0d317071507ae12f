package com.taltabex.studio;

import android.app.Activity;

import com.taltabex.common.PurchaseManagerBase;
import com.taltabex.common.billing.ProductOfferId;
import com.taltabex.common.nTrackSubscriptionInfo;
import com.taltabex.songtree.SongtreeApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The studio's subscription levels: 1 Standard, 2 Extended, 3 Suite (monthly or annual). A level
 * is held through a store subscription to it or to a higher level, a promo code (levels 1-2), the
 * one-time Pro purchase (level 2), or a Suite bought on the web for the logged-in account.
 */
public class PurchaseManagerStudio extends PurchaseManagerBase {
    public static final String SKU_LEVEL_ONE = "ntrack_studio_subscription_level_one";
    public static final String SKU_LEVEL_TWO = "ntrack_studio_subscription_level_two";
    public static final String SKU_LEVEL_THREE = "ntrack_studio_subscription_level_three";
    public static final String SKU_LEVEL_THREE_ANNUAL = "ntrack_studio_subscription_level_three_annual";
    public static final String SKU_PRO_ONETIME = "ntrack_studio_pro_onetime";

    /** Set by CheckSubscription from the server; cleared on logout. */
    public boolean hasLevel3FromAccount = false;

    public PurchaseManagerStudio() {}

    public interface CheckStoredHashContinuation {
        void Continue();
    }

    static String SkuForLevel(int level) {
        switch (level) {
            case 1: return SKU_LEVEL_ONE;
            case 2: return SKU_LEVEL_TWO;
            default: return SKU_LEVEL_THREE;
        }
    }

    /** Subscriptions have a monthly and an annual base plan, told apart by the product id. */
    public static String GetBasePlanIdForSubscription(String productId) {
        if (productId == null) return null;
        return productId.contains("annual") ? "annual" : "monthly";
    }

    /** The offer (null: any) on the base plan the product id names. */
    static ProductOfferId PlanOffer(String productId, String offerId) {
        ProductOfferId id = new ProductOfferId(productId, offerId);
        id.basePlanId = GetBasePlanIdForSubscription(productId);
        return id;
    }

    /** Any offer of the annual Suite plan; the store lists its free trial first. */
    public static String SuiteAnnualFreeTrialOffer() {
        return null;
    }

    public boolean HasLevelOne() {
        return IsSubscribedTo(SKU_LEVEL_ONE) || HasPromoLevel(1) || HasLevelTwo();
    }

    public boolean HasLevelTwo() {
        return IsSubscribedTo(SKU_LEVEL_TWO) || HasPromoLevel(2) || IsSubscribedTo(SKU_PRO_ONETIME) || HasLevelThree();
    }

    public boolean HasLevelThree() {
        return IsSubscribedTo(SKU_LEVEL_THREE) || hasLevel3FromAccount;
    }

    @Override
    public List<String> GetItemsListForQuery() {
        return new ArrayList<String>(Arrays.asList(SKU_PRO_ONETIME));
    }

    @Override
    public List<String> GetItemsListForQuerySubs() {
        return new ArrayList<String>(Arrays.asList(SKU_LEVEL_ONE, SKU_LEVEL_TWO, SKU_LEVEL_THREE, SKU_LEVEL_THREE_ANNUAL));
    }

    @Override
    public List<String> GetAllOwnedSubscriptionSkus() {
        List<String> owned = GetAllOwnedSkusForLevel("ntrack_studio_subscription");
        return owned != null ? owned : new ArrayList<String>();
    }

    /**
     * The store's public key for this app is not part of the sources: with none, no purchase
     * signature verifies (Security.verifyPurchase), so nothing counts as bought.
     */
    @Override
    public String GetAppPublicKey() {
        return "";
    }

    @Override
    public String GetAppPublicKeyDemo() {
        return GetAppPublicKey();
    }

    @Override
    public boolean IsDebug() {
        return false;
    }

    @Override
    public String GetAlreadyPurchasedString(Activity activity) {
        return activity.getString(R.string.item_already_purchased);
    }

    @Override
    public String GetBillingNotReadyString(Activity activity) {
        return activity.getString(R.string.billing_not_ready);
    }

    /** offerId null: the plain monthly price. */
    public String GetSubscriptionPrice(int level, String offerId) {
        return GetSubscriptionPrice(PlanOffer(SkuForLevel(level), offerId), false);
    }

    public String GetProPrice() {
        return GetPriceForInappPurchase(SKU_PRO_ONETIME);
    }

    /** The engine names in-app products by their numeric id. */
    public String GetPriceForInappPurchase(int item) {
        return GetPriceForInappPurchase(Integer.toString(item));
    }

    public void PurchaseInappProduct(Activity activity, int item) {
        PurchaseInappProduct(activity, Integer.toString(item));
    }

    public String GetCurrencySymbolFromFormattedPrice(String price) {
        return purchaseHelper == null ? "" : purchaseHelper.GetCurrencySymbolFromFormattedPrice(price);
    }

    public int GetAnnualFreeTrialDays(String offerId) {
        PurchaseInfo info = GetPurchaseDetails(PlanOffer(SKU_LEVEL_THREE_ANNUAL, offerId));
        return info == null ? 7 : info.trialDays;
    }

    public String getAnnualSuitePriceFormatted() {
        return GetSubscriptionPrice(PlanOffer(SKU_LEVEL_THREE_ANNUAL, null), false);
    }

    public String getAnnualSuitePricePerMonthFormatted() {
        PurchaseInfo info = GetPurchaseDetails(PlanOffer(SKU_LEVEL_THREE_ANNUAL, null));
        if (info == null || info.priceAmountMicros == 0) return "N/A";
        return info.currencyCode + String.format("%.2f", info.priceAmountMicros / 1e6 / 12);
    }

    /** How much less the annual Suite costs than twelve monthly ones, e.g. "40%". */
    public String getAnnualDiscount() {
        PurchaseInfo annual = GetPurchaseDetails(PlanOffer(SKU_LEVEL_THREE_ANNUAL, null));
        PurchaseInfo monthly = GetPurchaseDetails(PlanOffer(SKU_LEVEL_THREE, null));
        if (annual == null || monthly == null || monthly.priceAmountMicros == 0) return "N/A";
        long discount = Math.round(100 - 100.0 * annual.priceAmountMicros / (12.0 * monthly.priceAmountMicros));
        return discount + "%";
    }

    /**
     * Buys the level's subscription (for level 3 the annual plan when asked), replacing the
     * subscriptions already owned.
     */
    public void PurchaseLevel(int level, boolean annual) {
        if (parent == null) return;
        ProductOfferId id;
        if (level == 3 && annual) {
            id = PlanOffer(SKU_LEVEL_THREE_ANNUAL, parent instanceof StudioActivity ? NullIfEmpty(((StudioActivity) parent).GetSubscriptionSuiteAnnualOnboardingOffer()) : null);
            // Without that offer in the store, the plain annual plan is bought.
            if (GetProductOffer(id.productId, id.basePlanId, id.offerId) == null)
                id.offerId = null;
        } else {
            String sku = GetMostRecentSkuForLevel(SkuForLevel(level));
            id = PlanOffer(sku.isEmpty() ? SkuForLevel(level) : sku, null);
        }
        StartSubscriptionPurchase(parent, id, GetAllOwnedSubscriptionSkus());
    }

    static String NullIfEmpty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Asks the server which subscription the logged-in account holds; a Suite bought on the web
     * (accountLevel 3) gives level 3 here too.
     */
    public void CheckSubscription(final Activity activity) {
        if (!SongtreeApi.HaveUserToken()) {
            hasLevel3FromAccount = false;
            return;
        }
        SongtreeApi.GetSubscriptionInfo(SongtreeApi.GetUserToken(), GetAmazonUserid(), new SongtreeApi.RequestListener() {
            @Override
            public void OnSubscriptionInfoResponse(boolean success, nTrackSubscriptionInfo info) {
                if (!success || info == null || !info.valid) return;
                boolean had = hasLevel3FromAccount;
                hasLevel3FromAccount = info.accountLevel >= 3;
                if (had != hasLevel3FromAccount && activity instanceof StudioActivity)
                    ((StudioActivity) activity).UpdateNativePurchasedLevel();
            }
        });
    }

    /** The levels are not cached on the device, so there is no stored state to check first. */
    public void CheckStoredHash(CheckStoredHashContinuation continuation) {
        continuation.Continue();
    }

    /** Logout: the account's own level goes with it. */
    public void DeactivateNow() {
        hasLevel3FromAccount = false;
    }
}
