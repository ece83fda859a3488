/*
 * Holds the app-wide panel state from the "panel" endpoint: VIP and ad flags, a download URL and
 * VPN locations keyed by entry id. fetchPanelInfo posts the device uuid and locale. Its handler
 * stores the reply, runs the update check, comment prompt and tips, and picks a location through
 * VpnSelector. It also caches the raw reply, which a later failed fetch replays. setActivity must
 * be called first with a FreeVPN activity, because the dialog, intent and network methods
 * dereference it and the handler casts it.
 */
package com.mirarex.psiphonprovpn.network;

import a.a.a.a.e_2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.a.a.a.l;
import com.google.firebase.crash.FirebaseCrash;
import com.mirarex.psiphonprovpn.FreeVPN;
import com.mirarex.psiphonprovpn.R;
import com.mirarex.psiphonprovpn.Preferences;
import com.mirarex.psiphonprovpn.device.DeviceInfo;
import com.mirarex.psiphonprovpn.auto_update.UpdateChecker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelManager {
    private static PanelManager instance = new PanelManager();

    private Activity activity;

    private String downloadUrl = "";
    private boolean isVip;
    private int deadTime;
    private boolean showAd = true;
    private boolean updateChecker = false;
    private boolean showCommentTip = false;

    /**
     * Keyed by the reply's entry id, not by vpn_id. Each successful fetch replaces the whole map
     * instead of editing it.
     */
    private HashMap<Integer, VpnInfo> vpnList = new HashMap<Integer, VpnInfo>();

    /**
     * Maps the reply's icon_name strings to drawables. A name not listed here gives VpnInfo an
     * icon id of -1.
     */
    private static final Map<String, Integer> flagIcons = new HashMap<String, Integer>();

    static {
        flagIcons.put("united_states_flag", R.drawable.united_states_flag);
        flagIcons.put("japan_flag", R.drawable.japan_flag);
        flagIcons.put("united_kingdom_flag", R.drawable.united_kingdom_flag);
        flagIcons.put("singapore_flag", R.drawable.singapore_flag);
        flagIcons.put("germany_flag", R.drawable.germany_flag);
        flagIcons.put("australia_flag", R.drawable.australia_flag);
        flagIcons.put("canada_flag", R.drawable.canada_flag);
        flagIcons.put("china_flag", R.drawable.china_flag);
        flagIcons.put("france_flag", R.drawable.france_flag);
        flagIcons.put("hong_kong_flag", R.drawable.hong_kong_flag);
        flagIcons.put("india_flag", R.drawable.india_flag);
        flagIcons.put("netherlands_flag", R.drawable.netherlands_flag);
        flagIcons.put("taiwan_flag", R.drawable.taiwan_flag);
    }

    private PanelManager() { }

    /**
     * Scans linearly by vpn_id, because the map is keyed by entry id. Returns null when nothing
     * matches. When two entries share a vpn_id, the one returned depends on HashMap iteration
     * order.
     */
    public static VpnInfo findVpnByVpnId(
        HashMap<Integer, VpnInfo> vpnList, int vpnId) {
        for (VpnInfo vpn : vpnList.values()) {
            if (vpn.getVpnId() == vpnId) { return vpn; }
        }
        return null;
    }

    public static PanelManager getInstance() { return instance; }

    /**
     * Builds a dialog for the server-sent tips text; its single button only closes it.
     */
    private void showTips(String tips) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.b(tips);
        builder.a(false);
        builder.a(R.string.five_stars_tips_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Skipping the dialog while the activity is finishing avoids attaching a window to an
        // activity that is going away.
        if (!activity.isFinishing()) { builder.b().show(); }
    }

    /**
     * Joins language and country with a dash, so en and US give en-US, and a locale with no
     * country gives en-.
     */
    public static String getLocaleTag() {
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    private void showCommentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.b(R.string.five_stars_tips);
        builder.a(false);
        builder.a(R.string.five_stars_tips_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openMarketPage();

                l params = new l();
                params.a("uuid", DeviceInfo.getUuid());
                // Sent after the store page is opened; the empty handler ignores both outcomes.
                ApiClient.sendRequest(
                    "comment", params, true, new JsonResponseHandler() {}
                );
            }
        });
        builder.b(R.string.five_stars_tips_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        if (!activity.isFinishing()) { builder.b().show(); }
    }

    public void setActivity(Activity act) { activity = act; }

    /**
     * Sends the uuid, language tag, country and login flag. Results arrive only through the
     * handler below, which handles at most one success.
     */
    public void fetchPanelInfo(boolean isLogin) {
        l params = new l();
        params.a("uuid", DeviceInfo.getUuid());
        params.a("language", getLocaleTag());
        params.a("locate", Locale.getDefault().getCountry());
        params.a("is_login", isLogin);
        ApiClient.sendRequest(
            "panel",
            params,
            true,
            new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, e_2[] headers, JSONObject response) {
                    Log.e("PanelInfo", Integer.toString(statusCode));
                    Log.e("PanelInfo", response.toString());

                    try {
                        // The typed getters throw JSONException on a missing or mistyped field.
                        // That stops parsing at that point and keeps every field already set.
                        Boolean succ = response.getBoolean("succ");
                        if (succ) {
                            isVip = response.getBoolean("is_vip");
                            deadTime = response.getInt("deadtime");
                            showAd = response.getBoolean("is_show_ad");
                            updateChecker = response.getBoolean("update_checker");
                            showCommentTip = response.getBoolean("show_comment_tip");

                            // The update check and the comment prompt run before the list is
                            // parsed, so they still happen when a later field is missing.
                            if (updateChecker) {
                                UpdateChecker.check(activity);
                            }

                            if (showCommentTip) {
                                showCommentDialog();
                            }

                            // download_url is read before the old list is discarded, so a reply
                            // without it keeps the previous vpnList.
                            downloadUrl = response.getString("download_url");

                            JSONArray vpnInfoArray = response.getJSONArray("vpn_list");
                            // The new map is assigned before it is filled, so an entry that fails
                            // to parse leaves it partly filled. Callers already holding the old
                            // map keep the old entries. A repeated entry id overwrites the earlier
                            // one.
                            vpnList = new HashMap<Integer, VpnInfo>();
                            for (int i = 0; i < vpnInfoArray.length(); i++) {
                                JSONObject obj = vpnInfoArray.getJSONObject(i);
                                Integer entryId = obj.getInt("id");
                                Integer vpnId = obj.getInt("vpn_id");
                                String name = obj.getString("name");
                                String iconName = obj.getString("icon_name");
                                VpnInfo vpnInfo = new VpnInfo(entryId, vpnId, name, iconName);
                                vpnList.put(entryId, vpnInfo);
                            }
                            if (vpnList.size() > 0) {
                                // The stored choice is a vpn_id, so it is looked up with
                                // findVpnByVpnId rather than by map key.
                                int chosenVpnId = VpnSelector.getInstance().getChosenVpnId();
                                VpnInfo vpn = findVpnByVpnId(vpnList, chosenVpnId);

                                // If no choice exists, or the chosen id is no longer offered, this
                                // falls back to the entry under key 0, or to the reply's first entry
                                // when no id is 0. That choice is not flagged isBest, so it is not
                                // saved.
                                if (chosenVpnId == -1 || vpn == null) {
                                    // Example: entries with ids 4 and 9 and no id 0 select the
                                    // array's first entry, id 4, whatever order the HashMap keeps
                                    // them in.
                                    VpnInfo first = vpnList.containsKey(0) ? vpnList.get(0)
                                        : vpnList.get(vpnInfoArray.getJSONObject(0).getInt("id"));
                                    ((FreeVPN) activity).setLocationImage(
                                        first.getIconResId()
                                    );
                                    VpnSelector.getInstance().setChosenVpn(
                                        first.getVpnId(), false
                                    );

                                } else {
                                    ((FreeVPN) activity).setLocationImage(
                                        vpn.getIconResId()
                                    );
                                }
                            }

                            if (response.has("tips")) {
                                showTips(response.getString("tips"));
                            }

                            // The whole reply is cached so onFailure can replay it. A replay
                            // repeats its side effects: the update check, the comment prompt and
                            // the tips dialog.
                            Preferences.getInstance().put(
                                "PanelInfo", response.toString()
                            );

                            String loadCountString = Preferences.getInstance().get(
                                "PANEL_INFO_TIME");

                            if (loadCountString == "") {
                                Preferences.getInstance().put(
                                    "PANEL_INFO_TIME", Integer.toString(0)
                                );
                            } else {
                                try {
                                    // Stored values 0, 1 and 2 show the location tooltip, then the
                                    // count goes up by one. From 3 on the tooltip no longer shows.
                                    int loadCount = Integer.parseInt(loadCountString);
                                    if (loadCount < 3) {
                                        ((FreeVPN)activity).showLocationTooltip();
                                    }
                                    Preferences.getInstance().put(
                                        "PANEL_INFO_TIME",
                                        Integer.toString(loadCount + 1)
                                    );
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // A failed reply must carry reason; without it the JSONException below
                            // is logged and no toast appears.
                            String reason = response.getString("reason");
                            Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.e("PanelInfo", e.toString());
                    }
                }

                @Override
                public void onFailure(int httpStatus, Throwable error) {
                    // Log exception
                    FirebaseCrash.log("PanelInfo code:" + Integer.toString(httpStatus));
                    // Reached only after both requests failed, because JsonResponseHandler drops
                    // the first failure.
                    FirebaseCrash.report(new Exception(error));

                    // Fall back to the cached panel info
                    String panelJson = Preferences.getInstance().get("PanelInfo");
                    if (panelJson != "") {
                        try {
                            JSONObject obj = new JSONObject(panelJson);
                            // Replays the cached reply through b with status 200 and no headers,
                            // so it goes through the same once-only guard and parser as a live
                            // reply. A cache that no longer parses is ignored silently.
                            b(200, null, obj);
                        } catch (Exception e) {}
                    }
                }
            }
        );
    }

    public boolean getShowAd() { return showAd; }

    public String getDownloadUrl() { return downloadUrl; }

    /**
     * One location from the panel reply; its icon is looked up in flagIcons once, at construction.
     */
    public class VpnInfo {
        private Integer entryId;
        private String name;
        private Integer vpnId;
        private Integer iconResId;

        public VpnInfo(
            Integer entryId,
            Integer vpnId,
            String name,
            String iconName) {
            this.entryId = entryId;
            this.name = name;

            this.vpnId = vpnId;

            Integer iconId = flagIcons.get(iconName);
            // A missing or unknown icon name stores -1 instead of null, so getIconResId never
            // returns null.
            this.iconResId = iconId == null ? -1 : iconId;
        }

        public Integer getIconResId() { return iconResId; }

        public Integer getVpnId() { return vpnId; }

        public String getName() { return name; }
    }
    
    /**
     * Tries the market scheme first and falls back to the Play Store web page when no app handles
     * it. An exception from the second call propagates to the caller.
     */
    public void openMarketPage() {
        String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(
                new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            activity.startActivity(
                new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id="
                    + appPackageName)));
        }
    }

    /**
     * Returns false when the connectivity service or the active network is missing. Returns true
     * for a network that is connected or still connecting.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager)
            activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = null;
        boolean isConnected = false;
        if (connManager != null) {
            network = connManager.getActiveNetworkInfo();
            if (network != null) {
                isConnected =
                    network.isConnectedOrConnecting();
            }
        }
        return isConnected;
    }

    /**
     * Returns the live map, not a copy; each successful fetch swaps in a new one.
     */
    public HashMap<Integer, VpnInfo> getVpnList() { return vpnList; }
}
