/*
 * Describes one step of a VPN session, and the constructor used decides the action type. The start
 * constructor fills the session info, success flag and failure reason. The usage constructor fills
 * the duration and byte counts. Fields that belong to the other constructor keep their defaults
 * (null, false or 0), so readers should check getActionType before trusting them.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.vpn.events.VpnSessionInfo;

/**
 * A VPN session started, was updated or ended.
 */
public class OMVpnActionEvent extends OMEvent {

    private ActionType actionType;
    private VpnSessionInfo vpnInfo;
    private boolean connectionSuccess;
    private String failureReason;
    private double duration;
    private double bytesTx;
    private double bytesRx;

    /**
     * Session start.
     */
    public OMVpnActionEvent(VpnSessionInfo vpnInfo, boolean connectionSuccess, String failureReason) {
        this.actionType = ActionType.START;
        this.vpnInfo = vpnInfo;
        this.connectionSuccess = connectionSuccess;
        this.failureReason = failureReason;
    }

    /**
     * Session usage; end marks the end of the session, otherwise it is an update.
     */
    public OMVpnActionEvent(double duration, double bytesTx, double bytesRx, boolean end) {
        // For example, end true gives END and end false gives UPDATE. START is set only by the
        // other constructor.
        this.actionType = end ? ActionType.END : ActionType.UPDATE;
        this.duration = duration;
        this.bytesTx = bytesTx;
        this.bytesRx = bytesRx;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public VpnSessionInfo getVpnInfo() {
        return vpnInfo;
    }

    public boolean isConnectionSuccess() {
        return connectionSuccess;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public double getDuration() {
        return duration;
    }

    public double getBytesTx() {
        return bytesTx;
    }

    public double getBytesRx() {
        return bytesRx;
    }

    public enum ActionType {
        START,
        UPDATE,
        END
    }
}
