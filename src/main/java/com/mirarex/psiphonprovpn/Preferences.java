package com.mirarex.psiphonprovpn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide singleton over the app's SharedPreferences. FreeVPN hands it its context at start.
 */
public class Preferences {
    private static Preferences instance = new Preferences();

    /**
     * Null until setContext runs, so get and put throw before that.
     */
    private SharedPreferences preferences;

    private Preferences() { }

    public static Preferences getInstance() { return instance; }

    public void setContext(Context context) {
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored string, or the very "" literal when none is stored, so callers may
     * compare with == "".
     */
    public String get(String key) { return preferences.getString(key, ""); }

    /**
     * apply saves in the background; get sees the new value at once.
     */
    public void put(String key, String value) { preferences.edit().putString(key, value).apply(); }
}
