package com.fendatro.smartconnect.nettest;

import java.net.URL;

/**
 * Latency test results. Fields are protected with no setters, so only this package and subclasses
 * assign them.
 */
public class LatencyTestStats
{
	protected int packetLossPercentage;
	protected float jitter;
	protected float averageRttTime;
	protected float latency;
	protected float latencyUpdate = 0;
	protected int packetsReceived;
	protected int packetsSent;
	protected int sampleCount;

	protected long startTime;

	protected URL latencyServer;
	protected String state;

	private static String statsTag = "SMCLatencyTestStats";

	protected LatencyTestStats(String state)
	{
		this.state = state;

		// Fields not set here keep Java defaults, 0 or null, until assigned.
		averageRttTime = 0;

	}

	public float getAverageRttTime()
	{
		return averageRttTime;
	}

	public float getLatency()
	{
		return latency;
	}

	public URL getLatencyServer()
	{
		return latencyServer;
	}

	public float getLatencyUpdate()
	{
		return latencyUpdate;
	}

	/**
	 * returns packet loss percentage associated with this latency test result
	 * 
	 * @return int packet loss percentage
	 */
	public int getPacketLossPercentage()
	{
		return packetLossPercentage;
	}

	/**
	 * returns start time in milliseconds associated with this latency test
	 * 
	 * @return long start time in milliseconds
	 */
	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * returns state associated with this latency test result
	 * 
	 * @return String state
	 */
	public String getState()
	{
		return state;
	}

}
