package com.sollevel.util;

import java.util.concurrent.TimeUnit;

public class ElapsedTimer 
{
	private long _startNanos;
	private long _stopNanos;
	private long _elapsedNanos;
	private boolean _running;
	

    /**
     * Get the elapsed time from the start to now in seconds or total elapsed time if stopped.
     * @return the elapsed time in seconds.
     */
	public long getElapsedTimeSecs()
	{		
		if (_running)
			_elapsedNanos = System.nanoTime() - _startNanos;
		else
			_elapsedNanos = _stopNanos - _startNanos;
	    return TimeUnit.NANOSECONDS.toSeconds(_elapsedNanos);
	}

	/**
	 * Starts the timer.
	 */
	public synchronized void start()
	{
		_startNanos = System.nanoTime();
		_running = true;
	}
	
	/**
	 * Stops the timer.
	 */
	public synchronized void stop()
	{
		_stopNanos = System.nanoTime();
	    _running = false;
	}
};
