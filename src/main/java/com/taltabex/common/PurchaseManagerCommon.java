/*
 * Wraps a billing helper to set up the store connection, load inventory, launch purchases and
 * answer price and ownership questions from that inventory. StartSetup stores the helper and a
 * weakly held listener, loads the persisted list of owned SKUs and starts helper setup.
 * onIabSetupFinished then triggers RefreshInventory, and onQueryInventoryFinished moves status to
 * Working or NoInventory and notifies the listener on the main thread. Until inventory is ready,
 * ownership checks fall back to the persisted cache. Helper calls that launch flows, query or
 * dispose run under helperLock, and Dispose resets the flags so the whole sequence can start
 * again.
 */
package com.taltabex.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.taltabex.common.billing.IabHelper;
import com.taltabex.common.billing.IabResult;
import com.taltabex.common.billing.ProductOfferId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PurchaseManagerCommon implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    protected static final String TAG = "n-Track Purchase Manager";
    /**
     * Guards purchaseHelper during setup, inventory queries, purchase launches, price lookups and
     * disposal; it is exposed through getHelperLock so other code can share the same lock.
     */
    protected final Object helperLock = new Object();
    public Activity parent;
    protected IabHelper purchaseHelper = null;
    /**
     * SKUs found owned in the last loaded inventory, persisted under PURCHASE_CACHE_PREF so
     * ownership can be answered before the inventory query finishes.
     */
    List<String> purchaseCacheList = new ArrayList<String>();
    /**
     * setupAlreadyStarted blocks a second StartSetup until Dispose or a failed inventory query
     * clears it; inAppBillingSetupCompleted turns true once setup or the inventory query reaches a
     * final result, success or failure.
     */
    boolean setupAlreadyStarted = false, inAppBillingSetupCompleted = false;
    /**
     * Moves Uninitialized to Initializing in StartSetup, then to Broken on setup failure,
     * NoInventory on query failure or Working on success; Dispose sets Disposed, which makes later
     * callbacks return early.
     */
    protected Status status = Status.Uninitialized;

    /**
     * Held weakly, so every notification checks both the reference and its referent before calling
     * the listener.
     */
    protected WeakReference<PurchaseListener> thePurchaseListener = null;
    /**
     * Matches an ISO 8601 period such as P1Y2M or P3D from the start of the string; groups 2, 4, 6
     * and 8 hold the year, month, week and day counts.
     */
    private static final String REGEX = "^P((\\d+)Y)?((\\d+)M)?((\\d+)W)?((\\d+)D)?";
    public static final String PROMO_CODE_PREF = "ntrack_purchase_promo_code_cached";
    public static final String PROMO_LEVEL_PREF = "ntrack_promo_code_activated_level";
    public static final String PROMO_ACCOUNT_PREF = "ntrack_purchase_promo_code_account";
    public static final int PURCHASED = 1;
    public static final int NOT_PURCHASED = 0;
    public static final int UNKNOWN = 2;
    public static final String purchaseFailureException = "Another purchase process already going on.";
    private static final String PURCHASE_CACHE_PREF = "ntrack_cache_degli_acquisti_preferences_LIST";

    /**
     * Returns only the first product of a purchase, or null when the purchase lists none.
     */
    public static String GetSkuForPurchase(Purchase purchase) {
        final List<String> skuList = purchase.getSkus();

        if (skuList == null || skuList.size() < 1) {
            return null;
        }

        return skuList.get(0);
    }

    public abstract List<String> GetItemsListForQuery();

    public abstract List<String> GetItemsListForQuerySubs();

    public abstract List<String> GetAllOwnedSubscriptionSkus();

    public abstract String GetAppPublicKey();

    public abstract String GetAppPublicKeyDemo();

    public abstract boolean IsDebug();

    /**
     * Reports ownership changes to the listener; in debug builds, calling this before any listener
     * was registered throws AssertionError. A registered listener that has since been collected is
     * skipped silently.
     */
    private void ItemPurchaseStateChanged(String itemName, boolean purchaseState) {
        LOGD("Item: " + itemName + ", purchase state changed. Now it's: " + purchaseState);
        if (thePurchaseListener == null) {
            if (IsDebug()) {
                throw new AssertionError();
            }
        } else {
            PurchaseListener listener = thePurchaseListener.get();
            if (listener != null) {
                listener.OnItemPurchaseStateChange(itemName, purchaseState);
            }
        }
    }

    public void ItemPurchaseFailed(String itemName, String itemId) {
        if (thePurchaseListener != null) {
            PurchaseListener listener = thePurchaseListener.get();
            if (listener != null) {
                listener.OnPurchaseFailed(itemName, itemId);
            }
        }
    }

    /**
     * Takes the listener as an argument, so the success path notifies the instance captured before
     * posting even if the weak reference is cleared in between.
     */
    public static void notifyInventoryRefreshSucceeded(PurchaseManagerCommon manager, PurchaseListener listener, boolean fromQuery) {
        if (fromQuery) {
            listener.OnInventoryRefreshed(manager, true, "Ok", true);
        } else {
            listener.OnInventoryRefreshed(manager, true, "Ok", false);
        }
    }

    /**
     * Re-reads the listener from the manager at delivery time and does nothing if it has gone;
     * fromQuery is passed through unchanged in both branches.
     */
    public static void notifyInventoryRefreshFailed(PurchaseManagerCommon manager, String message, boolean fromQuery) {
        if (fromQuery && manager.thePurchaseListener != null && manager.thePurchaseListener.get() != null) {
            manager.thePurchaseListener.get().OnInventoryRefreshed(manager, false, message, true);
        } else if (manager.thePurchaseListener != null && manager.thePurchaseListener.get() != null) {
            manager.thePurchaseListener.get().OnInventoryRefreshed(manager, false, message, false);
        }
    }

    public void LOGD(String arg) {
        Log.d(TAG, "SUBS - " + arg);
    }

    public void LOGI(String arg) {
        Log.i(TAG, "SUBS - " + arg);
    }

    public void LOGE(String arg) {
        Log.e(TAG, "SUBS - " + arg);
    }

    /**
     * Converts a billing period to days, using 365 per year, 30 per month and 7 per week. For
     * example, "P1M2W" gives 30 + 14 = 44, and "P7D" gives 7. A string without a leading P matches
     * nothing and yields 0, while a null input or a count too large for int throws and yields 7.
     */
    public static int parseDuration(String duration) {
        try {
            final Pattern pattern = Pattern.compile(REGEX);
            final Matcher matcher = pattern.matcher(duration);
            int result = 0;
            // Because the pattern is anchored with ^, find succeeds at most once.
            while (matcher.find()) {
                if (matcher.group(1) != null) { // Process years portion
                    result += 365 * Integer.valueOf(matcher.group(2));
                }
                if (matcher.group(3) != null) { // Process months' portion
                    result += 30 * Integer.valueOf(matcher.group(4));
                }
                if (matcher.group(5) != null) { // Process weeks' portion
                    result += 7 * Integer.valueOf(matcher.group(6));
                }
                if (matcher.group(7) != null) { // Process days' portion
                    result += Integer.valueOf(matcher.group(8));
                }
            }
            return result;
        } catch (Exception ignored) {
            return 7;
        }
    }

    public String getOfferPriceInapp(ProductDetails.OneTimePurchaseOfferDetails purchasedetails) {
        if (purchasedetails == null)
            return "N/A";
        return purchasedetails.getFormattedPrice();
    }

    public long getOfferPriceMicrosInapp(ProductDetails.OneTimePurchaseOfferDetails purchasedetails) {
        if (purchasedetails == null)
            return 0;

        return purchasedetails.getPriceAmountMicros();
    }

    /**
     * Converts the ISO currency code to its symbol in the default locale; an unrecognised code
     * makes Currency throw IllegalArgumentException, and the raw code is returned instead.
     */
    public String getOfferCurrencyCodeInapp(ProductDetails.OneTimePurchaseOfferDetails purchasedetails) {
        String currencyCode = "N/A";
        if (purchasedetails == null)
            return currencyCode;

        currencyCode = purchasedetails.getPriceCurrencyCode();
        try {
            currencyCode = Currency.getInstance(currencyCode).getSymbol(Locale.getDefault());
        }
        catch (IllegalArgumentException e) {
            // Ignore, just use currency code
        }
        return currencyCode;
    }

    /**
     * Returns the first offer of the product whose base plan and offer id match, where a null
     * argument matches any value. GetProductOffer(id, null, null) therefore returns the product's
     * first offer, and it returns null when the product or its offers are not in the inventory.
     */
    public ProductDetails.SubscriptionOfferDetails GetProductOffer(String productId, String basePlanId, String offerId) {
        ProductDetails pd= purchaseHelper.inventoryGetSkuDetails(productId);
        if (pd == null) {
            return null;
        }
        List<ProductDetails.SubscriptionOfferDetails>offers= pd.getSubscriptionOfferDetails();
        if (offers == null) {
            return null;
        }
        for (ProductDetails.SubscriptionOfferDetails sub : offers) {
            String currentOfferId = sub.getOfferId();
            if ((basePlanId == null || basePlanId.equals(sub.getBasePlanId())) && (offerId == null || offerId.equals(currentOfferId))) {
                return sub;
            }
        }
        return null;
    }

    public ProductDetails.OneTimePurchaseOfferDetails GetInappOffer(String productId) {
        ProductDetails pd= purchaseHelper.inventoryGetSkuDetails(productId);
        if (pd == null) {
            return null;
        }

        return pd.getOneTimePurchaseOfferDetails();
    }

    /**
     * Picks the highest phase price, which skips free-trial and discounted introductory phases.
     * For example, phases of 0, 990000 and 4990000 micros give 4990000.
     */
    public long getOfferPriceMicros(ProductDetails.SubscriptionOfferDetails offer) {
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        long maxMicros = 0;
        for (ProductDetails.PricingPhase phase : phases) {
            if (phase.getPriceAmountMicros() > maxMicros) {
                maxMicros = phase.getPriceAmountMicros();
            }
        }
        return maxMicros;
    }

    /**
     * Returns the formatted text of the most expensive phase, as in getOfferPriceMicros. If every
     * phase costs 0 micros, no phase exceeds the starting maximum and "N/A" is returned.
     */
    public String getOfferPrice(ProductDetails.SubscriptionOfferDetails offer) {
        String offerPrice = "N/A";
        if (offer == null)
            return offerPrice;

        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        long maxMicros = 0;
        for (ProductDetails.PricingPhase phase : phases) {
            if (phase.getPriceAmountMicros() > maxMicros) {
                maxMicros = phase.getPriceAmountMicros();
                offerPrice = phase.getFormattedPrice();
            }
        }
        return offerPrice;
    }

    /**
     * Finds the first free phase whose recurrence mode is 2 (finite recurring in the billing
     * library) and converts its period, so a "P1W" trial yields 7. It returns 0 when no such phase
     * exists.
     */
    public int getOfferTrialDays(ProductDetails.SubscriptionOfferDetails offer) {
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        for (ProductDetails.PricingPhase phase : phases) {
            if (phase.getPriceAmountMicros() == 0 && phase.getRecurrenceMode() == 2) {
                return parseDuration(phase.getBillingPeriod());
            }
        }
        return 0;
    }

    /**
     * Uses the currency of the same highest-priced phase that getOfferPrice reports, so price and
     * symbol agree; it stays "N/A" if all phases are free.
     */
    public String getOfferCurrencyCode(ProductDetails.SubscriptionOfferDetails offer) {
        String currencyCode = "N/A";
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        long maxMicros = 0;
        for (ProductDetails.PricingPhase phase : phases) {
            if (phase.getPriceAmountMicros() > maxMicros) {
                maxMicros = phase.getPriceAmountMicros();
                currencyCode = phase.getPriceCurrencyCode();
                try {
                    currencyCode =  Currency.getInstance(currencyCode).getSymbol(Locale.getDefault());
                }
                catch (IllegalArgumentException e) {
                    // Ignore, just use currency code
                }
            }
        }

        return currencyCode;
    }

    public boolean ArePricesFetched() {
        return status == Status.Working;
    }

    /**
     * Without inventory, answers from the cache: an empty string means a cached SKU contains the
     * product id, and null means none does or the cache is absent. With inventory, it looks at
     * owned, purchased SKUs that contain the product id and share its annual-or-not status. It
     * returns the price of the first one with a matching offer, otherwise the current catalogue
     * price from GetPurchaseDetails, or "N/A".
     */
    public String GetSubscriptionPrice(ProductOfferId productOffer, boolean refreshed) {
        if (purchaseHelper == null) {
            return "N/A";
        }
        if (purchaseHelper.IsInventoryInitialized() == false) {
            if (purchaseCacheList == null) {
                return null;
            }

            for (String sku : purchaseCacheList) {
                if (sku.contains(productOffer.productId)) {
                    return "";
                }
            }
            return null;
        } else {
            boolean isAnnual = productOffer.productId.contains("annual");
            List<String> allOwnedSkus = purchaseHelper.inventoryGetAllOwnedSkus();
            for (String sku : allOwnedSkus) {
                // Skips owned SKUs whose annual status differs from the requested product, so a
                // monthly owned SKU never supplies the price of an annual request.
                if( (  (isAnnual && !sku.contains("annual")) || 
                       (!isAnnual &&  sku.contains("annual")) 
                    ) || !sku.contains(productOffer.productId))
                    continue;

                Purchase activeSubscription = purchaseHelper.inventoryGetPurchase(sku);
                if (activeSubscription.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }

                ProductDetails.SubscriptionOfferDetails subOffer = GetProductOffer(sku, productOffer.basePlanId, productOffer.offerId);
                if (subOffer != null) {
                    return getOfferPrice(subOffer);
                }
            }
            // fallback to the details of the most recent sku for this product
            final PurchaseInfo gtd = GetPurchaseDetails(productOffer);
            if (gtd == null) {
                return "N/A";
            }
            return gtd.price;
        }
    }

    /**
     * Flags and listener are cleared and status set to Disposed before the helper is released, so
     * inventory or purchase callbacks that arrive later return at their Disposed check instead of
     * notifying.
     */
    public void Dispose() {
        LOGI("DIALOG - Dispose purchase manager!");
        setupAlreadyStarted = false;
        inAppBillingSetupCompleted = false;
        thePurchaseListener = null;
        status = Status.Disposed;

        if (purchaseHelper != null) {
            synchronized (helperLock) {
                try {
                    purchaseHelper.dispose();
                    LOGI("DIALOG - Purchae mananager dispose completed");
                } catch (IllegalArgumentException exc) {
                    LOGD("Error in purchaseHelper.Dispose()");
                }
                purchaseHelper = null;
            }
        }
        parent = null;
    }

    /**
     * Finds the inventory SKU with the highest number among those containing the requested SKU
     * without its billing suffix, then puts the suffix back. For example, a request for
     * "a.level2.monthly" against inventory "a.level2.monthly", "a.level2v3.monthly" and
     * "a.level2v3.annual" drops the annual one, reads 2 and 23 from the digits, and returns
     * "a.level2v3.monthly". It returns "" without inventory or when nothing matches.
     */
    public String GetMostRecentSkuForLevel(final String sku) {
        // This SKU is returned as given, with no inventory lookup.
        if (sku.equals("ntrack_studio_subscription_level_three_t")) {
            return sku;
        }
        String baseSKU, extensionSKU = "";
        
        if (purchaseHelper == null || purchaseHelper.IsInventoryInitialized() == false) {
            LOGE("No inventory, can't get most recent sku for level: " + sku);
            return "";
        }

        int highestVersion = -1;
        String mostRecentSKU = "";

        if (sku.contains(".monthly")) {
            baseSKU = sku.replace(".monthly", "");
            extensionSKU = ".monthly";
        } else if (sku.contains(".annual")) {
            baseSKU = sku.replace(".annual", "");
            extensionSKU = ".annual";
        } else {
            baseSKU = sku;
        }

        List<String> allSkus = purchaseHelper.inventoryGetAllSkus();
        for (String testSKU : allSkus) {
            Log.d("PurchaseManager", "Inventory Sku: " + testSKU);
            if (!testSKU.contains(baseSKU)) continue;
            
            // only keep skus whose billing period matches the requested one
            if (extensionSKU.length() > 0) {
                boolean isAnnualtestSKU = testSKU.contains(".annual");
                boolean isMonthlyTestSKU = testSKU.contains(".monthly");
                // An annual candidate is kept only for an annual request and a monthly one only
                // for a monthly request; candidates with neither suffix always pass.
                if (isAnnualtestSKU ? !extensionSKU.equals(".annual") : (isMonthlyTestSKU && !extensionSKU.equals(".monthly"))) {
                    continue;
                }
            }
            int versionForSKU;

            // All digits in the SKU are joined into one version number, so every digit counts and
            // not just a trailing one.
            String sanitizedSKU = testSKU.replaceAll("[^0-9]", "");
            try {
                versionForSKU = Integer.parseInt(sanitizedSKU);
            } catch (NumberFormatException exc) {
                // A SKU with no digits cannot be parsed; it is accepted as version 0 only when it
                // equals the base exactly and nothing has been chosen yet.
                if (highestVersion == -1 && baseSKU.equals(testSKU)) {
                    mostRecentSKU = testSKU;
                    highestVersion = 0;
                }
                continue;
            }
            // Using >= means that among equal versions the later one in the inventory list wins.
            if (versionForSKU >= highestVersion) {
                mostRecentSKU = testSKU;
                highestVersion = versionForSKU;
            }
        }

        if (-1 == highestVersion) {
            LOGE("No available skus for level: " + baseSKU);
            return "";
        }

        if (!mostRecentSKU.contains(extensionSKU))
            mostRecentSKU += extensionSKU;

        LOGD("Most recent sku for " + sku + "is: " + mostRecentSKU + " [Ver: " + String.valueOf(highestVersion) + "]");
        return mostRecentSKU;
    }

    /**
     * Matches by substring, so a short id counts as owned when any longer owned SKU contains it.
     * The cache path trusts cached entries, while the inventory path also requires the PURCHASED
     * state.
     */
    public boolean IsSubscribedTo(String sku) {
        if (purchaseHelper == null || purchaseHelper.IsInventoryInitialized() == false) {
            if (purchaseCacheList == null) {
                return false;
            }

            for (String s : purchaseCacheList) {
                if (s.contains(sku)) {
                    return true;
                }
            }
            return false;
        } else {
            List<String> allOwnedSkus = purchaseHelper.inventoryGetAllOwnedSkus();
            for (String s : allOwnedSkus) {
                if (s.contains(sku) == false)
                    continue;

                Purchase p = purchaseHelper.inventoryGetPurchase(s);
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns null, never an empty list, both when inventory is missing and when no purchased SKU
     * contains the given text.
     */
    public List<String> GetAllOwnedSkusForLevel(String s) {
        if (purchaseHelper == null || purchaseHelper.IsInventoryInitialized() == false)
            return null;

        List<String> all = new ArrayList<String>();
        List<String> allOwnedSkus = purchaseHelper.inventoryGetAllOwnedSkus();
        for (String str : allOwnedSkus) {
            boolean isOfType = str.contains(s);
            Purchase p = purchaseHelper.inventoryGetPurchase(str);
            boolean stateOk = p.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
            if (isOfType && stateOk)
                all.add(str);
        }

        if (all.size() == 0)
            return null;
        else
            return all;
    }

    public String GetAmazonUserid() {
        return purchaseHelper == null ? "" : purchaseHelper.GetAmazonUserId();
    }

    public boolean IsAmazonAppstore() {
        if (purchaseHelper == null)
            return false;

        return purchaseHelper.IsAmazon();
    }

    public String GetStoreName() {
        return "Google Play";
    }

    /**
     * Takes the first entry of the subclass's owned-subscription list, or "" when the list is
     * empty.
     */
    public String GetCurrentSubscriptionId() {
        List<String> subscriptions = GetAllOwnedSubscriptionSkus();
        return subscriptions.size() > 0 ? subscriptions.get(0) : "";
    }

    /**
     * Does no verification here: it only posts OnPurchaseSuccessNotLogged to the listener on the
     * main thread. The result and purchase arguments are not read.
     */
    public void VerifyPurchaseWithServer(final IabResult result, final Purchase info) {
        final PurchaseListener listener = thePurchaseListener != null ? thePurchaseListener.get() : null;
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    listener.OnPurchaseSuccessNotLogged();
                }
            });
        }
    }

    public void RevokeSubscription() {
        purchaseHelper.RevokeSubscription();
    }

    /**
     * Stops at the first SKU already in inventory, so the user sees at most one toast and the
     * listener gets at most one notification.
     */
    public void VerifyExistingSubscriptions(Activity activity) {
        List<String> skuList = GetAllOwnedSubscriptionSkus();
        for (String sku : skuList) {
            if (CheckAlreadyPurchased(activity, sku) == true)
                break;
        }
    }

    public void PurchaseInappProduct(Activity activity, String sku) {
        // Check if it has already been bought
        Boolean alreadyPurchased = CheckAlreadyPurchased(activity, sku);
        if (alreadyPurchased == true)
            return;

        StartItemPurchase(activity, sku);
    }

    public abstract String GetAlreadyPurchasedString(Activity activity);

    /**
     * Starts the purchase procedure of the subscription
     * 
     * @param activity The activity to which the payment flow will debouce to
     * @param sku The purchase part to start the acquisition of
     * @param upgradeSkus Any upgrades that are happening in this same transaction so that they can be converted.
     */
    public void StartSubscriptionPurchase(Activity activity, ProductOfferId sku, final List<String> upgradeSkus) {
        // While setup is still running, the user gets a toast and no failure callback; any other
        // non-Working status is reported to the listener as a failure.
        if (status == Status.Initializing) {
            LOGE("Billing not ready, can't purchase " + sku);
            QuickAlert.Toast(GetBillingNotReadyString(activity));
            return;
        } else if (status != Status.Working) {
            ItemPurchaseFailed(sku.productId, "Start subscription. Code: " + status.toString());
            return;
        }

        synchronized (helperLock) {
            if (purchaseHelper != null) {
                LOGI("Launch purchase of " + sku);
                purchaseHelper.launchPurchaseFlow(activity, sku, "subs", upgradeSkus, 11111, this, null);
            }
        }
    }

   /**
     * Starts the item purchase flow
     *
     * @param activity The activity that hosts the payment flow
     * @param sku The product to purchase
     */
    public void StartItemPurchase(Activity activity, String sku) {
        // Applies the same readiness rules as StartSubscriptionPurchase. It then picks the
        // subscription or one-time flow by whether the SKU text contains "subscription".
        if (status == Status.Initializing) {
            LOGE("Billing not ready, can't purchase " + sku);
            QuickAlert.Toast(GetBillingNotReadyString(activity));
            return;
        } else if (status != Status.Working) {
            ItemPurchaseFailed(sku, "");
            return;
        }
        synchronized (helperLock) {
            if (purchaseHelper != null) {
                ProductOfferId offer = new ProductOfferId();
                offer.productId = sku;
                offer.offerId = null;
                    
                LOGI("Launch purchase of " + sku);

                if (isSubscription(sku)) {
                     purchaseHelper.launchSubscriptionPurchaseFlow(activity, offer, 11111, this);
                }
                else {
                    purchaseHelper.launchPurchaseFlow(activity, offer, 11111, this);
                }
            }
        }
    }

    /**
     * A product missing from the inventory is treated as not in-app, which sends
     * GetPurchaseDetails down its subscription path.
     */
    public boolean IsPurchaseInapp(String sku) {
        ProductDetails pd = purchaseHelper.inventoryGetSkuDetails(sku);
        if (pd != null) {
            return pd.getProductType().equals("inapp");
        }
        return false;
    }

    public boolean isSubscription(String sku) {
        return sku.contains("subscription");
    }

    /**
     * The cache is loaded and the listener stored before helper setup starts, because setup
     * completes through this object's callbacks and ownership queries need the cache meanwhile. A
     * second call returns at once unless Dispose or a failed inventory query has cleared
     * setupAlreadyStarted.
     */
    public void StartSetup(Activity activity, PurchaseListener onPurchase, IabHelper helper) {
        LOGI("DIALOG - Start purchase manager setup");

        if (setupAlreadyStarted == true) {
            LOGD("   DIALOG - purchase manager already purchased");
            return;
        }

        purchaseHelper = helper;
        setupAlreadyStarted = true;
        parent = activity;

        LoadPurchaseCache();

        if (onPurchase != null)
            thePurchaseListener = new WeakReference<PurchaseListener>(onPurchase);

        // enable debug logging
        purchaseHelper.enableDebugLogging(true);
        LOGI("loading states from preferences");

        inAppBillingSetupCompleted = false;

        status = Status.Initializing;

        synchronized (helperLock) {
            LOGI("start helper SETUP");
            purchaseHelper.startSetup(activity, this, this);
        }

        RefreshPromoCodeStatus();

        LOGI("start setup over.");
    }

    public enum Status { Uninitialized, Initializing, Disposed, Broken, NoInventory, Working }

    /**
     * Inventory and post-purchase notifications are posted to the main looper.
     * OnItemPurchaseStateChange and OnPurchaseFailed run on whatever thread triggered them.
     */
    public interface PurchaseListener {
        void OnItemPurchaseStateChange(String itemName, boolean purchaseState);
        void OnPurchaseFailed(String itemName, String itemId);
        void OnPurchaseSuccessNotLogged();
        void OnInventoryRefreshed(PurchaseManagerCommon purchaseManager, boolean success, String message, boolean fromQueryInventory);
        void OnBillingSetupFailed(PurchaseManagerCommon purchaseManager);
    }

    public abstract String GetBillingNotReadyString(Activity activity);

    public Object getHelperLock() {
        return helperLock;
    }

    public void queryPurchases() {
        if (purchaseHelper != null)
            purchaseHelper.queryPurchases();
    }

    /**
     * The flag is negated before it reaches the helper: setup completion passes false and a
     * finished purchase passes true. The helper reports back through onQueryInventoryFinished.
     */
    public void RefreshInventory(boolean refreshAfterQuery) {
        synchronized (helperLock) {
            if (purchaseHelper != null) {
                // query for the inventory of the items
                LOGD("query for the inventory of the items");
                boolean querySkuDetails = true;
                List<String> itemsSubs = GetItemsListForQuerySubs();
                List<String> items = GetItemsListForQuery();
                purchaseHelper.queryInventoryAsync(querySkuDetails, items, itemsSubs, this, !refreshAfterQuery);
            }
        }
    }

    public void RefreshPromoCodeStatus() {
    }

    /**
     * The SKU is resolved through GetMostRecentSkuForLevel before the inventory check, which is
     * harmless because that method returns "" when inventory is missing. In-app products report 0
     * trial days. Subscriptions return null when no offer matches the base plan and offer id.
     */
    public PurchaseInfo GetPurchaseDetails(ProductOfferId productOffer) {
        String productId = productOffer.productId;
        String actualSKU = GetMostRecentSkuForLevel(productId);

        if (purchaseHelper == null || purchaseHelper.IsInventoryInitialized() == false) {
            return null;
        }

        if (IsPurchaseInapp(actualSKU)) {
            ProductDetails.OneTimePurchaseOfferDetails prod = GetInappOffer(actualSKU);
            PurchaseInfo info = new PurchaseInfo();
            info.price = getOfferPriceInapp(prod);
            info.trialDays = 0;
            info.currencyCode = getOfferCurrencyCodeInapp(prod);
            info.priceAmountMicros = getOfferPriceMicrosInapp(prod);
            return info;
        }
        else {
            ProductDetails.SubscriptionOfferDetails prod = GetProductOffer(actualSKU, productOffer.basePlanId, productOffer.offerId);
            if (prod == null)
                return null;

            PurchaseInfo info = new PurchaseInfo();
            info.price = getOfferPrice(prod);
            info.trialDays = getOfferTrialDays(prod);
            info.currencyCode = getOfferCurrencyCode(prod);
            info.priceAmountMicros = getOfferPriceMicros(prod);
            return info;
        }
    }

    /**
     * Returns "N/A" in every failure case: no helper, no inventory, an unknown SKU, or a product
     * without a one-time offer.
     */
    public String GetPriceForInappPurchase(String sku) {
        synchronized (helperLock) {
            if (purchaseHelper != null) {
                if (purchaseHelper.IsInventoryInitialized() == false) {
                    return "N/A";
                } else {
                    ProductDetails prod = purchaseHelper.inventoryGetSkuDetails(sku);
                    if (prod != null) {
                        ProductDetails.OneTimePurchaseOfferDetails offer = prod.getOneTimePurchaseOfferDetails();
                        if (offer == null)
                            return "N/A";
                        return offer.getFormattedPrice();
                    } else
                        return "N/A";
                }
            }
        }
        return "N/A";
    }

    public void LoadPurchaseCache() {
        // Falls back to an empty list when nothing was saved, so later cache reads never see null
        // after setup.
        purchaseCacheList = (List<String>) PrefManager.LoadObject(PURCHASE_CACHE_PREF);
        if (purchaseCacheList == null) {
            purchaseCacheList = new ArrayList<String>();
        }
    }

    /**
     * Requires a non-null helper. It returns without touching the cache while inventory is
     * missing, so the persisted list survives until a real inventory replaces it.
     */
    public void RefreshPurchaseCache() {
        if (purchaseHelper.IsInventoryInitialized() == false) {
            return;
        }

        // rebuild the list of purchased skus
        purchaseCacheList.clear();
        List<String> allOwnedSkus = purchaseHelper.inventoryGetAllOwnedSkus();
        for (String sku : allOwnedSkus) {
            Purchase purchase = purchaseHelper.inventoryGetPurchase(sku);
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchaseCacheList.add(sku);
            }
        }

        // create a clone for preferences safety
        final List<String> cloned = new ArrayList<String>(purchaseCacheList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                PrefManager.SaveObject(cloned, PURCHASE_CACHE_PREF);
            }
        }).start();
    }

    /**
     * Adds the purchase to the inventory, rebuilds the cache from it, then reports the first SKU
     * and whether its state is PURCHASED to the listener.
     */
    public void ProcessPurchase(Purchase purchase) {
        if (purchase == null || purchaseHelper == null) return;
        if (purchaseHelper.IsInventoryInitialized()) purchaseHelper.inventoryAddPurchase(purchase);
        RefreshPurchaseCache();
        String sku = GetSkuForPurchase(purchase);
        ItemPurchaseStateChanged(sku, purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
    }

    /**
     * Any purchase record for the exact SKU counts, whatever its state. The user gets a toast and
     * the listener a success notice through VerifyPurchaseWithServer.
     */
    public boolean CheckAlreadyPurchased(Activity activity, String sku) {
        // Check if it has already been bought
        if (purchaseHelper != null && purchaseHelper.IsInventoryInitialized()) {
            Purchase checkPurchase = purchaseHelper.inventoryGetPurchase(sku);
            if (checkPurchase != null) {
                QuickAlert.Toast(GetAlreadyPurchasedString(activity));

                Log.i(TAG, "Item already purchased: " + sku);

                VerifyPurchaseWithServer(new IabResult(0, null), checkPurchase);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new set from the loaded one and saves that, rather than modifying the set returned
     * by PrefManager; adding an existing token leaves it unchanged.
     */
    public void setPurchaseProcessed(String verifiedSkus) {
        Set<String> verifiedPurchaseTokens = PrefManager.LoadStringSet("verifiedpurchasetokens");

        Set<String> copy = new HashSet<>();
        copy.addAll(verifiedPurchaseTokens);

        if (verifiedPurchaseTokens.contains(verifiedSkus) == false) {
            copy.add(verifiedSkus);
        }
        PrefManager.SaveStringSet("verifiedpurchasetokens", copy);
    }

    public boolean isPurchaseVerified(String verifiedSkus) {
        Set<String> verifiedPurchaseTokens = PrefManager.LoadStringSet("verifiedpurchasetokens");

        if (verifiedPurchaseTokens.contains(verifiedSkus)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean IsTunerPurchased() {
        if (CommonUtilities.IsPro())
            return true;

        if (IsSubscribedTo("com.taltabex.tuner.weeklysubscription"))
            return true;

        if (IsSubscribedTo("com.taltabex.tuner.weeklysubscription.notrial"))
            return true;

        if (IsSubscribedTo("removeads"))
            return true;

        return false;
    }

    public boolean HasPromoLevel(int level) {
        return false;
    }

    /**
     * A failed setup marks the manager Broken and tells the listener directly on the calling
     * thread. A successful one starts the first inventory query.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess() == false) {
            status = Status.Broken;
            inAppBillingSetupCompleted = true;

            PurchaseListener listener = thePurchaseListener != null ? thePurchaseListener.get() : null;
            if (listener != null) {
                    listener.OnBillingSetupFailed(this);
            }

            return;
        }

        RefreshInventory(false);
    }

    @Override
    public void onQueryInventoryFinished(final IabResult result, final boolean fromQuery) {
        LOGD("query inventory finished");

        // Results that arrive after Dispose are dropped, so a released helper and a cleared
        // listener are never touched.
        if (status == Status.Disposed) return;

        if (result == null || result.isFailure()) {
            String message = "Inventory query failed: \n";
            if (result != null) {
                message += result.getMessage() + "\n\nStatus: " + status.toString();
            }

            // Failure clears setupAlreadyStarted at the end of this block, so a later StartSetup
            // can retry the whole sequence.
            status = Status.NoInventory;
            inAppBillingSetupCompleted = true;
            
            final PurchaseListener purchaseListener = thePurchaseListener != null ? thePurchaseListener.get() : null;
            if (purchaseListener != null){
                final String finalMessage = message;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        PurchaseManagerCommon.notifyInventoryRefreshFailed(PurchaseManagerCommon.this, finalMessage, fromQuery);
                    }
                });
            }
            setupAlreadyStarted = false;
            return;
        }

        LOGI("PurchaseManager INVENTORY");

        // Debug builds log each product's first offer and its purchase state; this has no effect
        // on status or cache.
        if (IsDebug()) {
            // Print prices
            List<String> skuList = purchaseHelper.inventoryGetAllSkus();
            for (String sku : skuList) {
                ProductDetails.SubscriptionOfferDetails offer = GetProductOffer(sku, null, null);
                if (offer == null)
                    continue;

                LOGD("PurchaseManager Product " + offer.getBasePlanId() + ". Title: " + offer.getOfferId() + ". Price: " + getOfferPrice(offer));
                if (purchaseHelper.inventoryHasPurchase(sku)) {
                    LOGD("PurchaseManager -> purchase state: " + Integer.toString(purchaseHelper.inventoryGetPurchase(sku).getPurchaseState()));
                } else {
                    LOGD("PurchaseManager -> never purchased");
                }
            }
        }

        // The cache is rebuilt before status becomes Working, so ownership answers already reflect
        // the new inventory when the listener is notified.
        RefreshPurchaseCache();

        status = Status.Working;
        inAppBillingSetupCompleted = true;

        final PurchaseListener purchaseListener = thePurchaseListener != null ? thePurchaseListener.get() : null;
        if (purchaseListener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    PurchaseManagerCommon.notifyInventoryRefreshSucceeded(PurchaseManagerCommon.this, purchaseListener, fromQuery);
                }
            });
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
        LOGD("Purchase procedure for finished");

        // A result code of -1005 ends without any failure callback; every other failure reports a
        // generic item name with the message and current status.
        if (status == Status.Disposed) return;

        if (result.isFailure()) {
            LOGE("purchase has failed!");
            if (result.getResponse() == -1005) {
                return;
            } else {
                ItemPurchaseFailed("failed_item", "Purchase error - " + result.getMessage() + "Status: " + status.toString());
            }
            return;
        }

        // A successful purchase re-queries the inventory so ownership and cache pick it up, then
        // posts the success notice to the listener.
        RefreshInventory(true);

        VerifyPurchaseWithServer(result, purchase);
    }

    /**
     * Inner, non-static class, so instances are created through a manager, as GetPurchaseDetails
     * does. priceAmountMicros is 0 when an in-app product has no one-time offer.
     */
    public class PurchaseInfo {
        public String price, currencyCode;
        public long priceAmountMicros;
        public int trialDays;
    }
}
