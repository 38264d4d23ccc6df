/*
 * Volley JSON object request that lets callers add HTTP headers: putHeader fills a per-request map
 * that starts empty and is handed to Volley through getHeaders.
 */
package com.taltero.sdk;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request with custom headers.
 */
class HeadersJsonRequest extends JsonObjectRequest {

    private Map<String, String> headers;

    HeadersJsonRequest(int method, String url, JSONObject jsonRequest,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        super(method, url, jsonRequest, listener, errorListener);
        headers = new HashMap<>();
    }

    void putHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the live map, so headers put before sending are included.
        return headers;
    }
}
