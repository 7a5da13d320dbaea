package com.ixvirio.hotspot.core;

/**
 * One known Wi-Fi hotspot near a location, as the hotspot library's getWifi query returns it.
 */
public class GetWifiResult {
	public String ssid;
	public String bssid;
	public double latitude;
	public double longitude;

	public GetWifiResult(String ssid, String bssid, double latitude, double longitude) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
