/*
 * Tracks the chosen VPN location and asks the "connect" endpoint for tunnel settings. The choice
 * lives in memory as chosenVpnId, with -1 meaning none, and is saved with a timestamp only when
 * marked best. restoreChoice reloads a saved choice that is less than an hour old. connect sends
 * the choice and hands a successful reply's tunnel config, key, iv and server list to the FreeVPN
 * activity. It counts failed calls to choose between a toast and a dialog.
 */
package com.mirarex.psiphonprovpn.network;

import a.a.a.a.e_2;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.a.a.a.l;
import com.google.firebase.crash.FirebaseCrash;
import com.mirarex.psiphonprovpn.FreeVPN;
import com.mirarex.psiphonprovpn.R;
import com.mirarex.psiphonprovpn.Preferences;
import com.mirarex.psiphonprovpn.device.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class VpnSelector {
    private static VpnSelector instance = new VpnSelector();

    private Activity activity;
    private int chosenVpnId;
    /**
     * Counts consecutive connect failures. It is reset by a successful reply and after the dialog
     * is shown.
     */
    private int failCount;

    private VpnSelector() {
        this.chosenVpnId = -1;
        this.failCount = 0;
    }

    public static VpnSelector getInstance() {
        return instance;
    }

    /**
     * isBest also writes the id and the current time in epoch seconds to Preferences, which
     * restoreChoice reads back. Otherwise the choice is kept in memory only.
     */
    public void setChosenVpn(int id, boolean isBest) {
        this.chosenVpnId = id;
        if (isBest) {
            Preferences.getInstance().put(
                "CHOOSE_VPN_ID", Integer.toString(id)
            );
            Preferences.getInstance().put(
                "CHOOSE_VPN_ID_TIME", Long.toString(System.currentTimeMillis() / 1000L)
            );
        }
    }

    public void setActivity(Activity act) { activity = act; }

    public int getChosenVpnId() { return chosenVpnId; }

    public void restoreChoice() {
        String vpnId = Preferences.getInstance().get("CHOOSE_VPN_ID");
        String chooseTime = Preferences.getInstance().get("CHOOSE_VPN_ID_TIME");
        if (vpnId != "" && chooseTime != "") {
            try {
                int id = Integer.parseInt(vpnId);
                int time = Integer.parseInt(chooseTime);
                // Example: a choice saved at second 1000 is restored at 4599 (3599 seconds old)
                // but not at 4600. A value that fails to parse leaves chosenVpnId unchanged.
                if (System.currentTimeMillis() / 1000L - time < 3600) {
                    chosenVpnId = id;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void connect() {
        l params = new l();
        params.a("uuid", DeviceInfo.getUuid());
        // Ids of 0 or below, including the -1 default, send no vpn_id.
        if (chosenVpnId > 0) { params.a("vpn_id", chosenVpnId); }
        ApiClient.sendRequest(
            "connect",
            params,
            true,
            new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, e_2[] headers, JSONObject response) {
                    Log.e("HttpsConnect", Integer.toString(statusCode));
                    try {
                        Boolean succ = response.getBoolean("succ");
                        if (succ) {
                            String tunConfig = response.getString("tun_config");
                            String key = response.getString("aes_crypto_key");
                            String iv = response.getString("aes_crypto_iv");
                            JSONArray vpnServerInfo = response.getJSONArray("vpn_server_info");
                            // The three arrays are parallel: index i holds one server's address,
                            // port and prob value.
                            int size = vpnServerInfo.length();
                            String[] domains = new String[size];
                            int[] ports = new int[size];
                            int[] priorities = new int[size];
                            for (int i = 0; i < vpnServerInfo.length(); i++) {
                                JSONObject obj = vpnServerInfo.getJSONObject(i);
                                domains[i] = obj.getString("address");
                                ports[i] = obj.getInt("port");
                                priorities[i] = obj.getInt("prob");
                            }
                            // A success resets the failure count before the settings go to the
                            // activity.
                            failCount = 0;
                            ((FreeVPN)activity).prepareVpnIntent(
                                tunConfig, key, iv, size, domains, ports, priorities);
                        } else {
                            ((FreeVPN)activity).setFabTapToConnect();
                            String reason = response.getString("reason");
                            Toast.makeText(activity.getApplicationContext(), reason, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("HttpsConnect", e.toString());
                    }
                }

                @Override
                public void onFailure(int httpStatus, Throwable error) {
                    ((FreeVPN)activity).setFabTapToConnect();
                    // Runs once per connect attempt whose two requests both failed. Example: the
                    // first two such attempts show the toast, and the third shows the dialog and
                    // resets the count to 0.
                    failCount += 1;
                    if (failCount >= 3) {
                        ((FreeVPN)activity).showConnectionFailedDialog();
                        failCount = 0;
                    } else {
                        Toast.makeText(
                            activity, activity.getResources().getText(R.string.connection_fail),
                            Toast.LENGTH_LONG).show();
                    }
                    FirebaseCrash.log("HttpsConnect code:" + Integer.toString(httpStatus));
                    FirebaseCrash.report(new Exception(error));
                }
            }
        );
    }
}
