package com.sollevel.config;

import com.sollevel.config.ConnectionProfilerParser.TrafficType;

/**
 * The thresholds a connection must meet for one kind of traffic: maximum latency (ms), minimum
 * download and upload rates (bytes per second) and maximum packet loss (percent). A limit that
 * is not configured is UNDEFINED and is not checked.
 */
public class ApplicationProfile
{
	public static final int UNDEFINED = -1;

	/**
	 * The value a limit keeps when its attribute is absent.
	 */
	public static final int defaultValue = UNDEFINED;

	private final TrafficType appType;
	private final int maxLatency;
	private final int minDownloadBytesPerSecond;
	private final int minUploadBytesPerSecond;
	private final int packetLossPercent;

	public ApplicationProfile(TrafficType appType, int maxLatency, int minDownloadBytesPerSecond,
			int minUploadBytesPerSecond, int packetLossPercent)
	{
		this.appType = appType;
		this.maxLatency = maxLatency;
		this.minDownloadBytesPerSecond = minDownloadBytesPerSecond;
		this.minUploadBytesPerSecond = minUploadBytesPerSecond;
		this.packetLossPercent = packetLossPercent;
	}

	public TrafficType getAppType() { return appType; }
	public int getMaxLatency() { return maxLatency; }
	public int getMinDownloadBytesPerSecond() { return minDownloadBytesPerSecond; }
	public int getMinUploadBytesPerSecond() { return minUploadBytesPerSecond; }
	public int getPacketLossPercent() { return packetLossPercent; }
}
