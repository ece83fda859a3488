package com.a.a.a;

import com.loopj.android.http.ResponseHandlerInterface;

/** Stand-in for the shrunk name of the async HTTP client's response handler type. */
public abstract class c {
    /** The loopj handler that answers in this one's place. */
    protected ResponseHandlerInterface handler;
}
