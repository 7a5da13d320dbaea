/*
 * Declares what callers can do with a connection service: read the current networks and connection
 * state, connect, disconnect, retry, scan, test connectivity, update or delete network keys, check
 * saved Wi-Fi configurations and record terms acceptance. Callers can also subscribe to five
 * listener kinds, all nested types of ConnectionManager. No method has a body here, so what each
 * result means and any required call order depend on the implementation.
 */
package com.fendatro.smartconnect.autoconnect;

import com.fendatro.smartconnect.autoconnect.ConnectionManager.ConnectionListener;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.ConnectionStatusListener;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.NetworksListener;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.SignalLevelListener;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.WifiStateListener;

/**
 * Listener types come in register and remove pairs. Each remove or unregister method takes the
 * same listener type as the register method it undoes.
 */
public interface ConnectionService {
	
	public  NetworkState getNetworks();
	
	public ConnectionStatusEvent getConnectionState();
	
	public boolean connect(WifiNetwork network);
	
	public boolean disconnect();
	
	public boolean retryConnection(int type);
	
	public boolean canRetryConnection();
	
	public void	startScanForNetworks ();
	
	public void testConnectivity();
	
	/**
	 * ConnectionListener and ConnectionStatusListener are separate types, so each must be removed
	 * through its own paired method.
	 */
	public void registerConnectionListener(ConnectionListener listener);
	
	public void unregisterConnectionListener(ConnectionListener listener);
	
	public void registerWifiStateListener(WifiStateListener listener);
	
	public void removeWifiStateListener(WifiStateListener listener);
	
	public void registerSignalLevelListener(SignalLevelListener listener);
	
	public void removeSignalLevelListener(SignalLevelListener listener);
	
	public void registerNetworksListener(NetworksListener listener);
	
	public void removeNetworksListener(NetworksListener listener);
	
	public void registerConnectionStatusListener(ConnectionStatusListener listener);
	
	/**
	 * Despite its name, this undoes registerConnectionStatusListener; ConnectionListener instances
	 * are removed through unregisterConnectionListener.
	 */
	public void removeConnectionListener(ConnectionStatusListener listener);
	
	public boolean isAutoConnectEnabled();
	
	public void resetCaptchaPollingTime();
	
	public boolean updateNetworkKey(WifiNetwork network);
	
	public boolean deleteNetworkKey(WifiNetwork network);
	
	public boolean hasSavedWifiConfigurations(String ssid, String security);
	
	/**
	 * Only a setter is declared, and no getter for the accepted flag appears in this interface.
	 */
	public void setTncAccepted(boolean tncAccepted);
}
