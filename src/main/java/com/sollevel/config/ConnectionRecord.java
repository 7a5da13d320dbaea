/*
 * Holds the fields of one recent connection as a plain object with getters and setters; no field
 * is checked or derived. The three-argument constructor sets only the network name, time stamp and
 * directory, and the full constructor builds on it for everything else. A field that no
 * constructor or setter touches keeps its Java default: null for a string, zero for a number,
 * false for exclusive.
 */
package com.sollevel.config;

/**
 * One entry of the recent-connection history: the network (SSID, BSSID, directory), when the
 * connection was made, how it ended (status, status code, return and credential status), how it
 * was started (connect mode, whether it needed authentication, exclusive network) and where.
 */
public class ConnectionRecord
{
	private String ssid;
	private String bssid;
	private String dirId;
	/**
	 * A time stamp kept as text, separate from the numeric sysTime; the class never converts one
	 * into the other.
	 */
	private String timeStamp;
	private long sysTime;
	private int connectionStatus;
	private int connectionStatusCode;
	private int rtnStatus;
	private int credStatus;
	/**
	 * Stored as a bare int with no checks; the meaning of each value is set by whoever builds the
	 * record.
	 */
	private int connect_mode;
	private int requreAuth;
	private boolean exclusive;
	private double latitude;
	private double longitude;

	/**
	 * Leaves every field at its default, so the setters must fill it; latitude and longitude,
	 * which have no setters, stay at 0.0.
	 */
	public ConnectionRecord()
	{
	}

	public ConnectionRecord(String ssid, String timeStamp, String dirId)
	{
		this.ssid = ssid;
		this.timeStamp = timeStamp;
		this.dirId = dirId;
	}

	/**
	 * Sets every field except exclusive, which stays false until setExclusive is called.
	 */
	public ConnectionRecord(String ssid, String timeStamp, String dirId, String bssid, int connectionStatus,
			int connectionStatusCode, double latitude, double longitude, int connect_mode, int requreAuth,
			int rtnStatus, int credStatus, long sysTime)
	{
		// Delegates so that ssid, timeStamp and dirId are assigned in one place for both
		// constructors.
		this(ssid, timeStamp, dirId);
		this.bssid = bssid;
		this.connectionStatus = connectionStatus;
		this.connectionStatusCode = connectionStatusCode;
		this.latitude = latitude;
		this.longitude = longitude;
		this.connect_mode = connect_mode;
		this.requreAuth = requreAuth;
		this.rtnStatus = rtnStatus;
		this.credStatus = credStatus;
		this.sysTime = sysTime;
	}

	public String getSsid() { return ssid; }
	public void setSsid(String ssid) { this.ssid = ssid; }
	public String getBssid() { return bssid; }
	public void setBssid(String bssid) { this.bssid = bssid; }
	public String getDirId() { return dirId; }
	public void setDirId(String dirId) { this.dirId = dirId; }
	public String getTimeStamp() { return timeStamp; }
	public void setTimeStamp(String timeStamp) { this.timeStamp = timeStamp; }
	public long getSysTime() { return sysTime; }
	public void setSysTime(long sysTime) { this.sysTime = sysTime; }
	public int getConnectionStatus() { return connectionStatus; }
	public void setConnectionStatus(int connectionStatus) { this.connectionStatus = connectionStatus; }
	public int getConnectionStatusCode() { return connectionStatusCode; }
	public void setConnectionStatusCode(int connectionStatusCode) { this.connectionStatusCode = connectionStatusCode; }
	public int getRtnStatus() { return rtnStatus; }
	public void setRtnStatus(int rtnStatus) { this.rtnStatus = rtnStatus; }
	public int getCredStatus() { return credStatus; }
	public void setCredStatus(int credStatus) { this.credStatus = credStatus; }
	public int getConnect_mode() { return connect_mode; }
	public void setConnect_mode(int connect_mode) { this.connect_mode = connect_mode; }
	public int getRequreAuth() { return requreAuth; }
	public void setRequreAuth(int requreAuth) { this.requreAuth = requreAuth; }
	public boolean isExclusive() { return exclusive; }
	public void setExclusive(boolean exclusive) { this.exclusive = exclusive; }
	/**
	 * Latitude and longitude have getters but no setters, so only the full constructor can give
	 * them a value other than 0.0.
	 */
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
}
