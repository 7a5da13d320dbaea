/*
 * Tracks one Wi-Fi link through a table-driven state machine: idle, initiated, connecting,
 * obtaining an IP, connected, disconnecting and failed. WifiConnectionManager reports link events
 * through onWifiLinkNotification. That method either passes each event to dispatchLinkEvent or,
 * while initiating or connecting, holds a LinkDisconnectedEvent back for two seconds.
 * dispatchLinkEvent posts events to the base StateMachine, which calls onEvent; most handlers
 * forward the event to the WifiNotificationListener, and the transition table fixes the next
 * state. initialize has to run once before connect, since it starts the machine, the connection
 * manager and the scan monitor. The remaining public methods forward to WifiConnectionManager,
 * several of them inside a lock on this instance.
 */
package com.sollevel.conn.wlan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.LazySsidManager.LazySsidInfo;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.conn.wlan.state.IdleState;
import com.sollevel.conn.wlan.state.LinkConnectedState;
import com.sollevel.conn.wlan.state.LinkConnectingState;
import com.sollevel.conn.wlan.state.LinkDisconnectingState;
import com.sollevel.conn.wlan.state.LinkInitiatedState;
import com.sollevel.conn.wlan.state.ObtainIpState;
import com.sollevel.conn.wlan.state.WifiFailedState;
import com.sollevel.conn.wlan.state.WifiFinalState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.GisExitState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil2;

import java.util.Iterator;
import java.util.List;

/**
 * WifiStateMachine implements logic to deal with Wifi link events
 * posted by WifiConnectionManager
 * 
 */

public class WifiStateMachine extends StateMachine implements WifiConnectionManager.WifiLinkListener {

	/**
	 * Selects which of the connection manager's two lock fields acquireLock and releaseLock act
	 * on.
	 */
	public enum WifiLockType {
		WIFI_FULLPOWER_LOCK, WIFI_SCAN_LOCK
	}

	private static final String TAG = "OM.WifiStateMachine";

	/**
	 * Id under which the held-back disconnect is posted, so that dispatchLinkEvent can cancel the
	 * pending post with removeEvent before it fires.
	 */
	private static final int EVENT_ID_DELAY_DISCONNECT = 90210;

	private WifiNotificationListener listener;
	private WifiConnectionManager connectionManager;

	private WifiScanHandler wifiEventMonitor;
	/**
	 * Makes initialize run its body once; later calls return without doing anything.
	 */
	private boolean initialized = false;

	/**
	 * Appears in the table only as the source state of LinkConnectedEvent and
	 * LinkDisconnectedEvent transitions.
	 */
	private GisExitState pendingLinkState;
	@Override
	public com.sollevel.statemachine.State getInitialState() {
		return idleState;
	}

	@Override
	public com.sollevel.statemachine.State getFinalState() {
		return finalState;
	}
	
	//hold the LinkDisconnectedEvent until a link event for another network arrives
    private WifiLinkEvent delayedDisconnectEvent;

	/**
	 * Built in createStates and compared by identity here, for example in isIdle,
	 * handleLinkConnected and onWifiLinkNotification.
	 */
	private IdleState idleState;
	private LinkInitiatedState initiatedState;
	private LinkConnectingState connectingState;
	private LinkConnectedState connectedState;
	private ObtainIpState obtainIpState;
	private LinkDisconnectingState disconnectingState;
	private WifiFailedState failedState;
	private WifiFinalState finalState;

	/**
	 * Constructor for WifiStateMachine It creates an instance of the
	 * WifiConnectionManager to manages all WifiLinks/Configurations
	 * 
	 */
	public WifiStateMachine(Context context, WifiNotificationListener listener) {
		super(context, TAG, TAG);
		this.listener = listener;
		// The manager gets this instance as its WifiLinkListener, so its link events come back
		// through onWifiLinkNotification.
		connectionManager = new WifiConnectionManager(context, this);
	}

	/**
	 * Starts the association to the given network with the given credentials.
	 *  
	 */
	public void connect(WifiNetwork network, Credentials credentials) {
		ConnectionLog.info(TAG, "associating to access point: ", network.ssid);
		connectionManager.connect(network, credentials);
		ConnectionLog.info(TAG, "initiated association procedure");
	}

