package com.taltabex.common.utils;

import com.taltabex.common.billing.Security;

public class CryptoUtils {
	/**
	 * True when signatureBase64 is the RSA signature of data under publicKeyBase64 (the check of
	 * BillingSecurity, through Security.verifyPurchase).
	 */
	public static boolean VerifySignature(String data, String signatureBase64, String publicKeyBase64) {
		return Security.verifyPurchase(publicKeyBase64, data, signatureBase64);
	}
}
