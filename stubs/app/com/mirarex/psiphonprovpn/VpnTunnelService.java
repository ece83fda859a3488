package com.mirarex.psiphonprovpn;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the VPN tunnel, the device side that carries traffic to the servers: it only logs
 * the servers that FreeVPN hands it.
 */
public class VpnTunnelService extends VpnService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("VpnTunnelService", "would tunnel to "
            + Arrays.toString(intent.getStringArrayExtra("domains"))
            + " ports " + Arrays.toString(intent.getIntArrayExtra("ports")));
        return START_NOT_STICKY;
    }
}