	/**
	 * Calls up to WifiConnectionManager to delete an Android WifiConfiguration.
	 *  
	 */
	public void delete(WifiConfiguration config, boolean disable)
	{
		// Locking on this serializes configuration changes with the other synchronized forwarders:
		// delete, disconnect, saveNetwork, removeNetworkConfigOrDisable and
		// getWifiConfigurationSecurity.
		synchronized (this) {
			connectionManager.delete(config, disable);
		}
	}

	/**
	 * Calls up to WifiConnectionManager to delete an Android 
	 * Wifi configuration by Wifinetwork's SSID.
	 * 
	 */
	public boolean delete(WifiNetwork network, boolean disable){
		synchronized (this) {
			return connectionManager.delete(network, disable);
		} 
	} 
	
	public void disableNetwork(WifiNetwork network){
		ConnectionLog.info(TAG, "Disabling network..");
		connectionManager.disableNetwork(network);
	}
	
	/**
	 * Disconnects the current Wi-Fi link; failures are logged.
	 */
	public void disconnect() 
	{
		synchronized (this) {
			// The result is only logged; callers learn nothing of a failed disconnect.
			boolean result = connectionManager.disconnect();
			if (!result) {
				ConnectionLog.error(TAG, "disconnect returns: ", result);
			}
		} 
	}
	
	/**
	 * Used to find a wifi configuration by ssid and security type
	 * @param ssid
	 * @param security
	 * @return
	 */
	public WifiConfiguration findWifiConfiguration(String ssid, String security){
		 return connectionManager.findConfiguration(ssid, security);
	}

	/**
	 * This is called to find out all the wifi configurations that are on the
	 * android device.
	 */
	public List<WifiConfiguration> getConfiguredAccessPts() 
	{
		return connectionManager.getConfiguredAccessPt();
	}

	@SuppressLint("NewApi")
	public WifiConnectionInfo getConnectionInfo() {
		// Never returns null: with no WifiInfo it returns a placeholder with empty SSID, BSSID and
		// MAC, IP 0, network id -1 and frequency -1. Because of this, removeConfiguredNetworks can
		// call getSSID on the result without a null check.
		WifiInfo winfo = connectionManager.getConnectionInfo();
		WifiConnectionInfo connectionInfo = null;
		if (winfo != null) {
			boolean hiddenSSID = false;
			int channelFrequency = -1;
			// getFrequency exists only from API 21, so older devices report -1.
			if (DeviceInfo.getAndroidSdkVersion() >= 21) {
				channelFrequency = winfo.getFrequency();
			}
			hiddenSSID = isHiddenSsid(winfo);
			
			connectionInfo = new WifiConnectionInfo(winfo.getSSID(), winfo.getBSSID(), hiddenSSID,
					winfo.getIpAddress(), winfo.getLinkSpeed(), winfo.getMacAddress(), winfo.getNetworkId(),
					winfo.getRssi(), channelFrequency);	
		} else {
			ConnectionLog.error(TAG, "getConnectionInfo() is null!");
			connectionInfo = new WifiConnectionInfo("","",false,0,0,"",-1,0, -1);
		}

		return connectionInfo;
	}

	/**
	 * Unlike getConnectionInfo, this returns null when the manager has no DHCP info, so callers
	 * must check for it.
	 */
	public DhcpInfo2 getDhcpInfo() {
		DhcpInfo dhcpInfo = connectionManager.getDhcpInfo();
		DhcpInfo2 dhcpInfo2 = null;
		if (dhcpInfo != null) {
			dhcpInfo2 = new DhcpInfo2(dhcpInfo.dns1, dhcpInfo.dns2,
					dhcpInfo.gateway, dhcpInfo.ipAddress, dhcpInfo.leaseDuration,
					dhcpInfo.serverAddress);
		} else {
			ConnectionLog.error(TAG, "DHCPInfo is null");
		}
		return dhcpInfo2;
	}

	public String getIpAddress() {
		WifiInfo winfo = connectionManager.getConnectionInfo();
		String ip = "";
		if (winfo != null) {
			// With no WifiInfo the result stays an empty string, not null.
			ip = StringUtil2.ipAddressToString(winfo.getIpAddress());
		} else {
			ConnectionLog.error(TAG, "ConnectionInfo is null!");
		}
		
		return ip;
	}

