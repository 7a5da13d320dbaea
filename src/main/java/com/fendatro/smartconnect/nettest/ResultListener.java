package com.fendatro.smartconnect.nettest;

import java.net.URL;

/**
 * Result of one network test task, handed from the background thread to onPostExecute: either
 * the output of a latency run (ping summary or "[Nms]" from the TCP probe) or the bytes moved
 * and the nanoseconds taken by a download or upload. The status says whether the run counts as
 * successful.
 */
class ResultListener
{
	private final String pingOutput;
	private final long dataBytes;
	private final long timeTaken;
	private final boolean status;
	private URL server;

	ResultListener(String pingOutput, boolean status)
	{
		this.pingOutput = pingOutput;
		this.dataBytes = 0;
		this.timeTaken = 0;
		this.status = status;
	}

	ResultListener(long dataBytes, long timeTaken, boolean status)
	{
		this.pingOutput = null;
		this.dataBytes = dataBytes;
		this.timeTaken = timeTaken;
		this.status = status;
	}

	void setServer(URL server)
	{
		this.server = server;
	}

	URL getServer()
	{
		return server;
	}

	String getPingOutput()
	{
		return pingOutput;
	}

	long getDataBytes()
	{
		return dataBytes;
	}

	long getTimeTaken()
	{
		return timeTaken;
	}

	boolean getStatus()
	{
		return status;
	}
}
