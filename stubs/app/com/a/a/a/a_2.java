package com.a.a.a;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Stand-in for the shrunk name of the async HTTP client: hands each call on to loopj's
 * AsyncHttpClient.
 */
public class a_2 {
    private final AsyncHttpClient client;

    public a_2(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        client = new AsyncHttpClient(fixNoHttpResponseException, httpPort, httpsPort);
    }

    /** Connect and response timeout in ms. */
    public void a(int timeout) { client.setTimeout(timeout); }

    public void a(int retries, int timeout) { client.setMaxRetriesAndTimeout(retries, timeout); }

    /** A header sent with every request. */
    public void a(String header, String value) { client.addHeader(header, value); }

    /** POSTs the params to the url; the handler answers on the thread that sent it. */
    public void a(String url, l params, c handler) { client.post(url, params.params, handler.handler); }
}
