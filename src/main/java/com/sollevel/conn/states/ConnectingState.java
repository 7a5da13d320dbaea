package com.sollevel.conn.states;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.result.CredentialsResult;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Entered on a connect request (or on a link that starts connecting by itself). For a connect
 * request the request's accumulator becomes the active one and the Wi-Fi state machine is asked
 * to associate with the network using the request's credentials. Link events then move the
 * connection on (IPAcquired) or into the failed state.
 */
public class ConnectingState extends BaseConnectionState2 {

	public ConnectingState(ConnectionManager parentSM) {
		super("ConnectingState", parentSM);
	}

	@Override
	public void onEnter() {
		super.onEnter();
		if (getPayload() instanceof CredentialsResult) {
			CredentialsResult request = (CredentialsResult) getPayload();
			WifiNetwork network = (WifiNetwork) request.getNetwork();
			ConnectionAccumulatorHelper.getInstance(appContext).onConnectingState(getAccumulator());
			broadcastConnectionEvent(ConnectionStatus.CONNECTING, network);
			ConnectionLog.info(ownerName, "connecting to ", network.ssid, " as ", request.getConnectionMode());
			getWifiSM().connect(network, request.getCredentials());
		} else {
			// A LinkConnectingEvent: the OS (or the earlier request) is already associating.
			ConnectionLog.info(ownerName, "link connecting, no connect request to start");
		}
	}
}
