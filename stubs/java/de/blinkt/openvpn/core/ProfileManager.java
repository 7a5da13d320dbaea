/*
 * Profiles are keyed by name and saved as their configuration text in a private preferences file,
 * read once on the first getInstance; addProfile changes only memory, so a profile survives a
 * restart only after saveProfile.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for ProfileManager of the OpenVPN client library (de.blinkt.openvpn, not served on
 * Maven Central). Only the members the app calls: the VPN profiles by name, saved (name and
 * configuration text) in a private preferences file of the stand-in, and the profile last
 * started (see VPNLaunchHelper).
 */
public class ProfileManager {
    private static final String PREFS = "openvpn_profiles";
    private static ProfileManager instance;
    private static VpnProfile connectedProfile;
    private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<String, VpnProfile>();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
                VpnProfile profile = new VpnProfile(e.getKey());
                profile.setConfig(String.valueOf(e.getValue()));
                instance.profiles.put(e.getKey(), profile);
            }
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized VpnProfile getProfileByName(String name) {
        return profiles.get(name);
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getName(), profile);
    }

    public synchronized void saveProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(profile.getName(), profile.getConfig()).commit();
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        if (profile != null) {
            profiles.remove(profile.getName());
            prefs(context).edit().remove(profile.getName()).commit();
            if (connectedProfile == profile) {
                connectedProfile = null;
            }
        }
    }

    static synchronized void setConnectedVpnProfile(VpnProfile profile) {
        connectedProfile = profile;
    }

    static synchronized boolean isConnectedVpnProfile(VpnProfile profile) {
        return connectedProfile == profile;
    }

    public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
