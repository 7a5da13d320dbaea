package de.blinkt.openvpn;

/**
 * Stand-in for VpnProfile of the OpenVPN client library (de.blinkt.openvpn, not served on Maven
 * Central). Only what the app uses: a named VPN profile held by core.ProfileManager.
 */
public class VpnProfile {
    private final String name;

    public VpnProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
