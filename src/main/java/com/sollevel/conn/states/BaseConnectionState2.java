/*
 * Abstract base for the connection state-machine states that turns connection progress into shared
 * side effects. It broadcasts connection, result and record events through EventCenter and builds
 * the state's accumulator tree: connectionFlow, login and Authentication groups plus status and
 * false-positive leaves. It also stores login history with an expiry worked out from the auth
 * method and activation code. Subclasses call the protected broadcast helpers and accumulator
 * builders from their own onEnter and onTimeout handlers. The ConnectionManager given to the
 * constructor is both the parent state machine and the source of the connect mode and session ids
 * placed in connection and result events.
 */
package com.sollevel.conn.states;

import android.location.Location;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.inflight.InflightUrlType;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.database.LoginHistoryDatabaseManager;
import com.sollevel.conn.database.history.LoginHistory;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.conn.result.ConnectionResult2;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.location.geohash.GeoHashUtil;
import com.sollevel.statemachine.State;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.OmLogger;

import java.util.List;

public abstract class BaseConnectionState2 extends State {
	/**
	 * The same object handed to super as the parent state machine, kept with its concrete type so
	 * the connect mode, session ids, execute and getWifiSM calls are available.
	 */
	ConnectionManager connectionManager;

	public BaseConnectionState2(String stateName, ConnectionManager parentSM) {
		super(stateName, parentSM);
		connectionManager = parentSM;
	}

	/**
	 * Returns exactly two geohash strings at precision 6, with loc1 in slot 0 and loc2 in slot 1.
	 * A null location keeps its slot at the initial value, and so does a conversion that throws.
	 */
	private String[] getGeoHashes(Location loc1, Location loc2) {
		String geoHash1 = "";
		String geoHash2 = "";
		try {
			if (loc1 != null) {
				geoHash1 = GeoHashUtil.getGeoHashString(loc1.getLatitude(),
						loc1.getLongitude(), 6);
			}
			if (loc2 != null) {
				geoHash2 = GeoHashUtil.getGeoHashString(loc2.getLatitude(),
						loc2.getLongitude(), 6);
			}
		} catch (Exception e) {
			// The exception is logged and not rethrown, so the caller still gets both slots. If
			// loc2 throws after loc1 succeeded, slot 0 keeps loc1's hash.
			ConnectionLog.error(ownerName, e.getMessage());
		}
		return new String[] { geoHash1, geoHash2 };
	}

	/**
	 * Only a ConnectionResult2 payload is logged. A WifiNetwork goes through getLogString, an
	 * MdsNetworkInfo through toString, and any other record type writes nothing. A null payload
	 * fails instanceof and takes the "Wrong payload type" branch. Any exception is caught here, so
	 * state entry carries on.
	 */
	private void logNetworkProperties() {
		try {
			if (getPayload() instanceof ConnectionResult2) {
				ConnectionRecord record = ((ConnectionResult2) getPayload())
						.getNetwork();
				if (record instanceof WifiNetwork) {
					ConnectionLog.info(ownerName, "Network properties : ",
							((WifiNetwork) record).getLogString());
				} else if (record instanceof MdsNetworkInfo) {
					ConnectionLog.info(ownerName,
							"Mobile network properties : ", record.toString());
				}
			} else {
				ConnectionLog.info(ownerName, "Wrong payload type");
			}
		} catch (Exception ex) {
			ConnectionLog.error(ownerName,
					"error while printing network properties");
			ConnectionLog.error(ownerName, ex.getMessage());

		}
	}
	
	/**
	 * Broadcasts a record connection event for the given network and switch mode.
	 * @param wifiNetwork to be recorded
	 * @param switchMode - is recorded for this network
	 */
	protected final static void recordConnectionEvent(
			final WifiNetwork wifiNetwork, final ConnectionManager.SwitchMode switchMode) {
			
			OMRecordConnectionEvent recordConnEvent = new
					OMRecordConnectionEvent(wifiNetwork, switchMode, null);
			EventCenter.getInstance().broadcast(recordConnEvent);
	}	

