/*
 * Static helpers for network state checks, BSSID and hex text conversion, MD5 hashing and reading
 * the default WebView user agent. No state is kept apart from the hex digit table. The
 * two-argument isWifiConnected delegates to the three-argument form with logging on; that form
 * reads the connection info from the system when none is passed and, below API 21, also asks
 * ConnectivityManager for the active network.
 */
package com.ixvirio.hotspot.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.security.MessageDigest;

public class CoreUtils {
	/**
	 * Lowercase hex digits indexed by a 4-bit value, 0 to 15.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final String TAG = "CoreUtils";

	/**
	 * Keeps the API 17 call in its own class, which is reached only after the version check in
	 * getDefaultUserAgentString.
	 */
	private static class NewApiWrapper {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public static String getDefaultUserAgent(Context context) {
			return WebSettings.getDefaultUserAgent(context);
		}
	}
	
	/**
	 * Returns null if the user agent cannot be obtained; below API 17 it builds a WebSettings
	 * through its declared (Context, WebView) constructor, passing a null WebView.
	 */
	public static String getDefaultUserAgentString(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return NewApiWrapper.getDefaultUserAgent(context);
			}
			try {
				Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
				constructor.setAccessible(true);
				try {
					WebSettings settings = constructor.newInstance(context, null);
					return settings.getUserAgentString();
				} finally {
					// Runs even when newInstance throws, so the accessibility flag is always
					// restored.
					constructor.setAccessible(false);
				}
			} catch (Exception e) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Both capability checks are plain substring tests, so a null cap throws NullPointerException;
	 * a string containing WPA2-EAP counts as both enterprise and secure.
	 */
	public static boolean hasEnterpriseSecureCapabilities(String cap) {
		return cap.contains("EAP");
	}

	public static boolean hasSecureCapabilities(String cap) {
		return cap.contains("WEP") || cap.contains("WPA") || cap.contains("RSN");
	}

	/**
	 * Text wrapped in double quotes is unwrapped before encoding; each byte of the default-charset
	 * encoding becomes two digits, high nibble first.
	 */
	public static String hexString(String str) {
		if (str == null) {
			return null;
		}
		if (str.length() >= 2 && str.substring(0, 1).equals("\"")) {
			str = str.substring(1, str.length()-1);
		}
		byte[] bytes = str.getBytes();
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xF0 before the shift keeps negative bytes in range; byte 0x61 gives 6
			// then 1, so "ab" becomes "6162".
			hexChars[j * 2] = HEX[(bytes[j] & 0xF0) >>> 4];
			hexChars[j * 2 + 1] = HEX[bytes[j] & 0x0F];
		}
		return new String(hexChars);
	}

	public static boolean isAnyConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			
			if (ni != null && ni.isConnected()) {
				return true;
			}
			
		}
		
		return false;
	}
	
	public static boolean isWifiConnected(Context ctx, WifiInfo wi) {
		return isWifiConnected(ctx, wi, false);
	}

	private static void quietLog(boolean quiet, String msg) {
		if (!quiet) {
			Hotspot.hotspotLog(TAG, msg);
		}
	}

	/**
	 * Checks run in order and the first failure returns false; exceptions are logged even when
	 * quiet is true.
	 */
	public static boolean isWifiConnected(Context ctx, WifiInfo wi, boolean quiet) {
		if (wi == null) {
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				wi = wm.getConnectionInfo();
			}
		}

		try {
			if (wi == null) {
				quietLog(quiet, "isWifiConnected: wi == null");
				return false;
			}

			if (wi.getSupplicantState() != SupplicantState.COMPLETED) {
				quietLog(quiet, "isWifiConnected: getSupplicantState == " +
					wi.getSupplicantState());
				return false;
			} else if (wi.getBSSID() == null) {
				quietLog(quiet, "isWifiConnected: bssid == null");
				return false;
			} else if (wi.getSSID() == null) {
				quietLog( quiet, "isWifiConnected: ssid == null");
				return false;
			} else if (wi.getIpAddress() == 0) {
				quietLog(quiet, "isWifiConnected: ipaddr == 0");
				return false;
			} else if (stripBssid(wi.getBSSID()).equals("000000000000")) {
				quietLog(quiet, "isWifiConnected: bssid == 000000000000");
				return false;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "isWifiConnected: exception " + e);
			return false;
		}

		if (Build.VERSION.SDK_INT >= 21) {
			// from API 21 the checks above are enough
		} else {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();

			if (ni == null || ni.getType() != ConnectivityManager.TYPE_WIFI) {
				quietLog(quiet, "isWifiConnected: active network not wifi " + ni);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null for null input or if hashing fails; otherwise returns 32 lowercase hex
	 * characters.
	 */
	public static String md5(String s) {
		String rval = null;
		try {
			if (s != null) {
				MessageDigest mDigest = MessageDigest.getInstance("MD5");
				mDigest.update(s.getBytes());
				byte[] bytes = mDigest.digest();
				StringBuilder hexString = new StringBuilder();
				for (int i = 0; i < bytes.length; i++) {
					// Single-digit results are zero-padded, so byte 0x0a adds "0a" rather than
					// "a".
					String h = Integer.toHexString(0xFF & bytes[i]);
					if (h.length() == 1) {
						h = "0" + h;
					}
					hexString.append(h);
				}
				rval = hexString.toString();
			}
		} catch (Exception e) {
			// do nothing
		}
		return rval;
	}
	
	public static String stripBssid(String bssid) {
		if (bssid == null) {
			return null;
		}
		return bssid.replace(":", "");
	}
	
	/**
	 * Only a 12-character input is split into six colon-separated pairs; any other length is
	 * returned unchanged.
	 */
	public static String unStripBssid(String bssid) {
		if (bssid == null) {
			return null;
		} else if (bssid.length() == 12) {
			return bssid.substring(0,2) + ":" +
				bssid.substring(2, 4) + ":" +
				bssid.substring(4, 6) + ":" +
				bssid.substring(6, 8) + ":" +
				bssid.substring(8, 10) + ":" +
				bssid.substring(10, 12);
		}
		return bssid;
	}

	/**
	 * Reverses hexString for unquoted text, so "6162" yields "ab". An odd length throws when the
	 * last pair is read, and a non-hex pair throws NumberFormatException.
	 */
	public static String unhexString(String str) {
		if (str == null) {
			return null;
		}
		byte[] bytes = new byte[str.length()/2];
		int i = 0;
		for (int j = 0; j < str.length(); j+= 2) {
			int k = Integer.parseInt(str.substring(j, j+2),16);
			bytes[i] = (byte) (k & 0xFF);
			i++;
		}
		return new String(bytes);
	}
}
