/*
 * Measures the TCP connect time to a host on port 80, using a non-blocking channel and a selector
 * served by a dedicated thread. getLatency starts that thread, opens the connection from the
 * caller's thread, waits two seconds, and then stops and joins the thread. Whatever the target has
 * recorded by then becomes the answer: "<n>ms", an error text, or "Timed out". Connections still
 * pending at the stop are closed, so two seconds is the effective timeout.
 */
package com.fendatro.smartconnect.nettest;

import com.sollevel.util.NamedThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

class LatencyProber
{
	static int probePort;

	static int HTTP_PORT = 80;

	static
	{

		probePort = HTTP_PORT;
	}

	public String getLatency(String host) throws IOException, InterruptedException
	{

		ConnectorThread connectorThread = new ConnectorThread();
		connectorThread.start();

		// Host resolution happens in the constructor and blocks the caller; a failure is kept in
		// the target's error field.
		ProbeTarget primaryTarget = new ProbeTarget(host);
		connectorThread.startConnect(primaryTarget);

		// Wait a couple seconds then bring it down
		Thread.sleep(2000);
		connectorThread.requestStop();
		connectorThread.join();

		return primaryTarget.getLatency();
	}

	/**
	 * Per-host state written by both the calling thread and the connector thread; finishTime stays
	 * 0 until the connect completes.
	 */
	static class ProbeTarget
	{
		long startTime;
		long finishTime;
		SocketChannel channel;
		boolean done;
		InetSocketAddress address;
		Exception error;

		ProbeTarget(String host)
		{
			finishTime = 0;
			done = false;
			try
			{
				InetAddress targetIA = InetAddress.getByName(host);
				address = new InetSocketAddress(targetIA, probePort);
			}
			catch (IOException e)
			{
				error = e;
			}

		}

		public String getLatency()
		{
			String latency;
			if (finishTime != 0)
			{
				// Difference of two currentTimeMillis readings: 1045 - 1000 gives "45ms".
				latency = Long.toString(finishTime - startTime);
				latency += "ms";
				return latency;
			}
			else if (error != null)
			{
				return error.toString();
			}
			else
			{
				return ("Timed out");
			}
		}

	}

	static class ConnectorThread extends NamedThread
	{
		Selector selector;
		LinkedList pendingTargets;
		volatile boolean stopRequested;

		ConnectorThread() throws IOException
		{
			super("OM.Connector");
			pendingTargets = new LinkedList();
			stopRequested = false;
			selector = Selector.open();
		}

		void registerPending() throws IOException
		{
			// Runs on the connector thread after select returns, because the caller hands channels
			// over through pendingTargets instead of registering them directly.
			synchronized (pendingTargets)
			{
				while (pendingTargets.size() > 0)
				{
					ProbeTarget target = (ProbeTarget) pendingTargets.removeFirst();
					try
					{
						target.channel.register(selector, SelectionKey.OP_CONNECT, target);
					}
					catch (IOException e)
					{
						// Something went wrong, pretty much bail at this
						// point
						target.channel.close();
						target.error = e;
					}
				}
			}
		}

		void startConnect(ProbeTarget target)
		{
			SocketChannel channel = null;
			if (target.address == null)
			{
				return;
			}
			try
			{
				channel = SocketChannel.open();
				channel.configureBlocking(false);
				boolean connected = channel.connect(target.address);
				target.channel = channel;
				target.startTime = System.currentTimeMillis();
				if (connected)
				{
					// An immediate connect records equal start and finish times, so the result is
					// "0ms".
					target.finishTime = target.startTime;
					channel.close();
				}
				else
				{
					// Hand it over to the connector thread for completion
					synchronized (pendingTargets)
					{
						pendingTargets.add(target);
					}
					// Wakes a select blocked in run so that registerPending registers the new
					// target.
					selector.wakeup();
				}
			}
			catch (IOException e)
			{
				if (channel != null)
				{
					try
					{
						channel.close();
					}
					catch (IOException e2)
					{
					}
				}
				target.error = e;
			}
		}

		void processSelectedKeys() throws IOException
		{
			Set selectedKeys = selector.selectedKeys();
			for (Iterator i = selectedKeys.iterator(); i.hasNext();)
			{
				SelectionKey key = (SelectionKey) i.next();
				// The key must be removed from the selected set, or the selector would keep it
				// selected in the next round.
				i.remove();
				ProbeTarget target = (ProbeTarget) key.attachment();
				SocketChannel channel = (SocketChannel) key.channel();

				try
				{
					if (channel.finishConnect())
					{
						// We're done
						key.cancel();
						target.finishTime = System.currentTimeMillis();
						channel.close();
					}
				}
				catch (IOException e)
				{
					channel.close();
					target.error = e;
				}
			}
		}

		void requestStop()
		{
			stopRequested = true;
			selector.wakeup();
		}

		public void run()
		{
			while (true)
			{
				try
				{
					int readyCount = selector.select();
					if (readyCount > 0)
					{
						processSelectedKeys();
					}
					registerPending();
					// Checked after registerPending, so targets queued just before the stop are
					// registered and then closed with the rest.
					if (stopRequested)
					{
						for (Iterator i = selector.keys().iterator(); i.hasNext();)
						{
							((SelectionKey) i.next()).channel().close();
						}
						selector.close();
						return;
					}
				}
				catch (IOException e)
				{
					// An I/O error is printed and the loop selects again.
					e.printStackTrace();
				}
			}
		}
	}

}
