package com.sollevel.conn.util;

import android.content.Context;

import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiConnectionInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.AppUtil;
import com.sollevel.util.DateUtil;
import com.sollevel.util.SignalStrengthUtils;
import com.sollevel.util.StringUtil2;

import java.util.Locale;

/**
 * initiate accumulators on each login
 * provide hooks into connecting, idle, mdsConnected
 * and mds exit states
 * 
 *
 */
public class ConnectionAccumulatorHelper
{
	private static final String TAG = "ConnectionAccumulatorHelper";
	
	private Context context;
	private AccumulatorManager accumulatorManager;
	private GroupAccumulator activeAccumulator;

	public enum ConnectionTrigger {
		INHERITED_CONNECTION,		// a connection or connection attempt exists yet there was no previous connection request from connection directive method or retry logic
		CONNECTION_REQUEST,	// initiator for an auto or user connection request
		AMION_RETRY,				// initiator for a retry request
		MDS_CONNECTION_REQUEST,	// initiation of mds connection
		AMION_DEFERRED              // initiator for a deferred connection
	}
	
	/**
	 * Singleton. The context passed on the first getInstance call is kept for the life of the
	 * instance.
	 */
	private static ConnectionAccumulatorHelper instance = null;
	
	private ConnectionAccumulatorHelper(Context c)
	{
		context = c;
		accumulatorManager = AccumulatorManager.getInstance();
	}

	/**
	 * Gets the EAP protocol from the NRTR if it exists
	 * @param network
	 * @return the EAP protocol if it exists; "" otherwise
	 */
	private String getEapProtocol(WifiNetwork network)
	{
		String eapProtocol = "";
		
		if (network.networkRecord != null && network.networkRecord.getEapConfig() != null)
		{
			eapProtocol = network.networkRecord.getEapConfig().getProtocol();
		}
		
		return eapProtocol; 
	}
	
	/**
	 * serialize the accumulator to disk
	 */
	private void saveAccumulator()
	{
		// Writes whatever accumulator is active right now. Callers that replace it must call this
		// first, or the previous attempt's data is never written.
		accumulatorManager.serializeAccumulator(context, activeAccumulator);
	}
	
	/**
	 * add leaf info about connection based on mode of connection request
	 * @param connectionMode
	 * @param connInfoAcc
	 * @param connFlowAcc
	 */
	private void addConnectionModeLeaves(ConnectionSource connectionMode, GroupAccumulator connInfoAcc, GroupAccumulator connFlowAcc)
	{
		String connReason;
		LeafAccumulator leaf;

        switch (connectionMode)
		{
            case USER_CONN:
                connReason = "user";
                break;
            case AUTO_CONN:
                connReason = "auto";
                break;
            default:
                connReason = "other";
                break;
		}
			
		// The same leaf object goes into both groups. connectionMode must not be null, because a
		// switch on a null enum throws NullPointerException; setConnectionInfo checks for null
		// before calling.
		leaf = new LeafAccumulator("connectReason", connReason);
		connInfoAcc.addLeafAccumulator(leaf);
		connFlowAcc.addLeafAccumulator(leaf);

		// "source" always carries the same value as connectReason.
		leaf = new LeafAccumulator("source", connReason);
		connInfoAcc.addLeafAccumulator(leaf);
		connFlowAcc.addLeafAccumulator(leaf);
	}
	
	/**
	 * gets the singleton instance of this object
	 * @param c
	 * @return ConnectionAccumulatorHelper instance
	 */
	public static ConnectionAccumulatorHelper getInstance(Context c)
	{
		// Any later context argument is ignored once the instance exists.
		if (instance == null)
		{
			instance = new ConnectionAccumulatorHelper(c);
		}
		
		return instance;
	}
	
	/**
	 * adds the session id to the base accumulators and their child accumulators
	 * @param connInfoGroup the connection info group accumulator
	 * @param connFlowGroup the connection flow group accumulator
	 * @param sessionId the session id
	 */
	public void addSessionId(GroupAccumulator connInfoGroup, GroupAccumulator connFlowGroup, String sessionId)
	{
		LeafAccumulator baseSessionLeaf;
		
		// Each group gets its own leaf. A null group is skipped, so either argument may be null.
		if (connInfoGroup != null)
		{
			baseSessionLeaf = new LeafAccumulator("baseSessionId", sessionId);
			connInfoGroup.addLeafAccumulator(baseSessionLeaf);
		}
		
		if (connFlowGroup != null)	
		{
			baseSessionLeaf = new LeafAccumulator("baseSessionId", sessionId);
			connFlowGroup.addLeafAccumulator(baseSessionLeaf);
		}
	}

