package com.sollevel.conn.states;

import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.result.ConnectionResult2;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Entered when the link came up with a link-local address only: the network is associated but has
 * no usable IP. It stays here until the link drops or a new request arrives.
 */
public class LinkLocalState extends BaseConnectionState2 {

	public LinkLocalState(ConnectionManager parentSM) {
		super("LinkLocalState", parentSM);
	}

	@Override
	public void onEnter() {
		super.onEnter();
		if (getPayload() instanceof ConnectionResult2
				&& ((ConnectionResult2) getPayload()).getNetwork() instanceof WifiNetwork) {
			WifiNetwork network = (WifiNetwork) ((ConnectionResult2) getPayload()).getNetwork();
			ConnectionLog.info(ownerName, "link-local address only on ", network.ssid);
			network.setConnectionStatus(ConnectionStatus.IP_CONFIG_FAILED);
			broadcastConnectionEvent(ConnectionStatus.IP_CONFIG_FAILED, network);
		}
	}
}
