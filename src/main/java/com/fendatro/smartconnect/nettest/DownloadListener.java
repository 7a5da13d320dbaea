package com.fendatro.smartconnect.nettest;

/**
 * Receives the progress and the end of one download (DownloadTask). Bytes are counted, times are
 * in nanoseconds and progress is a percentage.
 */
interface DownloadListener
{
	void onDownloadProgress(long bytes, long timeTaken, int progress);

	void onDownloadTestComplete(long bytes, long timeTaken, boolean success);
}
