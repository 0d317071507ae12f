/*
 * Parses a login response JSON string into public fields. The result is either valid, with user
 * data and errorCode 0, or invalid, with the server's error code and description. Parse failures
 * are caught and turned into an invalid result with code -666 and an alert.
 */
package com.taltabex.songtree;

import com.taltabex.common.QuickAlert;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult {
	public static final int
		UNINITIALIZED_RESULT = -6666,
		RESPONSE_PARSING_ERROR = -7777,
		WRONG_PASSWORD = -1004,
		UNKNOWN_EMAIL = -1002,
		SCREEN_NAME_IN_USE = -115,
		SCREEN_NAME_IN_USE_SIMPLE = -105,
		EMAIL_ALREADY_REGISTERED = -124
	;

	public int errorCode = UNINITIALIZED_RESULT;
	public String errorDescription = "not initialized";
	public String screenName = "[no name]";
	public String token = "";
	public String avatar = "";
	public String json = "";
	public int songtree_status = 0;
	public boolean valid = false;

	public static LoginResult FromJSONString(String jsonResult) {
		LoginResult r = new LoginResult();
		try {
			JSONObject j = new JSONObject(jsonResult);
			// json is stored only after parsing succeeds, so the alert for malformed text shows an
			// empty string.
			r.json = jsonResult;
			int success = j.getInt("result");
			// Only a result of exactly 1 counts as valid; a missing result key throws and ends in
			// the catch.
			r.valid = (success == 1);
			if (r.valid) {
				// isNull is true for a missing key as well as for JSON null, so absent optional
				// fields keep their defaults.
				if (!j.isNull("screenname"))
					r.screenName = j.getString("screenname");
				if (!j.isNull("token"))
					r.token = j.getString("token");
				if (!j.isNull("avatar"))
					r.avatar = j.getString("avatar");

				// optInt gives 0 when the key is missing or not a number.
				r.songtree_status = j.optInt("songtree_status");
				r.errorCode = 0;
				r.errorDescription = "no error";
			}
			else {
				r.screenName = "";
				r.token = "";
				r.avatar = "";
				// Both error keys are required; a missing one throws, and the catch replaces the
				// values with -666.
				r.errorCode = j.getInt("error_code");
				r.errorDescription = j.getString("error_description");
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			// Resets valid as well, because a throw after result was read as 1 would otherwise
			// leave it true.
			r.valid = false;
			r.errorCode = -666;
			r.errorDescription = "json parsing error";
			QuickAlert.Info("LoginResult JSON parse error", r.json + "\n[" + r.errorDescription + "]");
		}
		return r;
	}
}
