package com.bramevel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Some util class for checking WI-FI, MDS connectivity.
 */
public class ConnectionUtil {

	public static boolean isConnected(Context context) {
		// Wi-Fi is checked first; mobile data is only consulted when Wi-Fi does not count as
		// connected.
		return isWifiConnected(context) || isMdsConnected(context);
	}

	/** Returns true if Mobile Data is connected; false otherwise. */
	private static boolean isMdsConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// return false if could not get a instance of connectivity manager
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// return false if could not get network info or it is not connected
		if (info == null || !info.isConnected()) {
			return false;
		}
		int netType = info.getType();
		// Any active network that is not Wi-Fi counts here, so non-mobile types such as ethernet
		// also return true.
		return netType != ConnectivityManager.TYPE_WIFI;
	}

	/** Returns true if Wi-Fi is connected; false otherwise. */
	private static boolean isWifiConnected(Context context) {
		WifiManager conMan = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		boolean connected = false;
		if (conMan.isWifiEnabled()) {

			WifiInfo ConnectionInfo = conMan.getConnectionInfo();
			String SSID = ConnectionInfo != null ? ConnectionInfo.getSSID()
					: null; // filter if SSID was removed
			// A link counts only with a non-empty SSID, a nonzero IP address and a supplicant
			// state of ASSOCIATED or COMPLETED. Wi-Fi being enabled alone is not enough.
			connected = (ConnectionInfo != null
					&& ConnectionInfo.getSSID() != null
					&& ConnectionInfo.getSSID().length() > 0
					&& ConnectionInfo.getSSID().equals(SSID)
					&& ConnectionInfo.getIpAddress() != 0 && (ConnectionInfo
					.getSupplicantState() == SupplicantState.ASSOCIATED || ConnectionInfo
					.getSupplicantState() == SupplicantState.COMPLETED));
		}
		return connected;
	}

}
