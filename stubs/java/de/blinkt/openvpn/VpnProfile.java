package de.blinkt.openvpn;

/**
 * Stand-in for VpnProfile of the OpenVPN client library (de.blinkt.openvpn, not served on Maven
 * Central). Only what the app uses: a named VPN profile with its OpenVPN configuration text, held
 * by core.ProfileManager.
 */
public class VpnProfile {
    public String mName;
    private String config;

    public VpnProfile(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getConfig() {
        return config;
    }
}
