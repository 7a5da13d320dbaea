package de.blinkt.openvpn.core;

/**
 * Stand-in for ConnectionStatus of the OpenVPN client library (de.blinkt.openvpn, not served on
 * Maven Central): the levels the library reports to VpnStatus.StateListener.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_VPNPAUSED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_START,
    LEVEL_AUTH_FAILED,
    LEVEL_WAITING_FOR_USER_INPUT,
    UNKNOWN_LEVEL
}