	/**
	 * @param authMethod can be FLT1, FLT2, ...
	 * @param activationError can be any activation error code
	 * @param currentTimeMs is current time in UTC milliseconds
	 * @return the expiration timestamp in milliseconds for the login, 0 if none
	 */
	long calculateExpiryMillis(AuthMethod authMethod, int activationError, long currentTimeMs) {
		// Zero is the "no expiry" result; saveLoginHistory reads a zero result as a reason to skip
		// the database insert.
		long expiry = 0;
		// Switching on a null authMethod throws NullPointerException, and any method not listed
		// below leaves expiry at 0.
		switch (authMethod) {
			case FLT1:
				// FLT1 qualifies on 26050, 26000 or any code of 900000 and above. For example,
				// currentTimeMs 1,000 with code 26000 gives 1,000 + 259,200,000 = 259,201,000.
				if ((activationError == 26050) || 
					(activationError == 26000) || 
					(activationError >= 900000)) {
					// add 3 days to the login expiration time
					expiry = currentTimeMs + (3L * 24L * 60L * 60L * 1000L);
				}
			break;

			// FLT2, GC, CG and GIS share one 3-day rule keyed on 17050, 14407 or any code of
			// 900000 and above; other codes return 0.
			case FLT2:
			case GC:
			case CG:
			case GIS:
				
				if ((activationError == 17050) || 
					(activationError == 14407) || 
					(activationError >= 900000)) {
					// add 3 days to the login expiration time
					expiry = currentTimeMs + (3L * 24L * 60L * 60L * 1000L);				
				}
				break;

			// DS has no rule for codes of 900000 and above. Code 18050 adds 2,592,000,000 ms (30
			// days), 18052 and 18100 add 7,776,000,000 ms (90 days), and every other code gives 0.
			case DS:
				if (activationError == 18050) {
					// 1 month + (30 days * 24 hrs * 60 min * 60 secs * 1000 z)
					expiry = currentTimeMs + (30L * 24L * 60L * 60L * 1000L);
				} else if ((activationError == 18052) || 
						(activationError == 18100)) {
					// 3 months + (3 x 30 days * 24 hrs * 60 min * 60 secs * 1000 z)
					expiry = currentTimeMs + (90L * 24L * 60L * 60L * 1000L);
				}
				break;
			// FHIS2 gives 30 days for 27050, 27051, 27056 or any code of 900000 and above, and 90
			// days for the five codes in the else branch. The two lists share no code, so branch
			// order does not change the result.
			case FHIS2:
				if ((activationError == 27050) || 	
						(activationError == 27051) || 
						(activationError == 27056) || 
						(activationError >= 900000)) {
					//30 day or 30 * 24 * 60 * 60 * 1000 = 2592000000
					expiry = currentTimeMs + (30L * 24L * 60L * 60L * 1000L);
				} else if ((activationError == 27052) ||
						(activationError == 27001) ||
						(activationError == 27515) ||
						(activationError == 27100) ||
						(activationError == 27101)) {
					//90 days
					expiry = currentTimeMs + (90L * 24L * 60L * 60L * 1000L);
				}
				break;				
		}
		return expiry;
	}
	
	/**
	 * @param ca is the connectionAccumulator
	 * @return is the child CA connectionFlow for the same
	 */
	com.sollevel.accumulator.GroupAccumulator getConnectionFlowAccumulator(com.sollevel.accumulator.GroupAccumulator ca) {
		// Returns the child group named "connectionFlow", or null when there is none; ca itself is
		// dereferenced and must not be null.
		return ca.getAccumulator("connectionFlow");
	}
	
