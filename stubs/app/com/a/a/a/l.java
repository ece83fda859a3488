package com.a.a.a;

import com.loopj.android.http.RequestParams;

/** Stand-in for the shrunk name of the async HTTP client's request params: loopj's RequestParams. */
public class l {
    final RequestParams params = new RequestParams();

    /** Strings, numbers, booleans and JSON objects are sent as their text. */
    public void a(String key, Object value) { params.put(key, value); }
}
