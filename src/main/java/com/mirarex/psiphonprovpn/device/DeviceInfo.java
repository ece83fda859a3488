package com.mirarex.psiphonprovpn.device;

import com.mirarex.psiphonprovpn.Preferences;

import java.util.UUID;

public class DeviceInfo {
    /**
     * This install's id: a random UUID made on the first call and kept in Preferences.
     */
    public static String getUuid() {
        String uuid = Preferences.getInstance().get("UUID");
        // Relies on Preferences.get returning that same "" literal when no id has been stored.
        if (uuid == "") {
            uuid = UUID.randomUUID().toString();
            Preferences.getInstance().put("UUID", uuid);
        }
        return uuid;
    }
}
