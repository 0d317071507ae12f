package com.taltabex.common.billing;

import android.text.TextUtils;

import com.taltabex.common.BillingSecurity;

/**
 * Checks the store's signature of a purchase against the app's public key, with the RSA check of
 * BillingSecurity. A missing key, data or signature never verifies.
 */
public class Security {
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		try {
			return BillingSecurity.verify(BillingSecurity.generatePublicKey(base64PublicKey), signedData, signature);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
