/*
 * Sends API calls through one shared a_2 instance created at class load. sendRequest appends the
 * path to a base URL read from a system property. When a nonce is required, it first posts the
 * same params and handler to a second base.
 */
package com.mirarex.psiphonprovpn.network;

import com.a.a.a.a_2;
import com.a.a.a.c;
import com.a.a.a.l;

import java.util.Random;

public class ApiClient {
    private static a_2 client = createClient();

    private static a_2 createClient() {
        a_2 client = new a_2(false, 443, 443);
        client.a(15000);
        client.a(0, 0);
        return client;
    }

    /**
     * This is plain concatenation with no separator, so each base must end in a slash for the path
     * to start a new segment.
     */
    private static String joinUrl(String baseUrl, String extraUrl) {
		return baseUrl + extraUrl;
    }

    public static void setVersion(String version) {
        client.a("ver", version);
    }

    public static void sendRequest(String extraUrl,
                                   l params,
                                   Boolean nonceRequired,
                                   c responseHandler) {
        // With a nonce the request is also sent to the second server
        if (nonceRequired) {
            // Both requests share this params object and this handler, so they carry the same
            // nonce, a value from 0 to 10239.
            params.a("nonce", randomNonce());
            client.a(joinUrl(System.getProperty("worker.api.url", "https://worker.api.example/"), extraUrl), params, responseHandler);
        }

        client.a(joinUrl(System.getProperty("api.url", "https://api.example/"), extraUrl), params, responseHandler);
    }

    private static int randomNonce() {
        return new Random().nextInt(10240);
    }
}