	/**
	 * Creates a login accumulator under the connection flow accumulator.
	 * @return the login accumulator, or null if there is no connection flow accumulator
	 */
	com.sollevel.accumulator.GroupAccumulator createLoginAccumulator(AuthRecord authRecord, String sessionId) {
		com.sollevel.accumulator.GroupAccumulator loginAccumulator = null;
		// No login group is created or attached when the connectionFlow child is absent, and null
		// is returned instead.
		com.sollevel.accumulator.GroupAccumulator connFlow = getConnectionFlowAccumulator(getAccumulator());
		if (null != connFlow) {
			loginAccumulator = new com.sollevel.accumulator.GroupAccumulator("login");
			connFlow.addAccumulator(loginAccumulator);
			loginAccumulator.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("sessionId", sessionId));
			String accessProcedure = null;
			// The accessProcedure leaf is filled from the network record's getAuthMethod() value.
			// It stays null when either the auth record or its network record is missing.
			if (null != authRecord && null != authRecord.getNwRecord()) {
				accessProcedure = authRecord.getNwRecord().getAuthMethod();
			}
			loginAccumulator.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("accessProcedure", accessProcedure));		
		}
		return loginAccumulator;
	}
	
	/**
	 * Creates an accumulator for the auth method under the Authentication accumulator.
	 * @return the auth method accumulator
	 */
	com.sollevel.accumulator.GroupAccumulator createAuthenticationAccumulator(AuthRecord authRecord, String naiStr, String sessionId) {
		com.sollevel.accumulator.GroupAccumulator ca = getAccumulator();
		// Gets or creates the one "Authentication" group on this state's accumulator, then adds a
		// new method-named child group to it on every call.
		com.sollevel.accumulator.GroupAccumulator parentAuthAccumulator = ca.getAccumulator("Authentication");
		if (null == parentAuthAccumulator) {
			parentAuthAccumulator =
				new com.sollevel.accumulator.GroupAccumulator("Authentication");
			ca.addAccumulator(parentAuthAccumulator);
		}
		
		// With a null authRecord the group is named after AuthMethod.Other, and the directoryId
		// leaf below is left out.
		AuthMethod authMethod = AuthMethod.Other;
		if (null != authRecord) {
			authMethod = authRecord.getAuthMethod();
		}
		String groupName = authMethod.toString();
		
		com.sollevel.accumulator.GroupAccumulator authMethodAccumulator =
			new com.sollevel.accumulator.GroupAccumulator(groupName);
		
		parentAuthAccumulator.addAccumulator(authMethodAccumulator);		
		// The start time is taken when this method runs, not when authentication finishes.
		authMethodAccumulator.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("loginStartTimeMillis",
				Long.toString(System.currentTimeMillis())));
		
		// add NAI here
		authMethodAccumulator.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("NAIString", naiStr));
		
		// add the Directory Id
		if (null != authRecord) {
			authMethodAccumulator.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("directoryId",
					authRecord.getDirId()));
		}
		
		// add session ID
		authMethodAccumulator.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("sessionId", sessionId));
		
		// The accessProcedure and authMethod leaves are written only when a network record exists.
		if (null != authRecord && null != authRecord.getNwRecord()) {
			String authMethodString = authRecord.getNwRecord().getAuthMethod(); 
			String accessProcedure = authRecord.getNwRecord().getAccessProcedure();
			
			// For X8021 the authMethod leaf becomes the enum name. The accessProcedure leaf
			// becomes the EAP protocol when an EapConfig exists, and otherwise keeps the network
			// record's access procedure.
			if (authMethod == AuthMethod.X8021) {
				// for 802.1x use the auth method name and the EAP protocol
				WifiNetworkRecord.EapConfig eapConfig;
				
				eapConfig = authRecord.getNwRecord().getEapConfig();
				
				authMethodString = authMethod.toString();
				if (null != eapConfig) {
					accessProcedure = eapConfig.getProtocol();
				}
			}
			
			authMethodAccumulator.addLeafAccumulator(
					new com.sollevel.accumulator.LeafAccumulator("accessProcedure", accessProcedure));
			authMethodAccumulator.addLeafAccumulator(
					new com.sollevel.accumulator.LeafAccumulator("authMethod", authMethodString));
		}
		
		return authMethodAccumulator;
	}
	
	ConnectivityFlags buildCaptivePortalCapabilities(boolean hasCaptiveCapability) {
		// Only the captive-portal flag is set; every other flag keeps the ConnectivityFlags
		// constructor default.
		ConnectivityFlags capabilities = new ConnectivityFlags();
		capabilities.setCaptivePortalCapability(hasCaptiveCapability);
		return capabilities;
	}	
	
	/** Called to save login history on a background thread
	 * @param authMethod
	 * @param activationError
	 * @param bssid
	 */
	void saveLoginHistory(final Location currLoc, final Location lastEnteredLoc,
			final AuthMethod authMethod, final int activationError,
			final String bssid) {

		// Each call starts a new thread, so the expiry calculation, geohashing, database insert
		// and maintenance all run off the caller's thread.
		Thread logInHistoryThread = new Thread(new Runnable() {
			public void run() {

				// This clock reading is separate from the timestamp stored below, so the stored
				// login time can be slightly later than the base used for expiry.
				long expiry = calculateExpiryMillis(authMethod,activationError, System.currentTimeMillis());
				// save the entry only if its a success - expiry != 0
				LoginHistoryDatabaseManager loginHistoryDb = LoginHistoryDatabaseManager.getInstance(appContext);

				// Example: DS with 18050 is stored with a 30-day expiry, while DS with any
				// unlisted code gives 0 and nothing is inserted.
				if (expiry != 0) {

					// The argument order puts lastEnteredLoc's hash in slot 0 and currLoc's in
					// slot 1, which is the order the LoginHistory constructor receives them in.
					String[] geoHashes = getGeoHashes(lastEnteredLoc, currLoc);
					// write to database only on success
                    LoginHistory lh = new LoginHistory(bssid, NetworkUtil.getAccessProcedure(authMethod),
                            System.currentTimeMillis(), expiry, activationError, geoHashes[0], geoHashes[1]);
                    ConnectionLog.info(ownerName, "LoginHistory = ", lh);
                    loginHistoryDb.getDb().getLoginHistoryDao().insertHistory(lh);
				}
				// Maintenance runs on every call, including when nothing was inserted.
				loginHistoryDb.performMaintenance();
			}
		});
		logInHistoryThread.start();
	}	

	/**
	 * Shared body of the broadcastConnectionEvent overloads. The event captures the connect mode,
	 * this state's accumulator, and the current and base session ids at the moment of the call.
	 */
	void sendConnectionEvent(final ConnectionStatus status, final ConnectionRecord network, final int osErrorCode, Object payload) {
		ConnectionSource connectMode = connectionManager.getConnectMode();
				
		if (network == null) {
			// A null network throws only when the log level is 2; at any other level the event is
			// broadcast with a null network.
			if (OmLogger.getLogLevel() == 2) {
				throw new NullPointerException(" network is null while broadcasting: " + status);
			}
		} else {
			// The status is set on the network before broadcasting, so listeners read a record
			// whose status matches the event.
			network.setConnectionStatus(status);
		}
		
		OMConnectionEvent omConnectionEvent = 
				new OMConnectionEvent(status, network, connectMode,
				osErrorCode,getAccumulator(), connectionManager.getCurrentSessionId(), 
				connectionManager.getBaseSessionId(), payload);
		
		// Delivered through broadcastOnMainThread, unlike the result event and the other
		// broadcasts in this class.
		EventCenter.getInstance().broadcastOnMainThread(omConnectionEvent);		
	}

	boolean isDozing() { return DozeUtil.isDozing(appContext); }
	
    /**
     * Check whether the given auth method is supported by this network
     * @param wifiNetwork
     * @return true if found or false if not
     */
    boolean hasAuthMethod(WifiNetwork wifiNetwork, AuthMethod authMethod) {
        // wifiNetwork must not be null. A null or empty record list, or only null entries, gives
        // false, and the loop returns at the first record whose method matches.
        AuthRecordList authRecordList = wifiNetwork.getAuthRecords();
        if (authRecordList != null) {
            List<AuthRecord> authRecordArrayList = authRecordList.getAllRecords();
            if (authRecordArrayList != null && authRecordArrayList.size() > 0) {
                for (AuthRecord authRecord : authRecordArrayList) {
                    if ((authRecord != null) && (authRecord.getAuthMethod() == authMethod)) {
                        // found
                        return true;
                    }
                }
            }
        }

        return false;
    }	

    /**
     * Checks whether the config has a service status api
     * @return true if the service status api is present
     */
    boolean hasServiceStatus(AuthServiceConfig hawkeyeConfig) {
        // True only when the config exists and has a non-null ServiceStatus API entry.
        return (hawkeyeConfig != null && (hawkeyeConfig.getApi(InflightUrlType.ServiceStatus) != null));
    }
    
	void broadcastConnectionResult
	(ConnectionStatus result, ConnectionRecord network, int osErrorCode, Object payload) {
    	// Unlike sendConnectionEvent, this neither sets the network's status nor checks it for
    	// null, and it uses a plain broadcast.
    	ConnectionSource connectMode = connectionManager.getConnectMode();
    	OMConnectionResultEvent event = new OMConnectionResultEvent(result, network,
				connectMode, osErrorCode, getAccumulator(), connectionManager.getCurrentSessionId(), 
				connectionManager.getBaseSessionId(), payload);
		EventCenter.getInstance().broadcast(event);
	}
	
	boolean isStandByMode() {
		return DozeUtil.isStandByMode(appContext);
	}
	
	/**
	 * The overloads fill in osErrorCode 0 and a null payload where these are not given.
	 */
	protected final void broadcastConnectionEvent(ConnectionStatus result, ConnectionRecord network) {
		sendConnectionEvent(result, network, 0, null);
	}	

	protected final void broadcastConnectionEvent(ConnectionStatus status, ConnectionRecord network, int osErrorCode) {
		sendConnectionEvent(status, network, osErrorCode, null);
	}	

	protected final void broadcastConnectionEvent(ConnectionStatus status, ConnectionRecord network, int osErrorCode, Object payload) {
		sendConnectionEvent(status, network, osErrorCode, payload);
	}		

	/**
	 * Result events always go out here with a null payload.
	 */
	protected final void broadcastConnectionResultEvent(ConnectionStatus result, ConnectionRecord network, int osErrorCode) {
    	broadcastConnectionResult(result, network, osErrorCode, null);
	}	
	
	protected final void broadcastISeelAuthEvent(String networkName, String ukey, boolean mojoLoginSuccess) {
		OMISEELAuthEvent event = new OMISEELAuthEvent(networkName, ukey, mojoLoginSuccess);
		EventCenter.getInstance().broadcast(event);
	}
	
	/**
	 * <p>Called to check if the network is in the PreAuth black list and hence a
	 * possible false positive.
	 * @param wifiNetwork to check
	 */
	public void evaluatePossibleFalsePositive(WifiNetwork wifiNetwork) {
		// Both conditions must hold. The network is then flagged to send a false-positive record,
		// and codes 20100 and 20104 are written to this state's accumulator.
		if (wifiNetwork.supportsAuthentication() && 
			wifiNetwork.isBlackListedInPreAuth()) {
			wifiNetwork.setSendFalsePositiveRecord(true);
			setPossibleFalsePositiveCode(20100, 
					20104);        		
		}    	    	
	}	

	/**
	 * Executes the runnable through the connection manager.
	 * @param runnable task to execute
	 */
	public void execute(Runnable runnable) {
		// Which thread runs the task is left to ConnectionManager.execute.
		connectionManager.execute(runnable);
	}
	
	protected final NetworkTransportHelper getNetworkTransportHelper() {
		return NetworkTransportHelper.getInstance(appContext);
	}	
	
	protected final WifiStateMachine getWifiSM() {
		return connectionManager.getWifiSM();
	}
	

	@Override
    public  void onEnter() {
		super.onEnter();
		// Runs after the base State entry, so every subclass that calls super.onEnter logs its
		// payload's network first.
		logNetworkProperties();		
	}
	
	protected void setConnectionStatus(int result, int osErrorCode) {
		// Targets this state's own accumulator.
		setConnectionStatus(super.getAccumulator(), result, osErrorCode);
	}
	
	protected void setConnectionStatus(com.sollevel.accumulator.GroupAccumulator ca, int result, int osErrorCode) {		
		// A null accumulator makes this a no-op.
		if (null != ca) {
			ca.updateLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator
					("connectionStatus",Integer.toString(result)));
			// For example, (0, 26006) writes "0" and "26006". The status leaves are updated on ca,
			// but the same code leaf is added, not updated, to the connectionFlow child when that
			// child exists.
			com.sollevel.accumulator.LeafAccumulator statusCode = new com.sollevel.accumulator.LeafAccumulator("connectionStatusCode",
					Integer.toString(osErrorCode));
			ca.updateLeafAccumulator(statusCode);
			
			com.sollevel.accumulator.GroupAccumulator connFlow = getConnectionFlowAccumulator(ca);
			if (connFlow != null) {
				connFlow.addLeafAccumulator(statusCode);			
			}
		}		
	}	
	
    protected void setPossibleFalsePositiveCode(int locCode, int fpCode) {
	    // Both codes are stored as decimal strings on this state's accumulator.
	    super.addLeafAccumulator(new LeafAccumulator(
	    		"locClass", Integer.toString(locCode)));
	    super.addLeafAccumulator(new LeafAccumulator(
	    		"conn_fp_reasoncode", Integer.toString(fpCode)));	    	
    }
}
