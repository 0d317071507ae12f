/*
 * Keeps a promo-code level in preferences and sends store purchases to a server for verification
 * before they are applied. RefreshPromoCodeStatus sends the saved promo account and cached code to
 * NtrackApi, and promoListener turns a signed reply into a level through SetPromoCodeActive, which
 * HasPromoLevel later reads. VerifyPurchaseWithServer tells the listener when no user is logged in
 * and processes purchases whose token was already verified straight away. Other purchases are
 * posted to the server, and only a result of 1 marks the token processed and runs ProcessPurchase
 * on the main thread.
 */
package com.taltabex.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltabex.PostRequest;
import com.taltabex.common.billing.IabResult;
import com.taltabex.common.ntrackapi.NtrackApi;
import com.taltabex.common.ntrackapi.PromoCodeResponse;
import com.taltabex.common.utils.Base64;
import com.taltabex.common.utils.CryptoUtils;
import com.taltabex.songtree.SongtreeApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Hashtable;

public abstract class PurchaseManagerBase extends PurchaseManagerCommon {

    /**
     * One NtrackApi instance, created with the manager, serves every promo-code refresh.
     */
    NtrackApi api = NtrackApi.Create();

    @Override
    public String GetStoreName() {
        // The label is looked up in nString, and the key is chosen by whether the app runs on the
        // Amazon appstore.
        return nString.get(IsAmazonAppstore() ? 58204 : 58198);
    }

    @Override
    public boolean HasPromoLevel(int level)
    {
        // Load promo code status
        int promo_status = PrefManager.LoadInt("ntrack_promo_code_activated_level", 0);
        // The level defaults to 0, so with nothing saved only levels of 0 or less pass; a saved
        // level of 1 passes HasPromoLevel(1) but fails HasPromoLevel(2).
        return promo_status >= level;
    }

