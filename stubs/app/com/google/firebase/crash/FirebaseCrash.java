package com.google.firebase.crash;

import android.util.Log;

/** Stand-in for the crash-report service: writes what it is given to the Android log. */
public class FirebaseCrash {
    public static void log(String message) { Log.i("FirebaseCrash", message); }

    public static void report(Throwable error) { Log.e("FirebaseCrash", "report", error); }
}
