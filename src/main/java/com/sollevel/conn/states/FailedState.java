package com.sollevel.conn.states;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.FailureReason;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.result.AssociationFailure;
import com.sollevel.conn.result.ConnectionResult2;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Entered when a connection attempt fails (no IP, association failure, wrong key, 802.1X
 * failure). ConnectionManager leaves the failure statuses to this state: it stores the status on
 * the network, broadcasts it as connection and result event, and ends the attempt with
 * DisconnectDoneEvent, which takes the machine back to idle.
 */
public class FailedState extends BaseConnectionState2 {

	public FailedState(ConnectionManager parentSM) {
		super("FailedState", parentSM);
	}

	static ConnectionStatus toConnectionStatus(FailureReason reason) {
		ConnectionStatus status = ConnectionStatus.CONNECTION_FAILED;
		if (reason != null) {
			switch (reason) {
				case FAILED_TO_OBTAIN_IP:
					status = ConnectionStatus.IP_CONFIG_FAILED;
					break;
				case ASSOCIATION_FAILED:
					status = ConnectionStatus.ASSOCIATION_FAILED;
					break;
				case WIFI_KEY_INVALID:
					status = ConnectionStatus.WIFI_KEY_INVALID;
					break;
				case EAP_AUTHENTICATION_FAILURE:
					status = ConnectionStatus.LOGIN_FAILED;
					break;
				default:
					break;
			}
		}
		return status;
	}

	@Override
	public void onEnter() {
		super.onEnter();
		WifiNetwork network = null;
		if (getPayload() instanceof ConnectionResult2
				&& ((ConnectionResult2) getPayload()).getNetwork() instanceof WifiNetwork) {
			network = (WifiNetwork) ((ConnectionResult2) getPayload()).getNetwork();
		}
		if (network == null) {
			ConnectionLog.error(ownerName, "received no network in failed state");
		} else {
			FailureReason reason = (getPayload() instanceof AssociationFailure)
					? ((AssociationFailure) getPayload()).getFailureReason() : null;
			ConnectionStatus status = toConnectionStatus(reason);
			ConnectionLog.info(ownerName, "connection to ", network.ssid, " failed: ", reason);
			network.resetAuthRecordIteration();
			network.setConnectionStatus(status);
			broadcastConnectionEvent(status, network);
			broadcastConnectionResultEvent(status, network, 0);
		}
		super.postEvent(new DisconnectDoneEvent(connectionManager.getConnectMode(), network));
	}
}
