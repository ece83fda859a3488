package a.a.a.a;

import cz.msebera.android.httpclient.Header;

/** Stand-in for the shrunk name of a response header: holds the header loopj gives. */
public class e_2 {
    public final Header header;

    public e_2(Header header) { this.header = header; }
}
