/*
 * Base for the network test tasks. Every subclass runs on one static thread pool shared by all
 * instances, and getDeltaProgress splits the remaining progress across the tasks still running.
 */
package com.fendatro.smartconnect.nettest;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.sollevel.util.OmLogger;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class ConnectionQualityTask<Params, Progress, Result> extends AsyncTask<URL, Integer, ResultListener>
{
	private static String logTag = "OM.ConnectionQualityAsync";

	private static final int CORE_POOL_SIZE = 20;
	private static final int MAX_POOL_SIZE = 128;
	private static final int KEEP_ALIVE_TIME = 1;

	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
	/**
	 * Up to 20 threads start directly, the next 10 tasks wait in the queue, and further tasks add
	 * threads up to 128; beyond that the executor rejects the task.
	 */
	private static final Executor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
			KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue);

	public ConnectionQualityTask()
	{

	}

	public void doCleanUp()
	{
		// do nothing
	}

	@SuppressLint("NewApi")
	protected AsyncTask<URL, Integer, ResultListener> executeOnExecutor(Params... params)
	{
		// executeOnExecutor is only available from API level 11 (Honeycomb).
		if (Build.VERSION.SDK_INT >= 11)
		{
			return executeOnExecutor(executor, (URL[]) params);
		}

		return execute((URL[]) params);
	}

	protected int getDeltaProgress(int totalTasks, int totalPercent)
	{
		int updatePercent = 100;

		if (totalTasks > 1)
		{
			// Example: 4 tasks at 40% give 40 + 60/4 = 55; a task count of one or less goes
			// straight to 100.
			updatePercent = totalPercent + (100 - totalPercent) / totalTasks;
		}

		OmLogger.debug(logTag, "Tasks: " + totalTasks + " total percent: " + updatePercent);

		return updatePercent;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		OmLogger.info(logTag, "task canceled");
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
