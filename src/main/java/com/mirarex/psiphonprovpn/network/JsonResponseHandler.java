/*
 * Wraps f callbacks for a handler that may get replies from two parallel requests. b passes on
 * only the first success. The two failure overloads share one flag, so onFailure fires only on the
 * second failure.
 */
package com.mirarex.psiphonprovpn.network;

import a.a.a.a.e_2;

import com.a.a.a.f;

import org.json.JSONObject;

public class JsonResponseHandler extends f {
    private boolean succeeded = false;
    private boolean failureSeen = false;

    // The first failure is ignored; only a second one is reported.
    private void handleFailure(int httpStatus, Throwable error) {
        if (!failureSeen) {
            failureSeen = true;
        } else {
            onFailure(httpStatus, error);
        }
    }

    public void onFailure(int httpStatus, Throwable error) {}

    // Only the first successful response is handled.
    @Override
    public void b(int statusCode, e_2[] headers, JSONObject response) {
        // The flag is set only after onSuccess returns, so a later replay through b is dropped
        // once a real success was handled. PanelManager replays its cache this way.
        if (!succeeded) {
            onSuccess(statusCode, headers, response);
            succeeded = true;
        }
    }
    
    public void onSuccess(int statusCode, e_2[] headers, JSONObject response) {}

    @Override
    public void a(int httpStatus, e_2[] headers, Throwable error, JSONObject response) {
        handleFailure(httpStatus, error);
    }

    @Override
    public void a(int httpStatus, e_2[] headers, String responseString, Throwable error) {
        handleFailure(httpStatus, error);
    }
}
