/*
 * Carries an AssociationFailure payload holding the failure reason, the connection source and the
 * network. Its two constructors differ only in whether the warn and auto-reactivate flags are
 * supplied.
 */
package com.sollevel.conn.events;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.FailureReason;
import com.sollevel.conn.result.AssociationFailure;
import com.sollevel.conn.wlan.WifiNetwork;

public class ConnectionFailedEvent extends ConnectivityEvent {
    /**
     * Event sent by the connection controller to the app manager to signal failure to
     * connect to the AP
     */
    public ConnectionFailedEvent(FailureReason failureReason, ConnectionSource connSrc,
                                 WifiNetwork wifiNetwork) {
        super("ConnectionFailedEvent");
        this.payload = new AssociationFailure(failureReason, connSrc, wifiNetwork);
    }

    /**
     * Passes warn and autoreactivate through to AssociationFailure. The three-argument constructor
     * instead leaves their values to AssociationFailure's own three-argument form.
     */
    public ConnectionFailedEvent(FailureReason failureReason, ConnectionSource connSrc,
                                 WifiNetwork wifiNetwork, boolean warn, boolean autoreactivate) {
        super("ConnectionFailedEvent");
        this.payload = new AssociationFailure(failureReason, connSrc, wifiNetwork, warn, autoreactivate);
    }
}
