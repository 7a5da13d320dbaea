package com.fendaTro.OpenMobile.events;

import com.fendaTro.OpenMobile.App;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.network.NetworkService;

/**
 * Connects to the network remembered by the manager or, failing that, to the first known network
 * whose SSID matches.
 */
final class WifiConnectAction extends EventAction {
	private String ssid = null;

	/**
	 * Instantiates a {@code WifiConnectAction} instance
	 * 
	 * @param name the name of the connect action
	 * @param scope the scope of the connect action
	 * @param from the source of the connect action
	 * @param isSynchronous whether action is to be executed synchronously, true otherwise, false if asynchronous
	 * @param ssid the SSID associated with the network to connect to
	 */
	public WifiConnectAction(String name, ActionScope scope, ActionSource from, boolean isSynchronous, String ssid) {
		super(name, scope, from, isSynchronous);
		this.ssid = ssid;
	}

	/**
	 * Executes a connect action.
	 * 
	 * @return true (always)
	 */
	@Override
    public boolean execute(ActionCallback cb) {
		
		// Determine if there is a current application connected network.
		WifiNetwork connected = EventActionManager.getInstance().getConnectedNetwork();
		// A remembered network takes precedence over the configured SSID. It is held weakly, so it
		// may already have been cleared.
		if ( connected != null ) {
			EventCenter.getInstance().broadcast(new OMProceedConnectEvent(connected, ConnectionSource.USER_CONN));
		} else if ( ssid != null ) {
			ConnectionManager connmgr = ConnectionManager.getInstance(App.getContext());
			boolean isConnecting = connmgr.isWifiConnecting();
			// A connection in progress counts as connected, so no second connect is started.
			boolean isConnected = (connmgr.isWifiConnected() || isConnecting);
			if ( !isConnected ) {
				// No application network connected, so try to find one with a matching
				// SSID.
				
				NetworkService ntwk = NetworkService.getInstance(App.getContext());
				
				for ( WifiNetwork network : ntwk.getNetworkCollection().getAllNetworks() ) {
					// Stored SSIDs may carry surrounding quotes. After stripping them the
					// comparison is exact and case-sensitive, and only the first match is used.
					String currSsid = WifiNetwork.stripSsidQuotes(network.ssid);
					if ( currSsid.equals(ssid) ) {
						// Proceed connect to this matched network
						EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, ConnectionSource.USER_CONN));
						break;
					}
				}
			}
		}
		// Always reports completion, so a synchronous run never waits for the callback.
		return true;
	}
}