	/**
	 * gets the appropriate accumulator based on the trigger
	 * @param trigger the trigger to obtain the accumulator
	 * @return the accumulator to be associated with trigger
	 */
	public GroupAccumulator getAccumulator(ConnectionTrigger trigger)
	{
		GroupAccumulator grpAcc = null;
		
		ConnectionLog.i(TAG, "Creating accumulator for ", trigger);
		// For a retry or deferred attempt, the previous active accumulator is saved before a fresh
		// one replaces it. An MDS accumulator is created but only becomes active through
		// onMdsConnectedState.
		if (trigger == ConnectionTrigger.AMION_RETRY || trigger == ConnectionTrigger.AMION_DEFERRED)
		{
			saveAccumulator();
			grpAcc = new GroupAccumulator("ConnectionInfo");
			setActiveAccumulator(grpAcc);
		}
		else if (trigger == ConnectionTrigger.MDS_CONNECTION_REQUEST)
		{
			grpAcc = new GroupAccumulator("ConnectionInfo");
		}
		
		// Null for INHERITED_CONNECTION and CONNECTION_REQUEST.
		return grpAcc;
	}
	
	/**
	 * gets the active accumulator which is driven by the state machine into/out of connecting
	 * @return the active accumulator
	 */
	public GroupAccumulator getActiveAccumulator()
	{
		return activeAccumulator;
	}
	
	/**
	 * when transitioning into a CONNECTING state
	 * @param grpAcc the accumulator associated with the connect-related event
	 */
	public void onConnectingState(GroupAccumulator grpAcc)
	{
		setActiveAccumulator(grpAcc);
	}
	
	/**
	 * when transitioning into an IDLE state
	 */
	public void onIdleState()
	{
		// Saving does not clear the active accumulator. It stays active until setActiveAccumulator
		// replaces it.
		saveAccumulator();
	}
	
	/**
	 * when transitioning into a MDS_CONNECTED state
	 */
	public void onMdsConnectedState(GroupAccumulator grpAcc)
	{
		setActiveAccumulator(grpAcc);		// replace any existing with latest
	}
	
	/**
	 * when transitioning out of MDS_CONNECTED to terminate state
	 */
	public void onMdsExitState()
	{
		saveAccumulator();
	}
	
	/**
	 * sets the current active accumulator
	 * @param grpAcc the accumulator that will replace the current active accumulator
	 */
	public void setActiveAccumulator(GroupAccumulator grpAcc)
	{
		activeAccumulator = grpAcc;
		// Also registers it with the manager under "ConnectionInfo", so the manager and this
		// helper refer to the same object.
		accumulatorManager.replaceAccumulator("ConnectionInfo", activeAccumulator);
	}