	 @Override
	 public String getOwnerName() {
		 return null;
	 }

	public String getWifiConfigurationSecurity(WifiConfiguration config) {
		 synchronized (this) {
			 return connectionManager.getSecurityType(config);
		 }
	}

	/**
	 * This is the main init method. Call this after initializing the vars, but
	 * before we start to connect().
	 * 
	 */
	public void initialize(Context context, boolean wifiConnecting, boolean paused) 
	{
		// A first call with paused true leaves the monitor unregistered; only onResumeState
		// registers it later, because repeat calls here are skipped.
		if (!initialized) 
		{
			super.start();
			connectionManager.initialize();

			// Created only here, so onResumeState and onSuspendState do nothing before initialize.
			wifiEventMonitor = new WifiScanHandler(context, wifiConnecting);				
			//start listening to wifi events here as well
			if (!paused) {
				wifiEventMonitor.registerEvent();
			}
			initialized = true;
		}
	}

	@Override
	protected void createStates() {
		idleState = new IdleState(this);
		pendingLinkState = new GisExitState(this);
		initiatedState = new LinkInitiatedState(this);
		connectingState = new LinkConnectingState(this);
		obtainIpState = new ObtainIpState(this);
		connectedState = new LinkConnectedState(this);
		disconnectingState = new LinkDisconnectingState(this);
		failedState = new WifiFailedState(this);
		finalState = new WifiFinalState(this);
	}
	
	@Override
	protected void initializeTransitionTable() {
		// 1. bring up WiFi
		addTransition(LinkInitiatedEvent.class, idleState, initiatedState);
		// 2. link on its way
		addTransition(LinkConnectingEvent.class, initiatedState, connectingState);
		// Connecting can also begin straight from idle or from connected, not only after a
		// LinkInitiatedEvent.
		addTransition(LinkConnectingEvent.class, idleState, connectingState);
		addTransition(LinkConnectingEvent.class, connectedState, connectingState);
		// 3. waiting on DHCP
		addTransition(ObtainIPAddrEvent.class, connectingState, obtainIpState);
		// 4. connected
		addTransition(LinkConnectedEvent.class, pendingLinkState, connectedState);
		// The usual route to connected runs idle, initiated, connecting, obtainIp, connected,
		// driven by LinkInitiated, LinkConnecting, ObtainIPAddr and LinkConnected events.
		addTransition(LinkConnectedEvent.class, obtainIpState, connectedState);
		// The failed state leads back to idle only through the LinkDisconnectDoneEvent entry
		// below.
		addTransition(LinkIPFailedEvent.class, obtainIpState, failedState);

		// failed!
		addTransition(LinkAssociationFailedEvent.class, initiatedState, failedState);
		addTransition(LinkAssociationFailedEvent.class, connectingState, failedState);
		addTransition(LinkAssociationFailedEvent.class, obtainIpState, failedState);
		
		// An invalid key leads to failed only from initiated or connecting; it has no entry from
		// obtainIp or connected.
		addTransition(WifiKeyInvalidEvent.class, initiatedState, failedState);
		addTransition(WifiKeyInvalidEvent.class, connectingState, failedState);

		// disconnecting
		addTransition(LinkDisconnectingEvent.class, connectedState, disconnectingState);
		// Disconnecting can start from connected, obtainIp or connecting, but not from initiated.
		addTransition(LinkDisconnectingEvent.class, obtainIpState, disconnectingState);
		addTransition(LinkDisconnectingEvent.class, connectingState, disconnectingState);

		// disconnected
		addTransition(LinkDisconnectedEvent.class, pendingLinkState, failedState);
		
		addTransition(LinkDisconnectDoneEvent.class, failedState, idleState);

		// In this table the disconnecting state is never the source of a transition; it only gets
		// this timeout value of 3.
		setStateTimeout(disconnectingState, 3);
	}

	public boolean isAssociated() 
	{
		return connectionManager.isAssociated();
	}

	public boolean isConnectedOrConnecting() 
	{
		return connectionManager.isConnectedOrConnecting();
	}
	
