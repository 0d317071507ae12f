/*
 * Wraps Volley's StringRequest so that the map given to the constructor becomes the request's form
 * parameters. It also hands every caller one RequestQueue, which is created on first use.
 */
package com.taltabex;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/**
 * A Volley string request that posts the given form parameters, and the app's shared queue.
 */
public class PostRequest extends StringRequest {
    /**
     * Shared by every caller and built only once, so all requests go through a single Volley
     * queue.
     */
    private static RequestQueue requestQueue;
    private final Map<String, String> params;

    public PostRequest(int method, String url, Response.Listener<String> listener,
                       Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley reads this when it encodes the body of a POST or PUT request. The map is returned
        // as given, not copied, so later changes to the caller's map show up.
        return params;
    }

    /**
     * Synchronized so that two threads can't each create a queue. The application context is kept,
     * so the static queue never holds an activity.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }
}
