/*
 * Converts Android network and Wi-Fi supplicant states into the plugin's own enums, and derives a
 * type string and connection state from NetworkInfo. The mapping methods are plain switches that
 * return a fallback value for any constant not listed. getConnectionState builds on getNetworkType
 * and NetworkUtil's type checks. ConnectionChangeReceiver and WifiNetworkChangeReceiver call these
 * methods to translate broadcast data before publishing events.
 */
package com.sollevel.osplugin;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.SupplicantState;

import com.sollevel.activation.ConnectionState;
import com.sollevel.activation.ConnectionState;
import com.sollevel.activation.LinkState;
import com.sollevel.activation.SupplicantState2;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.util.OmLogger;

public class OsUtil
{
	private static String logTag = "OM.OSUtil";

   /**
    * Maps OS Supplicant State to OM Supplicant types
    */
   static SupplicantState2 mapSupplicantState(SupplicantState supplicantState)
	{
      SupplicantState2 state = SupplicantState2.UNINITIALIZED;

      switch (supplicantState)
      {
         case ASSOCIATING:
            state = SupplicantState2.ASSOCIATING;
            break;
         case ASSOCIATED:
            state = SupplicantState2.ASSOCIATED;
            break;
         case AUTHENTICATING:
            state = SupplicantState2.AUTHENTICATING;
            break;
         case COMPLETED:
            state = SupplicantState2.COMPLETED;
            break;
         case DISCONNECTED:
            state = SupplicantState2.DISCONNECTED;
            break;
         case DORMANT:
            state = SupplicantState2.DORMANT;
            break;
         case FOUR_WAY_HANDSHAKE:
            state = SupplicantState2.FOUR_WAY_HANDSHAKE;
            break;
         case GROUP_HANDSHAKE:
            state = SupplicantState2.GROUP_HANDSHAKE;
            break;
         case INACTIVE:
            state = SupplicantState2.INACTIVE;
            break;
         case INTERFACE_DISABLED:
            state = SupplicantState2.INTERFACE_DISABLED;
            break;
         case INVALID:
            state = SupplicantState2.INVALID;
            break;
         case SCANNING:
            state = SupplicantState2.SCANNING;
            break;
         case UNINITIALIZED:
            state = SupplicantState2.UNINITIALIZED;
            break;
			default:
            OmLogger.debug(logTag, "unknown state: ", state.toString());
            break;
		}
      return state;
	}

   /**
	 * Maps the OS detailed network state to an OM link state
	 */
   static LinkState mapDetailedState(DetailedState detailedState)
	{
      LinkState state = LinkState.UNKNOWN;

		switch (detailedState)
		{
		case IDLE:
			state = LinkState.LINK_IDLE;
			break;
		case OBTAINING_IPADDR:
			state = LinkState.LINK_OBTAINING_IPADDR;
			break;
		case SUSPENDED:
			state = LinkState.LINK_SUSPENDED;
			break;
		case VERIFYING_POOR_LINK:
			state = LinkState.VERIFYING_POOR_LINK;
			break;
		case AUTHENTICATING:
			state = LinkState.LINK_AUTHENTICATING;
			break;
		case BLOCKED:
			state = LinkState.LINK_BLOCKED;
			break;
		case CAPTIVE_PORTAL_CHECK:
			state = LinkState.LINK_CAPTIVE_PORTAL_CHECK;
			break;
		case CONNECTED:
			state = LinkState.LINK_CONNECTED;
			break;
		case CONNECTING:
			state = LinkState.LINK_CONNECTING;
			break;
		case DISCONNECTED:
			state = LinkState.LINK_DISCONNECTED;
			break;
		case DISCONNECTING:
			state = LinkState.LINK_DISCONNECTING;
			break;
		case SCANNING:
			state = LinkState.LINK_SCANNING;
			break;
		case FAILED:
         state = LinkState.LINK_FAILED;
         break;
			default:
            OmLogger.debug(logTag, "unknown state: ", detailedState.toString());
            break;
		}
      return state;
	}

	/**
	 * Maps the OS network state to an OM connection state
	 */
   static ConnectionState mapNetworkState(NetworkInfo.State networkState)
	{
      ConnectionState state = ConnectionState.UNKNOWN;

      switch (networkState)
      {
         case CONNECTED:
            state = ConnectionState.CONNECTED;
            break;
         case CONNECTING:
            state = ConnectionState.CONNECTING;
            break;
			case DISCONNECTED:
            state = ConnectionState.DISCONNECTED;
            break;
         case DISCONNECTING:
            state = ConnectionState.DISCONNECTING;
            break;
         case SUSPENDED:
            state = ConnectionState.SUSPENDED;
            break;
         default:
            OmLogger.debug(logTag, "unknown state: ", state.toString());
            break;
      }
      return state;
	}

	/**
	 * get the (string) network type, given the connectivity type
	 */
	public static String getNetworkType(int networkType)
	{
		/*@formatter:off*/
      String retValue = "mobile";
      switch (networkType)
      {
         case ConnectivityManager.TYPE_WIFI:
            retValue = "wifi";
            break;
         case ConnectivityManager.TYPE_WIMAX:
            retValue = "wimax";
            break;
         default:
            retValue = "mobile";
            break;
      }
      /*@formatter:on*/
      return retValue;
   }

	/**
	 * A null input, or a network that is neither in State.CONNECTED nor reporting isConnected,
	 * gives DISCONNECTED, so a CONNECTING network also counts as disconnected. A connected network
	 * gives ONLINE when NetworkUtil treats its type string as mobile and CONNECTED otherwise. For
	 * example, a connected Wi-Fi network yields type "wifi" and so CONNECTED, unless NetworkUtil
	 * calls that string mobile.
	 */
	public static ConnectionState getConnectionState(NetworkInfo networkInfo)
	{
		ConnectionState connected = ConnectionState.DISCONNECTED;
		if (networkInfo == null)
		{
			OmLogger.info(logTag, "network info cannot be null");
		}
		else
		{
			OmLogger.info(logTag, "Network Info: ", networkInfo.toString());
			String networkType = OsUtil.getNetworkType(networkInfo.getType());
         if (networkInfo.getState() == State.CONNECTED)
         {
				if (NetworkUtil.isMobileType(networkType))
					connected = ConnectionState.ONLINE;
				else
					connected = ConnectionState.CONNECTED;
			}
			else if (networkInfo.isConnected())
			{
				connected =
                     NetworkUtil.isMobileType(networkType) ? ConnectionState.ONLINE
                                                         : ConnectionState.CONNECTED;
         }
		}
		return connected;
	}

}
