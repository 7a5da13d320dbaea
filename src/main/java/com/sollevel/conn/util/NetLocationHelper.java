package com.sollevel.conn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMMonthlyOnNetEvent;
import com.sollevel.events.OMOnNetEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.network.NetworkService;
import com.sollevel.subscriber.EventSubscriber;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class handles GIS auth responses and broadcasts OnNet details
 * 
 */
public class NetLocationHelper
{
	private static final String TAG = "OM.NetLocationHelper";
	/**
	 * Static like appContext, so each constructor replaces the handler shared by all instances.
	 */
	private static NetLocationHandler lazySsidManager;
	private static Context appContext;
	private ConnectionFailedListener progressListener;
	private AuthResponseListener authListener;
	
	public NetLocationHelper(Context c)
	{
		appContext = c;
		lazySsidManager = new NetLocationHandler();
		authListener = new AuthResponseListener();
		progressListener = new ConnectionFailedListener();
		EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, authListener);
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, progressListener);
	}

	private void handleAuthResponse(int responseCode)
	{
		ConnectionLog.i(TAG, "Received auth response: ", responseCode);
		// ConnectionFailedListener forwards only 17100, so its events stop here after being
		// logged.
		if(17100 != responseCode) // response code 17100 is not forwarded to the handler
		{
			// The code is boxed into msg.obj as an Integer, and handleMessage unboxes it.
			Message authResponseMessage = Message.obtain(lazySsidManager, 1, responseCode);
			lazySsidManager.sendMessage(authResponseMessage);
		}
	}
	
	/**
	 * unregister event listeners
	 */
	public void unregisterEvents()
	{
		EventCenter.getInstance().unsubscribe(authListener);
		EventCenter.getInstance().unsubscribe(progressListener);
	}

	/**
	 * Handler class to handle onNet locations
	 */
	private class NetLocationHandler extends Handler
	{
		private String formatMonthYear()
		{
			// Three-letter English month, a dash, then a two-digit year. Locale.US keeps the month
			// name independent of the device locale.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM-yy", Locale.US);
			return sdf.format(new Date());
		}
		
		// handle the actual response code
		private void handleResponseCode(int responseCode)
		{
			// 14407 and 17050 count as on net, 20003 as off net. All other codes are ignored.
			switch (responseCode)
			{
				// on net response codes
				case 14407:
				case 17050:
					handleOnNetResult(true);
					break;
				// off net response code
				case 20003:
					handleOnNetResult(false);
					break;
				default:
					break;
			}
		}
		
		/**
		 * Handle the on Net response
		 * @param isOnNet true if onNet; false otherwise
		 */
		private void handleOnNetResult(boolean isOnNet)
		{
			if (isOnNet)
			{
				String currentOnNetCal = formatMonthYear();
				String lastOnNetSentCal = ApplicationPrefs.getInstance(appContext).getLastOnNetSentCal();
				// The monthly event is sent at most once per month key. The key is stored only
				// after the broadcast, and off-net results never trigger it.
				if (!currentOnNetCal.equals(lastOnNetSentCal))
				{
					ConnectionLog.i(TAG, "OnNet current cal: ", currentOnNetCal, " last GA sent cal: ", lastOnNetSentCal);
					OMMonthlyOnNetEvent event = new OMMonthlyOnNetEvent(currentOnNetCal);
					EventCenter.getInstance().broadcast(event);
					ApplicationPrefs.getInstance(appContext).setLastOnNetSentCal(currentOnNetCal);
				}
			}
			// Location info is sent for both on-net and off-net results.
			sendLocationInfo(isOnNet);
		}
		
		/**
		 * Broadcast the OnNet API results to those interested.
		 * 
		 * @param res result of GIS Auth Call. True if authenticated successfully. False otherwise.
		 * @param ssid SSID that was authenticated against.
		 */
		private void sendOnNetEvent(boolean res, String ssid)
		{
			try
			{
				ConfigManager cm = ConfigManager.getInstance(appContext);
				String profileID = cm.getProfileID();
				// Both stay "" when there is no locationInfo group.
				String latitude = "";
				String longitude = "";
				
				GroupAccumulator techPassGroup = AccumulatorManager.getInstance().getAccumulator(
						"locationInfo");
				if (techPassGroup != null)
				{
					latitude = techPassGroup.getValue("latitude");
					longitude = techPassGroup.getValue("longitude");
				}

				OMOnNetEvent onNetEvent = new OMOnNetEvent(res, ssid, latitude, longitude, profileID);
				EventCenter.getInstance().broadcast(onNetEvent);
			}
			catch (Exception e)
			{
				// Any failure is logged and that event is dropped.
				ConnectionLog.e(TAG, e.getMessage());
			}
		}
		
		/**
		 * Check if the string contains the token
		 * @param theString the string to check if it contains
		 * @param token the token to find
		 * @return true if the theString contains the token
		 */
		private boolean containsToken(String theString, String token)
		{
			boolean containsToken = false;
			// Splits on single spaces and compares exactly and case-sensitively. A stored value of
			// " mac11" splits to "" and "mac11", and the empty piece never matches a real MAC.
			String[] theStringArray = theString.split(" ");
			for (String constituent : theStringArray)
			{
				if (constituent.equals(token))
				{
					containsToken = true;
					break;
				}
			}
			
			return containsToken;
		}
		
		/**
		 * Send OnNet results for the active network.
		 * 
		 * @param onNet true if onNet; false otherwise
		 */
		private void sendLocationInfo(boolean onNet)
		{
			//Check if there are no more than 5 unique APs stored
			int onNetCounter = ApplicationPrefs.getInstance(appContext).getOnNetCounter(onNet);
			
			NetworkService oms = NetworkService.getInstance(appContext);
			WifiNetwork activeConnection = oms.getActiveNetwork();
			
			if (activeConnection == null)
			{
				ConnectionLog.i(TAG, "Active network is null. Not sending location info.");
				return;
			}
			String currentSsid = activeConnection.getSSID();
			String currentAccessPointMacAddress = activeConnection.getBSSID();
			
			ConnectionLog.i(TAG,"OnNetSuccess = "+onNet+",Counter is: "+onNetCounter);
			// Stops once 5 access points have been counted. On-net and off-net have separate
			// counters and lists.
			if ((currentSsid == null) || (currentSsid.trim().length() == 0) || (onNetCounter >= 5))
			{ // If the SSID that is returned is not correct or we reached the max number of unique APs
				return;
			}
	
			
			// This is how the mac addresses look in prefs like
			// mac11 mac22 mac33 mac44 mac55
			
			//Check if OnNet mac address already exists
			String onNetMacAddStr = ApplicationPrefs.getInstance(appContext).getOnNetMacAddrs(onNet);
			ConnectionLog.i(TAG,"OnNet current Accesspoint Mac Addr is: "+currentAccessPointMacAddress+",Mac Addrs in Prefs is: "+onNetMacAddStr);
			// Only an access point not yet listed produces an event.
			if (!containsToken(onNetMacAddStr, currentAccessPointMacAddress))
			{
				sendOnNetEvent(onNet, currentSsid);
				// Counts 0 to 3 append the MAC. At count 4 the list is removed instead, and the
				// counter becomes 5, which blocks further sends.
				if (onNetCounter == 4)
				{ // Save only 5 unique AP MAC addresses
					ApplicationPrefs.getInstance(appContext).removeOnNetMacAddrs(onNet);
				}
				else
				{
					onNetMacAddStr = onNetMacAddStr+" "+currentAccessPointMacAddress;
					ApplicationPrefs.getInstance(appContext).setOnNetMacAddrs(onNet, onNetMacAddStr);
				}
				ApplicationPrefs.getInstance(appContext).setOnNetCounter(onNet, ++onNetCounter);
			}
		}
		
		/**
		 * Handle the authentication message
		 * @param msg the message that contains the response code
		 */
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					// obj is always the Integer posted by handleAuthResponse.
					int responseCode = (Integer)msg.obj;
					handleResponseCode(responseCode);
					break;
			}
		}
	}
	
	/**
	 * Class to listen to OMAuthenticatorEvent events.
	 */
	private class AuthResponseListener extends EventSubscriber<OMAuthenticatorEvent>
	{
		@Override
		public void onEvent(OMAuthenticatorEvent authEvent)
		{
			AuthNotification notify = authEvent.getAuthNotification();
			
			// Only GIS notifications are forwarded.
			if (notify instanceof GisAuthNotification)
			{
				handleAuthResponse(notify.getResponseCode());
			}
		}
	}

	/**
	 * Class to listen to OMConnectionProgressEvent to capture CONNECTION_FAILED events with
	 * status code 17100.
	 */
	private class ConnectionFailedListener extends EventSubscriber<OMConnectionProgressEvent>
	{
		@Override
		public void onEvent(OMConnectionProgressEvent connectionProgressEvent)
		{
			// Only CONNECTION_FAILED with code 17100 passes, and handleAuthResponse then logs it
			// without forwarding.
			if (connectionProgressEvent.getStatus() == ConnectionStatus.CONNECTION_FAILED
					&& connectionProgressEvent.getStatusCode() == 17100)
			{
				handleAuthResponse(connectionProgressEvent.getStatusCode());
			}
		}
	}
}
