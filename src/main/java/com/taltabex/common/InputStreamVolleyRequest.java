/*
 * A Volley request that hands its listener the response body as raw bytes, while sending the given
 * map as form parameters through getParams. Caching is switched off in the constructor so each
 * request goes to the network.
 */
package com.taltabex.common;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request that delivers the raw body bytes.
 */
public class InputStreamVolleyRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private final Map<String, String> params;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
                                    Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, url, errorListener);
        setShouldCache(false);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The bytes pass through unparsed; cache headers are still computed although this request
        // is never cached.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