	public boolean isIdle() 
	{
		// Compares by identity with the instance made in createStates.
		return getCurrentState() == idleState;
	}

	/**
	 * This method is called to find out whether PSK is available on android device
	 */
	public boolean isPskAvailable(WifiNetwork network) {
		return connectionManager.isPskAvailable(network);
	}

	/**
	 * Dispatches each event type to its handler
	 */
	@Override
	protected boolean onEvent(StateMachineEvent event) {
		// Matches the event's exact class with equals, so a subclass of a listed event matches no
		// branch and returns false. Handlers return false only for a duplicate LinkConnected and
		// for LinkDisconnected while idle.
		boolean handled = false;

		Class<?> eventType = event.getClass();

		if (eventType.equals(LinkInitiatedEvent.class)) {
			handled = handleLinkInitiated((LinkInitiatedEvent) event);
		} else if (eventType.equals(LinkConnectingEvent.class)) {
			handled = handleLinkConnecting((LinkConnectingEvent) event);
		} else if (eventType.equals(ObtainIPAddrEvent.class)) {
			handled = handleObtainIpAddr((ObtainIPAddrEvent) event);
		} else if (eventType.equals(LinkIPFailedEvent.class)) {
			handled = handleLinkIpFailed((LinkIPFailedEvent) event);
		} else if (eventType.equals(LinkConnectedEvent.class)) {
			handled = handleLinkConnected((LinkConnectedEvent) event);
		} else if (eventType.equals(LinkAssociationFailedEvent.class)) {
			handled = handleLinkAssociationFailed((LinkAssociationFailedEvent) event);
		} else if (eventType.equals(WifiKeyRequiredEvent.class)) {
			handled = handleWifiKeyRequired((WifiKeyRequiredEvent) event);
		} else if (eventType.equals(WifiKeyInvalidEvent.class)) {
			handled = handleWifiKeyInvalid((WifiKeyInvalidEvent) event);
		} else if (eventType.equals(LinkAuthenticatingEvent.class)) {
			handled = handleLinkAuthenticating((LinkAuthenticatingEvent) event);
		} else if (eventType.equals(LinkAuthenticationFailed.class)) {
			handled = handleLinkAuthenticationFailed((LinkAuthenticationFailed) event);
		} else if (eventType.equals(LinkDisconnectingEvent.class)) {
			handled = handleLinkDisconnecting((LinkDisconnectingEvent) event);
		} else if (eventType.equals(LinkDisconnectedEvent.class)) {
			handled = handleLinkDisconnected((LinkDisconnectedEvent) event);
		} else if (eventType.equals(LinkDisconnectDoneEvent.class)) {
			handled = handleLinkDisconnectDone((LinkDisconnectDoneEvent) event);
		}
		return handled;
	}

	public void onResumeState() 
	{
		// Null until initialize has run, and then resuming does nothing.
		if (wifiEventMonitor != null) 
		{
			wifiEventMonitor.registerEvent();	
			wifiEventMonitor.startPeriodicWifiScan();
		}
	}

	public void onSuspendState() 
	{
		if (wifiEventMonitor != null)
		{
			// Unregisters the monitor and also cancels its queued periodic scans, mirroring
			// onResumeState.
			wifiEventMonitor.unregisterEvent();	
			wifiEventMonitor.removeFutureWifiScans();
		}
	}

	/**
	 * This is called by WifiConnectionManager
	 */
	@Override
	public void onWifiLinkNotification(WifiLinkEvent event) 
	{
		// While initiating or connecting, a LinkDisconnected event is held back
		// for 2 seconds instead of being posted right away.
		if (getCurrentState() != connectingState && getCurrentState() != initiatedState) {

			// Outside the initiated and connecting states every event goes straight to
			// dispatchLinkEvent, even a disconnect.
			dispatchLinkEvent(event);

		} else if (event instanceof LinkDisconnectedEvent) {
			
		    //hold this until a link event for another network arrives and flush it through then
		    delayedDisconnectEvent = event;
			ConnectionLog.info(TAG, "Delaying " + event.getName());
				
			// Delivered after 2000 ms unless dispatchLinkEvent cancels it first. An event for
			// another network makes it post the held disconnect at once. An event for the same
			// network cancels the post and drops the disconnect. A second disconnect arriving here
			// replaces the held one and schedules another delayed post.
			super.postEvent(event, 2000L, EVENT_ID_DELAY_DISCONNECT);
		}
		else {
			// Other events in these two states also go through dispatchLinkEvent, where they can
			// flush or drop a held disconnect.
			dispatchLinkEvent(event);
		}
	}

