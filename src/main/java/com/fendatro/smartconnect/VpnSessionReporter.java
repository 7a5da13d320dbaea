/*
 * Turns VPN session start and end reports into OMVpnActionEvent broadcasts on the shared
 * EventCenter; SmartConnectSdk creates one instance during initialize and returns it from
 * getSMCReporting.
 */
package com.fendatro.smartconnect;

import android.content.Context;

import com.fendatro.smartconnect.vpn.events.VpnSessionInfo;
import com.fendatro.smartconnect.vpn.events.VpnSessionListener;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMVpnActionEvent;

class VpnSessionReporter implements VpnSessionListener {

    private final Context context;

    VpnSessionReporter(Context context) {
        this.context = context;
    }

    /**
     * Broadcasts a vpn session end event.
     */
    @Override
    public void reportVPNSessionEnd(double bytes, double elapsed, double latency) {
        // The end event carries only the byte count, elapsed time and latency, with none of the
        // session info passed at start.
        EventCenter.getInstance().broadcast(new OMVpnActionEvent(bytes, elapsed, latency, true));
    }

    /**
     * Broadcasts a vpn session start event.
     */
    @Override
    public void reportVPNSessionStart(VpnSessionInfo sessionInfo, boolean hotspot, String notes) {
        EventCenter.getInstance().broadcast(new OMVpnActionEvent(sessionInfo, hotspot, notes));
    }
}