	/**
	 * creates the connectionInfo portion of the accumulator including session-related data
	 * and access point info (if applicable)
	 * 
	 * @param network the WifiNetwork object to authenticate
	 * @param connectionMode the connection mode (basically user or auto)
	 * @param c the application context
	 * @param grpAcc the active accumulator
	 * @param sessionId the associated session id
	 */
	public void setConnectionInfo(WifiNetwork network, ConnectionSource connectionMode,
								  Context c, GroupAccumulator grpAcc, String sessionId)
	{
		LeafAccumulator lAcc = null;
		UserPreferences configMgrUserPrefs = UserPreferences.getInstance(c);
		ApplicationPrefs ap = ApplicationPrefs.getInstance(c);
		
		// obtain user credentials
		String username = configMgrUserPrefs.getUserName();
		String domain = configMgrUserPrefs.getDomain();
		String cid = ap.getClientID();
				
		// domain must be non-null. A user name "user" with domain "example" gives "user@example".
		if (domain.length() > 0 && !StringUtil2.isNullOrEmpty(username))
		{
			username = username + "@" + domain;
		}

		// obtain accumulator specific to connection flow containing project specific leaf info for WiFi connections
		GroupAccumulator connFlowGroupAcc = new GroupAccumulator("connectionFlow");
		// The connectionFlow group is attached first and filled as the leaves below are added.
		grpAcc.addAccumulator(connFlowGroupAcc);

		
		lAcc = new LeafAccumulator("DeviceTime", DateUtil.getCurrentDeviceTime());
		grpAcc.addLeafAccumulator(lAcc);
		
		lAcc = new LeafAccumulator("ConnectionStartTime", DateUtil.getCurrentTime());
		grpAcc.addLeafAccumulator(lAcc);
		
		lAcc = new LeafAccumulator("ConnectionStartMillis", Long.toString(System.currentTimeMillis()));
		grpAcc.addLeafAccumulator(lAcc);
		
		// A session id is recorded only when it is non-empty and the mode is neither OS_CONN nor
		// UNINITIALIZED. A null mode passes this check.
		if (connectionMode != ConnectionSource.OS_CONN &&
			connectionMode != ConnectionSource.UNINITIALIZED &&
			!StringUtil2.isNullOrEmpty(sessionId))
		{
			addSessionId(grpAcc, connFlowGroupAcc, sessionId);
		}

		// Runs after the domain join. The domain is joined only to a non-empty name, so an empty
		// name falls back here. With a client id of "123" the result is "cid-123".
		if(StringUtil2.isNullOrEmpty(username)) {
			// lets use cid instead
			username = String.format("cid-%s", cid);
		}
		
		lAcc = new LeafAccumulator("sdkVersion", AppUtil.getSDKVersion());
		grpAcc.addLeafAccumulator(lAcc);
		
		lAcc = new LeafAccumulator("userId", username);
		grpAcc.addLeafAccumulator(lAcc);
		
		lAcc = new LeafAccumulator("clientId", cid);
		grpAcc.addLeafAccumulator(lAcc);
		
		lAcc = new LeafAccumulator("timestamp", configMgrUserPrefs.getClientIDTimestamp());
		grpAcc.addLeafAccumulator(lAcc);
		
		// The Mode leaf is left out when the mode is null.
		if (connectionMode != null)
		{

			lAcc = new LeafAccumulator("Mode", connectionMode.toString());
			grpAcc.addLeafAccumulator(lAcc);
		}
			
	
		// obtain the WiFi-related info and create a group accumulator
		GroupAccumulator networkInfoGroupAcc = new GroupAccumulator("NetworkInfo");
		WifiConnectionInfo connectionInfo = ConnectionManager.getInstance(context).getWifiConnectionInfo();
        String clientMacAddress = null;
        if (connectionInfo != null && connectionInfo.getMacAddress() != null) {
            // Locale.ENGLISH keeps the lowercasing independent of the device locale. The leaf is
            // added even when the MAC is null.
            clientMacAddress = connectionInfo.getMacAddress().toLowerCase(Locale.ENGLISH);
        }
        lAcc = new LeafAccumulator("clientMacAddress", clientMacAddress);
        networkInfoGroupAcc.addLeafAccumulator(lAcc);

		// Shared leaf: the same object goes into both groups.
		lAcc = new LeafAccumulator("directoryId", network.getDirID());
		networkInfoGroupAcc.addLeafAccumulator(lAcc);
		connFlowGroupAcc.addLeafAccumulator(lAcc);
		
		lAcc = new LeafAccumulator("ssid", network.ssid);
		networkInfoGroupAcc.addLeafAccumulator(lAcc);
		connFlowGroupAcc.addLeafAccumulator(lAcc);
		
		String sBssidlc = null;
		if (network.bssid != null)
		{
			sBssidlc = network.bssid.toLowerCase(Locale.ENGLISH);
		}
		lAcc = new LeafAccumulator("accessPointMacAddress", sBssidlc);
		networkInfoGroupAcc.addLeafAccumulator(lAcc);
		// The same value is named "accessPointMacAddress" in NetworkInfo and "bssid" in
		// connectionFlow.
		connFlowGroupAcc.addLeafAccumulator(new LeafAccumulator("bssid", sBssidlc));
		
		String securityMode = null;
		
		// Networks for which isIpassIdentifiedNetwork() is true take the mode from their record.
		// Others map the Android security value.
		if (network.isIpassIdentifiedNetwork())
		{
			securityMode = network.networkRecord.getSecurityMode();
		}
		else
		{
			securityMode = WifiNetwork.android2ipassWifiEncryption(network.security);
		}
		lAcc = new LeafAccumulator("securityMode", securityMode);
		networkInfoGroupAcc.addLeafAccumulator(lAcc);

		
		lAcc = new LeafAccumulator("signalStrength", String.valueOf(network.signalLevel));
		networkInfoGroupAcc.addLeafAccumulator(lAcc);

		// The raw dBm level and its percentage are both recorded.
		lAcc = new LeafAccumulator("signalPercentage", String.valueOf(SignalStrengthUtils.convertWifiDbmToPercentage(network.signalLevel)));
		networkInfoGroupAcc.addLeafAccumulator(lAcc);
		
		// Auth details are recorded only for networks that have a record and are not exclusive.
		if (network.networkRecord != null && !network.isExclusive())
		{
			updateAuthMethodInfo(network, connFlowGroupAcc, networkInfoGroupAcc);
		}
		// NetworkInfo is attached only after all its leaves are set.
		grpAcc.addAccumulator(networkInfoGroupAcc);
		
		if (connectionMode != null)
		{
			addConnectionModeLeaves(connectionMode, grpAcc, connFlowGroupAcc);
		}

	}

