/*
 * Checks signed purchase data against an RSA public key and turns its JSON order list into
 * VerifiedPurchase objects. A caller first gets a nonce from generateNonce, which stores it in a
 * shared static set. verifyPurchase later accepts data only if its nonce is in that set, and
 * removes the nonce once every order parses. Signature checks go through generatePublicKey and
 * verify, using SHA1withRSA over the data string's bytes. An empty signature does not reject the
 * data, but PURCHASED orders are then dropped while orders in other states are still returned.
 */
package com.taltabex.common;

import android.text.TextUtils;
import android.util.Log;

import com.taltabex.common.utils.Base64;
import com.taltabex.common.utils.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods. For a secure implementation, all purchase information should be
 * sent to a server and verified and signed there.
 */
public class BillingSecurity {
    private static final String TAG = "BillingSecurity";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Nonces for verify requests
     */
    private static HashSet<Long> sKnownNonces = new HashSet<Long>();

    public static long generateNonce() {
        long nonce = RANDOM.nextLong();
        Log.i(TAG, "Nonce generateD: " + nonce);
        sKnownNonces.add(nonce);
        return nonce;
    }

    /**
     * Decodes the Base64 text into X.509 key bytes and builds an RSA key. Bad Base64 is logged and
     * gives null, while a malformed key spec throws IllegalArgumentException.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64DecoderException.", e);
        }
        return null;
    }

    public static boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }

    public static void removeNonce(long nonce) {
        sKnownNonces.remove(nonce);
    }

    /**
     * Returns true only when the Base64-decoded signature matches the data, whose bytes use the
     * platform default charset. Each caught exception is logged and gives false rather than
     * propagating.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Log.i(TAG, "signature: " + signature);
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64DecoderException.", e);
        }
        return false;
    }

    /**
     * Verifies the signed purchase data and returns the purchases it lists.
     * Returns null if the data is missing, the signature does not match, the JSON is
     * malformed or the nonce is unknown.
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        JSONObject jObject;
        long nonce;
        JSONArray orders;
        int numTransactions;

        if (signedData == null) {
            Log.e(TAG, "data is null");
            return null;
        }
        Log.i(TAG, "signedData: " + signedData);
        // A null or empty signature skips verification and leaves verified false. The data is
        // still parsed, and verified later decides whether PURCHASED orders are kept.
        boolean verified = !TextUtils.isEmpty(signature);
        if (verified) {
            String licenseKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            PublicKey key = BillingSecurity.generatePublicKey(licenseKey);
            verified = BillingSecurity.verify(key, signedData, signature);
            if (!verified) {
                Log.w(TAG, "signature does not match data.");
                return null;
            }
        }

        try {
            jObject = new JSONObject(signedData);

            // optLong yields 0 when the nonce key is missing, which then passes only if 0 is in
            // the known set. A missing orders array gives zero transactions.
            nonce = jObject.optLong("nonce");
            orders = jObject.optJSONArray("orders");
            numTransactions = (orders != null) ? orders.length() : 0;

        } catch (JSONException e) {
            return null;
        }

        // The nonce must have come from generateNonce and not yet been removed, so unsolicited or
        // repeated data is rejected here.
        if (!BillingSecurity.isNonceKnown(nonce)) {
            Log.w(TAG, "Nonce not found: " + nonce);
            return null;
        }

        ArrayList<VerifiedPurchase> chk = new ArrayList<VerifiedPurchase>();
        for (int i = 0; i < numTransactions; i++) {
            try {
                JSONObject jElement = orders.getJSONObject(i);

                // purchaseState, productId, packageName and purchaseTime are required and throw if
                // absent. orderId defaults to empty, and notificationId and developerPayload
                // default to null.
                C.PurchaseState purchaseState =
                        C.PurchaseState.valueOf(jElement.getInt("purchaseState"));
                String productId = jElement.getString("productId");
                String packageName = jElement.getString("packageName");
                long purchaseTime = (long) jElement.getLong("purchaseTime");
                String orderId = jElement.optString("orderId", "");
                String notId = jElement.has("notificationId") ? jElement.getString("notificationId") : null;
                String payload = jElement.optString("developerPayload", null);

                Log.i("Transaction info", "Number of transactions: " + numTransactions);
                Log.i("Transaction info", "ProductId: " + productId);
                Log.i("Transaction info", "Purchase state:" + purchaseState);
                Log.i("Transaction info", "Pakage: " + packageName);
                Log.i("Transaction info", "Purchase time:" + purchaseTime);
                Log.i("Transaction info", "Order ID:" + orderId);

                // Example: with an empty signature, an order in state PURCHASED is logged and
                // skipped, while an order in another state is still added.
                if (purchaseState == C.PurchaseState.PURCHASED && !verified) {
                    Log.e("Transaction Info", "The nonce is not verified. purchase won't be added to list");
                } else {
                    VerifiedPurchase vp = new VerifiedPurchase(purchaseState, notId, productId, orderId, purchaseTime, payload);
                    chk.add(vp);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON exception: ", e);
                // One malformed order discards the whole batch, and the nonce stays in the set, so
                // the same data can be checked again.
                return null;
            }
        }

        // The nonce is removed only after every order parsed, so the same signed data is rejected
        // on a second call.
        BillingSecurity.removeNonce(nonce);
        return chk;
    }

    /**
     * Holder for one parsed order; its public fields are set once by the constructor.
     */
    public static class VerifiedPurchase {
        public C.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;

        public VerifiedPurchase(
                C.PurchaseState pstate,
                String notid,
                String id,
                String oid,
                long pt,
                String payload
        ) {
            purchaseState = pstate;
            notificationId = notid;
            productId = id;
            orderId = oid;
            purchaseTime = pt;
            developerPayload = payload;
        }

        /**
         * Throws if purchaseState is null, since equals is called on it.
         */
        public boolean isPurchased() {
            return purchaseState.equals(C.PurchaseState.PURCHASED);
        }
    }
}
