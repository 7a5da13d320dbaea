package com.ixvirio.hotspot.core;

/**
 * The device's traffic counters since boot, split into mobile and Wi-Fi (everything that is not mobile traffic is
 * counted as Wi-Fi). Unsupported counters read as 0.
 */
public class TrafficStats {

	private static long valid(long value) {
		return value < 0 ? 0 : value;
	}

	public long getMobileRxBytes() {
		return valid(android.net.TrafficStats.getMobileRxBytes());
	}

	public long getMobileTxBytes() {
		return valid(android.net.TrafficStats.getMobileTxBytes());
	}

	public long getWifiRxBytes() {
		return Math.max(0, valid(android.net.TrafficStats.getTotalRxBytes()) - getMobileRxBytes());
	}

	public long getWifiTxBytes() {
		return Math.max(0, valid(android.net.TrafficStats.getTotalTxBytes()) - getMobileTxBytes());
	}
}
