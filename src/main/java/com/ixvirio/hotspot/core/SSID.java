package com.ixvirio.hotspot.core;

import android.net.wifi.WifiInfo;

/**
 * A Wi-Fi network's name as the hotspot library handles it: kept hex-encoded (getString), so that names with any
 * bytes survive intents and preferences, with the access point's BSSID (colons stripped) and, when known, whether
 * the network is secured.
 */
public class SSID {

	/** compareTo mode bits */
	public static final int MODE_SSID = 1;
	public static final int MODE_BSSID = 2;
	public static final int MODE_SECURITY = 4;
	public static final int MODE_ALL = MODE_SSID | MODE_BSSID | MODE_SECURITY;

	private final String hexSsid;
	private final String bssid;
	private Boolean secure = null;

	/**
	 * The network the device is connected to; the platform's quotes around the name are dropped.
	 */
	public SSID(WifiInfo wifiInfo) {
		String name = (wifiInfo != null) ? wifiInfo.getSSID() : null;
		if (name == null || WifiManagerUnknown.equals(name))
			name = "";
		else if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
			name = name.substring(1, name.length() - 1);
		hexSsid = CoreUtils.hexString(name);
		bssid = (wifiInfo != null && wifiInfo.getBSSID() != null) ? CoreUtils.stripBssid(wifiInfo.getBSSID()) : null;
	}

	/**
	 * @param hexSsid the name, hex-encoded as getString() gives it
	 */
	public SSID(String hexSsid) {
		this(hexSsid, null);
	}

	public SSID(String hexSsid, String bssid) {
		this.hexSsid = (hexSsid != null) ? hexSsid : "";
		this.bssid = ("null".equals(bssid)) ? null : bssid;
	}

	private static final String WifiManagerUnknown = "<unknown ssid>";

	/** the raw bytes of the name */
	public byte[] getBytes() {
		byte[] bytes = new byte[hexSsid.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hexSsid.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	public String getBssid() {
		return bssid;
	}

	/** the hex-encoded name */
	public String getString() {
		return hexSsid;
	}

	/** length of the name in bytes */
	public int length() {
		return hexSsid.length() / 2;
	}

	/** null while unknown */
	public Boolean secure() {
		return secure;
	}

	public void setSecurity(boolean isSecure) {
		secure = Boolean.valueOf(isSecure);
	}

	/**
	 * @param other the SSID to compare with
	 * @param mode  which parts to compare: MODE_SSID, MODE_BSSID, MODE_SECURITY or a combination
	 * @return true when all the chosen parts are equal
	 */
	public boolean compareTo(SSID other, int mode) {
		if (other == null)
			return false;
		if ((mode & MODE_SSID) != 0 && !hexSsid.equalsIgnoreCase(other.hexSsid))
			return false;
		if ((mode & MODE_BSSID) != 0 && !(bssid == null ? other.bssid == null : bssid.equalsIgnoreCase(other.bssid)))
			return false;
		if ((mode & MODE_SECURITY) != 0 && !(secure == null ? other.secure == null : secure.equals(other.secure)))
			return false;
		return true;
	}

	/** the name as text */
	@Override
	public String toString() {
		return new String(getBytes());
	}
}
