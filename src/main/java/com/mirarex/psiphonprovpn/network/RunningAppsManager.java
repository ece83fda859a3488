/*
 * Keeps a server-supplied, versioned set of app names plus an ignore pattern. refreshBanList reads
 * the cached reply on a background thread to recover the set and its version. On the main thread
 * it then posts that version with an empty list to "running_apps". A reply with a higher ban_ver
 * replaces the set and is cached for the next refresh.
 */
package com.mirarex.psiphonprovpn.network;

import a.a.a.a.e_2;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.a.a.a.l;
import com.mirarex.psiphonprovpn.Preferences;
import com.mirarex.psiphonprovpn.device.DeviceInfo;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunningAppsManager {
    private static RunningAppsManager instance = new RunningAppsManager();

    private Activity activity;

    /**
     * Version of the set currently held. It stays 0 until a cached list is parsed, and only
     * BanListLoader assigns it.
     */
    private int banVersion = 0;

    /**
     * Used as a set: every stored value is true.
     */
    private HashMap<String, Boolean> bannedApps = new HashMap<String, Boolean>();
    private Pattern ignorePattern = Pattern.compile("");

    private RunningAppsManager() {}

    public static RunningAppsManager getInstance() { return instance; }

    /**
     * Returns the reply's ban_ver, or 0 on any error. Replaces the set and pattern only when that
     * version is above banVersion, and never updates banVersion itself.
     */
    private int parseBanList(JSONObject obj) {
        int result;
        try {
            result = obj.getInt("ban_ver");
            if (result > banVersion) {
                // Clearing happens before ban_list is read. A newer reply with a missing or bad
                // list therefore leaves the set empty or partly filled and returns 0.
                bannedApps.clear();
                JSONArray banList = obj.getJSONArray("ban_list");
                for (int i = 0; i < banList.length(); i++) {
                    String appName = banList.getString(i);
                    bannedApps.put(appName, true);
                }
                ignorePattern = Pattern.compile(obj.getString("ignore_regex"));
            }
        } catch (Exception e) {
            Log.e("HttpsRunningApps", "Got " + e.toString());
            result = 0;
        }
        return result;
    }

    public void setActivity(Activity act) { activity = act; }

    public void reportRunningApps(JSONObject info) {
        l params = new l();
        params.a("uuid", DeviceInfo.getUuid());
        params.a("info", info);
        ApiClient.sendRequest(
            "running_apps",
            params,
            true,
            new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, e_2[] headers, JSONObject response) {
                    Log.e("HttpsRunningApps", Integer.toString(statusCode));
                    Log.e("HttpsRunningApps", response.toString());
                    try {
                        Boolean succ = response.getBoolean("succ");
                        if (succ) {
                            int version = parseBanList(response);
                            // banVersion is not raised here, so a newer reply is cached while
                            // banVersion stays the same until the next refresh. Example: held
                            // version 3 and reply 5 swap the set now, and the next BanListLoader
                            // run reads 5 from the cache.
                            if (version > banVersion) {
                                Preferences.getInstance().put(
                                    "HttpsRunningApps", response.toString()
                                );
                            }
                        }
                    } catch (Exception e) {
                        Log.e("HttpsRunningApps", e.toString());
                    }
                }

                @Override
                public void onFailure(int httpStatus, Throwable error) {

                }
            }
        );
    }

    public HashMap<String, Boolean> getBannedApps() { return bannedApps; }

    public void refreshBanList() {
        (new BanListLoader()).execute("");
    }

    private class BanListLoader extends AsyncTask<String, Void, JSONObject> {
        protected JSONObject buildRequest(String... args) {

            JSONObject data = new JSONObject();
            String bannedAppsString = Preferences.getInstance().get("HttpsRunningApps");

            if (bannedAppsString != "") {
                try {
                    JSONObject bannedAppsJson = new JSONObject(bannedAppsString);
                    // parseBanList catches its own errors and returns 0, so a cached entry with
                    // bad fields resets banVersion to 0. Only text that is not JSON reaches the
                    // catch below.
                    banVersion = parseBanList(bannedAppsJson);
                } catch (Exception e) {
                    Log.e("HttpsRunningApps", "Got " + e.toString());
                }
            }

            try {
                data.put("ban_ver", banVersion);
                // The request carries only the held version and an empty list.
                data.put("list", new JSONArray());
            } catch (Exception e) {
                Log.e("HttpsRunningApps", "Got " + e.toString());
            }
            return data;
        }

        protected void reportResult(JSONObject result) {
            RunningAppsManager.getInstance().reportRunningApps(result);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            return buildRequest(args);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            reportResult(result);
        }
    }
}
