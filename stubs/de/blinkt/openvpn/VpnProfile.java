package de.blinkt.openvpn;

import java.util.UUID;

/**
 * Stand-in for the OpenVPN library's profile, which no registry here serves: the settings that
 * HomeActivity and the stand-in engine use, and the UUID the profile is found by.
 */
public class VpnProfile {

    public String mName;
    public boolean mOverrideDNS;
    public String mDNS1;
    public String mDNS2;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;

    private final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }
}
