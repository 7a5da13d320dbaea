/*
 * Records Wi-Fi connection outcomes as history entries and announces each one on the event bus.
 * The single instance, created on the first getInstance call, subscribes to connection-result
 * events and keeps the first Context for later lookups. For each relevant event a worker thread
 * builds one ConnectionRecord from the network, the event and the stored preferences. It writes
 * that record for the connected BSSID and then once more for each other BSSID associated with the
 * same SSID. Finally it broadcasts a history event that holds the same record object.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.history.RecentConnectionHelper;
import com.sollevel.network.NetworkService;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.Date;
import java.util.List;

public class ConnectionHistoryRecorder {
	
	private static final String	TAG = "EventReciverClientHistory";
	private Context context;
	/**
	 * Created lazily by getInstance; any Context passed after the first call is ignored.
	 */
	private static ConnectionHistoryRecorder instance = null;
	
	/**
	 * Only WIFI events produce a record: CONNECTION_FAILED is stored as status 0, CONNECTED as
	 * status 1, and every other status or network type is dropped.
	 */
	private class ConnectionResultSubscriber extends EventSubscriber<OMConnectionResultEvent> {

		@Override
		public void onEvent(OMConnectionResultEvent event) {
			ConnectionStatus status = event.getStatus();
	
			NetworkType networkType = event.getNetworkType();
			if(networkType.equals(NetworkType.WIFI)) {
				switch (status) {
					case CONNECTION_FAILED:
						recordConnectionAsync(event, 0);
						break;
					case CONNECTED:
						recordConnectionAsync(event, 1);
						break;
					default:
						break;
				}
			}
		}
	}
	
	private ConnectionHistoryRecorder(Context con) {
		context = con;
		// Subscribing here means events are handled from the moment getInstance is first called.
		EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionResultSubscriber());
	}
	
	/**
	 * Runs on the worker thread started by recordConnectionAsync; connectionStatus is 0 for a
	 * failed connection or 1 for a connected one.
	 */
	private void recordConnection(OMConnectionResultEvent event, int connectionStatus)
	{
		try 
		{
			// The subscriber forwards only WIFI events, so the network is expected to be a
			// WifiNetwork; a failed cast ends up in the last catch, and then nothing is written or
			// broadcast.
			WifiNetwork wn = (WifiNetwork) event.getNetwork();
			String ssid = wn.getSSID();
			// The directory id is left empty whenever the network has user probe enabled.
			String dirId = (wn.isUserProbeEnabled()?"":wn.getDirID());
			if (StringUtil2.isNullOrEmpty(ssid))
			{
				OmLogger.i(TAG, new Object[]{"SSID is null or empty, not writing ClientHistory"});
				return;
			}
			int rtnStatus=0;
			int requireAuth =1; // by default all the networks are considered that they require authentication
			// in case network does not support authentication
			if(!wn.supportsAuthentication())
			{	
				requireAuth = 0;
			}
			
			int credStatus;
			
			// valid values are -1, 0, 1, 50 or 100
			if(wn.supportsAuthentication())
			{
				// With credential checking on, the stored result maps AUTHENTICATED to 50,
				// REJECTED to 100 and UNRESOLVED to 1, and anything else to -1. With checking off
				// the status is 0, and networks without authentication get -1.
				if(ConfigManager.getInstance(context).isCheckCredEnabled())
				{
					UserPreferences up = UserPreferences.getInstance(context);
					String authResult = up.getAuthCheckResult();
					
					if(authResult.equals("AUTHENTICATED"))
					{
						credStatus = 50;
					}
					else if(authResult.equals("REJECTED"))
					{
						credStatus = 100;
					}
					else if(authResult.equals("UNRESOLVED"))
					{
						credStatus = 1;
					}
					else
					{
						credStatus = -1;
					}
				}
				else
				{
					credStatus = 0;
				}
			}
			else
			{
				credStatus = -1;
			}

			Object extras  = event.getExtras(); 
	
			// Extras carry the return status as a string; only used for networks that support authentication
			if (wn.supportsAuthentication() && extras instanceof String) {
				String rtnstatus = (String)extras;
				if (!StringUtil2.isNullOrEmpty(rtnstatus)) 
				{
					
					try {
						rtnStatus =   Integer.parseInt(rtnstatus);
					} catch(NumberFormatException ex) {
						OmLogger.e(TAG, "rtnStatus: ", ex.getMessage());
					}
				}
			}


			String bssid = "";
			RecentConnectionHelper recentConnectionHelper = RecentConnectionHelper.getInstance(context);
			ConnectionSource connectionMode;			
			connectionMode =event.getConnectionMode(); 
			int connErrorCode = event.getStatusCode();
			ConnectionRecord connectionRecord = new ConnectionRecord();

			connectionRecord.setSsid(ssid);
			connectionRecord.setBssid(wn.bssid);
			// The local copy is normalised to "" only for the comparison in the loop below, while
			// the record keeps wn.bssid as it is.
			bssid = wn.bssid;
			if (bssid == null) {
				bssid = "";
			}			
			connectionRecord.setConnectionStatus(connectionStatus);
			connectionRecord.setConnectionStatusCode(connErrorCode);
			try {
				// The stored mode is the enum ordinal, so reordering the ConnectionSource
				// constants changes the meaning of stored values.
				connectionRecord.setConnect_mode(connectionMode.ordinal());
			} catch(EnumConstantNotPresentException ex) {
				OmLogger.e(TAG, ex.getMessage() );
			}	
			connectionRecord.setDirId(dirId);
			connectionRecord.setRtnStatus(rtnStatus);
			connectionRecord.setCredStatus(credStatus);
			connectionRecord.setRequreAuth(requireAuth);
			connectionRecord.setExclusive(wn.isExclusive());
			connectionRecord.setTimeStamp(StringUtil2.getDateTimeString(new Date(), context));
			connectionRecord.setSysTime(System.currentTimeMillis());
			// Flag 1 marks the entry for the BSSID actually connected; the entries for associated
			// BSSIDs below use 0.
			recentConnectionHelper.recordRecentConnection(connectionRecord, 1);
			if(ssid != null)
			{
				List<String> bssidlist = NetworkService.getInstance(context).getAssociatedBSSIDs(ssid);
				if(bssidlist != null)
				{	
					/**
					 * If Multiple bssids for same ssid are mentioned, the dirId remains same as associated with it.
					 */
					for(String associateBssid: bssidlist)
					{
						// Example: connected to "aa" with the list [aa, bb, null], only "bb" gets
						// an extra entry, with the same SSID, dirId and status values as the first
						// one.
						if(associateBssid != null && !associateBssid.equals(bssid))
						{
							/**
							 * 
							 *  This Block if for History record only for associated BSSID
							 * 
							 */
							connectionRecord.setBssid(associateBssid);
							// Each extra entry gets its own system time.
							connectionRecord.setSysTime(System.currentTimeMillis());
							recentConnectionHelper.recordRecentConnection(connectionRecord, 0);
						}
					}
				}
			}
			/**
			 * 
			 * This event holds the recorded connection object.
			 *  
			 */
			OMRecentConnectionHistoryEvent omRecentConnectionHistoryEvent = new OMRecentConnectionHistoryEvent(connectionRecord);
			// The broadcast record is the object changed in the loop, so its BSSID is the last one
			// written.
			EventCenter.getInstance().broadcast(omRecentConnectionHistoryEvent);


		} catch (NumberFormatException ex) {
			OmLogger.e(TAG, ex.getMessage());
		} catch (Exception e) {
			// Failures are only logged; the entry is not retried and no history event is sent.
			OmLogger.e(TAG, e.getMessage());

		}
	}
	
	/**
	 * Each event gets its own thread, so writes for two events close together have no guaranteed
	 * order.
	 */
	private void recordConnectionAsync( final OMConnectionResultEvent event, final int connectionStatus)
	{
		try
		{
			new NamedThread(new Runnable () 
			{	
				@Override
				public void run ()
				{
					recordConnection(event, connectionStatus);
				}										
			}, "OM.recordHistory").start();
		} catch(Exception e)
		{
			OmLogger.e(TAG, e.getMessage());
		}
	}
	
	public static ConnectionHistoryRecorder getInstance(Context con) {
		if (instance == null)
			instance = new ConnectionHistoryRecorder(con);

		return instance;
	}
}
