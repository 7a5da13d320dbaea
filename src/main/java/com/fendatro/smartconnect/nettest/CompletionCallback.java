package com.fendatro.smartconnect.nettest;

/**
 * Receives the progress and the end of an upload (UploadTest). Bytes are counted, times are in
 * nanoseconds and progress is a percentage.
 */
interface CompletionCallback
{
	void onUploadProgress(long bytes, long timeTaken, int progress);

	void onUploadTestComplete(long bytes, long timeTaken, boolean success);
}
