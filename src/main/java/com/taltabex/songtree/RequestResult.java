package com.taltabex.songtree;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome of a request that only reports success; a new object stands for a failure.
 */
public class RequestResult {
    public boolean success = false;

    public static RequestResult FromJSONString(String json) {
        RequestResult result = new RequestResult();
        try {
            result.success = new JSONObject(json).getInt("result") == 1;
        } catch (JSONException e) {
            result.success = false;
        }
        return result;
    }
}
