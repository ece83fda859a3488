/*
 * Wires the process-wide singletons to this activity at create: Preferences gets the application
 * context, and PanelManager, VpnSelector and RunningAppsManager get the activity. ApiClient gets
 * the package version; then the saved location is restored, the panel is fetched and the ban list
 * is refreshed. A connect tap checks the network and hands off to VpnSelector.connect, while the
 * public methods let other code set the button text and flag and show toasts and dialogs.
 * prepareVpnIntent keeps the service intent in vpnIntent, and onActivityResult starts it once
 * consent is given.
 */
package com.mirarex.psiphonprovpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.mirarex.psiphonprovpn.network.ApiClient;
import com.mirarex.psiphonprovpn.network.PanelManager;
import com.mirarex.psiphonprovpn.network.RunningAppsManager;
import com.mirarex.psiphonprovpn.network.VpnSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * The main activity: the location flag and the connect button.
 */
public class FreeVPN extends Activity {
    private static final int VPN_CONSENT_REQUEST = 1;

    private ImageView locationImage;
    private Button fab;
    /**
     * Built by prepareVpnIntent and started by onActivityResult, which runs after the consent
     * step.
     */
    private Intent vpnIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        locationImage = findViewById(R.id.location_image);
        fab = findViewById(R.id.fab);

        // This comes first because Preferences holds no SharedPreferences until setContext, and
        // its get and put both use that field.
        Preferences.getInstance().setContext(getApplicationContext());
        PanelManager.getInstance().setActivity(this);
        VpnSelector.getInstance().setActivity(this);
        RunningAppsManager.getInstance().setActivity(this);
        try {
            // If the package lookup fails, only a log line is written and start-up goes on.
            ApiClient.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("FreeVPN", e.toString());
        }
        // The saved choice is restored before the panel fetch starts, so the reply, which lands
        // later on the main looper, finds it already set.
        VpnSelector.getInstance().restoreChoice();
        PanelManager.getInstance().fetchPanelInfo(true);
        RunningAppsManager.getInstance().refreshBanList();
    }

    public void onFabClick(View view) {
        // Without a network only a toast shows: no connect request is sent and the button keeps
        // its text.
        if (!PanelManager.getInstance().isNetworkConnected()) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
            return;
        }
        // The text changes before any request goes out. It later returns to tap-to-connect through
        // setFabTapToConnect, or changes to connected in onActivityResult.
        fab.setText(R.string.connecting);
        VpnSelector.getInstance().connect();
    }

    /** Lists the locations of the last panel reply; a pick is the user's own choice, so it is saved. */
    public void onLocationClick(View view) {
        // The values are copied to a list so that the index the dialog reports picks the same
        // entry as names[i]. With an empty list the dialog has no items.
        final List<PanelManager.VpnInfo> vpns =
            new ArrayList<PanelManager.VpnInfo>(PanelManager.getInstance().getVpnList().values());
        String[] names = new String[vpns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = vpns.get(i).getName();
        }
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passing true stores the pick in Preferences under CHOOSE_VPN_ID, which
                    // FreeVPNTest checks after picking Japan ("2").
                    VpnSelector.getInstance().setChosenVpn(vpns.get(which).getVpnId(), true);
                    setLocationImage(vpns.get(which).getIconResId());
                }
            })
            .show();
    }

    public void setFabTapToConnect() { fab.setText(R.string.tap_to_connect); }

    public void setLocationImage(int resId) { locationImage.setImageResource(resId); }

    public void showLocationTooltip() {
        Toast.makeText(this, R.string.location_tooltip, Toast.LENGTH_LONG).show();
    }

    public void showConnectionFailedDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setMessage(R.string.connection_failed_again)
            .setPositiveButton(R.string.five_stars_tips_ok, null)
            .show();
    }

    /**
     * Starts the VPN service with the connect reply once the user has consented to the VPN.
     */
    public void prepareVpnIntent(String tunConfig, String key, String iv, int size,
                                 String[] domains, int[] ports, int[] priorities) {
        vpnIntent = new Intent(this, VpnTunnelService.class)
            .putExtra("tun_config", tunConfig)
            .putExtra("key", key)
            .putExtra("iv", iv)
            .putExtra("size", size)
            .putExtra("domains", domains)
            .putExtra("ports", ports)
            .putExtra("priorities", priorities);
        // prepare returns an Intent when the user must still consent, and null when consent is
        // already given. The null case calls onActivityResult directly with RESULT_OK, so both
        // paths start the service the same way.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, VPN_CONSENT_REQUEST);
        } else {
            onActivityResult(VPN_CONSENT_REQUEST, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the user declining, leaves the service unstarted and resets
        // the button.
        if (resultCode == RESULT_OK) {
            startService(vpnIntent);
            fab.setText(R.string.connected);
        } else {
            setFabTapToConnect();
        }
    }
}
