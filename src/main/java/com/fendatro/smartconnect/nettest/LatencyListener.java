package com.fendatro.smartconnect.nettest;

import java.net.URL;

/**
 * Receives the progress and the end of a latency run (PingTask).
 */
interface LatencyListener
{
	/**
	 * One round trip time in ms, as read from a ping reply line.
	 */
	void onLatencyProgress(float latency);

	/**
	 * Called on the main thread with the server pinged, its summary output and whether it counts.
	 */
	void onLatencyTestComplete(URL latencyServer, String result, boolean success);
}