	/**
	 * Requires a non-null active accumulator. If no DisconnectStartTime was recorded, one is set
	 * to the same moment so that start and end always appear together.
	 */
	public void setDisconnectEndTime()
	{
		String strValue;
        GroupAccumulator grpAcc = activeAccumulator;
        LeafAccumulator lAcc;
		
		strValue = grpAcc.getValue("DisconnectStartTime");
		if (StringUtil2.isNullOrEmpty(strValue))
		{
			lAcc = new LeafAccumulator("DisconnectStartTime", DateUtil.getCurrentTime());
			grpAcc.addLeafAccumulator(lAcc);
		}
		
		lAcc = new LeafAccumulator("DisconnectEndTime", DateUtil.getCurrentTime());
		grpAcc.addLeafAccumulator(lAcc);
		lAcc = new LeafAccumulator("DisconnectEndTimeMillis", Long.toString(System.currentTimeMillis()));
		grpAcc.addLeafAccumulator(lAcc);
	}
	
	public void setDisconnectStartTime()
	{
		LeafAccumulator lAcc = new LeafAccumulator("DisconnectStartTime", DateUtil.getCurrentTime());
		activeAccumulator.addLeafAccumulator(lAcc);
	}

	/**
	 * updates the authentication method information based on the instance or NRTR values if set
	 * @param network the network to associate with the authentication methods
	 * @param connFlowGroupAcc the accumulator associated with the connection flow
	 * @param networkInfoGroupAcc the accumulator associated with the network info
	 */
	public void updateAuthMethodInfo(WifiNetwork network, GroupAccumulator connFlowGroupAcc, GroupAccumulator networkInfoGroupAcc)
	{
		// networkRecord must be non-null. Null values become "".
		String sAccessProc = StringUtil2.null2Empty(network.networkRecord.getAccessProcedure());
		String sAuthMethod = StringUtil2.null2Empty(network.networkRecord.getAuthMethod());
		
		// For EAP networks, both values are overridden. The access procedure becomes the EAP
		// protocol, which may be "", and the auth method becomes "8021x".
		if (network.supportsEap())
		{
			// need to handle potential differences in EAP representation (easier to see in logs)
			sAccessProc = getEapProtocol(network);
			sAuthMethod = "8021x";
		}

		if (!StringUtil2.isNullOrEmpty(sAuthMethod))
		{
			// Any earlier authMethod entry is removed from both groups before the new one is
			// added.
			networkInfoGroupAcc.removeAccumulator("authMethod");
			connFlowGroupAcc.removeAccumulator("authMethod");
			
			LeafAccumulator lAcc = new LeafAccumulator("authMethod", sAuthMethod);
			networkInfoGroupAcc.addLeafAccumulator(lAcc);
			connFlowGroupAcc.addLeafAccumulator(lAcc);
		}

		// accessProcedure is written to NetworkInfo only. An empty value leaves any earlier entry
		// in place.
		if (!StringUtil2.isNullOrEmpty(sAccessProc))
		{
			networkInfoGroupAcc.removeAccumulator("accessProcedure");
			LeafAccumulator lAcc = new LeafAccumulator("accessProcedure", sAccessProc);
			networkInfoGroupAcc.addLeafAccumulator(lAcc);
		}
	}
}
