package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for VPNLaunchHelper of the OpenVPN client library (de.blinkt.openvpn, not served on
 * Maven Central). The library would start its native OpenVPN process here; this build has no VPN
 * engine, so the start is reported (LEVEL_START) and then ends as not connected with that reason,
 * through VpnStatus like the library's own reports.
 */
public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        ProfileManager.setConnectedVpnProfile(profile);
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "starting " + profile.getName(), 0, ConnectionStatus.LEVEL_START);
        ProfileManager.setConntectedVpnProfileDisconnected(context);
        VpnStatus.updateStateString("NOPROCESS", "no OpenVPN engine in this build", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