    NtrackApi.Listener promoListener = new NtrackApi.Listener() {
        @Override
        public void OnResponseReceived(String account, String cached, String appstate) {

            // The reply is parsed from the appstate string, and the account and cached code are
            // passed back unchanged so they can be saved again.
            PromoCodeResponse response = PromoCodeResponse.FromString(appstate);
            if(response.valid)
            {
                if(response.result)
                {
                    // The signature must cover the account followed by the product, so a reply
                    // meant for another account fails here and leaves the saved level unchanged.
                    if(CryptoUtils.VerifySignature(account+response.product, response.signature, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxwOallniV0iWOAAIf8TGqqbxAT6+WSFKh68GsOhGn5/bsQg81Tky0qQvDIJA/7dBjJRo0SM7W71YX8N/3AeJRzuhHjBPGy6YFn2KkVeCW+HW5K/Pbi61oVTU+698ly7y0pNCxJ00tHADVBM2QHJvbQGybtGzVs+NtVPpyJ5jwrBkpItMEOPY8MPd0ht2Iu8w1UkF69gkByhn6b8x+d4PjgHa4LjMlixRmYoHkjJF9hzPGuYM8qrHhGNDk+6+qe3y6eoM+CxYnVh5XyDTLs66xzn8JWZvQrl+BpuCds1G2FN3IfSkyokFjRprsN607FoBYRxPKWJircVI+PIEMXt4BQIDAQAB"))
                    {
                        // Product "10059" sets level 1 and "10060" sets level 2; any other product
                        // saves nothing.
                        switch(response.product)
                        {
                            case "10059":
                                SetPromoCodeActive(1, account, cached);
                                break;
                            case "10060":
                                SetPromoCodeActive(2, account, cached);
                                break;
                        }
                    }
                }
                else
                {
                    // Only these two error codes clear the level; other errors and invalid replies
                    // leave the saved state as it is.
                    if(response.errorCode == -102 || response.errorCode == -101)
                    {
                        // Reset the promo level only, account and cached code are kept
                        PrefManager.SaveInt("ntrack_promo_code_activated_level", 0);
                    }
                }
            }
        }
    };

    @Override
    public void RefreshPromoCodeStatus()
    {
        int promo_status = PrefManager.LoadInt("ntrack_promo_code_activated_level", 0);
        String account = PrefManager.LoadString("ntrack_purchase_promo_code_account");
        String cached = PrefManager.LoadString("ntrack_purchase_promo_code_cached");

        // Both saved values must be non-empty to ask the server; otherwise all three promo
        // preferences are cleared through SetPromoCodeActive(0, "", "").
        if(!account.isEmpty() && !cached.isEmpty())
            api.VerifyPurchase(account, cached).SetListener(promoListener).Start();
        else
            SetPromoCodeActive(0, "", "");
    }

    public void SetPromoCodeActive(int codeLevel, String account, String cached)
    {
        // The level, account and cached code are always written together, so a later refresh sends
        // the same pair that earned the level.
        PrefManager.SaveInt("ntrack_promo_code_activated_level", codeLevel);
        PrefManager.SaveString("ntrack_purchase_promo_code_account", account);
        PrefManager.SaveString("ntrack_purchase_promo_code_cached", cached);
    }

    @Override
    public void VerifyPurchaseWithServer(IabResult result, final Purchase purchase) {

        if (!SongtreeApi.HaveUserToken()) {
            // The listener is held weakly, so it may already be gone, and then nothing is
            // reported.
            PurchaseListener listener = thePurchaseListener == null ? null : thePurchaseListener.get();
            if(listener != null)
            {
                final PurchaseListener l = listener;
                // The callback is posted to the main looper so the listener runs on the UI thread
                // whatever thread called this method.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        l.OnPurchaseSuccessNotLogged();
                    }
                });
            }
        } else {
            // check if the purchase has not been already processed
            if(!isPurchaseVerified(purchase.getPurchaseToken()))
            {
                Log.i("n-Track Purchase Manager", "Server verifying purchase");
                // send a request to the server for verification
                Hashtable<String, String> args = new Hashtable<>();
                args.put("purchasedata",
                        com.taltabex.common.utils.Base64.encode(purchase.getOriginalJson().getBytes()));
                args.put("signature", purchase.getSignature());

                // get product ID from underlying purchase information
                String productId = GetSkuForPurchase(purchase);
                // Without a product ID nothing is sent and the purchase is not processed.
                if(productId == null)
                    return;

                args.put("productid", productId);

                args.put("purchasetoken", purchase.getPurchaseToken());
                args.put("packagename", purchase.getPackageName());
                args.put("token", SongtreeApi.GetUserToken());

                String sandbox = "0";
                args.put("is_sandbox", sandbox);

                String store = purchaseHelper.PurchaseIsAmazon(purchase) ? "amazon" : "googleplay";
                args.put("store", store);

                // Only Amazon purchases carry an extra Amazon user ID field.
                if(purchaseHelper.PurchaseIsAmazon(purchase))
                {
                    String amazonuserid = purchaseHelper.GetPurchaseAmazonUserId(purchase);
                    args.put("amazonuserid", amazonuserid);
                }

                // The request queue is taken from the parent activity, so nothing is sent when
                // there is no parent or it is finishing.
                if (parent != null && !parent.isFinishing())
                {
                    PostRequest stringRequest = new PostRequest(Request.Method.POST, "https://taltabex.com/api/android_check_purchase.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject bodyResponse = new JSONObject(response);
                                        int result = bodyResponse.getInt("result");
                                        Log.i("n-Track Purchase Manager", "Server purchase verification: " + Integer.toString(result));
                                        // Only a result of exactly 1 counts as success.
                                        if (result == 1) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The token is marked before processing, so a repeat
                                                    // verification of the same purchase takes the direct
                                                    // path to ProcessPurchase.
                                                    setPurchaseProcessed(purchase.getPurchaseToken());
                                                    ProcessPurchase(purchase);
                                                }
                                            });
                                        } else {
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                            });
                                        }

                                    } catch (JSONException e) {
                                        // A body that is not JSON or lacks "result" is only
                                        // logged, and the purchase stays unverified.
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d("Stats error", error.toString());
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                    });
                                }
                            }
                            , new HashMap<>(args)
                    );
                    // Add the request to the RequestQueue.
                    PostRequest.getRequestQueue(parent).add(stringRequest);
                }
            }
            else
            {
                // An already verified token is processed on the calling thread without contacting
                // the server.
                ProcessPurchase(purchase);
            }
        }
    }
}
