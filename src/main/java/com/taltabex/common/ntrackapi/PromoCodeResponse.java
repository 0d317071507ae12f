package com.taltabex.common.ntrackapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a promo code check: {"result": 1|0, "product": id, "signature": base64,
 * "error_code": n}. valid is false when the text is not such an object.
 */
public class PromoCodeResponse {
	public boolean valid = false;
	public boolean result = false;
	public String product = "";
	public String signature = "";
	public int errorCode = 0;
	public String raw;

	public static PromoCodeResponse FromString(String raw) {
		PromoCodeResponse r = new PromoCodeResponse();
		r.raw = raw;
		if (raw == null) return r;
		try {
			JSONObject json = new JSONObject(raw);
			r.result = json.optInt("result", 0) == 1 || json.optBoolean("result", false);
			r.product = json.optString("product", "");
			r.signature = json.optString("signature", "");
			r.errorCode = json.optInt("error_code", 0);
			r.valid = true;
		} catch (JSONException e) {
			r.valid = false;
		}
		return r;
	}
}
