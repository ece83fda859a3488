/*
 * b and both a overloads are empty here; loopj's callbacks forward to them, wrapping each Header
 * in an e_2 and passing null through.
 */
package com.a.a.a;

import a.a.a.a.e_2;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Stand-in for the shrunk name of the async HTTP client's JSON response handler: loopj's
 * JsonHttpResponseHandler parses the reply and calls these on the thread that sent the request.
 */
public class f extends c {
    public f() {
        handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                b(status, wrap(headers), response);
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable error, JSONObject response) {
                a(status, wrap(headers), error, response);
            }

            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable error) {
                a(status, wrap(headers), response, error);
            }
        };
    }

    private static e_2[] wrap(Header[] headers) {
        if (headers == null) { return null; }
        e_2[] result = new e_2[headers.length];
        for (int i = 0; i < headers.length; i++) { result[i] = new e_2(headers[i]); }
        return result;
    }

    public void b(int statusCode, e_2[] headers, JSONObject response) {}

    public void a(int statusCode, e_2[] headers, Throwable error, JSONObject response) {}

    public void a(int statusCode, e_2[] headers, String response, Throwable error) {}
}
