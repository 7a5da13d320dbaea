package com.sollevel.config;

import com.sollevel.config.ConnectionProfilerParser.TestType;

/**
 * The limits of one speed test: download and upload time-outs (ms, -1 when not set), the sizes
 * to transfer (bytes; 0 when the mini and full tests set none, which the speed test replaces) and the resource downloaded from the test server.
 */
public class TestSettings
{
	private final TestType type;
	private final long downloadTimeout;
	private final long uploadTimeout;
	private final int downloadSize;
	private final int uploadSize;
	private String downloadResource;

	public TestSettings(TestType type, long downloadTimeout, long uploadTimeout)
	{
		this(type, downloadTimeout, uploadTimeout, 0, 0);
	}

	public TestSettings(TestType type, long downloadTimeout, long uploadTimeout, int downloadSize, int uploadSize)
	{
		this.type = type;
		this.downloadTimeout = downloadTimeout;
		this.uploadTimeout = uploadTimeout;
		this.downloadSize = downloadSize;
		this.uploadSize = uploadSize;
	}

	public TestType getType() { return type; }
	public long getDownloadTimeout() { return downloadTimeout; }
	public long getUploadTimeout() { return uploadTimeout; }
	public int getDownloadSize() { return downloadSize; }
	public int getUploadSize() { return uploadSize; }
	public String getDownloadResource() { return downloadResource; }

	public void setDownloadResource(String downloadResource)
	{
		this.downloadResource = downloadResource;
	}
}