	public boolean releaseLock(WifiLockType type) 
	{
		
		boolean acquired = false;

		switch (type)
		{
		case WIFI_FULLPOWER_LOCK:
			// Returns the lock's own release result; the lock fields are read directly on the
			// connection manager.
			acquired = connectionManager.fullWifiLock.release();
			break;
		case WIFI_SCAN_LOCK:
			acquired = connectionManager.scanOnlyWifiLock.release();
			break;
		default:
			break;
		}

		return acquired;
	}

	public boolean acquireLock(WifiLockType type) 
	{
		boolean acquired = false;

		switch (type)
		{
		case WIFI_FULLPOWER_LOCK:
			acquired = connectionManager.fullWifiLock.acquire();
			break;
		case WIFI_SCAN_LOCK:
			acquired = connectionManager.scanOnlyWifiLock.acquire();
			break;
		default:
			break;
		}

		return acquired;
	}

	public int calculateSignalLevel(int rssi, int numLevels){
		// Forwarded to the connection manager; for example, 5 levels gives a level for the given
		// rssi as computed there.
		return connectionManager.calculateSignalLevel(rssi, numLevels);
	}

	/**
	 * Removes expired entries of the lazy list, except the currently connected SSID,
	 * and deletes their configurations from Android.
	 */
	public void removeConfiguredNetworks(List<LazySsidInfo> lazyNetworkList) 
	{
		// Mutates the caller's list through the iterator, so removed entries are gone from it
		// afterwards. A null or empty list does nothing.
		if (lazyNetworkList != null && lazyNetworkList.size() > 0) 
		{
			Iterator<LazySsidInfo> lazyIterator;
			String connectedSsid;
			long currentTime;
			currentTime = System.currentTimeMillis();
			// An empty string when there is no Wi-Fi info, so then only an entry with an empty
			// SSID would be spared.
			connectedSsid = getConnectionInfo().getSSID();

			LazySsidInfo ssidInfo;
			for (lazyIterator = lazyNetworkList.iterator(); lazyIterator.hasNext();) {
				String ssid;
				long expiration;
				ssidInfo = lazyIterator.next();
				ssid = ssidInfo.ssid;
				expiration = ssidInfo.expiration;
				// Example: an entry with expiration 1000 checked at time 1500, for an SSID other
				// than the connected one, is removed from the list and its configurations deleted.
				// The connected SSID is kept even after it expires.
				if (!ssid.equals(connectedSsid)) {
					// Check safe list expiration.
					if (currentTime >= expiration) {
						ConnectionLog.info(TAG, "flushing lazy entry ",
								ssidInfo.toString());
						// Remove out of date entry from safe list.
						lazyIterator.remove();
						// Called after the list removal, so the entry is dropped even if no
						// Android configuration matches.
						removeNetworksBySsid(ssid);
					}
				}
			}
		}
	}

	/**
	 * Removes the network's configuration; if that fails, disables the network
	 * (API 23 and above) and disconnects.
	 * @param network
	 */
	public void removeNetworkConfigOrDisable(WifiNetwork network) 
	{
		synchronized (this) {
			ConnectionLog.info(TAG, "initiating  disconnect to: ", network.ssid);
			// First tries removal by network, then falls back to removing the active
			// configuration.
			boolean result = connectionManager.removeNetworkConfig(network);
			if(!result){
				result = connectionManager.removeActiveNetworkConfig();	
			}
			
			// Disabling does not change result, so on API 23 and above a failed removal leads both
			// to disable and to the disconnect below.
			if(!result && DeviceInfo.getAndroidSdkVersion() >= 23){
				ConnectionLog.info(TAG, "Disabling Network for MarshMallow and above");
				connectionManager.disableNetwork(network);
			}
			
			// Runs only when both removal attempts returned false.
			if(!result)
				connectionManager.disconnect();
		}
	}

