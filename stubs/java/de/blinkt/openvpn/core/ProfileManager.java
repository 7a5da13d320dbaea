package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.LinkedHashMap;

/**
 * Stand-in for ProfileManager of the OpenVPN client library (de.blinkt.openvpn, not served on
 * Maven Central). Only the members the app calls: the process-wide set of VPN profiles by name.
 * This build has no VPN engine, so no profile is ever imported into it.
 */
public class ProfileManager {
    private static ProfileManager instance;
    private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<String, VpnProfile>();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public synchronized VpnProfile getProfileByName(String name) {
        return profiles.get(name);
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        if (profile != null) {
            profiles.remove(profile.getName());
        }
    }
}
