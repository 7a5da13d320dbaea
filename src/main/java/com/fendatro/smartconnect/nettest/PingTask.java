/*
 * Measures latency to a URL's host on the shared task pool. It first runs the system ping command;
 * once any ping run exits with a nonzero status, it uses a timed TCP connect through LatencyProber
 * instead. Each per-packet time goes to the listener as it is read, and the summary text and
 * server URL reach the listener through onPostExecute.
 */
package com.fendatro.smartconnect.nettest;

import com.sollevel.util.OmLogger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;

class PingTask extends ConnectionQualityTask<URL, Integer, ResultListener>
{
	private static String logTag = "OM.LatencyTask";

	private LatencyListener listener;

	/**
	 * Static and shared by all PingTask instances: once one ping run fails, every later task skips
	 * ping and uses the connect probe.
	 */
	private static volatile boolean retryMode = false;

	public PingTask(LatencyListener listener)
	{
		this.listener = listener;
	}

	private ResultListener buildResult(String pingOutput, URL server)
	{
		// Results built here always carry a true status, even when the probe text is "Timed out"
		// or an error message.
		ResultListener result = new ResultListener(pingOutput, true);
		result.setServer(server);

		return result;
	}

	private String measureLatency(String server) throws IOException, InterruptedException
	{
		LatencyProber latencyProber = new LatencyProber();

		String latency = "";

		latency = latencyProber.getLatency(server);

		return latency;
	}

	private void parsePingLine(String line)
	{
		OmLogger.info(logTag, line);
		// Example: "64 bytes from h: icmp_seq=1 ttl=56 time=12.3 ms" is split into tokens from
		// icmp_seq onward, and the "time=12.3" pair reports 12.3; tokens without exactly one '='
		// are skipped.
		int start = line.indexOf("icmp_seq");

		String latencyString = "";
		float latencyValue = 0;

		try
		{
			if (start != -1)
			{
				latencyString = line.substring(start, line.length());
				String[] tokens = latencyString.split(" ");

				for (String thisToken : tokens)
				{
					if (thisToken != null)
					{
						String keyValue[] = thisToken.split("=");
						if (keyValue.length == 2)
						{
							String key = keyValue[0];
							String value = keyValue[1];

							if (key.compareToIgnoreCase("time") == 0)
							{
								// This callback runs on the task's background thread, because
								// parsePingLine is called from doInBackground.
								latencyValue = Float.valueOf(value);
								// extracted latency is reported to update
								// the UI
								listener.onLatencyProgress(latencyValue);
							}
						}
					}
				}
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			OmLogger.error(logTag, "IndexOutOfBoundsException:", e.getMessage());
			OmLogger.info(logTag, latencyString);
		}
		catch (NumberFormatException e)
		{
			OmLogger.error(logTag, "NumberFormatException:", e.getMessage());
		}
	}

	@Override
	protected ResultListener doInBackground(URL... params)
	{
		ResultListener result = null;

		if (retryMode == true)
		{
			try
			{
				String pingOutput = null;
				pingOutput = measureLatency(params[0].getHost().toString());

				return buildResult(pingOutput, params[0]);
			}

			catch (IOException e)
			{
				OmLogger.error(logTag, "IOException:", e.getMessage());

			}
			catch (InterruptedException e)
			{
				OmLogger.error(logTag, "InterruptedException:", e.getMessage());
			}
			catch (IllegalArgumentException e)
			{
				OmLogger.error(logTag, "IllegalArgumentException:", e.getMessage());
			}

			result = new ResultListener("", false);
		}

		else
		{
			Process ipProcess = null;
			try
			{
				// Sends 10 probes one second apart and waits at most one second for each reply, so
				// a run lasts roughly ten seconds.
				ipProcess = Runtime.getRuntime().exec("ping -c 10 -i 1 -W 1 " + params[0].getHost());

				InputStreamReader ir = new InputStreamReader(ipProcess.getInputStream());
				LineNumberReader br = new LineNumberReader(ir);

				String output = new String();
				String line = new String();
				boolean latencyStats = false;

				while ((line = br.readLine()) != null)
				{

					// parse the real time latency
					if (line.contains("icmp_seq"))
					{
						// reported individual result for each ping
						parsePingLine(line);
					}

					// This check comes before the "---" test, so the summary header line itself is
					// left out and only the lines after it are kept.
					if (latencyStats == true)
					{
						// read the output of ping test if stats start from the
						// line
						output += line + "\n";
					}
					// skip till we see the start of latency stats
					if (line.startsWith("---") == true)
					{
						latencyStats = true;
					}
				}

				// A cancelled task returns null, and onPostExecute then reports nothing.
				if (isCancelled() == true)
				{
					OmLogger.info(logTag, "cancelled latency task");
					return result;
				}

				// waitFor runs after all output has been read, so it returns the exit code of a
				// finished process.
				if (ipProcess.waitFor() == 0)
				{
					OmLogger.info(logTag, "LatencyTask: ", output.trim());
					result = buildResult(output, params[0]);

				}
				else
				{
					OmLogger.info(logTag, "ping test failed", output.trim());
					// try again using InetAddr
					retryMode = true;

					OmLogger.info(logTag, "retrying ping test");
					result = buildResult(measureLatency(params[0].getHost().toString()), params[0]);
				}

			}
			catch (IOException e)
			{
				OmLogger.error(logTag, "IOException:", e.getMessage());

				result = new ResultListener("", false);
			}
			catch (InterruptedException e)
			{
				OmLogger.error(logTag, "InterruptedException:", e.getMessage());

				result = new ResultListener("", false);
			}
			catch (IllegalArgumentException e)
			{
				OmLogger.error(logTag, "IllegalArgumentException:", e.getMessage());
				result = new ResultListener("", false);
			}
			finally
			{
				// destroy runs on every exit from the try block, including cancellation and
				// exceptions.
				if (ipProcess != null)
				{
					ipProcess.destroy();
				}
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(ResultListener result)
	{
		if (listener != null && result != null)
		{
			listener.onLatencyTestComplete(result.getServer(), result.getPingOutput(), result.getStatus());
		}

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
