/*
 * Converts a byte count over a nanosecond duration into bytes per second.
 */
package com.fendatro.smartconnect.nettest;

class RateCalculator
{
	public static double calculate(long dataBytes, long duration)
	{
		return (1000000000.0 * dataBytes) / (duration);
	}
}
