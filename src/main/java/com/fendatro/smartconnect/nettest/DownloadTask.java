/*
 * Downloads one URL on the shared task pool to measure throughput, counting bytes and elapsed
 * nanoseconds and reporting progress to the listener about once a second. A static counter tracks
 * how many downloads are running: onPreExecute increments it, and downloadFile decrements it when
 * it finishes or times out. The download that takes the counter from 1 to 0 forces progress to
 * 100. The final byte count, time and status reach the listener through onPostExecute.
 */
package com.fendatro.smartconnect.nettest;

import com.sollevel.util.OmLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class DownloadTask extends ConnectionQualityTask<URL, Integer, ResultListener>
{
	private static String logTag = "OM.DownloadAsyncTask";
	/**
	 * Shared by every DownloadTask; the value read before a decrement is passed as the task count
	 * to getDeltaProgress.
	 */
	private static final AtomicInteger activeCount = new AtomicInteger();

	private DownloadListener listener;
	/**
	 * Whole seconds a download may run before it stops early with a partial result.
	 */
	private final long timeoutSeconds;

	// Default size of buffer used to read files in to memory
	private static final int FILE_READ_BUFF_SIZE = 4 * 1024;

	public DownloadTask(DownloadListener listener, long timeout)
	{
		this.listener = listener;
		timeoutSeconds = timeout;
	}

	private void closeInputStream(BufferedInputStream inputStream)
	{
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (Exception e)
			{
				if (e != null)
					OmLogger.error(logTag, "Exception:", e.getMessage());
			}
		}
	}

	private void closeOutputStream(ByteArrayOutputStream outputStream)
	{
		try
		{
			if (outputStream != null)
			{
				outputStream.close();
			}
		}
		catch (Exception e)
		{
			if (e != null)
				OmLogger.error(logTag, "Exception:", e.getMessage());
		}
	}

	private ResultListener downloadFile(URL url)
	{
		OmLogger.info(logTag, "downloadFile: ", url.toString());
		// bytesRead store data in bytes.
		long bytesRead = 0;

		long downloadTimeTaken = 0;

		HttpURLConnection urlConnection = null;
		boolean testStatus = true;

		try
		{
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");

			// configure connection timeout and read timeout
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(4000);

			urlConnection.connect();

			// this will be useful so that you can show a typical 0-100% progress bar
			BufferedInputStream inputBuffer = new BufferedInputStream(urlConnection.getInputStream());
			int fileLength = urlConnection.getContentLength();

			byte readBuffer[] = new byte[FILE_READ_BUFF_SIZE];
			int length = 0;

			long initTime = System.nanoTime();
			long currentTime = initTime;

			boolean update = false;

			// Each chunk is copied into a short-lived stream that is closed at the end of the
			// iteration; only its length feeds the byte count.
			while ((length = inputBuffer.read(readBuffer)) > 0)
			{
				// currentTime advances only on the chunk after a report, so the next report comes
				// once at least one more whole second has passed from that point.
				if (update)
					currentTime = System.nanoTime();

				ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
				bOutStream.write(readBuffer, 0, length);
				bytesRead += length;
				long finalTime = System.nanoTime();

				downloadTimeTaken = finalTime - initTime;
				// An unknown length (-1) keeps progress at 0; otherwise 512 of 2048 bytes gives
				// 25.
				int progress = fileLength > 0 ? (int) ((bytesRead * 100) / fileLength) : 0;

				// if download time exceeds the timeout value stop and report what was read so far.
				if (TimeUnit.NANOSECONDS.toSeconds(downloadTimeTaken) > timeoutSeconds)
				{
					OmLogger.info(logTag, "download timeout");
					reportProgress(bytesRead, downloadTimeTaken, getDeltaProgress(activeCount.getAndDecrement(), progress));
					closeInputStream(inputBuffer);
					closeOutputStream(bOutStream);
					return new ResultListener(bytesRead, downloadTimeTaken, true);
				}
				else
				{
					if (TimeUnit.NANOSECONDS.toSeconds(finalTime - currentTime) >= 1)
					{
						reportProgress(bytesRead, downloadTimeTaken, progress);
						update = true;
					}
					else
					{
						update = false;
					}

				}

				closeOutputStream(bOutStream);
				bOutStream = null;

				// If the test has been cancelled, stop without a result
				if (isCancelled())
				{
					OmLogger.info(logTag, "cancelled download");
					// Cancelling resets the shared counter for all downloads and returns null, so
					// no result is built.
					activeCount.set(0);
					closeInputStream(inputBuffer);
					return null;
				}
			}

			downloadTimeTaken = System.nanoTime() - initTime;
			closeInputStream(inputBuffer);
		}
		catch (IOException e)
		{
			testStatus = false;
			OmLogger.error(logTag, String.format("IOException: %s", e.getMessage()));

			// An error after some data arrived still counts as a usable result for the bytes read
			// so far.
			if (bytesRead != 0)
			{
				testStatus = true;
			}
		}
		catch (OutOfMemoryError e)
		{
			testStatus = false;
			OmLogger.error(logTag, String.format("OutOfMemoryError: %s", e.getMessage()));

			if (bytesRead != 0)
			{
				testStatus = true;
			}
		}
		finally
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}

		// getAndDecrement returns the value before decrementing, so 1 means this was the last
		// running download.
		if (activeCount.getAndDecrement() == 1)
		{
			// last running download test, force the final progress at
			// 100%
			reportProgress(bytesRead, downloadTimeTaken, 100);
		}

		return new ResultListener(bytesRead, downloadTimeTaken, testStatus);
	}

	private void reportProgress(long bytesRead, long timeTaken, int progress)
	{
		if (listener != null)
			listener.onDownloadProgress(bytesRead, timeTaken, progress);
	}

	@Override
	protected ResultListener doInBackground(URL... params)
	{
		return downloadFile(params[0]);
	}

	@Override
	protected void onPostExecute(ResultListener result)
	{
		long downloadBytes = 0;
		long timeTaken = 0;
		boolean testStatus = false;

		super.onPostExecute(result);

		if (listener != null)
		{
			// A null result leaves zero bytes, zero time and a failed status.
			if (result != null)
			{
				downloadBytes = result.getDataBytes();
				timeTaken = result.getTimeTaken();
				testStatus = result.getStatus();

			}
			OmLogger.info(logTag, "download data: ", Long.toString(downloadBytes), "timeTaken: ", Long.toString(timeTaken),
					"result: ", Boolean.toString(testStatus));

			listener.onDownloadTestComplete(downloadBytes, timeTaken, testStatus);
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		activeCount.getAndIncrement();
	}
}
