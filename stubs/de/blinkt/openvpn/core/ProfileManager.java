package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OpenVPN library's profile store: profiles by UUID, in memory.
 */
public class ProfileManager {

    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        // The stand-in keeps no profile to reconnect on boot, so there is nothing to forget.
    }
}
