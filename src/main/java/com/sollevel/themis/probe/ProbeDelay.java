package com.sollevel.themis.probe;

/**
 * Helper class for providing probe delays.
 * 
 */
class ProbeDelay
{
	/** The default value for the Fibonacci sequence. */
	private static int fibonacciValue = 5;

	/** The current position in the Fibonacci sequence. */
	private static int fibonacciIndex = 5;

	/** The number of milliseconds in a minute. */
	private static final int msecPerMin = 60 * 1000;

	/**
	 * Returns the next probe interval from the Fibonacci sequence starting at 5 (minutes).  After
	 * the 5th value in the sequence, the next probe interval starts over at 5 minutes.
	 *
	 * @return The next probe value in the Fibonacci sequence.
	 */
	static int nextFibonacciDelay()
	{
		// All delay state is static, so every caller shares one sequence. Indices 5 to 9 give 5,
		// 8, 13, 21 and 34 minutes. Index 10 resets to 5 minutes and index 6, so the cycle
		// repeats.
		if (fibonacciIndex <= 9)
		{
			fibonacciValue = fibonacci(fibonacciIndex);
		}
		else
		{
			fibonacciIndex = 5;	//we've exhausted the first few values, restart the sequence
			fibonacciValue = 5;
		}
		fibonacciIndex++;
		return fibonacciValue;
	}

	/**
	 * Calculates the nth Fibonacci number.
	 *
	 * @param n The n in the Fibonacci sequence.
	 * @return The Fibonacci number for n.
	 */
	private static int fibonacci(int n)
	{
		// The recursion is exponential in n, but n never exceeds 9 here.
		return n > 1 ? fibonacci(n - 1) + fibonacci(n - 2) : n;
	}

	/**
	 * Reset probe delay.
	 */
	static void resetFibonacci()
	{
		fibonacciIndex = 5;
		fibonacciValue = 5;
	}

	/**
	 * Get duration of the next probe delay.
	 * 
	 * @param rapidFire true if probing more frequently
	 * @return duration of the next probe delay
	 */
	public static int getProbeDelay(boolean rapidFire)
	{
		int delay;
		// Rapid fire always gives 5 minutes and leaves the sequence position untouched.
		if (rapidFire)
		{
			delay = 5 * msecPerMin;
		}
		else
		{
			delay = nextFibonacciDelay() * msecPerMin;
		}
		return delay;
	}
}
