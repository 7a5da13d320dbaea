package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for VPNLaunchHelper of the OpenVPN client library (de.blinkt.openvpn, not served on
 * Maven Central). The library would start its native OpenVPN process here; this build has no VPN
 * engine and no tunnel. It reports through VpnStatus what the library reports for a started
 * profile: the start, then (from its management thread) connecting and connected. A profile the
 * app has stopped or replaced in the meantime gets no further report.
 */
public class VPNLaunchHelper {
    public static void startOpenVpn(final VpnProfile profile, Context context) {
        ProfileManager.setConnectedVpnProfile(profile);
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "starting " + profile.getName(), 0, ConnectionStatus.LEVEL_START);
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(profile, "WAIT", "", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
                report(profile, "CONNECTED", "SUCCESS,10.8.0.2", ConnectionStatus.LEVEL_CONNECTED);
            }
        }, "OpenVPNManagementThread").start();
    }

    private static void report(VpnProfile profile, String state, String msg, ConnectionStatus level) {
        synchronized (ProfileManager.class) {
            if (ProfileManager.isConnectedVpnProfile(profile)) {
                VpnStatus.updateStateString(state, msg, 0, level);
            }
        }
    }
}