	public boolean saveNetwork(WifiNetwork network, Credentials credentials) 
	{
		synchronized (this) {
			// Runs under the same lock as delete and removeNetworkConfigOrDisable, so a save and a
			// removal do not overlap.
			return connectionManager.saveConfiguration(network, credentials);
		} 
	}

	/**
	 * Forwards a key update for the given network to the Wifi connection manager.
	 *
	 */
	public boolean updateKey(WifiNetwork network) 
	{
		return connectionManager.updatekey(network);
	}

	private void notifyListener(WifiLinkEvent event) 
	{
		// With no listener the event is only logged as an error; the state machine still treats it
		// as handled.
		if (listener != null) {
			listener.onWifiNotification(event);
		} else {
			ConnectionLog.error(TAG,
					"Unable to notify ConnectionManager on connection progress. Callback is null.");
		}
	}

	/**
	 * Deletes every non-hidden Android configuration whose SSID matches the given one.
	 */
	private void removeNetworksBySsid(String ssid) 
	{
		// A null or empty SSID does nothing.
		if (ssid != null && ssid.length() > 0) 
		{
			List<WifiConfiguration> wifiConfigurations = getConfiguredAccessPts();
			if (wifiConfigurations != null && wifiConfigurations.size() > 0) 
			{
				String configSsid;
				for (WifiConfiguration config : wifiConfigurations) 
				{
					// Configuration SSIDs are compared with their quotes stripped, because the
					// lazy list holds bare SSIDs.
					configSsid = WifiNetwork.stripSsidQuotes(config.SSID);
					if (configSsid.equals(ssid)) {
						ConnectionLog.info(TAG, "removing ssid from Android ", ssid);
						// Hidden-network configurations with a matching SSID are kept.
						if (!config.hiddenSSID) {
							// Goes through the synchronized delete, with disable false.
							delete(config, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Forwarder method - returns boolean indicating if the WifiInfo instance have hiddenSSID
	 */
	private boolean isHiddenSsid(WifiInfo wifiInfo) 
	{
		boolean bHiddenSSid = false;
		// Any exception from getHiddenSSID is logged and the method reports false.
		try {
			if (wifiInfo != null) {
				bHiddenSSid = wifiInfo.getHiddenSSID();
			}
		} catch (Exception e) {		
			ConnectionLog.error(TAG, e.getMessage());
		} 
		return bHiddenSSid;
	}

	private boolean handleLinkAssociationFailed(LinkAssociationFailedEvent event) {
		notifyListener(event);
		return true;
	}

	private boolean handleLinkAuthenticating(LinkAuthenticatingEvent event) {
		notifyListener(event);
		return true;
	}

	private boolean handleLinkAuthenticationFailed(LinkAuthenticationFailed event) {
		notifyListener(event);
		return true;
	}

	private boolean handleLinkConnected(LinkConnectedEvent event)
	{
		// A repeat LinkConnected while already connected is returned unhandled and the listener is
		// not told a second time.
		if (getCurrentState() == connectedState) 
		{
			ConnectionLog.info(TAG, "already LinkConnected, ignoring duplicate");
			return false;
		} 
		notifyListener(event);
		return true;
	}

	private boolean handleLinkConnecting(LinkConnectingEvent event) {
		notifyListener(event);
		return true;
	} 

	private boolean handleLinkDisconnectDone(LinkDisconnectDoneEvent event) {
		// No listener call; the failed-to-idle entry in the table is the only thing that reacts to
		// this event.
		return true;
	}

	private boolean handleLinkDisconnected(LinkDisconnectedEvent event)
	{	
		boolean handled = false;
		// When the held disconnect itself is finally delivered, the reference is cleared, so later
		// events are not treated as if a disconnect were still pending.
		if (event == delayedDisconnectEvent) {
			delayedDisconnectEvent = null;
		}
		// While idle, a disconnect is returned unhandled and not reported.
		if (getCurrentState() != (idleState)) {
			handled = true;
			notifyListener(event);	
		} else {
			handled = false;
		}

		return handled;
	}

	private boolean handleLinkDisconnecting(LinkDisconnectingEvent event) 
	{
		notifyListener(event);
		return true;
	}

	private boolean handleLinkIpFailed(LinkIPFailedEvent event) {
		notifyListener(event);
		return true;
	}

	private boolean handleLinkInitiated(LinkInitiatedEvent event) {
		// The initiated step is not reported to the listener; only the table reacts to it.
		return true;
	}

	private boolean handleObtainIpAddr(ObtainIPAddrEvent event) {
		notifyListener(event);
		return true;
	}

	private boolean handleWifiKeyInvalid(WifiKeyInvalidEvent event) {
		notifyListener(event);
		return true;
	}

	private boolean handleWifiKeyRequired(WifiKeyRequiredEvent event) {
		notifyListener(event);
		return true;
	}
	
	private WifiNetwork startStateTimer(com.sollevel.statemachine.State state)
	{
		// Reads the WifiNetwork from the state's payload; the cast requires that payload to be a
		// WifiLinkPayload.
		return ((WifiLinkPayload)state.getPayload()).getWifiNetwork();
	}
	
	private void dispatchLinkEvent(WifiLinkEvent event)
	{
		// Cleared only for an invalid-key event during a network switch, because that event has
		// already been posted above.
		boolean goodSendEvent = true;
	    
		//if a Disconnected event is delayed and an event for another network arrived, broadcast Disconnect without delay now.
		if(delayedDisconnectEvent != null){
			// A held disconnect is flushed only when this event's SSID differs from the network in
			// the current state's payload.
			if(isNetworkSwitch(event)){
				// The current state's payload has already been checked by isNetworkSwitch, so the
				// cast in startStateTimer holds. The key event gets the current network and is
				// posted ahead of the held disconnect.
				if(event instanceof WifiKeyInvalidEvent) {
					WifiLinkPayload linkPayload = (WifiLinkPayload) event.getPayload();
					linkPayload.setWifiNetwork(startStateTimer(getCurrentState()));
					ConnectionLog.info(TAG, "Got WifiKeyInvalidEvent. Broadcasting this first");
					super.postEvent(event);
					goodSendEvent = false;
				}
				// Cancels the delayed post so the held disconnect is delivered once, right away,
				// below.
				removeEvent(EVENT_ID_DELAY_DISCONNECT);	
				ConnectionLog.info(TAG, "Broadcasting delayed LinkDisconnected because we received "+event.getName());
				super.postEvent(delayedDisconnectEvent);
			} else {
				//ignore late second Disconnected event
				if(event instanceof LinkDisconnectedEvent) {
					ConnectionLog.info(TAG, "Ignoring second instance of LinkDisconnected");
					return;
				}
			}
		}
		// Cancels any pending delayed disconnect and forgets it, so at most one held disconnect
		// exists.
		removeEvent(EVENT_ID_DELAY_DISCONNECT);
		delayedDisconnectEvent = null;
		if(goodSendEvent){
			super.postEvent(event);
		}
	}
	
	private boolean isNetworkSwitch(WifiLinkEvent event)
	{

		// Returns false when the current state is null or has no WifiLinkPayload. The event's own
		// payload is cast without a check and so must be a WifiLinkPayload.
		com.sollevel.statemachine.State currentState = getCurrentState();
		boolean isNetworkSwitch = false;
		if(currentState != null && currentState.getPayload() != null && currentState.getPayload() instanceof WifiLinkPayload) {
			WifiNetwork currentNetwork = startStateTimer(currentState);
			WifiNetwork connectingNetwork = ((WifiLinkPayload) event.getPayload()).getWifiNetwork();
			isNetworkSwitch = !connectingNetwork.isSsidSame(currentNetwork);
			ConnectionLog.info(TAG,
					String.format(
							"Current State :%s , Current Network : %s, Connecting network : %s, isNetworkSwitch : %s",
							currentState.toString(), currentNetwork.toString(), connectingNetwork.toString(),
							isNetworkSwitch));
		}
		return isNetworkSwitch;
	}

	
	/**
	 * The interface to communicate link events to the owner of this state machine
	 * 
	 */
	public interface WifiNotificationListener 
	{
		/**
		 * Called from the state machine's handlers with each event they report.
		 */
		public void onWifiNotification(WifiLinkEvent event);
	}
}
